/*
 * Reads the externalstorage table in two ways. It finds ids of values that match a LIKE phrase and
 * returns them as references prefixed with "@". It also loads values for a set of ids in chunks of
 * 200. The search builds a fresh template on each call, so its row cap does not affect the shared
 * template used for lookups.
 */
package pl.dormezo.mpp.mp.dao.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.es.buffer.BufferFindExternalEntriesAction;
import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.binder.JdbcBinder;
import pl.dormezo.mpp.mp.dao.util.buffer.SimpleBufferStatementExecutor;

@Component
public class ExternalStorageSearchDao {
    private static final Logger log = LoggerFactory.getLogger(ExternalStorageSearchDao.class);

    private static final int VALUE_BATCH_SIZE = 200;

    private final DataSource dataSource;

    private final JdbcTemplate jdbcTemplate;

    private final ExternalStorageQueryBuilder storageQueryBuilder;

    @Autowired
    public ExternalStorageSearchDao(@Qualifier("dataSource") DataSource dataSource,
                                    ExternalStorageQueryBuilder storageQueryBuilder) {
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.storageQueryBuilder = storageQueryBuilder;
    }

    /**
     * @param limit max number of matching rows read from the storage
     */
    public List<String> findReferencesByValueLike(final String searchValue, final int limit) {
        JdbcBinder binder = new JdbcBinder();
        binder.setLike("searchValue", searchValue);
        final List<String> references = new ArrayList<>();
        // Each matching row becomes "@" followed by its id, so id 42 gives "@42". The row cap
        // stops reading after limit rows.
        limitedTemplate(limit).query(storageQueryBuilder.findIdsByValueLikeSqlStatement(), binder.bind(),
                (RowCallbackHandler) rs -> references.add("@" + rs.getInt("id")));
        // Reaching the cap means more rows may have matched; the list is still returned and only a
        // warning is logged. With limit 0, JDBC applies no cap, so the size is always at least the
        // limit and the warning always fires.
        if (references.size() >= limit) {
            log.warn("external storage matches reached " +
                    "the limit of {}, matrix cells above that limit are not searched for phrase:{}", limit, searchValue);
        }
        log.debug("found {} external storage references for phrase:{}", references.size(), searchValue);
        return references;
    }

    public Map<Integer, String> findValues(final Collection<Integer> externalIds) {
        BufferFindExternalEntriesAction action = new BufferFindExternalEntriesAction(storageQueryBuilder, jdbcTemplate);
        // The executor feeds the ids to the action in chunks of VALUE_BATCH_SIZE, and the action
        // gathers the results that getValues returns.
        new SimpleBufferStatementExecutor<Integer>(VALUE_BATCH_SIZE).doBufferAction(externalIds, action);
        return action.getValues();
    }

    /**
     * A new JdbcTemplate on each call keeps the setMaxRows cap away from the shared jdbcTemplate
     * field.
     */
    private NamedParameterJdbcTemplate limitedTemplate(int limit) {
        JdbcTemplate limitedJdbcTemplate = new JdbcTemplate(dataSource);
        limitedJdbcTemplate.setMaxRows(limit);
        return new NamedParameterJdbcTemplate(limitedJdbcTemplate);
    }

}
