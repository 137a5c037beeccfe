/*
 * Persists and reads parameter entry rows, each holding an id, eight level columns, a parameter id
 * and a SHA1 code, using JDBC batch updates, JDBC row callbacks and one JPA query. The streaming
 * readers normalize each level array and collect entries in a fixed-size buffer. Each full buffer
 * may have its external-storage references ("@" plus a numeric id) resolved and may be
 * transformed, then it goes to a caller-supplied action and the progress notifier, and the buffer
 * is cleared. The external storage DAO is not injected through the constructor, so setup must
 * supply it before any read resolves external cells. Global searches first fetch matching external
 * references, then run a row-limited query.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.helper.MpHelper;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageSearchDao;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.FindRowsBatchAction;
import pl.dormezo.mpp.mp.dao.query.ParameterEntryQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.binder.JdbcBinder;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;
import pl.dormezo.mpp.mp.dao.util.buffer.SimpleBufferStatementExecutor;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.service.ProgressNotifierFactory;

@Component
public class ParameterEntryRepositoryImpl extends NamedParameterJdbcDaoSupport implements ParameterEntryCustom {

    private static final Logger log = LoggerFactory.getLogger(ParameterEntryRepositoryImpl.class);

    /**
     * Chunk size handed to SimpleBufferStatementExecutor when deleting entry ids.
     */
    private static final int DELETE_BATCH_SIZE = 200;
    /**
     * Upper bound on how many external references one global search value may pull into the query.
     */
    private static final int EXTERNAL_REFERENCES_LIMIT = 500;
    /**
     * Separator used inside the LEVEL8 value, which may hold several values; see
     * SearchRowCallbackHandler.
     */
    private static final String HIGHER_LEVEL_SEPARATOR = "#col#";

    private final EntityManager entityManager;

    private final MpHelper helper = new MpHelper();

    /**
     * Set only through setup, not the constructor, so it stays null until setup runs.
     */
    private ExternalStorageDao externalStorageDao;

    private final ExternalStorageSearchDao externalStorageSearchDao;

    private ParameterEntryQueryBuilder entryQueryBuilder;
    private ProgressNotifierFactory progressNotifierFactory;

    @Autowired
    public ParameterEntryRepositoryImpl(@Qualifier("dataSource") DataSource dataSource,
                                        EntityManager entityManager, ParameterEntryQueryBuilder entryQueryBuilder,
                                        ProgressNotifierFactory notifierFactory, ExternalStorageSearchDao externalStorageSearchDao) {
        setDataSource(dataSource);
        this.entityManager = entityManager;
        this.entryQueryBuilder = entryQueryBuilder;
        this.progressNotifierFactory = notifierFactory;
        this.externalStorageSearchDao = externalStorageSearchDao;
    }

    @Override
    @Transactional
    public void save(final int pid, final List<ParameterEntry> entries) {
        long start = System.currentTimeMillis();

        // One batch holds the whole list because getBatchSize returns entries.size(); an empty
        // list sends no rows. Placeholder order must match insertJdbcStatement: id, level1 to
        // level8, pid, sha1 code, which is 11 parameters.
        getJdbcTemplate().batchUpdate(entryQueryBuilder.insertJdbcStatement(), new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                ParameterEntry entry = entries.get(i);
                int idx = 1;
                ps.setInt(idx++, entry.getId());
                ps.setString(idx++, entry.getLevel1());
                ps.setString(idx++, entry.getLevel2());
                ps.setString(idx++, entry.getLevel3());
                ps.setString(idx++, entry.getLevel4());
                ps.setString(idx++, entry.getLevel5());
                ps.setString(idx++, entry.getLevel6());
                ps.setString(idx++, entry.getLevel7());
                ps.setString(idx++, entry.getLevel8());
                ps.setInt(idx++, pid);
                ps.setString(idx, entry.getSha1Code());
            }

            @Override
            public int getBatchSize() {
                return entries.size();
            }
        });

        log.debug("Stored entries pid={}, packSize={}, time={} ms", pid, entries.size(), System.currentTimeMillis() - start);
    }

    @Override
    public ParameterEntry get(int peid, ParameterDto parameter) {
        final ParameterEntry entry = new ParameterEntry();
        // The callback runs once per returned row, and each row overwrites the same entry, so the
        // last row wins. If no row matches, the entry is returned with no level values set. No
        // transformer is applied here.
        getJdbcTemplate().query(entryQueryBuilder.findLevelsByPeidJdbcStatement(), rs -> {
                    String[] row = extractLevelRowFromResultSet(rs);
                    String[] logRow = helper.normalize(row);

                    entry.setLevelValues(logRow);
                    resolveExternalValues(entry, parameter);
                },
                peid
        );
        return entry;
    }

    @Override
    public void readRows(final ParameterDto srcParam, final ParameterEntryTransformer transformer,
                         final IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
        // Convenience overloads fill in a logger notifier that does not know the total count and,
        // further down, a default order built from an empty builder.
        readRows(srcParam, transformer, progressNotifierFactory.createUnknownOverallCountSimpleLoggerNotifier(), doAction, runActionWithoutResolvingES);
    }

    @Override
    public void readRows(final ParameterDto srcParam, ParameterEntryTransformer transformer, ParameterEntryOrder order,
                         final IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
        readRows(srcParam, transformer, progressNotifierFactory.createUnknownOverallCountSimpleLoggerNotifier(), order, doAction, runActionWithoutResolvingES);
    }

    @Override
    public void readRows(ParameterDto srcParam, final ParameterEntryTransformer transformer,
                         IntegerProgressListener.ProgressNotifier progressNotifier, final IAfterReadRowsAction doAction,
                         boolean runActionWithoutResolvingES) {
        readRows(srcParam, transformer, progressNotifier, new ParameterEntryOrder.ParameterEntryOrderBuilder().build(),
                doAction, runActionWithoutResolvingES);
    }

    private void readRows(final ParameterDto srcParam, final ParameterEntryTransformer transformer,
                          IntegerProgressListener.ProgressNotifier progressNotifier, ParameterEntryOrder order,
                          final IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
        log.debug("enter readRows");

        long t = System.currentTimeMillis();

        progressNotifier.notifyProgress(0);

        String sqlInput = entryQueryBuilder.findLevelsByPidJdbcStatement(order);
        // Rows are handed out in chunks of 2000. For 4500 rows the action gets 2000, 2000 and then
        // 500, and the notifier receives 0, 2000, 2000 and 500. Each call passes that batch's
        // size, not a running total.
        final int bufSize = 2000;
        final List<ParameterEntry> buffer = new ArrayList<>(bufSize);

        getJdbcTemplate().query(sqlInput, rs -> {
                    String[] row = extractLevelRowFromResultSet(rs);
                    String[] logRow = helper.normalize(row);

                    ParameterEntry pe = new ParameterEntry(logRow);
                    buffer.add(pe);

                    // External values are resolved before the flush, so the action sees resolved
                    // and transformed levels unless runActionWithoutResolvingES is set. With that
                    // flag the transformer is skipped as well.
                    if (buffer.size() >= bufSize) {
                        int currentBatchRowsCount = buffer.size();
                        if (!runActionWithoutResolvingES) {
                            resolveExternalValues(buffer, transformer, srcParam);
                        }
                        flushBuffer(buffer, doAction);
                        progressNotifier.notifyProgress(currentBatchRowsCount);
                    }
                },
                srcParam.getId()
        );

        // The count is taken before flushBuffer, because flushing clears the list.
        int rowsLeft=buffer.size();
        if (!buffer.isEmpty()) {
            if(!runActionWithoutResolvingES) {
                resolveExternalValues(buffer, transformer, srcParam);
            }
            flushBuffer(buffer, doAction);
        }

        // Called even when no rows remain, passing 0.
        progressNotifier.notifyProgress(rowsLeft);

        log.debug("leave readRows, time={}", System.currentTimeMillis() - t);
    }

    private void resolveExternalValues(ParameterEntry entry, ParameterDto parameter) {
        resolveExternalValues(Collections.singletonList(entry), null, parameter);
    }

    /**
     * Rozwiazuje odwolania do External Storage zawierajace {@code @<id contentu>} na wartosc rekordu lub na ich listę lub wykonuje transformację parametrów.
     *
     * @param entries    - rekordy mpp, które mogą zawierać referencje do External Storage lub wymagać transformacji
     */
    private void resolveExternalValues(List<ParameterEntry> entries, ParameterEntryTransformer transformer, ParameterDto parameter) {
        // External references are resolved before the transformer runs, so the transformer
        // receives the stored values rather than the "@id" references.
        if (parameter.hasExternalStorage()) {
            resolveExternalStorageCells(entries, parameter);
       }
        if (transformer != null) {
            for (ParameterEntry entry : entries) {
                entry.setLevelValues(transformer.transform(entry.getLevelValues()));
            }
        }
    }

    private void resolveExternalStorageCells(Collection<ParameterEntry> rows, ParameterDto parameter) {
        // Output level i lives at column index inputCnt + i of the level array. With 3 input
        // levels, output level 0 is index 3, so only external output columns are resolved.
        int inputCnt = parameter.getInputLevelCount();
        int outputCnt = parameter.getOutputLevelCount();

        for (int i = 0; i < outputCnt; i++) {
            OutputLevelDto level = parameter.getOutputLevels().get(i);

            if (level.isExternal()) {
                externalStorageDao.resolveExternalLevel(rows, inputCnt + i);
            }
        }
    }

    /**
     * The action receives the live buffer, which is cleared right after it returns. An action that
     * keeps the list must copy it first.
     */
    private void flushBuffer(List<ParameterEntry> buffer, IAfterReadRowsAction doAction) {
        doAction.rowsRead(buffer);
        buffer.clear();
    }

    /**
     * The entry-to-external-id mapping is cleared together with the buffer, so each action call
     * only sees the ids of its own batch.
     */
    private void flushBuffer(List<ParameterEntry> buffer,
                             Multimap<Integer, Integer> entryExternalStorageIdsMapping, FindRowsBatchAction action) {
        action.rowsFoundAction(buffer, entryExternalStorageIdsMapping);
        buffer.clear();
        entryExternalStorageIdsMapping.clear();
    }

    @Override
    public void setup(ExternalStorageDao externalStorageDao) {
        this.externalStorageDao = externalStorageDao;
    }

    @Override
    @Transactional
    public void delete(List<Integer> parameterEntryIds) {
        // Ids are handed to the executor, which uses a buffer of DELETE_BATCH_SIZE and runs the
        // delete action inside this transaction.
        new SimpleBufferStatementExecutor<>(DELETE_BATCH_SIZE).
                doBufferAction(parameterEntryIds, new BufferDeleteEntriesAction(entryQueryBuilder, getJdbcTemplate()));
    }

    @Override
    public List<ParameterEntry> find(int paramId, MatrixFilter filter, Pageable page) {
        log.debug("enter find, paramId={}, filter={}, page={}", paramId, filter, page);
        long t = System.currentTimeMillis();

        // The query builder registers its parameters in the binder while building the statement.
        // binder.bind must be applied to the created query before it executes.
        JpaBinder binder = new JpaBinder();

        String queryStmt = entryQueryBuilder.findParameterEntryByPidAndFilterOrderByFirst4LevelsAndSHA1CodeJpaStatement(paramId, binder, filter);

        log.trace("find query: \n{}", queryStmt);

        TypedQuery<ParameterEntry> query = entityManager.createQuery(queryStmt, ParameterEntry.class);
        binder.bind(query);

        // With a null page every matching entry is returned. The offset is narrowed to int.
        if (page != null) {
            query.setFirstResult((int) page.getOffset());
            query.setMaxResults(page.getPageSize());
        }

        List<ParameterEntry> result = query.getResultList();

        log.debug("leave find, time={}", System.currentTimeMillis() - t);
        return result;
    }

    @Override
    public ParameterEntrySearchResult find(ParameterEntrySearchCriteria searchCriteria) {
        JdbcBinder binder = new JdbcBinder();
        SearchRowCallbackHandler rowHandler = new SearchRowCallbackHandler();
        String sqlQuery = entryQueryBuilder.findEntryWithFilterJdbcStatement(searchCriteria, binder);
        // Every matching row and external id is gathered in memory in one pass, unlike the batched
        // find overloads below.
        getNamedParameterJdbcTemplate().query(sqlQuery, binder.bind(), rowHandler);

        return new ParameterEntrySearchResult(rowHandler.entries, rowHandler.externalIds);
    }

    @Override
    public void find(final ParameterDto parameter, final ParameterEntrySearchCriteria searchCriteria, FindRowsBatchAction doAction) {

        find(parameter, searchCriteria, progressNotifierFactory.createUnknownOverallCountSimpleLoggerNotifier(),doAction);
    }

    @Override
    public void find(final ParameterDto parameter, final ParameterEntrySearchCriteria searchCriteria, IntegerProgressListener.ProgressNotifier progressNotifier,final FindRowsBatchAction doAction) {

        JdbcBinder binder = new JdbcBinder();
        String sqlQuery = entryQueryBuilder.findEntryWithFilterJdbcStatement(searchCriteria, binder);

        progressNotifier.notifyProgress(0);

        // Buffers 1000 entries per batch. The multimap is sized for that many keys, expecting
        // about 8 external ids per entry.
        final int bufSize = 1000;
        final List<ParameterEntry> buffer = new ArrayList<>(bufSize);
        final Multimap<Integer, Integer> entryIdToExternalStorageIdsMappingBuffer = ArrayListMultimap.create(bufSize, 8);

        getNamedParameterJdbcTemplate().query(sqlQuery, binder.bind(), new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String[] row = extractLevelRowFromResultSet(rs);
                String[] logRow = helper.normalize(row);

                ParameterEntry pe = new ParameterEntry(logRow);
                // The ID column is read so that external ids can be keyed by entry id in the
                // mapping passed to the action.
                pe.setId(rs.getInt("ID"));
                buffer.add(pe);

                extractExternalIdsFromRow(pe.getId(), logRow);

                if (isFullBuffer()) {
                    int currentBatchRowsCount = buffer.size();

                    if (searchCriteria.isResolveExternalStorageValues()) {
                        //external ids were collected above, resolved rows no longer carry them
                        resolveExternalValues(buffer, null, parameter);
                    }

                    flushBuffer(buffer, entryIdToExternalStorageIdsMappingBuffer, doAction);

                    progressNotifier.notifyProgress(currentBatchRowsCount);
                }
            }


            private void extractExternalIdsFromRow(int peid, String[] row) {
                for (String value : row) {
                    // StringUtils.startsWith treats null levels as non-matching. A value "@12"
                    // maps this entry id to 12, and a non-numeric suffix makes Integer.parseInt
                    // throw NumberFormatException.
                    if (StringUtils.startsWith(value, "@")) {
                        Integer externalStorageId = Integer.parseInt(value.substring(1));
                        entryIdToExternalStorageIdsMappingBuffer.put(peid, externalStorageId);
                    }
                }
            }

            private boolean isFullBuffer() {
                return buffer.size() >= bufSize;
            }
        });

        // Handles the partial final batch in the same way as a full buffer. The count is captured
        // before flushing clears the list.
        int rowsLeft = buffer.size();
        if (!buffer.isEmpty()) {

            if (searchCriteria.isResolveExternalStorageValues()) {
                //external ids were collected while reading, resolved rows no longer carry them
                resolveExternalValues(buffer, null, parameter);
            }

            flushBuffer(buffer, entryIdToExternalStorageIdsMappingBuffer, doAction);
        }

        progressNotifier.notifyProgress(rowsLeft);
    }

    @Override
    protected void initTemplateConfig() {
        super.initTemplateConfig();

        // The fetch size applies to the template owned by this support class. Templates made by
        // getNamedJdbcTemplate are new instances and do not inherit it.
        getJdbcTemplate().setFetchSize(1000);
    }

    /**
     * Array index 0 to 7 corresponds to LEVEL1 to LEVEL8. Other methods rely on this order, for
     * example index 7 in SearchRowCallbackHandler and inputCnt + i in resolveExternalStorageCells.
     */
    private String[] extractLevelRowFromResultSet(ResultSet rs) throws SQLException {
        return new String[]{
                rs.getString("LEVEL1"),
                rs.getString("LEVEL2"),
                rs.getString("LEVEL3"),
                rs.getString("LEVEL4"),
                rs.getString("LEVEL5"),
                rs.getString("LEVEL6"),
                rs.getString("LEVEL7"),
                rs.getString("LEVEL8")
        };
    }

    @Override
    public Collection<ParameterEntryDto> findInCurrentView(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit) {
        JdbcBinder binder = new JdbcBinder();
        // External references whose stored value matches the search value are passed to the
        // builder, so entries that point at matching external content can be found too.
        String queryStmt = entryQueryBuilder.findCurrentViewEntriesJdbcStatement(searchCriteria.getSearchValue(),
                searchCriteria.getParameterName(), searchCriteria.getWorkSessionId(), findExternalReferences(searchCriteria), binder);
        return find(queryStmt, binder, queryLimit);
    }

    @Override
    public Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit) {
        JdbcBinder binder = new JdbcBinder();
        String queryStmt = entryQueryBuilder.findHistoricEntriesJdbcStatement(searchCriteria.getSearchValue(),
                searchCriteria.getParameterName(), searchCriteria.getWorkSessionId(), findExternalReferences(searchCriteria), binder);
        return find(queryStmt, binder, queryLimit);
    }

    @Override
    public Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit) {
        JdbcBinder binder = new JdbcBinder();
        String queryStmt = entryQueryBuilder.findAllEntriesJdbcStatement(searchCriteria.getSearchValue(),
                searchCriteria.getParameterName(), findExternalReferences(searchCriteria), binder);
        return find(queryStmt, binder, queryLimit);
    }

    private Collection<String> findExternalReferences(GlobalSearchCriteria searchCriteria) {
        return externalStorageSearchDao.findReferencesByValueLike(searchCriteria.getSearchValue(), EXTERNAL_REFERENCES_LIMIT);
    }

    /**
     * Shared by the three global searches. Rows are read by the lower-case "id" and "parameter_id"
     * columns along with the eight levels, and levels are normalized before being wrapped in DTOs.
     */
    private Collection<ParameterEntryDto> find(String query, JdbcBinder binder, int queryLimit) {
        log.trace("find query: \n{}", query);
        boolean isDebugEnabled = log.isDebugEnabled();
        Collection<ParameterEntryDto> foundEntries = new ArrayList<>();
        getNamedJdbcTemplate(queryLimit).query(query, binder.bind(), rs -> {
            String[] row = extractLevelRowFromResultSet(rs);
            String[] logRow = helper.normalize(row);
            ParameterEntryDto entry = new ParameterEntryDto(rs.getInt("id"), logRow, rs.getInt("parameter_id"));
            if (isDebugEnabled) {
                log.debug("found parameterEntry:{}", entry);
            }
            foundEntries.add(entry);
        });
        return foundEntries;
    }

    /**
     * A fresh template per call carries the row limit, so the shared template's settings are not
     * changed for other queries.
     */
    private NamedParameterJdbcTemplate getNamedJdbcTemplate(int queryLimit) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
        jdbcTemplate.setMaxRows(queryLimit);
        return new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    /**
     * Gathers DTOs and every external id found in the row. Levels are kept as stored, without
     * normalization.
     */
    private class SearchRowCallbackHandler implements RowCallbackHandler {

        List<Integer> externalIds = new ArrayList<>();
        List<ParameterEntryDto> entries = new ArrayList<>();

        @Override
        public void processRow(ResultSet rs) throws SQLException {
            String[] row = extractLevelRowFromResultSet(rs);
            ParameterEntryDto entry = new ParameterEntryDto(rs.getInt("ID"), row);
            entries.add(entry);
            for (int i = 0; i < row.length; i++) {
                // Only LEVEL8 (index 7) is split on the separator. For example "@5#col#x#col#@9"
                // yields ids 5 and 9, and split with -1 keeps trailing empty parts. Other levels
                // count only when the whole value starts with "@".
                if (i == 7 && StringUtils.isNotEmpty(row[i])) {
                    String[] lastLevelValues = row[i].split(HIGHER_LEVEL_SEPARATOR, -1);
                    for (String value : lastLevelValues) {
                        if (isExternalValues(value)) {
                            externalIds.add(extractExternalId(value));
                        }
                    }
                } else if (isExternalValues(row[i])) {
                    externalIds.add(extractExternalId(row[i]));
                }
            }
        }

        private boolean isExternalValues(String levelValue) {
            return StringUtils.isNotEmpty(levelValue)
                    && levelValue.startsWith("@");
        }

        private Integer extractExternalId(String levelValue) {
            return Integer.parseInt(levelValue.substring(1));
        }

    }
}
