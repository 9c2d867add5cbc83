/*
 * Reads FRule rows by id, by report or by rule name through named queries, and deletes a report's
 * rules, either all of them or all except a given set.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;
import bof.util.StringUtil;

import java.util.List;

import org.hibernate.Query;

public class FRuleDAO extends AbstractDAO<FRule, String> {
	
	FRuleDAO() {
       super(ManageReportModule.getInstance().getDaoModule());
    }

	public FRule findFRule(String id){
		return (FRule)findByNamedQueryUnique("FRule.findFRule", new Object[] {id});
	}

	public List<FRule> findFRulesByReportId(String reportid) {
		 return findByNamedQuery("FRule.findFRulesByReportId", new Object[] {reportid});
	}
	
	public List<FRule> findFRulesByRuleName(String ruleName) {
		 return findByNamedQuery("FRule.findFRulesByRuleName", new Object[] {ruleName});
	}
	/**
	 * A null list deletes nothing and returns 0, but an empty list produces no placeholders, so
	 * the plain delete runs and removes every rule of the report. For example, rules with ids A
	 * and B give "delete from FRule where reportid = ? and id not in (? ,?)", with the report id
	 * at 0, A at 1 and B at 2. The method returns the row count from executeUpdate.
	 */
	public int deleteNoExistFRules(String reportid,
			List<FRule> frules) {
		
		if(null==frules){
			return 0;
		}
		// one placeholder per rule id to keep
		String fruleids="";
		for( FRule rule:frules)
		{
			if(fruleids.length()==0)
				fruleids="?";
			else
				fruleids=fruleids+" ,?";
		}
		String delSql="";
		if(StringUtil.isNullOrEmpty(fruleids))
			delSql="delete from FRule where reportid = ?";
		else
			delSql="delete from FRule where reportid = ? and id not in ("+fruleids+")";
		Query query = ((Query) daoModule.createQuery(delSql)).setCacheable(true);
		int j = 0;
		// The report id fills the first placeholder in both forms of the statement, so the rule
		// ids always start at index 1.
		query.setParameter(j++, reportid);
		for( FRule rule:frules)
			query.setParameter(j++, rule.getId());
		
		return query.executeUpdate();
	}

	public int deleteByReportId(String reportId) {
		return executeNamedQuery("FRule.deleteByReportId", new Object[] { reportId });
	}
}
