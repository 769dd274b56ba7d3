// Stand-in for icepick's Injector (frankiesardo:icepick, which no registry here serves): the base
// of the generated $$Icepick classes and the helper that keeps their fields in a Bundle.
package icepick;

import android.os.Bundle;

import java.util.Map;

public class Injector {

    public static class Object<T> extends Injector {

        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Keeps each field under the generated class's key prefix. */
    public static class Helper {

        private final String baseKey;

        /** The bundlers are for fields of custom types; the generated code here has none. */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }
    }
}
