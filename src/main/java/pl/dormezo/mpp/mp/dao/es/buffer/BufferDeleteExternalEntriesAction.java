/*
 * Flush action for a buffer of external storage ids: each flush runs one JDBC delete built for
 * exactly as many placeholders as the chunk holds.
 */
package pl.dormezo.mpp.mp.dao.es.buffer;

import java.util.Collection;

import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.FlushBufferAction;

/**
 * Deletes one chunk of external storage rows by id.
 */
public class BufferDeleteExternalEntriesAction implements FlushBufferAction<Integer> {

    private final ExternalStorageQueryBuilder storageQueryBuilder;
    private final JdbcTemplate jdbcTemplate;

    public BufferDeleteExternalEntriesAction(ExternalStorageQueryBuilder storageQueryBuilder, JdbcTemplate jdbcTemplate) {
        this.storageQueryBuilder = storageQueryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void flushBuffer(Collection<Integer> externalIds) {
        // An empty chunk sends no statement to the database.
        if (!externalIds.isEmpty()) {
            // Ids are bound positionally in collection order, so their number must match the
            // placeholder count asked of the builder.
            jdbcTemplate.update(storageQueryBuilder.deleteByIdSqlStatement(externalIds.size()), externalIds.toArray());
        }
    }
}
