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

    public void doBufferAction(Collection<T> values, FlushBufferAction<T> action) {
        List<T> buffer = new ArrayList<>(bufferSize);
        for (T value : values) {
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
