/*
 * Keeps one Hibernate session per thread in a ThreadLocal. currentSession opens it lazily with a
 * transaction, and commitSession or rollbackSession close it. setSessionFactory must run before
 * the first currentSession call, or sessionFactory is still null.
 */
package quararix.repository;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * One repository session per thread, opened with a transaction on first use and ended by
 * commitSession() or rollbackSession().
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;

	private static final ThreadLocal<Session> session = new ThreadLocal<Session>();

	static void setSessionFactory(SessionFactory factory) {
		sessionFactory = factory;
	}

	public static Session currentSession() {
		Session s = session.get();
		if (s == null) {
			s = sessionFactory.openSession();
			s.beginTransaction();
			session.set(s);
		}
		return s;
	}

	public static void commitSession() {
		Session s = session.get();
		if (s == null)
			return;
		// The ThreadLocal is cleared before the commit. Even if the commit throws, the thread's
		// next currentSession call opens a fresh session instead of reusing this closed one.
		session.remove();
		try {
			Transaction tx = s.getTransaction();
			if (tx != null && tx.isActive())
				tx.commit();
		} finally {
			s.close();
		}
	}

	public static void rollbackSession() {
		Session s = session.get();
		if (s == null)
			return;
		session.remove();
		try {
			Transaction tx = s.getTransaction();
			if (tx != null && tx.isActive())
				tx.rollback();
		} finally {
			s.close();
		}
	}
}
