// Stand-in for the host platform's transaction handle; the in-memory store has no rollback, so
// closing it only ends the scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;

    public TXHandle(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public void close() {
    }
}
