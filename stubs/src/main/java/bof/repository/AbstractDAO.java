/* Stand-in for the platform's DAO base class (bof.repository.AbstractDAO, not part of this product). */
package bof.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Base DAO of one entity class T with key PK on the DAO module's thread session. load gives null
 * for a missing row; update accepts detached objects (saveOrUpdate, merge when the session already
 * holds another copy); named-query helpers bind the positional parameters from 0.
 */
public abstract class AbstractDAO<T, PK extends Serializable> {

	protected IDAOModule daoModule;

	private final Class<?> entityClass;

	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		this.entityClass = resolveEntityClass(getClass());
	}

	private static Class<?> resolveEntityClass(Class<?> cls) {
		Class<?> c = cls;
		while (c != null && c != Object.class) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == AbstractDAO.class) {
				Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
				if (arg instanceof ParameterizedType) {
					return (Class<?>) ((ParameterizedType) arg).getRawType();
				}
			}
			c = c.getSuperclass();
		}
		return null;
	}

	/** The entity class this DAO works on. */
	protected Class<?> getEntityClass() {
		if (entityClass == null) {
			throw new IllegalStateException(getClass().getName() + " does not name its entity class.");
		}
		return entityClass;
	}

	protected Session getSession() {
		if (daoModule == null) {
			throw new IllegalStateException("No DAO module: " + getClass().getName() + " was built before the platform injected it.");
		}
		return daoModule.getSession();
	}

	@SuppressWarnings("unchecked")
	public T load(PK id) {
		if (id == null) {
			return null;
		}
		return (T) getSession().get(getEntityClass(), id);
	}

	public void save(T entity) {
		getSession().save(entity);
	}

	public void update(T entity) {
		Session s = getSession();
		try {
			s.saveOrUpdate(entity);
		} catch (NonUniqueObjectException e) {
			s.merge(entity);
		}
	}

	public void update(Collection<T> entities) {
		if (entities != null) {
			for (T e : entities) {
				update(e);
			}
		}
	}

	public void delete(T entity) {
		if (entity == null) {
			return;
		}
		Session s = getSession();
		try {
			s.delete(entity);
		} catch (NonUniqueObjectException e) {
			s.delete(s.merge(entity));
		}
	}

	public void deleteById(PK id) {
		T entity = load(id);
		if (entity != null) {
			delete(entity);
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return getSession().createCriteria(getEntityClass()).list();
	}

	@SuppressWarnings("rawtypes")
	protected List findByNamedQuery(String name, Object... params) {
		return namedQuery(name, params).list();
	}

	/** The first result of the named query, or null when nothing matches. */
	@SuppressWarnings("rawtypes")
	protected Object findByNamedQueryUnique(String name, Object... params) {
		Query q = namedQuery(name, params);
		q.setMaxResults(1);
		List list = q.list();
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("rawtypes")
	protected List findByNamedQueryLimit(String name, int maxResults, Object... params) {
		Query q = namedQuery(name, params);
		if (maxResults > 0) {
			q.setMaxResults(maxResults);
		}
		return q.list();
	}

	/** Runs a named bulk HQL statement (after flushing pending changes); returns the row count. */
	protected int executeNamedQuery(String name, Object... params) {
		getSession().flush();
		return namedQuery(name, params).executeUpdate();
	}

	private Query namedQuery(String name, Object[] params) {
		Query q = getSession().getNamedQuery(name);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				q.setParameter(i, params[i]);
			}
		}
		return q;
	}
}
