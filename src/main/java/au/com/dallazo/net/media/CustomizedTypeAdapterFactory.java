/*
 * Gson factory base that lets a subclass edit the JSON tree of one exact class as it is read and
 * written. create responds only when the requested raw type equals the configured class, and then
 * wraps Gson's next adapter for that type. Reading parses the input into a JsonElement, passes it
 * through afterRead and maps the result onto the object. Writing turns the object into a tree,
 * hands the tree to beforeWrite to edit in place, and then writes it.
 */
package au.com.dallazo.net.media;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Provides a TypeAdapter for Gson to polish an object during serialization and deserialization.
 * @param <C> custom class.
 */
public abstract class CustomizedTypeAdapterFactory<C> implements TypeAdapterFactory {
    private final Class<C> customizedClass;

    public CustomizedTypeAdapterFactory(Class<C> customizedClass) {
        this.customizedClass = customizedClass;
    }

    /**
     * Copies the source's proxyName value onto destination under nestedName when the key is
     * present; a value that is not an array throws IllegalStateException.
     */
    protected static JsonObject readNestedJsonArray(JsonObject destination,
                                                   JsonObject source,
                                                   String proxyName,
                                                   String nestedName) {
        if (source.has(proxyName)) {
            destination.add(nestedName, source.get(proxyName).getAsJsonArray());
        }
        return destination;
    }

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The match is exact: subclasses of the configured class get null here and fall through to
        // Gson's other factories.
        return type.getRawType() == customizedClass
                ? (TypeAdapter<T>) customizeMyClassAdapter(gson, (TypeToken<C>) type)
                : null;
    }

    private TypeAdapter<C> customizeMyClassAdapter(Gson gson, TypeToken<C> type) {
        // getDelegateAdapter skips this factory, so the wrapped adapter never calls back into the
        // wrapper.
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<C>() {
                    @Override
                    public void write(JsonWriter out, C value) throws IOException {
                        JsonElement tree = delegate.toJsonTree(value);
                        beforeWrite(value, tree);
                        elementAdapter.write(out, tree);
                    }

                    @Override
                    public C read(JsonReader in) throws IOException {
                        try {
                            JsonElement tree = elementAdapter.read(in);
                            tree = afterRead(tree);
                            return delegate.fromJsonTree(tree);
                        } catch (IllegalStateException e) {
                            return getReadExceptionResult();
                        }
                    }
                };
    }

    protected void beforeWrite(C source, JsonElement toSerialize) {
    }

    protected JsonElement afterRead(JsonElement deserialized) {
        return deserialized;
    }

    protected C getReadExceptionResult() {
        return null;
    }

}
