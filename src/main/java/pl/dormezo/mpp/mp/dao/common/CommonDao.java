package pl.dormezo.mpp.mp.dao.common;

import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.domain.mp.Tag;

public interface CommonDao {

	<T> void persist(final T entity);

	/**
	 * All given entities are persisted in one transaction.
	 */
	void persistTx(final Object ... entities);

	<T> void merge(final T entity);

	<T> T findOne(final Class<T> entityClass, int entityId);

	<T> T findOne(final Class<T> entityClass, String domainEntityCode);

	<T> List<T> findAll(final Class<T> entityClass);

	/**
	 * @param entityClass
	 * @param params par propName=val
	 * @param <T>
	 * @return
	 */
	<T> List<T> findAll(final Class<T> entityClass, Map<String, Object> params);

	/**
	 * @param params alternating property names and values
	 */
	<T> List<T> findAll(final Class<T> entityClass, Object ... params);

	List<Tag> findAllTags();

	/**
	 * Sends pending changes to the database without committing them.
	 */
	void flush();
}
