/*
 * Flush action for a buffer of parameter entry ids: each flush runs one JDBC delete built for
 * exactly as many placeholders as the chunk holds.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.Collection;

import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.mpp.mp.dao.query.ParameterEntryQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.FlushBufferAction;

/**
 * Deletes one chunk of parameter entries by id.
 */
class BufferDeleteEntriesAction implements FlushBufferAction<Integer> {

    private final ParameterEntryQueryBuilder entryQueryBuilder;
    private final JdbcTemplate jdbcTemplate;

    BufferDeleteEntriesAction(ParameterEntryQueryBuilder entryQueryBuilder, JdbcTemplate jdbcTemplate) {
        this.entryQueryBuilder = entryQueryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void flushBuffer(Collection<Integer> entryIds) {
        // An empty chunk sends no statement to the database.
        if (!entryIds.isEmpty()) {
            // Ids are bound positionally in collection order, matching the placeholder count asked
            // of the builder.
            jdbcTemplate.update(entryQueryBuilder.deleteByEntryIdJdbcStatement(entryIds.size()), entryIds.toArray());
        }
    }
}
