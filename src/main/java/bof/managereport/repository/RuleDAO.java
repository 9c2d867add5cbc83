/*
 * Queries rules as global, by template or by report, and bulk-deletes a template's rules, which
 * ReportTemplateDAO does before deleting that template.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class RuleDAO extends AbstractDAO<Rule, String> {

    RuleDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<Rule> getGlobalRule() {
        // Runs with no parameters.
        return findByNamedQuery("Rule.getGlobalRule");
    }

    public List<Rule> getTemplateRule(String id) {
        return findByNamedQuery("Rule.getTemplateRule", id);
    }

    public int deleteByTemplateId(String templateId) {
        return executeNamedQuery("Rule.deleteByTemplateId", templateId);
    }

    public List<Rule> getReportRules(String id) {
        return findByNamedQuery("Rule.getReportRule", id);
    }
}
