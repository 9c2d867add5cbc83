/* Stand-in for the platform's DAO module (bof.repository.IDAOModule, not part of this product). */
package bof.repository;

import org.hibernate.Session;

/**
 * The platform's persistence service: modules register their entity classes, DAOs work on the
 * thread's unit of work (a Hibernate session with an open transaction) that is committed with
 * doCommit and ended with doRollback.
 */
public interface IDAOModule {

	/** Registers a mapped (annotated) entity class. */
	void addPOJOClass(Class<?> cls);

	/** An HQL query (an org.hibernate.Query) on the thread's session. */
	Object createQuery(String hql);

	/** Flushes and commits the thread's unit of work; later work runs in a new transaction. */
	void doCommit();

	/** Rolls back what is still open and ends the thread's unit of work (the session is closed). */
	void doRollback();

	/** The thread's session, opened (with a transaction) on first use. */
	Session getSession();
}
