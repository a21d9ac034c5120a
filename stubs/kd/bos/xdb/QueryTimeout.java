// Stand-in for the host platform's QueryTimeout: closing it ends the timeout it set.
package kd.bos.xdb;

public interface QueryTimeout extends AutoCloseable {
    @Override
    void close();
}
