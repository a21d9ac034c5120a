// Stand-in for the host platform's id generator: increasing long ids from this process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public interface ID {
    AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    static long genLongId() {
        return NEXT.incrementAndGet();
    }

    static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
