package quararix.repository;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The generic repository DAO of one entity class, working in the thread's session.
 */
public class BaseDAO<T> {

	protected final Class<T> entityClass;

	public BaseDAO(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	protected Session getSession() {
		return HibernateUtil.currentSession();
	}

	/**
	 * The object of the id, or null when there is none (the callers test for null). Objects reached
	 * through a lazy association whose row is gone throw org.hibernate.ObjectNotFoundException when
	 * first read.
	 */
	@SuppressWarnings("unchecked")
	public T load(Serializable id) {
		return (T) getSession().get(entityClass, id);
	}

	public void save(T obj) {
		getSession().save(obj);
	}

	public void update(T obj) {
		getSession().update(obj);
	}

	public void delete(T obj) {
		getSession().delete(obj);
	}

	/**
	 * Makes sure the thread's session and its transaction are open; the transaction is committed
	 * at the end of the request.
	 */
	public void beginTransaction() {
		// Getting the session is enough, since the thread's first call opens it and begins its
		// transaction.
		getSession();
	}

	public void flush() {
		getSession().flush();
	}

	public List<T> findAll() {
		// HQL names the entity by its fully qualified class name here.
		return find("from " + entityClass.getName());
	}

	/**
	 * Runs an HQL query with positional parameters.
	 */
	@SuppressWarnings("unchecked")
	public List<T> find(String hql, Object... params) {
		Query query = getSession().createQuery(hql);
		// Parameters are bound by position from 0, in the order given.
		for (int i = 0; i < params.length; i++)
			query.setParameter(i, params[i]);
		return query.list();
	}

	/**
	 * The first object an HQL query with positional parameters finds, or null.
	 */
	protected T findFirst(String hql, Object... params) {
		List<T> list = find(hql, params);
		// The query still fetches every match; only the first is answered.
		return list.isEmpty() ? null : list.get(0);
	}
}
