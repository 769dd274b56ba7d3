// Stand-in for icepick's entry point (frankiesardo:icepick, not served here): finds the generated
// $$Icepick class of a target (or of its nearest superclass that has one) and saves or restores the
// target's fields through it.
package icepick;

import android.os.Bundle;

public final class Icepick {

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(T target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return (Injector.Object<T>) Class.forName(type.getName() + "$$Icepick", true, type.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // No state saved at this level; look at the superclass.
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to save or restore state of " + target.getClass().getName(), e);
            }
        }
        return new Injector.Object<>();
    }
}
