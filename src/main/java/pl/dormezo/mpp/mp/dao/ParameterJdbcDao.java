/*
 * Reads and writes parameter matrix rows over plain JDBC and the entry repository. writeEntries
 * hashes each row, moves values to external storage when the parameter uses it, checks column
 * lengths, assigns missing ids and saves the batch; copyRows feeds source batches back into
 * writeEntries. readFullEntries streams every row of non-archived parameters, buffers them per
 * parameter, resolves external output levels and hands each buffer to the caller's action. The
 * ExternalStorageDao is not injected: setup must be called before any read or resolve that touches
 * an external level. Smaller helpers read hashes and digest info and stamp parameters as modified.
 */
package pl.dormezo.mpp.mp.dao;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.extract.ParamDigestDto;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.dao.exception.WriteParameterEntryColumnLengthValidationException;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.dao.query.ParameterQueryBuilder;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerator;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerators;
import pl.dormezo.mpp.mp.idgenerator.Sequences;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Service
public class ParameterJdbcDao extends JdbcDaoSupport {

	private static final Logger log = LoggerFactory.getLogger(ParameterJdbcDao.class);

	@Autowired
	private ExternalStorageRepository externalStorageRepository;
	@Autowired
	private ParameterEntryRepository parameterEntryRepository;
	private ExternalStorageDao externalStorageDao;
	@Autowired
	private ParamCacheManager paramCacheManager;
	@Autowired
	private ParameterQueryBuilder queryBuilder;
	/**
	 * The @ and $ markers in the SQL strings below are rewritten by dialect.parse for the database
	 * in use before execution.
	 */
	private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
	private final MpHelper helper = new MpHelper();
	/**
	 * Sequence for PARAMETER_ENTRY ids; writeEntries draws from it only for rows whose id is still
	 * 0.
	 */
	private final SequenceStyleGenerator paramEntrySequenceStyleGenerator;

	@Autowired
	public ParameterJdbcDao(@Qualifier("dataSource") DataSource dataSource, SequenceStyleGenerators sequenceStyleGenerators) {
		setDataSource(dataSource);
		paramEntrySequenceStyleGenerator = sequenceStyleGenerators.get(Sequences.PARAMETER_ENTRY);
	}

	/*
	 * Entries
	 */

	public void writeEntries(ParameterDto def, List<ParameterEntry> entries) {
		for (ParameterEntry entry : entries) {
			// Hashes are generated before the external-storage write, so each hash covers the
			// values as passed in.
			entry.generateSha1();
		}
		if (def.hasExternalStorage()) {
			if (log.isDebugEnabled()) {
				log.debug("before write to external storage: {}", Printer.print(entries, "before", 5, null));
			}
			externalStorageRepository.writeExternalValues(def, entries);		
			if (log.isDebugEnabled()) {
				log.debug("after write to external storage: {}", Printer.print(entries, "after", 5, null));
			}
		}

		// Validate entries length.
		for (ParameterEntry entry : entries) {
			// Runs after the external-storage write, so lengths are checked on the values that
			// will be saved; one bad row aborts the whole batch before any id is assigned or
			// anything is saved.
			validateEntry(entry);
		}

		// Generate parameter entry IDs.
		for (ParameterEntry entry : entries) {
			// An id of 0 marks a new row; rows that already have an id keep it, so rewriting
			// existing rows consumes no sequence values.
			if (entry.getId() == 0) {
				entry.setId(paramEntrySequenceStyleGenerator.next());
			}
		}
		parameterEntryRepository.save(def.getId(), entries);
	}

	private void validateEntry(ParameterEntry entry) {
		StringBuilder errors = null;
		// Checks all eight level columns, indexes 0 to 7, skipping null cells. Each failing cell
		// adds one message, so a row with two long cells throws once with both messages joined.
		for (int colIndex = 0; colIndex <= 7; colIndex++) {
			String content = entry.getColumnValue(colIndex);
			int capacity = ParameterEntry.getColumnCapacity(colIndex);
			if (content != null && content.length() > capacity) {
				if (errors == null) {
					errors = new StringBuilder();
				}
				errors.append(cellValidationMessage(colIndex, content, capacity));
			}
		}
		if (errors != null) {
			throw new WriteParameterEntryColumnLengthValidationException(errors.toString());
		}
	}

	private String cellValidationMessage(int colIndex, String content, int capacity) {
		// The column is reported 1-based: index 2 holding 40 characters against capacity 32 yields
		// the message for column 3 with 40 and 32. The trailing space separates joined messages.
		return Messages.message("common.lengthProblem", colIndex + 1, content.length() + "", capacity + "") + " ";
	}

	private void flushBuffer(List<ParameterEntry> buffer, IAfterReadRowsAction doAction) {
		doAction.rowsRead(buffer);
		// The list is cleared, not replaced, so a buffer kept in readFullEntries' map is emptied
		// and reused for later rows of the same parameter.
		buffer.clear();
	}

	/**
	 * Inner class, so each batch read from the source goes through the enclosing writeEntries for
	 * the destination parameter, with hashing, validation and id assignment applied.
	 */
	public class CopyRowsAfterReadRowsAction implements IAfterReadRowsAction {

		private ParameterDto destParam;

		public CopyRowsAfterReadRowsAction(ParameterDto destParam) {
			this.destParam = destParam;
		}

		@Override
		public void rowsRead(List<ParameterEntry> buffer) {
			writeEntries(destParam, buffer);
		}
	}

	public void copyRows(ParameterDto srcParam, ParameterDto destParam, ParameterEntryTransformer transformer,
						 IntegerProgressListener.ProgressNotifier progressNotifier) {
		// The repository reads the source rows in batches with the given transformer and notifier
		// and hands each batch to the copy action, which writes it to destParam.
		parameterEntryRepository.readRows(srcParam, transformer, progressNotifier,
				new CopyRowsAfterReadRowsAction(destParam), false);
	}

	public String[] readParameterEntry(int peid, ParameterDto srcParam) {
		return parameterEntryRepository.get(peid, srcParam).getLevelValues();
	}

	// reads all entries of non-archived parameters, flushing them to the action in per-parameter buffers
	public void readFullEntries(final IAfterReadRowsAction action) {
		log.debug("enter readFullEntries");
		final long t = System.currentTimeMillis();
		final Map<Integer, List<ParameterEntry>> bufferMap = new HashMap<>();

		// The trailing + false is concatenated into the SQL text as "false", so only rows of
		// non-archived parameters are read.
		final String sql = dialect.parse(""
				+ " select p.id, pe.id as peid,"
				+ " pe.level1, pe.level2, pe.level3, pe.level4,"
				+ " pe.level5, pe.level6, pe.level7, pe.level8, pe.sha1code"
				+ " from @parameter p"
				+ " inner join @parameterentry pe on pe.parameter_id = p.id"
				+ " where p.$archive=" + false);

		getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
			int pid = rs.getInt("id");
			int peid = rs.getInt("peid");
			String sha1 = rs.getString("sha1code");
			String[] row = getLevelValues(rs);
			// Level values are normalized through MpHelper before the entry is built; the stored
			// hash, parameter id and entry id are copied unchanged.
			ParameterEntry pe = new ParameterEntry(helper.normalize(row));
			pe.setSha1Code(sha1);
			pe.setPid(pid);
			pe.setId(peid);
			List<ParameterEntry> buffer = getBuffer(bufferMap, pid);
			buffer.add(pe);
			// A single parameter's buffer is flushed as soon as it reaches 1000 rows.
			if (buffer.size() >= SCAN_BUFFER_SIZE) {
				resolveExtStorageAndFlush(buffer, action);
			}
			// Once all buffers together hold 5000 rows, the largest is flushed. Example: ten
			// parameters with 500 rows each reach 5000 without any single buffer hitting 1000, so
			// the first 500-row buffer found is flushed and the total drops to 4500.
			if (size(bufferMap) >= SCAN_BUFFER_TOTAL_CAPACITY) {
				List<ParameterEntry> maxBuffer = getMaxBuffer(bufferMap);
				resolveExtStorageAndFlush(maxBuffer, action);
			}
		});

		// After the query ends, leftover partial buffers are flushed; empty ones are skipped by
		// resolveExtStorageAndFlush.
		for (List<ParameterEntry> buffer : bufferMap.values()) {
			resolveExtStorageAndFlush(buffer, action);
		}
		log.debug("leave readFullEntries, time={}", System.currentTimeMillis() - t);
	}

	private void resolveExtStorageAndFlush(List<ParameterEntry> buffer, IAfterReadRowsAction action) {
		if (buffer == null || buffer.isEmpty()) {
			return;
		}
		// Every row in a buffer shares one parameter id, so the first row selects the cached
		// definition for the whole buffer.
		int pid = buffer.get(0).getPid();
		ParameterDto def = paramCacheManager.get(pid);
		resolveExternalValues(buffer, def);
		flushBuffer(buffer, action);
	}

	private void resolveExternalValues(List<ParameterEntry> entries, ParameterDto parameter) {
		if (parameter.hasExternalStorage()) {
			int inputCnt = parameter.getInputLevelCount();
			int outputCnt = parameter.getOutputLevelCount();
			for (int i=0; i<outputCnt; i++) {
				OutputLevelDto level = parameter.getOutputLevels().get(i);
				if (level.isExternal()) {
					// External output columns follow the input columns: with 3 input levels,
					// output level i=1 is resolved at column index 4.
					externalStorageDao.resolveExternalLevel(entries, inputCnt + i);
				}
			}
		}
	}

	/**
	 * Sums the rows held across all buffers; readFullEntries calls it after every row it reads.
	 */
	private int size(Map<Integer, List<ParameterEntry>> bufferMap) {
		int size = 0;
		for (List<ParameterEntry> buffer : bufferMap.values()) {
			size += buffer.size();
		}
		return size;
	}

	private List<ParameterEntry> getMaxBuffer(Map<Integer, List<ParameterEntry>> bufferMap) {
		List<ParameterEntry> max = null;
		for (List<ParameterEntry> buffer : bufferMap.values()) {
			// The strict comparison keeps the first buffer met among equal sizes, in map iteration
			// order.
			if (max == null || buffer.size() > max.size()) {
				max = buffer;
			}
		}
		return max;
	}

	private List<ParameterEntry> getBuffer(Map<Integer, List<ParameterEntry>> bufferMap, int pid) {
		List<ParameterEntry> buffer = bufferMap.get(pid);
		if (buffer == null) {
			// New buffers are presized to the per-parameter flush threshold of 1000.
			buffer = new ArrayList<>(SCAN_BUFFER_SIZE);
			bufferMap.put(pid, buffer);
		}
		return buffer;
	}

	public List<String> getAllEntrySha1ForParameter(int pid) {
		final List<String> result = new ArrayList<>();
		// Uses a separate JdbcTemplate with fetch size 2000, leaving the shared template's fetch
		// size of 1000 untouched.
		final JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
		jdbc.setFetchSize(2000);
		jdbc.query(dialect.parse("select sha1code from @parameterentry where parameter_id = ?"),
			(RowCallbackHandler) rs -> result.add(rs.getString(1)), pid);
		return result;
	}

	public ParamDigestDto getParamSha1Info(int pid) {
		String sql = dialect.parse("select id, $name, lastupdate, digest from @parameter where id = ?");
		final JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
		// queryForObject expects exactly one row; an unknown id raises Spring's
		// EmptyResultDataAccessException instead of returning null.
		return jdbc.queryForObject(sql, new Object[]{pid}, (rs, rowNum) -> {
                int id = rs.getInt("id");
                String name = dialect.getString(rs, "name");
                Date lastupdate = dialect.getTimestamp(rs, "lastupdate");
                String digest = rs.getString("digest");
                return new ParamDigestDto(id, name, lastupdate, digest);
            });
	}

	public void setup(ExternalStorageDao externalStorageDao) {
		this.externalStorageDao = externalStorageDao;
	}

	/**
	 * Same column arithmetic as resolveExternalValues, but for engine-side entries and without
	 * first checking hasExternalStorage; only output levels flagged external are resolved.
	 */
	public void resolveExternalCells(ParameterDto def, Collection<? extends io.oblevik.runtime.engine.core.parameter.ParameterEntry> rows) {
		int inputCnt = def.getInputLevelCount();
		int outputCnt = def.getOutputLevelCount();
		for (int i = 0; i < outputCnt; i++) {
			OutputLevelDto level = def.getOutputLevels().get(i);
			if (level.isExternal()) {
				externalStorageDao.resolveExternalLevel(rows, inputCnt + i);
			}
		}
	}

	private static final int SCAN_BUFFER_SIZE = 1000;

	private static final int SCAN_BUFFER_TOTAL_CAPACITY = 5000;

	private String[] getLevelValues(ResultSet rs) throws SQLException {
		return new String[] {
				rs.getString("level1"), rs.getString("level2"), rs.getString("level3"),
				rs.getString("level4"), rs.getString("level5"), rs.getString("level6"),
				rs.getString("level7"), rs.getString("level8")
		};
	}

	@Override
	protected void initTemplateConfig() {
		// Applies to the shared template from getJdbcTemplate, which readFullEntries streams
		// through.
		getJdbcTemplate().setFetchSize(1000);
	}

	/**
	 * Sets last update timestamp for given pid and nullifies sha1 checksum.
	 */
	public boolean markParameterAsModified(long lastUpdate, int pid) {
		// The statement text comes from ParameterQueryBuilder and is bound with the timestamp
		// first and the id second; the result is true only when exactly one row changed.
		final JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
	    String sql = queryBuilder.updateLastUpdateAndNullifySha1JdbcStatement();
		return (jdbc.update(sql, new Date(lastUpdate), pid) == 1);

	}
	
	public boolean markParameterAsModified(int pid) {
		// Uses the current time as the modification timestamp.
		return markParameterAsModified(System.currentTimeMillis(), pid);
	}

}
