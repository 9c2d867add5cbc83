package com.galtanor.managereport;

import bof.BOFException;
import bof.managereport.AttributeInfo;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportBean;
import bof.managereport.ManageReportModule;
import bof.managereport.MetricInfo;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FRuleDAO;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.GlobalTabitem;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.param.IParameter;
import bof.param.IParameterPanelService;
import bof.sdk.managereport.IAttribute;
import bof.sdk.managereport.IManageReport;
import bof.sdk.managereport.IMetric;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.freereport.rule.FRuleBO;
import com.galtanor.managereport.freereport.rule.FreeReportRuleManager;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.ICellObject;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.CellAttribute;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.ReportInfoCell;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.FakeHttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManageReportService implements IManageReportModule {
    
    private static final Logger log = Logger.getLogger(ManageReportService.class);
    
    public boolean saveFRules(String reportid, List<FRule> fruleList) {
        FRuleDAO dao = ManageDAOFactory.getFRuleDAO();
        // Rules that are stored for this report but absent from fruleList are removed first, so
        // after the loop the stored set matches the list. A null list is still passed to the
        // delete call and writes nothing further.
        dao.deleteNoExistFRules(reportid, fruleList);
        if(fruleList != null) {
            for(FRule rule : fruleList) {
                // A rule whose id is already stored is updated in place and is re-pointed to this
                // report. Otherwise the incoming object itself is saved. Only reportid,
                // allowError, content, name and describe are copied onto an existing rule.
                FRule frule = (FRule) dao.load(rule.getId());
                if(frule == null) {
                    rule.setReportid(reportid);
                    dao.save(rule);
                }else {
                    frule.setReportid(reportid);
                    frule.setAllowError(rule.getAllowError());
                    frule.setContent(rule.getContent());
                    frule.setName(rule.getName());
                    frule.setDescribe(rule.getDescribe());
                    dao.update(frule);
                }
            }
        }
        return true;
    }
    
    public List<FRule> getFRulesByRuleName(String ruleName) {
        FRuleDAO fRuleDAO =ManageDAOFactory.getFRuleDAO();
        // The argument is passed through as a report id, so callers must supply the id under which
        // rules were saved in saveFRules.
        return fRuleDAO.findFRulesByReportId(ruleName);
    }
    
    public List verifyFreeReport(String sessionId) {
        FreeReportRuleManager freeReportRuleManager = new FreeReportRuleManager(sessionId);
        List list = freeReportRuleManager.verityRule();
        RuleBOComparator comparator = new RuleBOComparator();
        // Sorting with RuleBOComparator gives the same ordering as getFRules, so the results of
        // verification and the rule listing line up.
        Collections.sort(list, comparator);
        return list;
    }
    
    public List<FRuleBO> getFRules(String sessionId) {
        FreeReportRuleManager freeReportRuleManager = new FreeReportRuleManager(sessionId);
        List<FRuleBO> fRuleBOs = freeReportRuleManager.getVerityRules();
        
        RuleBOComparator comparator = new RuleBOComparator();
        Collections.sort(fRuleBOs, comparator);
        return fRuleBOs;
    }
    
    public String getReportState(String name, String departmentCode, String currency, String date, String interval, String summaryFlag) {
        ManageReport report = ManageDAOFactory.getManageReportDAO().getByName(name);
        // An empty or null summary flag is looked up as "default", so callers that omit it match
        // audits saved under that flag.
        if(StringUtil.isNullOrEmpty(summaryFlag))
            summaryFlag = "default";
        // A date that is not in the form yyyy-MM-dd, an unknown report name (report is null) or
        // any DAO failure all end up in the catch. Each of these returns "", which is
        // indistinguishable from "no audit found".
        try {
            Date time = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            ManageAudit audit = ManageDAOFactory.
            getManageAuditDAO().getByInfo(report.getId() , departmentCode, currency, time, interval, summaryFlag);
            if(audit == null)
                return "";
            return audit.getOperation().name();
        }catch(Exception e) {
            return "";
        }
    }
    
    public List<Attribute> getAvailableAttributesByReportName(String name) {
        // getManageReport throws rather than returning null, so the null check below never fires
        // for a missing report. Callers see BOFException REPORT_NOT_FOUND instead.
        ManageReportBO report = getManageReport(name);
        if(report == null)
            return null;
        List<Attribute> aList = new ArrayList<Attribute>();
        Attribute[] attrs = report.getAvailableAttributes();
        for(Attribute attr : attrs) {
            aList.add(attr);
        }
        return aList;
    }
    
    public List<Metric> getAvailableMetricsByReportName(String name) {
        ManageReportBO report = getManageReport(name);
        if(report == null)
            return null;
        List<Metric> mList = new ArrayList<Metric>();
        Metric[] metrics = report.getAvailableMetrics();
        for(Metric metric : metrics) {
            mList.add(metric);
        }
        return mList;
    }
    
    public ManageReportBO getManageReport(String name) {
        ManageReportBO reportBO = openMetricReportByName(name);
        if(reportBO == null)
            throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(name);
        // The report is opened only to read its definition, so its session entry is dropped
        // straight away rather than kept alive.
        removeSessionInfo(reportBO.getClientId());
        return reportBO;
    }
    
    public Map<String, IManageReport> getManageReportList(List<String> nameList) {
        Map<String, IManageReport> map = new HashMap<String, IManageReport>();
        // The first missing name throws and aborts the whole batch. Duplicate names open the
        // report again and the later result overwrites the earlier one.
        for(String name : nameList) {
            ManageReportBO report = getManageReport(name);
            map.put(name, report);
        }
        return map;
    }
    
    public Map<String, List<? extends IMetric>> getAvailableMetricsByReportNameList(List<String> nameList) {
        // TreeMap returns the reports ordered by name. Unlike the HashMap in getManageReportList,
        // it rejects a null name with NullPointerException.
        Map<String, List<? extends IMetric>> map = new TreeMap<String, List<? extends IMetric>>();
        for(String name : nameList) {
            List<Metric> list =  getAvailableMetricsByReportName(name);
            map.put(name, list);
        }
        return map;
    }
    
    public Map<String, List<? extends IAttribute>> getAvailableAttributesByReportNameList(List<String> nameList) {
        Map<String, List<? extends IAttribute>> map = new TreeMap<String, List<? extends IAttribute>>();
        for(String name : nameList) {
            List<Attribute> list = getAvailableAttributesByReportName(name);
            map.put(name, list);
        }
        return map;
    }
    
    public boolean isDataArea(List<Integer> coordinate, String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        if(report != null) {
            // Coordinates are given as [column, row], the same order that getAllDataAreas
            // produces. Cells that are out of range, have no attribute or have no open session all
            // count as not a data area.
            int row = coordinate.get(1);
            int column = coordinate.get(0);
            if(report.getCurrentTemplate().gridAttr.size() > row) {
                List<CellAttribute> rows = report.getCurrentTemplate().gridAttr.get(row);
                if(rows != null && rows.size() > column) {
                    CellAttribute attr = rows.get(column);
                    if(attr == null) {
                        return false;
                    }
                    return attr.isDataArea();    
                }
            }
        }
        return false;
    }
    
    public List<ReportInfoCell> getReportTabItems(String sessionId) {
        List<ReportInfoCell> result = new ArrayList<ReportInfoCell>();
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        // No null check is made here: an unknown or expired session id throws
        // NullPointerException.
        for( int i=0; i < report.getCurrentTemplate().grid.size(); i++) {
            List<ICellObject> row = report.getCurrentTemplate().grid.get(i);
            for( int j=0; j < row.size(); j++) {
                ICellObject cell = row.get(j);
                if(cell instanceof ReportInfo) {
                    ReportInfo reportInfo = (ReportInfo) cell;
                    ReportInfoCell reportInfoCell = new ReportInfoCell();
                    reportInfoCell.setKey(reportInfo.getKey());
                    reportInfoCell.setAlias(reportInfo.getAlias());
                    reportInfoCell.setValue(reportInfo.getValue());
                    result.add(reportInfoCell);
                }
            }
        }
        return result;
    }
    
    public ManageReportBean openReportByName(String reportName) {
        String reportType = getReportTypeByName(reportName);
        // getReportTypeByName throws for an unknown name, so the final null is reached only if it
        // returns a type that is neither of these two.
        if(reportType.equals(CatalogElementType.METRIC_REPORT.name())) {
            return openMetricReportByReportName(reportName);
        }else if(reportType.equals(CatalogElementType.COMPLEX_REPORT.name())) {
            return openComplexReportByName(reportName);
        }
        return null;
    }
    
    public ManageReportBean openReportByReportId(String reportId) {
        // Free reports are checked before metric reports. If both tables hold the id, the free
        // report wins, and getReportTypeById uses the same precedence.
        FreeReport freeReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(reportId);
        if(freeReport != null) {
            return openComplexReportByName(freeReport.getName());
        }else {
            ManageReport manageReport = (ManageReport) ManageDAOFactory.getManageReportDAO().load(reportId);
            if(manageReport != null) {
                return openMetricReportByReportName(manageReport.getName());
            }
        }
        return null;
    }
    
    public void openReportAndWorkBookByClientId(String sessionId) {
        try {
            Object obj= ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
            if(obj == null) {
                throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND);
            }
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            // The writer processors are driven in-process. They get the current request wrapped
            // with an overridden clientId and a response that is not sent to the client, and all
            // failures are only logged.
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request);
            req.setParamValue("clientId", sessionId);
            // The kind of session object decides which processor reopens the workbook. Any other
            // kind falls through silently.
            if(obj instanceof MappingReportIdAndReportBO) {
                ManageWriteProcessor.dealWithRequest("write", null, req, res, new ManageReportDispatcher());
            }else if(obj instanceof MappingClientIdAndTabledata) {
                FreeReportWriterProcessor.dealWithRequest("simplewrite", null, req, res, new ManageReportDispatcher());
            }
        }catch(Exception e) {
            log.error("Open Report And WorkBook Error : ", e);
        }
    }
    
    public String getReportTypeByName(String reportName) {
        FreeReport freeReport = ManageDAOFactory.getFreeReportDAO().getByName(reportName);
        if(freeReport != null) {
            return CatalogElementType.COMPLEX_REPORT.name();
        }else {
            ManageReport manageReport = ManageDAOFactory.getManageReportDAO().getByName(reportName);
            if(manageReport != null) {
                return CatalogElementType.METRIC_REPORT.name();
            }
        }
        throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND );
    }
    
    public String getReportTypeById(String reportId) {
        FreeReport freeReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(reportId);
        if(freeReport != null) {
            return CatalogElementType.COMPLEX_REPORT.name();
        }else {
            ManageReport manageReport = (ManageReport) ManageDAOFactory.getManageReportDAO().load(reportId);
            if(manageReport != null) {
                return CatalogElementType.METRIC_REPORT.name();
            }
        }
        throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND );
    }
    
    public ManageReportBean openMetricReportByReportName(String reportName)  {
        try {
            ManageReport manageReport = ManageDAOFactory.getManageReportDAO().getByName(reportName);
            if(manageReport == null) {
                throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND );
            }
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request);              
            String reportId = manageReport.getId();
            // openReport must run before the request is dispatched, because the clientId it
            // returns is how the processor finds the session. The same id is used afterwards to
            // read the resulting BO.
            String clientId = openReport(reportId);
            req.setParamValue("reportid", reportId);
            req.setParamValue("clientId", clientId);
            ManageWriteProcessor.dealWithRequest("write", null, req, res, new ManageReportDispatcher()); 
            
            ManageReportBO report = getReportBOFromSessionByClientId(clientId);
            if(report == null)
                return null;
            return report.toBean();
        }catch(Exception e) {
            log.error("Open MetricReport Error : reportId ", e);
            return null;
        }        
    }
    
    public ManageReportBean openComplexReportByName(String reportName) {
        try {
            FreeReport freeReport = ManageDAOFactory.getFreeReportDAO().getByName(reportName);
            return openComplexReport(freeReport);
        }catch(Exception e) {
            log.error("Open ComplexReport Error : ", e);
            return null;
        }  
    }
    
    public void refreshComplexReport(String sessionId) {
        try {
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request); 
            // Only the first report (index 0) of the workbook is refreshed.
            req.setParamValue("reportIndex", String.valueOf(0));
            FreeReportWriterProcessor.dealWithRequest("simplewrite__readcontent", sessionId, req, res, new ManageReportDispatcher()) ;
        }catch(BOFException e) {
            log.error("refresh ComplexReport Error : ", e);
            throw e;
        }catch(Exception ee) {
            log.error("refresh ComplexReport Error : ", ee);
        }  
    }
    
    public boolean  isHasDataBeforeRefresh(String sessionId, String type) {
        try {
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request); 
            req.setParamValue("reportIndex", String.valueOf(0));
            // Complex and free reports both go to the free report processor. Any other type,
            // including null, returns false.
            if(CatalogElementType.COMPLEX_REPORT.name().equals(type)||
                    CatalogElementType.FREE_REPORT.name().equals(type)
            ){
                return FreeReportWriterProcessor.dealWithRequestBeforeRefresh("simplewrite__ishasdata", sessionId, req, res, new ManageReportDispatcher()) ;
            }else if(CatalogElementType.METRIC_REPORT.name().equals(type)) {
                return ManageWriteProcessor.dealWithRequestBeforeRefresh("write__ishasdata", sessionId, req, res, new ManageReportDispatcher()) ;
            }
        }catch(BOFException e) {
            log.error("refresh ComplexReport Error : ", e);
            throw e;
        }catch(Exception ee) {
            log.error("refresh ComplexReport Error : ", ee);
        }
        return false;
    }
    
    public List<Param> getComplexReportParams(String sessionId) {
        List<ReportParameterBO> reportParams = getFreeReportParams(sessionId);
        List<Param> params = new ArrayList<Param>();
        for(ReportParameterBO paramBO : reportParams) {
            Param param = new Param();
            param.setId(paramBO.getId());
            param.setName(paramBO.getName());
            param.setAlias(paramBO.getAlias());
            param.setValue(paramBO.getValue());
            param.setDisplayValue(paramBO.getDisplayValue());
            params.add(param);
        }
        return params;
    }
    
    public void setComplexReportParamValue(String sessionId, String paramId, String value, String displayValue) {
        List<ClientReportView> views = getInstance().getReportViewList(sessionId);
        for(ClientReportView view : views ) {
            String clientId = view.getClientId();
            ArrayList<ReportParameterBO> paramboList = view.getReportBean().getParams();
            
            if (paramboList == null) {
                continue;
            }
            
            // Only views that declare this parameter id are updated, and each view is updated at
            // most once.
            for (int i = 0; i < paramboList.size(); i++) {
                ReportParameterBO reportParameterBO = paramboList.get(i);
                if (paramId.equals(reportParameterBO.getId())) {
                    ClientReportService.getInstance().setParamValue(clientId,paramId, value, displayValue);
                    break;
                }
            }
        }
    }
    
    public List<AttributeInfo> getReportAvailableAttributes(String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        List<AttributeInfo> aList = new ArrayList<AttributeInfo>();
        Attribute[] attrs = report.getAvailableAttributes();
        for(Attribute attr : attrs) {
            AttributeInfo cell = new AttributeInfo();
            cell.setId(attr.getId());
            cell.setAlias(attr.getAlias());
            cell.setName(attr.getName());
            aList.add(cell);
        }
        return aList;
    }
    
    public List<MetricInfo> getReportAvailableMetrics(String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        List<MetricInfo> mList = new ArrayList<MetricInfo>();
        Metric[] metrics = report.getAvailableMetrics();
        for(Metric metric : metrics) {
            MetricInfo cell = new MetricInfo();
            cell.setId(metric.getId());
            cell.setName(metric.getName());
            cell.setAlias(metric.getAlias());
            mList.add(cell);
        }
        return mList;
    }
    
    public List<List<Integer>> getAllDataAreas(String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        if (report != null) {
            ReportTemplateBO template = report.getCurrentTemplate();
            for (int i = 0; i < template.grid.size(); i++) {
                List<ICellObject> row = template.grid.get(i);
                for (int j = 0; j < row.size(); j++) {
                    // gridAttr must have at least as many rows and columns as grid. A shorter
                    // attribute row throws IndexOutOfBoundsException.
                    CellAttribute attr = template.gridAttr.get(i).get(j);
                    if (attr == null)
                        continue;
                    if (attr.isDataArea()) {
                        List<Integer> list = new ArrayList<Integer>();
                        result.add(list);
                        // Each entry is [column, row], for example the cell in row 2, column 5
                        // gives [5, 2]. This matches what isDataArea expects.
                        list.add(Integer.valueOf(j));
                        list.add(Integer.valueOf(i));
                    }
                }
            }
        }
        
        return result;
    }
    
    public String getReportDataState(String sessionId) {
        ManageAudit state = getReportCurrentState(sessionId);
        if(state != null) {
            return state.getOperation().name();
        }else return null;
    }
    
    public List<GlobalTabitem> getAllGlobalTabitem() {
        List<GlobalTabitem> allItems = ManageDAOFactory.getGlobalTabitemDAO().getAllItem();
        return allItems; 
    }
    
    public boolean saveAllGlobalTabitem(List<GlobalTabitem> allItems) {
        // Every stored item is deleted before the list is written, so the list replaces the whole
        // set. A null list deletes all items and then throws NullPointerException, and a failure
        // partway leaves only the items saved so far.
        ManageDAOFactory.getGlobalTabitemDAO().deleteAllItem();
        for(GlobalTabitem item:allItems){
            // Items without an id get a fresh UUID. Existing ids are kept so references to them
            // survive the replace.
            if(StringUtil.isNullOrEmpty(item.getId())){
                item.setId(UUIDGenerator.generate());
                ManageDAOFactory.getGlobalTabitemDAO().save(item);
            }else{
                ManageDAOFactory.getGlobalTabitemDAO().save(item);
            }
        }
        return true;
    }
    
    private ManageReportBO getReportBOFromSessionByClientId(String clientId) {
        // The cast assumes the session holds a metric-report mapping. A free report session id
        // (MappingClientIdAndTabledata) throws ClassCastException here.
        MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().
        getStateModule().getSessionAttribute(clientId);
        if(mapping == null) {
            return null;
        }
        return mapping.getManageReportBO();
    }
    
    private IParameterPanelService parameterPanelService;
    public IParameterPanelService getParameterPanelService() {
        return parameterPanelService;
    }
    public void setParameterPanelService(IParameterPanelService parameterPanelService) {
        this.parameterPanelService = parameterPanelService;
    }
    
    public List<ReportCell> getCurrentDatas(String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        ReportTemplateBO template = report.getCurrentTemplate();
        return template.getCurrentDatas();
    }
    
    public List<Param> getCurrentParams(String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        List<Param> paramList = report.getParams();
        List<Param> usedParamList = new ArrayList<Param>();
        ReportTemplateBO template = report.getCurrentTemplate();
        Document doc = XmlUtility.parse(template.getContentXML());
        NodeList nodeList = doc.getElementsByTagName("FreeReportParam");
        for (int i=0; i<nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element tmp = (Element)nodeList.item(i);
                // getAttribute returns "" rather than null when the attribute is absent, so this
                // check always passes. Elements without an id then simply match no parameter.
                if (tmp.getAttribute("id") != null) {
                    for (Param p : paramList) {
                        // Template elements are matched by their id against the parameter name,
                        // not the parameter id. The result is in template order, and a parameter
                        // is repeated if it appears more than once.
                        if (tmp.getAttribute("id").equals(p.getName())) {
                            usedParamList.add(p);
                            break;
                        }
                    }
                }
            }
        }
        return usedParamList;
    }
    
    public String getParamPanelClientId(String sessionId){
    	ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
    	if(null != report){
    		return report.getParameterPanel().getClientId();
    	}else{
    		return null;
    	}
    }
    
    public IParameter getOutputParameter(String sessionId, String paramId) {
    	ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
    	if(report != null){
    		return report.getOutputParameter(paramId);
    	}else 
    		return null;
    }
}
