/*
 * Writes and deletes rows of the externalstorage table through Spring JDBC support, taking ids
 * from the sequence generator registered for external storage. writeExternalValues walks each
 * entry's external output levels, queues one insert per external cell and sends the inserts in
 * batches. After each batch is inserted, every queued request is told to set its value pointer.
 * Deletes go through a buffered executor in chunks of the same size, and each SQL string passes
 * through the dialect template before it runs. The generator is set by setter injection after
 * construction, so it must be in place before any write.
 */
package pl.dormezo.mpp.mp.dao.es;

import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.ExternalStorage;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.es.buffer.BufferDeleteExternalEntriesAction;
import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.SimpleBufferStatementExecutor;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerator;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerators;
import pl.dormezo.mpp.mp.idgenerator.Sequences;

@Component
public class ExternalStorageRepositoryImpl extends JdbcDaoSupport implements ExternalStorageCustom {
    private static final Logger log = LoggerFactory.getLogger(ExternalStorageRepositoryImpl.class);

    /**
     * Batch size for inserts in writeExternalValues and chunk size for deletes.
     */
    private static final int ES_BUFFER_SIZE = 200;

    private SequenceStyleGenerator externalStorageSequenceStyleGenerator;

    private ExternalStorageQueryBuilder storageQueryBuilder;
    private DialectTemplate dialectTemplate;

    @Autowired
    public ExternalStorageRepositoryImpl(@Qualifier("dataSource") DataSource dataSource,
                                         ExternalStorageQueryBuilder storageQueryBuilder, DialectTemplate dialectTemplate) {
        setDataSource(dataSource);
        this.storageQueryBuilder = storageQueryBuilder;
        this.dialectTemplate = dialectTemplate;
    }

    /**
     * Spring calls this after the constructor; until it runs, writeExternalValues and persist have
     * no generator to draw ids from.
     */
    @Autowired
    void setSequenceStyleGenerator(SequenceStyleGenerators idGenerator) {
        this.externalStorageSequenceStyleGenerator = idGenerator.get(Sequences.EXTERNAL_STORAGE);
    }

    @Override
    public void writeExternalValues(ParameterDto def, Collection<ParameterEntry> entries) {
        List<ExternalRequest> buffer = new ArrayList<>();

        for (ParameterEntry entry : entries) {
            // Output level k is stored at index inputLevelCount + k of the entry's level values.
            // Example: with two input levels, output levels [A, B external, C external] and four
            // level values, A sits at index 2 and is skipped. B sits at index 3 and gets one
            // request with a new id. Index 4 then hits the break, so C is not written.
            int levelIx = def.getInputLevelCount();
            for (OutputLevelDto level : def.getOutputLevels()) {
                if (levelIx >= entry.getLevelValues().length) {
                    break;
                }
                if (level.isExternal()) {
                    int externalId = externalStorageSequenceStyleGenerator.next();
                    buffer.add(new ExternalRequest(entry.getLevelValues(), levelIx, externalId));
                }
                ++levelIx;
            }
            // The size is checked once per entry, not once per request, so a batch can exceed 200
            // by the external cells of the last entry.
            if (buffer.size() >= ES_BUFFER_SIZE) {
                flushWriteBuffer(buffer);
            }
        }
        // Sends whatever is left after the loop; an empty buffer makes this a no-op.
        flushWriteBuffer(buffer);
    }

    void flushWriteBuffer(List<ExternalRequest> buffer) {
        if (buffer.isEmpty()) return;

        getJdbcTemplate().batchUpdate(parse("insert into externalstorage (id, value) values (?, ?)"),
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        ExternalRequest er = buffer.get(i);
                        ps.setInt(1, er.getExternalId());
                        ps.setString(2, er.getValue());
                    }

                    @Override
                    public int getBatchSize() {
                        return buffer.size();
                    }
                });

        // Pointers are set only after the batch insert returns. If the insert throws, they stay
        // unset and the buffer is not cleared.
        for (ExternalRequest request : buffer) {
            request.setValuePointer();
        }
        log.debug("flushed external storage buffer, size={}", buffer.size());
        // Cleared so the caller's list can be reused for the next batch.
        buffer.clear();
    }

    @Override
    public void delete(Collection<Integer> externalIds) {
        new SimpleBufferStatementExecutor<Integer>(ES_BUFFER_SIZE)
                .doBufferAction(externalIds, new BufferDeleteExternalEntriesAction(storageQueryBuilder, getJdbcTemplate()));
    }

    @Override
    public void persist(ExternalStorage externalStorage) {
        Objects.requireNonNull(externalStorage, "externalStorage object cannot be null");
        // The new id is set on the passed object before the insert, so the caller can read it
        // afterwards.
        int externalId = externalStorageSequenceStyleGenerator.next();
        externalStorage.setId(externalId);
        getJdbcTemplate().update(
                parse("insert into externalstorage (id, value) values (?, ?)"), ps -> {
                    ps.setInt(1, externalStorage.getId());
                    ps.setString(2, externalStorage.getValue());
                });
    }

    private String parse(String sql) {
        return dialectTemplate.parse(sql);
    }
}
