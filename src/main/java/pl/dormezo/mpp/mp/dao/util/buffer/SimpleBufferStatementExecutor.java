package pl.dormezo.mpp.mp.dao.util.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands the values to an action in chunks of at most bufferSize, e.g. to keep SQL IN lists short.
 */
public class SimpleBufferStatementExecutor<T> {

    private final int bufferSize;

    public SimpleBufferStatementExecutor(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public <V extends T> void doBufferAction(Collection<V> values, FlushBufferAction<V> action) {
        List<V> buffer = new ArrayList<>(bufferSize);
        for (V value : values) {
            buffer.add(value);
            if (buffer.size() >= bufferSize) {
                action.flushBuffer(buffer);
                buffer.clear();
            }
        }
        if (!buffer.isEmpty()) {
            action.flushBuffer(buffer);
        }
    }
}
