/*
 * Looks up AllowError rows through named queries by id, by report or by type, deletes a row by id,
 * and builds a filter query from whichever fields of an example AllowError are set. The filter
 * method appends one "and field = ?" clause per set field, then binds values in the same order
 * with a running index, so the clause checks and the binding checks must stay in step. Every query
 * runs through the DAO module taken from ManageReportModule when the DAO is constructed.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;
import bof.util.StringUtil;

import com.galtanor.managereport.allowerror.AllowErrorType;

import java.util.List;

import org.hibernate.Query;

public class AllowErrorDAO extends AbstractDAO<AllowError, String> {
	
    /**
     * The constructor is package-private, so instances are created from within this package; it
     * binds the DAO to the module's DAO module.
     */
    AllowErrorDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }
    
    public AllowError getInfoById(String Id) {
        // Runs the named query "AllowError.getInfoById" with the id as its only positional
        // parameter.
        return (AllowError)findByNamedQueryUnique("AllowError.getInfoById", new Object[] {Id});
    }
    
    public int delById(String Id) {
    	return executeNamedQuery("AllowError.delById", new Object[] {Id});
    }


	/**
	 * A null example returns null, not an empty list. String fields count as set when non-null and
	 * non-empty, time and type when non-null, and allowerror when it is not -1, so -1 means any
	 * value. For example, metric "M1" and currency "CNY" set with everything else empty gives
	 * "from AllowError where 1=1 and metric = ? and currency = ?", with M1 bound at 0 and CNY at
	 * 1.
	 */
	public List<AllowError> getAllowErrorListByObj(AllowError allowError) {
		if(allowError == null) {
			return null;
		}
		// "where 1=1" lets every later clause start with " and ", whichever fields are set.
		String sql = "from AllowError where 1=1 ";
		if(!StringUtil.isNullOrEmpty(allowError.getReportid())) {
			sql = sql + " and " + "reportid = ?";
		}
		if(!StringUtil.isNullOrEmpty(allowError.getMetric())) {
			sql = sql + " and " + "metric = ?";
		}
		if(!StringUtil.isNullOrEmpty(allowError.getAttribute())) {
			sql = sql + " and " + "attribute = ?";
		}
		if(!StringUtil.isNullOrEmpty(allowError.getDepartment())) {
			sql = sql + " and " + "department = ?";
		}
		if(!StringUtil.isNullOrEmpty(allowError.getCurrency())) {
			sql = sql + " and " + "currency = ?";
		}
		if(!StringUtil.isNullOrEmpty(allowError.getInterval())) {
			sql = sql + " and " + "interval = ?";
		}
		if(allowError.getTime() != null) {
			sql = sql + " and " + "time = ?";
		}
		if(allowError.getType() != null) {
			sql = sql + " and " + "type = ?";
		}
		if(!StringUtil.isNullOrEmpty(allowError.getReportid())) {
			sql = sql + " and " + "reportid = ?";
		}
		if(allowError.getAllowerror() != -1) {
			sql = sql + " and " + "allowerror = ?";
		}
		// setCacheable(true) marks the query for Hibernate's query cache.
		Query query = ((Query) daoModule.createQuery(sql)).setCacheable(true);
		// j counts the placeholders bound so far; each check below repeats a clause check above in
		// the same order, so each value lands on its own "?".
		int j = 0;
		if(!StringUtil.isNullOrEmpty(allowError.getReportid())) {
			query.setParameter(j++, allowError.getReportid());
		}
		if(!StringUtil.isNullOrEmpty(allowError.getMetric())) {
			query.setParameter(j++, allowError.getMetric());
		}
		if(!StringUtil.isNullOrEmpty(allowError.getAttribute())) {
			query.setParameter(j++, allowError.getAttribute());
		}
		if(!StringUtil.isNullOrEmpty(allowError.getDepartment())) {
			query.setParameter(j++, allowError.getDepartment());
		}
		if(!StringUtil.isNullOrEmpty(allowError.getCurrency())) {
			query.setParameter(j++, allowError.getCurrency());
		}
		if(!StringUtil.isNullOrEmpty(allowError.getInterval())) {
			query.setParameter(j++, allowError.getInterval());
		}
		if(allowError.getTime() != null) {
			// Hibernate's setDate binds the time as a DATE value, so only the date part takes part
			// in the match.
			query.setDate(j++, allowError.getTime());
		}
		if(allowError.getType() != null) {
			query.setParameter(j++, allowError.getType());
		}
		if(!StringUtil.isNullOrEmpty(allowError.getReportid())) {
			query.setParameter(j++, allowError.getReportid());
		}
		if(allowError.getAllowerror() != -1) {
			query.setParameter(j++, allowError.getAllowerror());
		}
		return query.list();
	}
	
	public List<AllowError> getByReportId(String Id) {
		return findByNamedQuery("AllowError.getInfoByReportId", new Object[] { Id });
	}
	public List<AllowError> getByType(AllowErrorType type) {
		return findByNamedQuery("AllowError.getInfoByType", new Object[] { type });
	}
}
