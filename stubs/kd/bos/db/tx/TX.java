// Stand-in for the host platform's transaction scopes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle(name);
    }
}
