/* Stand-in for the platform's DAO module implementation (not part of this product), on Hibernate 3.6. */
package bof.repository;

import bof.connectionpool.ConnectionPool;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * IDAOModule on Hibernate 3.6: the registered classes are mapped through their annotations; the
 * SessionFactory is built on first use (second-level and query cache off, schema "update" so
 * tables no upgrade task creates are added; run the upgrade tasks before the first use) and
 * rebuilt when classes are added later. Each thread has its own session and transaction.
 */
public class HibernateDAOModule implements IDAOModule {

	private static final Logger log = Logger.getLogger(HibernateDAOModule.class);

	private static final HibernateDAOModule INSTANCE = new HibernateDAOModule();

	private final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
	private final ThreadLocal<Session> session = new ThreadLocal<Session>();
	private volatile SessionFactory sessionFactory;
	private volatile boolean dirty = true;

	/** The platform's DAO module. */
	public static HibernateDAOModule getInstance() {
		return INSTANCE;
	}

	protected HibernateDAOModule() {
	}

	public synchronized void addPOJOClass(Class<?> cls) {
		if (cls != null && classes.add(cls)) {
			dirty = true;
		}
	}

	/** The session factory, built (or rebuilt after new classes) on demand. */
	public SessionFactory getSessionFactory() {
		if (dirty || sessionFactory == null) {
			synchronized (this) {
				if (dirty || sessionFactory == null) {
					SessionFactory old = sessionFactory;
					sessionFactory = build();
					dirty = false;
					if (old != null) {
						old.close();
					}
				}
			}
		}
		return sessionFactory;
	}

	private SessionFactory build() {
		Configuration cfg = new Configuration();
		for (Class<?> c : classes) {
			cfg.addAnnotatedClass(c);
		}
		cfg.setProperty("hibernate.dialect", dialect(ConnectionPool.getInstance().getRepositoryUrl()));
		cfg.setProperty("hibernate.connection.provider_class", PoolConnectionProvider.class.getName());
		cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
		cfg.setProperty("hibernate.cache.use_query_cache", "false");
		cfg.setProperty("hibernate.hbm2ddl.auto", "update");
		cfg.setProperty("hibernate.show_sql", System.getProperty("report.db.showsql", "false"));
		log.info("Building the Hibernate session factory for " + classes.size() + " classes.");
		return cfg.buildSessionFactory();
	}

	/** The Hibernate dialect for a JDBC URL (H2 by default). */
	static String dialect(String url) {
		String u = url == null ? "" : url.toLowerCase();
		if (u.startsWith("jdbc:mysql")) {
			return "org.hibernate.dialect.MySQL5InnoDBDialect";
		}
		if (u.startsWith("jdbc:oracle")) {
			return "org.hibernate.dialect.Oracle10gDialect";
		}
		if (u.startsWith("jdbc:sqlserver") || u.startsWith("jdbc:jtds")) {
			return "org.hibernate.dialect.SQLServerDialect";
		}
		if (u.startsWith("jdbc:db2")) {
			return "org.hibernate.dialect.DB2Dialect";
		}
		return RepositoryH2Dialect.class.getName();
	}

	/** Closes the session factory (at shutdown); a later use builds a new one. */
	public synchronized void close() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}

	public Session getSession() {
		Session s = session.get();
		if (s == null || !s.isOpen()) {
			s = getSessionFactory().openSession();
			session.set(s);
		}
		Transaction tx = s.getTransaction();
		if (tx == null || !tx.isActive()) {
			s.beginTransaction();
		}
		return s;
	}

	public Object createQuery(String hql) {
		return getSession().createQuery(hql);
	}

	public void doCommit() {
		Session s = session.get();
		if (s == null || !s.isOpen()) {
			return;
		}
		Transaction tx = s.getTransaction();
		if (tx != null && tx.isActive()) {
			s.flush();
			tx.commit();
		}
	}

	public void doRollback() {
		Session s = session.get();
		session.remove();
		if (s == null) {
			return;
		}
		try {
			if (s.isOpen()) {
				Transaction tx = s.getTransaction();
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}
			}
		} catch (RuntimeException e) {
			log.warn("Rollback failed: " + e.getMessage(), e);
		} finally {
			if (s.isOpen()) {
				s.close();
			}
		}
	}
}
