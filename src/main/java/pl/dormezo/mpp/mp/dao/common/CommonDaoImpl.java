/*
 * Wraps the injected EntityManager with generic persist, merge, lookup by id and equality-filtered
 * list queries. List queries are built as text from the entity's simple class name, and the
 * varargs findAll turns alternating names and values into a map for the map-based findAll. Methods
 * without @Transactional run in the caller's transaction.
 */
package pl.dormezo.mpp.mp.dao.common;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.Tag;

@Component
public class CommonDaoImpl implements CommonDao {

	private static final String FROM_QUERY_SYNTAX = "from ";


	@PersistenceContext
	private EntityManager entityManger;


	@Override
	public <T> void persist(T entity) {
		// Unlike persistTx, this opens no transaction, so the caller must already have one.
		entityManger.persist(entity);
	}

	@Override
	@Transactional
	public void persistTx(final Object ... entities) {
		for (Object e : entities) {
			entityManger.persist(e);
		}
	}

	@Override
	@Transactional
	public <T> void merge(T entity) {
		entityManger.merge(entity);
	}

	@Override @Transactional(readOnly = true)
	public <T> T findOne(Class<T> entityClass, int entityId) {
		return entityManger.find(entityClass, entityId);
	}

	@Override @Transactional(readOnly = true)
	public <T> T findOne(Class<T> entityClass, String domainEntityCode) {
		return entityManger.find(entityClass, domainEntityCode);
	}

	@Override
	public <T> List<T> findAll(Class<T> entityClass) {
		// Relies on the entity name matching the simple class name.
		return entityManger.createQuery(FROM_QUERY_SYNTAX + entityClass.getSimpleName(), entityClass).getResultList();
	}


	@Override
	public <T> List<T> findAll(Class<T> entityClass, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		// The 1=1 lets every condition start with and; an empty map returns all rows. For example,
		// {profile.code=X} builds "from Entity where 1=1 and profile.code=:profile_code".
		sb.append(FROM_QUERY_SYNTAX).append(entityClass.getSimpleName()).append(" where 1=1 ");
		for (String property : params.keySet()) {
			sb.append("and ").append(property).append("=:").append(mask(property)).append(' ');
		}
		TypedQuery<T> q = entityManger.createQuery(sb.toString(), entityClass);

		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String property = entry.getKey();
			Object value = entry.getValue();
			q.setParameter(mask(property), value);
		}

		return q.getResultList();
	}

	@Override
	public <T> List<T> findAll(final Class<T> entityClass, Object ... params) {
		Map<String, Object> map = new TreeMap<>();
		// Pairs run as name, value; an odd count makes params[i+1] go past the end and throw. The
		// TreeMap sorts the clauses by name, and a repeated name keeps its last value.
		for (int i = 0; i < params.length; i+=2) {
			map.put(String.valueOf(params[i]), params[i+1]);
		}
		return findAll(entityClass, map);
	}

	@Override
	public List<Tag> findAllTags() {
		// Loads every row of the Category entity, typed as Tag.
		return entityManger.createQuery("from Category", Tag.class).getResultList();
	}

	@Override
	@Transactional
	public void flush() {
		entityManger.flush();
	}

	// Dots are not allowed in named parameters, so nested property paths get underscores
	private static String mask(final String propertyName) {
		return propertyName.replace('.', '_');
	}
}
