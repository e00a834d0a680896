package oracle.aurora.rdbms;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host VM's handle lookup: shared data lives in this JVM's memory. */
public class Handle {
    static final Map<List<String>, SharedDataHandle> store = new HashMap<List<String>, SharedDataHandle>();

    static List<String> key(String name, Schema schema) {
        return Arrays.asList(schema.toString(), name);
    }

    /** The handle stored under name in schema, or null; the flag is not used here. */
    public static SharedDataHandle lookupSharedData(String name, Schema schema, boolean flag) {
        synchronized (store) {
            return store.get(key(name, schema));
        }
    }
}
