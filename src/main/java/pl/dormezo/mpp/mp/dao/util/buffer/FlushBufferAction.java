package pl.dormezo.mpp.mp.dao.util.buffer;

import java.util.Collection;

/**
 * Work done on one full chunk of a {@link SimpleBufferStatementExecutor}.
 */
@FunctionalInterface
public interface FlushBufferAction<T> {

    void flushBuffer(Collection<T> buffer);
}
