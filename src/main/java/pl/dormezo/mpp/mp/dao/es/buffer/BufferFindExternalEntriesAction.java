/*
 * Looks up stored values for a batch of external ids each time an id buffer is flushed. Every
 * flush runs one query with the ids as arguments and adds the id-to-value pairs to a map. That map
 * is kept across flushes and read through getValues.
 */
package pl.dormezo.mpp.mp.dao.es.buffer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.FlushBufferAction;

/**
 * This object is an action performed after external ids buffer is filled. It collects all values for found ids
 */
public class BufferFindExternalEntriesAction implements FlushBufferAction<Integer> {

    private static final Logger log = LoggerFactory.getLogger(BufferFindExternalEntriesAction.class);

    /**
     * Shared by every flushBuffer call on this instance; a row whose id is already present
     * replaces the earlier value.
     */
    private Map<Integer, String> values = new HashMap<>();

    private ExternalStorageQueryBuilder storageQueryBuilder;

    private JdbcTemplate jdbcTemplate;


    public BufferFindExternalEntriesAction(ExternalStorageQueryBuilder storageQueryBuilder,
                                           JdbcTemplate jdbcTemplate) {
        this.storageQueryBuilder = storageQueryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }


    @Override
    public void flushBuffer(Collection<Integer> externalIds) {
        // An empty batch returns before any SQL is built, so no query runs for zero ids.
        if (externalIds.isEmpty()) {
            return;
        }
        log.debug("flushing external storage find entries buffer, ids to find:{}", externalIds);
        // The builder gets only the number of ids; the ids themselves are bound as query arguments
        // below.
        String sql = storageQueryBuilder.findIdsAndValuesSqlStatement(externalIds.size());
        // The cast selects the row-callback overload of query; each row maps column one, read as
        // int, to column two, read as string.
        jdbcTemplate.query(sql,
            (RowCallbackHandler) resultSet -> values.put(resultSet.getInt(1), resultSet.getString(2)),
            externalIds.toArray());
        log.debug("flushed external storage find entries buffer finished");
    }


    /**
     * Returns the internal map itself, so later flushes and caller changes show through it.
     */
    public Map<Integer, String> getValues() {
        return values;
    }
}
