/*
 * Implements the matrix contract on JPA. Counts and filtered deletes build JPQL strings, append
 * the clauses MatrixFilterQueryBuilder produces, and bind their named values through a JpaBinder.
 * Single-row edits and deletes first load the entry with findAndCheckEntry, which also rejects
 * entries that do not belong to the given parameter. updateCell may write the new value to
 * external storage and keep only a reference in the cell. Whole-parameter truncation is delegated
 * to ParameterEntryRepository.
 */
package pl.dormezo.mpp.mp.dao;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.domain.mp.ExternalStorage;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.dao.query.MatrixFilterQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;

@Component
public class ParameterMatrixDaoImpl implements ParameterMatrixDao {

	private static final Logger log = LoggerFactory.getLogger(ParameterMatrixDaoImpl.class);

	private final EntityManager entityManger;

	private final ParameterEntryRepository parameterEntryRepository;

	private final ParameterJdbcDao parameterJdbcDao;

	private final MatrixFilterQueryBuilder filterQueryBuilder;

	private final ExternalStorageRepository externalStorageRepository;

	@Override
	public int count(int paramId, MatrixFilter filter, boolean like) {
		long t = System.currentTimeMillis();
		// The binder collects named values while the statement text grows, then binds them all
		// once the query object exists.
		JpaBinder binder = new JpaBinder();
		StringBuilder stmt = new StringBuilder();
		stmt.append("select count(*) from ParameterEntry pe where pe.parameter.id = :pid");
		binder.set("pid", paramId);
		// The like flag is forwarded to the filter builder unchanged; truncate always passes
		// false.
		stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, like));
		String queryStmt = stmt.toString();
		log.trace("count query: \n{}", queryStmt);
		TypedQuery<Number> query = entityManger.createQuery(queryStmt, Number.class);
		binder.bind(query);
		int cnt = query.getSingleResult().intValue();
		
		log.debug("leave count, pid={}, cnt={}, time={}, filter={}", paramId, cnt, System.currentTimeMillis() - t, filter);
		return cnt;
	}

	@Override
	public List<String> findLevelValues(int paramId, int levelNo) {
		// The level number becomes part of the attribute name: levelNo 3 queries pe.level3 and
		// returns its distinct values sorted ascending.
		String hql = String.format(" select distinct pe.level%s from ParameterEntry pe where pe.parameter.id = :pid order by pe.level%s", levelNo, levelNo);
		return entityManger.createQuery(hql, String.class)
				.setParameter("pid", paramId)
				.getResultList();
	}

	@Transactional
	@Override
	public void updateCell(int pid, int paramEntryId, int levelNo, String value, ParameterDto param) {
		ParameterEntry pe = findAndCheckEntry(pid, paramEntryId);

		// levelNo is 1-based, while the external-level check and the value arrays are 0-based.
		boolean externalStorage = param.isExternalLevel(levelNo - 1);

		String[] cellValues = pe.getLevelValues();
		if (externalStorage) {
			// For an external level the row's values are read through ParameterJdbcDao instead of
			// from the entity, and the hash below is computed from them.
			cellValues = parameterJdbcDao.readParameterEntry(paramEntryId, param);
		}

		int levelIx = levelNo - 1;
		String prev = pe.getLevelValue(levelIx);
		cellValues[levelIx] = value;
		// The hash covers the new plain value, computed before the value is swapped for a storage
		// reference.
		String sha1 = new ParameterEntry(cellValues).generateSha1();

		if (externalStorage) {
			ExternalStorage ext = new ExternalStorage(value);
			externalStorageRepository.persist(ext);
			// The cell then stores "@" followed by the new ExternalStorage id, for example "@42",
			// rather than the value itself.
			value = "@" + ext.getId();
		}

		log.debug("changing level[no={}] from {} to {}", levelNo, prev, value);
		// pe is a managed entity, so these changes are written when the transaction commits
		// without an explicit save.
		pe.setLevelValue(levelIx, value);
		pe.setSha1Code(sha1);

		pe.getParameter().touch();
	}

	@Transactional
	@Override
	public ParameterEntry findAndCheckEntry(int pid, int paramEntryId) {
		// find returns null for an unknown id, which becomes a HyperonException; an entry owned by
		// another parameter is rejected too, so callers cannot touch rows outside pid.
		ParameterEntry pe = entityManger.find(ParameterEntry.class, paramEntryId);
		if (pe == null) {
			throw new HyperonException(String.format("Matrix row (ParameterEntry#%d) does not exist", paramEntryId));
		}
		if (pe.getParameter().getId() != pid) {
			throw new HyperonException(String
					.format("Trying to update matrix row from different parameter: pe.id=%d, pe.p.id=%d, pid=%d",
							paramEntryId, pe.getParameter().getId(), pid));
		}
		return pe;
	}

	@Override
	public void deleteRow(int pid, int paramEntryId) {
		ParameterEntry pe = findAndCheckEntry(pid, paramEntryId);
		// The removal reaches the database when the persistence context is flushed or its
		// transaction commits.
		entityManger.remove(pe);
	}

	@Override
	public void truncate(int pid) {
		// Loads the Parameter entity and hands it to the repository; for an unknown pid, find
		// returns null and null is passed.
		parameterEntryRepository.truncate(entityManger.find(Parameter.class, pid));
	}

	@Override
	public void truncate(int paramId, MatrixFilter filter) {
		log.debug("enter find, paramId={}, filter={}", paramId, filter);
		long t = System.currentTimeMillis();
		JpaBinder binder = new JpaBinder();
		StringBuilder stmt = new StringBuilder();
		stmt.append("delete from ParameterEntry pe where pe.parameter.id = :pid");
		binder.set("pid", paramId);
		// Matching is always exact here (false), unlike count, which lets the caller choose.
		stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, false));
		String queryStmt = stmt.toString();
		log.debug("find query: \n{}", queryStmt);
		Query query = entityManger.createQuery(queryStmt);
		binder.bind(query);
		try {
			// A bulk JPQL delete bypasses the persistence context, so ParameterEntry objects
			// already loaded in it are not updated.
			query.executeUpdate();
		} catch (Exception e) {
			// Failures are logged and rethrown, so the caller can tell that nothing was
			// deleted.
			log.error(e.getMessage(), e);
			throw e;
		}
		log.debug("leave find, time={}", System.currentTimeMillis() - t);
	}

	@Override
	public void flush() {
		// Pushes pending entity changes, such as removals from deleteRow, to the database.
		entityManger.flush();
	}

	public ParameterMatrixDaoImpl(EntityManager entityManger,
			ParameterEntryRepository parameterEntryRepository, ParameterJdbcDao parameterJdbcDao,
			MatrixFilterQueryBuilder filterQueryBuilder, ExternalStorageRepository externalStorageRepository) {
		this.entityManger = entityManger;
		this.parameterEntryRepository = parameterEntryRepository;
		this.parameterJdbcDao = parameterJdbcDao;
		this.filterQueryBuilder = filterQueryBuilder;
		this.externalStorageRepository = externalStorageRepository;
	}
}
