package com.galtanor.managereport;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.UserDefinedSummary;
import bof.user.IDepartment;
import bof.user.IGroupExp;
import bof.user.IUser;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.ExtendTime;
import com.galtanor.managereport.metric.ICellObject;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metricreport.CellAttribute;
import com.galtanor.managereport.metricreport.CellBinding;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricLibraryData;
import com.galtanor.managereport.metricreport.MetricReportDataSave;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManageReportService implements IManageReportModule
{
    public List<? extends IDepartment> getSubDepartmentsByCode(String departmentCode)
    {
        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departmentCode);
        if (depart == null)
            return null;
        return ManageReportModule.getInstance().getUserManagerModule().getSubDepartments(depart.getId());
    }

    public List<? extends IDepartment> getCurrentUserSubDepartments(String sessionId)
    {
        IDepartment depart = this.getCurrentDepartment(sessionId);
        if (depart == null)
            return null;

        return this.getSubDepartments(depart.getId());
    }

    public List<? extends IDepartment> getSummaryDepartments(String departmentCode)
    {
        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departmentCode);
        if (depart != null)
            return ManageReportModule.getInstance().getUserManagerModule().getSubDepartments(depart.getId());
        else
            return null;
    }

    public IDepartment getDepartmentByCode(String departmentCode)
    {
        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departmentCode);
        return depart;
    }

    public boolean isHaveSubDepartments(String sessionId)
    {
        List<? extends IDepartment> list = getCurrentUserSubDepartments(sessionId);
        if (list != null && list.size() > 0)
            return true;
        else
            return false;
    }

    public boolean isHaveSubDepartmentsByCode(String departmentCode)
    {
        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departmentCode);
        if (depart == null)
            return false;

        List<? extends IDepartment> list = getSubDepartments(depart.getId());
        if (list != null && list.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * The department stored on the report takes precedence; otherwise falls back to the current
     * department from the state module.
     */
    public IDepartment getCurrentDepartment(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        IDepartment depart = report.getDepartment();
        if (depart != null)
            return report.getDepartment();
        return ManageReportModule.getInstance().getStateModule().getCurrentDepartment();
    }

    /**
     * Clears any selected sub-organizations, then selects the report's department, or the current
     * department if the report has none.
     */
    public void setDefaultSubDepartments(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        report.getSubOrganizations().clear();
        IDepartment depart = report.getDepartment();
        if (depart == null)
            depart = ManageReportModule.getInstance().getStateModule().getCurrentDepartment();
        if (depart != null)
            report.setSubDepartment(depart);
    }

    /**
     * Returns null when either the organization parameter names no department or no user is
     * current.
     */
    public IGroupExp getDataLimitGroupExp(String sessionId)
    {
        ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
        String departmentCode = report.getOrganizationParam();
        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departmentCode);
        IUser user = ManageReportModule.getInstance().getStateModule().getCurrentUser();
        if (depart != null && user != null)
            return ManageReportModule.getInstance().getUserManagerModule().getDataLimitGroupExp(user.getId(),depart.getId());
        else return null;
    }

    public void setSubOrganizations( List<String> subOrganizations ,String sessionId )
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        report.setSubOrganizations(subOrganizations);
    }

    /**
     * Each call opens a fresh report state under a newly generated client id; later calls that
     * take a clientId look that state up from the session.
     */
    public List<ReportTemplateBO> openAllTemplates(String reportId)
    {
        String clientId = UUIDGenerator.generate();
        ManageReportBO bo = new ManageReportBO(clientId, reportId);
        ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, bo);
        return bo.getTemplateList();
    }

    public ManageReportBO deleteTemplate(String clientId, String templateId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        report.removeTemplate(templateId);
        return report;
    }

    public ManageReportBO setCurrentTemplateId(String clientId, String templateId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        report.setCurrentTemplateId(templateId);
        return report;
    }

    public void updateTemplate(String clientId,
                               String templateId,
                               String alias,
                               String desc,
                               String start,
                               String end)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        report.updateTemplate(templateId, alias, desc,start,end);
    }

    public boolean isExistMetricReportTemplateById(String templateid)
    {
        ReportTemplate report = ManageDAOFactory.getReportTemplateDAO().getReportTemplateByID(templateid);
        return (report != null);
    }

    public String saveSummaryInfo(String name, String desc, List<String> departList,String clientId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        return report.saveSummaryInfo(name, desc, departList);
    }

    public void updateSummaryInfo(String id, String desc, List<String> departList,String clientId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        report.updateSummaryInfo(id, desc, departList);
    }

    public void deleteSummaryInfo(String id,String clientId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        report.deleteSummaryInfo(id);
    }

    public UserDefinedSummary getSummaryInfo(String id,String clientId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        return report.getSummaryInfo(id);
    }

    public List<UserDefinedSummary> getAllSummary(String clientId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        return report.getAllSummary();
    }

    public List<UserDefinedSummary> getAllSummaryByDepartCode(String clientId, String departmentCode)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(clientId);
        return report.getAllSummary(departmentCode);
    }

    /**
     * Department codes are stored comma-separated in the summary content. An unknown code adds a
     * null element rather than being skipped, keeping list positions aligned with the codes.
     */
    public List<IDepartment> getDepartmentsBySummayId(String id,String sessionId)
    {
        UserDefinedSummary summary = getSummaryInfo(id,sessionId);
        List<String> departCodeList = StringUtil.split(summary.getContent(), ",");

        List<IDepartment> departments = new ArrayList<IDepartment>();
        for(String departCode : departCodeList)
        {
            IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departCode);
            departments.add(depart);
        }

        return departments;
    }

    /**
     * Only the first summary matching the name and department is used; null when none match.
     */
    public List<? extends IDepartment> getUserDefinedSummaryDepartments(String departmentCode, String flag)
    {
        List<UserDefinedSummary> list = ManageDAOFactory.getUserDefinedSummaryDao().getByName(flag, departmentCode);

        if(list == null || list.size() ==0)
        {
            return null;
        }

        UserDefinedSummary summary = list.get(0);
        List<String> departCodeList = StringUtil.split(summary.getContent(), ",");

        List<IDepartment> departments = new ArrayList<IDepartment>();
        for(String departCode : departCodeList)
        {
            IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departCode);
            departments.add(depart);
        }

        return departments;
    }

    public ICatalogElement createResourceNode(String parentId,String name,String alias,String desc,String type)
    {
        // The catalog element is created with a null second argument and 0 for the numeric field.
        return ManageReportModule.getInstance().getCatalogTreeModule().
                createCatalogElement(parentId, null, name, alias, desc, 0,type);
    }

    public ArrayList<String> getParamDefaultValue(String paramId, String sessionId)
    {
        ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
        return report.adjustParamDefaultValue(paramId);
    }

    /**
     * 得到所有指标
     */
    public List<Metric> getAllMetrics()
    {
        // Only the first metric library is read; with no libraries ml.get(0) throws.
        List<MetricLibraryInfo> ml = this.findAllMetricLibrary();
        @SuppressWarnings("unchecked")
        Map<String,String> hasmap = ResourcesUtil.getInstance().getAllMetricLibMetric(ml.get(0).getId());
        List<Metric> mList = new ArrayList<Metric>();
        Metric m = null;
        for(@SuppressWarnings("unchecked")Iterator iter = hasmap.keySet().iterator() ;iter.hasNext(); )
        {
            String metricId = (String)iter.next();
            String metricName = hasmap.get(metricId).toString();
            m = new Metric();
            m.setId(metricId);
            m.setName(metricName);
            mList.add(m);
        }
        // Extended metrics follow the plain library metrics and also carry their report id.
        List<Metric> hasmapExt = ResourcesUtil.getInstance().getAllExtMetric(ml.get(0).getId());
        for (Metric metric : hasmapExt)
        {
            m = new Metric();
            m.setId(metric.getId());
            m.setName(metric.getName());
            m.setReportid(metric.getReportid());
            mList.add(m);
        }
        return mList;
    }

    /**
     * 得到所有属性
     */
    public List<Attribute> getAllAttributes()
    {
        List<MetricLibraryInfo> ml = this.findAllMetricLibrary();
        @SuppressWarnings("unchecked")
        Map<String,AttributeWithFieldName> hasmap = ResourcesUtil.getInstance().getAllMetricLibAttrbute(ml.get(0).getId());
        List<Attribute> aList = new ArrayList<Attribute>();
        Attribute a = null;
        for(@SuppressWarnings("unchecked")Iterator iter = hasmap.keySet().iterator() ;iter.hasNext(); )
        {
            String attrId = (String)iter.next();
            AttributeWithFieldName afn = hasmap.get(attrId);
            a = new Attribute();
            a.setId( attrId);
            a.setName(afn.getName());
            aList.add(a);
        }
        // Extended attributes follow the plain ones and are flagged so callers can tell them
        // apart.
        Map<String,AttributeWithFieldName> hasmap1 = ResourcesUtil.getInstance().getAllExtAttribute(ml.get(0).getId());
        for(@SuppressWarnings("unchecked")Iterator iter = hasmap1.keySet().iterator() ;iter.hasNext(); )
        {
            String attrId = (String)iter.next();
            AttributeWithFieldName afn = hasmap1.get(attrId);
            a = new Attribute();
            a.setId( attrId);
            a.setName(afn.getName());
            a.setExtendAttribute(true);
            aList.add(a);
        }
        return aList;
    }

    /**
     * 根据指标坐标，获取相关参数
     * @param coordinates{[x1,y1],[x2,y2]}
     * @param sesssionId
     * @return {metrics，interval,organization,query_time,currency_code}
     */
    public List<String> getInputConditions(List<List<Integer>> coordinates, String sesssionId)
    {
        if (coordinates == null) return null;
        ManageReportBO report = this.getReportBOFromSessionByClientId(sesssionId);

        ReportTemplateBO template = report.getCurrentTemplate();

        Set<String> metricList = new HashSet<String>();
        MetricLibraryData libData = template.getMetricLibraryData();
        for (List<Integer> coor : coordinates)
        {
            String metric = null;
            String attribute = null;
            int row = coor.get(1);
            int column = coor.get(0);

            // 对于列的设置
            for (int i = Math.min(row - 1, template.grid.size() - 1); i >= 0; --i)
            {
                if (template.grid.get(i).size() > column)
                {
                    ICellObject obj = template.grid.get(i).get(column);
                    if (obj != null)
                    {
                        if (metric == null)
                        {
                            if ((obj instanceof Metric))
                                metric = obj.getId();
                            else if ((obj instanceof ExtendMetric))
                                metric = obj.getId();
                        }
                        if (attribute == null)
                        {
                            if ((obj instanceof Attribute))
                                attribute = obj.getId();
                            else if ((obj instanceof ExtendAttribute))
                                attribute = obj.getId();
                        }
                    }
                }

            }

            // 对于行的设置
            if (template.grid.size() > row) {
                // Walk leftward from the cell just before the target column, clamped to the row's
                // length, picking the nearest metric and attribute still missing.
                for (int i = Math.min(column - 1, template.grid.get(row).size() - 1); i >= 0; --i)
                {
                    ICellObject obj = template.grid.get(row).get(i);
                    if (obj != null)
                    {
                        if (metric == null)
                        {
                            if ((obj instanceof Metric))
                                metric = obj.getId();
                            else if ((obj instanceof ExtendMetric))
                                metric = obj.getId();
                        }
                        if (attribute == null)
                        {
                            if ((obj instanceof Attribute))
                                attribute = obj.getId();
                            else if ((obj instanceof ExtendAttribute))
                                attribute = obj.getId();
                        }
                    }
                }
            }
            // A coordinate contributes only when both a metric and an attribute were found; rule
            // metrics derived from that pair are added too, and the set removes duplicates across
            // coordinates.
            if ((metric != null) && (attribute != null))
            {
                metricList.add(metric);
                metricList.addAll(libData.getRuleMetric(metric, attribute));
            }
        }

        List<String> result = new ArrayList<String>();
        StringBuilder buff = new StringBuilder();
        for (String metric : metricList)
        {
            buff.append(metric).append('|');
        }
        // Drops the trailing '|' so the joined value reads like "m1|m2"; with no metrics the first
        // entry is an empty string rather than null.
        if (buff.length() > 0)
        {
            buff.setLength(buff.length() - 1);
        }
        result.add(buff.toString());
        result.add(report.getIntervalParam());
        result.add(report.getOrganizationParam());
        // The query time is optional here and is passed as null when unset, keeping the result at
        // five entries in a fixed order.
        if (report.getTimeParam() == null)
        {
            result.add(null);
        }
        else
        {
            result.add(new SimpleDateFormat("yyyy-MM-dd").format(report.getTimeParam()));
        }
        result.add(report.getCurrencyParam());

        return result;
    }

    /**
     * 根据指标坐标，获取相关参数
     * @param coordinates{[x1,y1],[x2,y2]}
     * @param sesssionId
     * @return 每一项 {metrics，attribute,interval,organization,currency_code,query_Time}
     */
    public List<List<String>> getAllInputConditions(List<List<Integer>> coordinates, String sesssionId)
    {
        if (coordinates == null) return null;
        ManageReportBO report = this.getReportBOFromSessionByClientId(sesssionId);

        ReportTemplateBO template = report.getCurrentTemplate();

        MetricLibraryData libData = template.getMetricLibraryData();
        // Grid bindings are initialized before any cell binding is read below.
        libData.initGridBinding();
        List<List<String>> result = new ArrayList<List<String>>();
        for (List<Integer> coor : coordinates)
        {
            Set<String> metricList = new HashSet<String>();
            List<String> list = new ArrayList<String>();
            String metric = null;
            String attribute = null;
            String time = null;
            String dept = null;
            String currency = null;
            ExtendTime extendTime = null;
            java.sql.Date date = report.getTimeParam();
            int row = coor.get(1);
            int column = coor.get(0);

            if (template.gridAttr.size() > row)
            {
                List<CellAttribute> rows = template.gridAttr.get(row);
                if (rows != null && rows.size() > column)
                {
                    CellAttribute attr = rows.get(column);
                    // Skipping here means no entry is added for this coordinate, so result
                    // positions no longer match input positions.
                    if (attr == null) continue;
                    CellBinding binding = attr.getCellBinding();
                    if (binding != null)
                    {
                        metric = binding.getMetric();
                        attribute = binding.getAttribute();
                        dept = binding.getDept();
                        extendTime = binding.getDate();
                        currency = binding.getCurrency();
                    }

                    // An empty department or currency in the binding falls back to the report
                    // parameter.
                    if (StringUtil.isNullOrEmpty(dept))
                    {
                        dept = report.getOrganizationParam();
                    }

                    if (StringUtil.isNullOrEmpty(currency))
                    {
                        currency = report.getCurrencyParam();
                    }

                    // Without a report query date the time entry stays null even when the cell has
                    // an extended time.
                    if (date != null)
                    {
                        if (extendTime == null)
                        {
                            time = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        }
                        else
                        {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(date.getTime());
                            // Cell date override, worked: query date 2024-03-15 with a DAY id of
                            // "31" exceeds March's 31? No, so day becomes 31; with id "31" in
                            // April (30 days) the break leaves the query date unchanged rather
                            // than rolling into the next month. A MONTH id of "2" gives the last
                            // day of February of the query year.
                            switch (extendTime.getExtendTimeType())
                            {
                                case DAY:
                                    // The DAY id is parsed as a number here; a non-numeric id
                                    // throws NumberFormatException and aborts the whole call.
                                    int tmpDate = Integer.parseInt(extendTime.getId());
                                    if (tmpDate > cal.getActualMaximum(Calendar.DATE)) break;
                                    cal.set(Calendar.DAY_OF_MONTH, tmpDate);
                                    break;
                                case MONTH:
                                    // Day is set to 1 before changing the month so that, for
                                    // example, a query date on the 31st moved to a 30-day month
                                    // does not roll over into the following month before the last
                                    // day is computed.
                                    cal.set(Calendar.DAY_OF_MONTH, 1);
                                    cal.set(Calendar.MONTH, Integer.parseInt(extendTime.getId()) - 1);
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
                                    break;
                                default:
                                    break;
                            }

                            time = new SimpleDateFormat("yyyy-MM-dd").format(new java.sql.Date(cal.getTimeInMillis()));
                        }
                    }

                }
            }

            if (!StringUtil.isNullOrEmpty(metric) && !StringUtil.isNullOrEmpty(attribute))
            {
                metricList.add(metric);
                metricList.addAll(libData.getRuleMetric(metric, attribute));
            }

            StringBuilder buff = new StringBuilder();
            for (String met : metricList)
            {
                buff.append(met).append('|');
            }
            if (buff.length() > 0)
            {
                buff.setLength(buff.length() - 1);
            }
            list.add(buff.toString());
            list.add(attribute);
            list.add(report.getIntervalParam());
            list.add(dept);
            list.add(currency);
            list.add(time);
            result.add(list);
        }

        return result;
    }

    /**
     * Same per-coordinate layout as getAllInputConditions, but the report is opened by name and
     * its parameters initialized first instead of being read from the session.
     */
    public List<List<String>> getReportInfosByCoordinates(List<List<Integer>> coordinates, String name)
    {
        if (coordinates == null) return null;
        ManageReportBO report = this.openMetricReportByName(name);
        report.initParamsValue();

        ReportTemplateBO template = report.getCurrentTemplate();
        template.getMetricLibraryData().initGridBinding();
        MetricLibraryData libData = template.getMetricLibraryData();
        List<List<String>> result = new ArrayList<List<String>>();
        for (List<Integer> coor : coordinates)
        {
            Set<String> metricList = new HashSet<String>();
            List<String> list = new ArrayList<String>();
            String metric = null;
            String attribute = null;
            String time = null;
            // Defaults are taken from the report up front, but a non-null binding overwrites them,
            // possibly with empty values, which the checks below then restore.
            String dept = report.getOrganizationParam();
            String currency = report.getCurrencyParam();
            ExtendTime extendTime = null;
            java.sql.Date date = report.getTimeParam();
            int row = coor.get(1);
            int column = coor.get(0);

            if (template.gridAttr.size() > row)
            {
                List<CellAttribute> rows = template.gridAttr.get(row);
                if (rows != null && rows.size() > column)
                {
                    CellAttribute attr = rows.get(column);
                    if (attr == null) continue;
                    CellBinding binding = attr.getCellBinding();
                    if (binding != null)
                    {
                        metric = binding.getMetric();
                        attribute = binding.getAttribute();
                        dept = binding.getDept();
                        extendTime = binding.getDate();
                        currency = binding.getCurrency();
                    }

                    if (StringUtil.isNullOrEmpty(dept))
                    {
                        dept = report.getOrganizationParam();
                    }

                    if (StringUtil.isNullOrEmpty(currency))
                    {
                        currency = report.getCurrencyParam();
                    }

                    if (date != null)
                    {
                        if (extendTime == null)
                        {
                            time = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        }
                        else
                        {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(date.getTime());
                            switch (extendTime.getExtendTimeType())
                            {
                                case DAY:
                                    int tmpDate = Integer.parseInt(extendTime.getId());
                                    if (tmpDate > cal.getActualMaximum(Calendar.DATE)) break;
                                    cal.set(Calendar.DAY_OF_MONTH, tmpDate);
                                    break;
                                case MONTH:
                                    cal.set(Calendar.DAY_OF_MONTH, 1);
                                    cal.set(Calendar.MONTH, Integer.parseInt(extendTime.getId()) - 1);
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
                                    break;
                                default:
                                    break;
                            }

                            time = new SimpleDateFormat("yyyy-MM-dd").format(new java.sql.Date(cal.getTimeInMillis()));
                        }
                    }

                }
            }

            if (!StringUtil.isNullOrEmpty(metric) && !StringUtil.isNullOrEmpty(attribute))
            {
                metricList.add(metric);
                metricList.addAll(libData.getRuleMetric(metric, attribute));
            }

            StringBuilder buff = new StringBuilder();
            for (String met : metricList)
            {
                buff.append(met).append('|');
            }
            if (buff.length() > 0)
            {
                buff.setLength(buff.length() - 1);
            }
            list.add(buff.toString());
            list.add(attribute);
            list.add(report.getIntervalParam());
            list.add(dept);
            list.add(currency);
            list.add(time);
            result.add(list);
        }

        return result;
    }

    /**
     * Returns joined metric ids, interval, organization, query date, currency, report id and
     * report name, in that order.
     */
    public List<String> getReportMetrics(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);

        ReportTemplateBO template = report.getCurrentTemplate();
        MetricLibraryData libData = template.getMetricLibraryData();
        Set<String> metricList = libData.getMetrics();

        List<String> result = new ArrayList<String>();
        StringBuilder buff = new StringBuilder();
        for (String metric : metricList)
        {
            buff.append(metric).append('|');
        }
        if (buff.length() > 0)
        {
            buff.setLength(buff.length() - 1);
        }
        result.add(buff.toString());
        result.add(report.getIntervalParam());
        result.add(report.getOrganizationParam());
        // Unlike getInputConditions, this formats the query time without a null check, so a report
        // without a query date fails here.
        result.add(new SimpleDateFormat("yyyy-MM-dd").format(report.getTimeParam()));
        result.add(report.getCurrencyParam());
        result.add(report.getId());
        result.add(report.getName());
        return result;
    }

    public void setReportSummaryFlag(String summaryFlag, String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        report.setSummaryFlag(summaryFlag);
    }

    public String getReportSummaryFlag(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        return report.getSummaryFlag();
    }

    public String getMapIntervalParam(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        String interval =report.getMapIntervalParam();
        return interval;
    }

    /**
     * Always returns true; failures surface only as exceptions from the save helper.
     */
    public boolean deleteNoExistReportInfo(String getClientId, String reportId, List<String> key)
    {
        MetricReportDataSave.getInstance().deleteNoExistReportInfo(getClientId, reportId, key);
        return true;
    }

    public ManageReportBO getCurrentReport(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        return report;
    }

    /**
     * Assigns a new id and decodes the Base64 content before saving; the alias defaults to the
     * name when empty.
     */
    public FreeReport createFreeReport(FreeReport report, String catalogId)
    {
        String id = UUIDGenerator.generate();
        report.setId(id);
        String content = report.getContent();
        content = StringUtil.getFromBASE64(content);
        report.setContent(content);
        if (StringUtil.isNullOrEmpty(report.getAlias()))
        {
            report.setAlias(report.getName());
        }
        ICatalogTreeModule catalogTreeModule = ManageReportModule.getInstance().getCatalogTreeModule();
        // Write access to the catalog is checked before anything is saved, so a refused caller
        // leaves no stored report or catalog node.
        catalogTreeModule.assertAccessible(catalogId, PurviewType.WRITE);
        ManageDAOFactory.getFreeReportDAO().save(report);
        catalogTreeModule.createResourceNode(catalogId, report, "FREE_REPORT");
        return report;
    }

}
