package oracle.aurora.rdbms;

import java.util.List;

/** Stand-in for the host VM's shared data: one object stored under a name in a schema. */
public class SharedDataHandle extends Handle {
    private final List<String> key;
    private Object data;

    private SharedDataHandle(List<String> key, Object data) {
        this.key = key;
        this.data = data;
    }

    /** Stores data under name in schema, replacing an earlier one; the flags are not used here. */
    public static SharedDataHandle createReplacable(String name, Schema schema, Object data,
                                                    boolean flag1, boolean flag2) throws KGEException {
        SharedDataHandle handle = new SharedDataHandle(key(name, schema), data);
        synchronized (store) {
            store.put(handle.key, handle);
        }
        return handle;
    }

    public void drop(boolean flag) throws KGEException {
        synchronized (store) {
            store.remove(key, this);
        }
        data = null;
    }

    /** 1 while the handle holds data. */
    public int status() { return data != null ? 1 : 0; }

    public Object access() { return data; }
}
