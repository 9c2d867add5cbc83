/* Stand-in part of the platform's DAO module (not part of this product): the repository's Hibernate dialect. */
package bof.repository;

import org.hibernate.dialect.H2Dialect;

/**
 * H2 dialect for the repository database whose schema update adds tables and columns only, no
 * foreign-key constraints: the module's upgrade tasks build its tables without them, and its DAOs
 * delete related rows with bulk statements in an order such constraints would refuse (e.g. a tree
 * of extended attributes of one report in one statement).
 */
public class RepositoryH2Dialect extends H2Dialect {

	/** Hibernate asks this only when writing schema scripts, where it guards the foreign keys. */
	@Override
	public boolean hasAlterTable() {
		return false;
	}
}
