package au.com.dallazo.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent; it can travel through an Rx stream, which takes no null.
 */
public final class Optional<T> {

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T getOrNull() {
        return value;
    }

    public T getOrThrow() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
