package com.galtanor.managereport;

import bof.BOFException;
import bof.catalogtree.CatalogTreeErrorCode;
import bof.catalogtree.CatalogTreeModule;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.Report;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportBean;
import bof.managereport.ManageReportModule;
import bof.managereport.OperationLog;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.ManageReportDAO;
import bof.managereport.repository.MetricCell;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.Rule;
import bof.managereport.util.RuleCatalog;
import bof.managereport.util.RuleType;
import bof.param.IParameterPanelService;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.ReportProperty;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricLibraryDataManager;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.util.DesignerReportOperationType;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.util.FakeHttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @see IManageReportModule
 * @see ManageReportBO
 */
public class ManageReportService implements IManageReportModule {
	private static final Logger log = Logger.getLogger(ManageReportService.class);
	private static ManageReportService _instance = null;
	private IParameterPanelService parameterPanelService;
	private List<Metric> allMetricList = null;
	private List<Attribute> allAttributeList = null;
	private Map<String, String> pageNumberMap = new HashMap<>();
	final String Metric_Lib_Cache = "Metric_Lib_BO_Cache";
	final String SINGLETON_COMPLEXREPORT = "SINGLETON_COMPLEXREPORT";
	private static DataFormatBO bo = new DataFormatBO();


	public static ManageReportService getInstance() {
		if (null == _instance) {
			_instance = new ManageReportService();
		}
		return _instance;
	}

	protected ManageReportService() {
	}

	public void activate() {
	}

	public void clearMetricDataCache() {
		MetricLibraryDataManager.getInstance().clearCache();
	}


	public void removeSessionInfo(String sessionInfoId) {
		if (ManageReportModule.getInstance().getStateModule().getCurrentUser() == null) {
			return;
		}
		Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionInfoId);
		if (obj instanceof MappingReportIdAndReportBO) {
			ManageReportBO reportBO = getReportBOFromSessionByClientId(sessionInfoId);
			if (reportBO != null) {
				reportBO.getParameterPanel().close();
				List<String> referenceinfo = reportBO.getReferenceSessionInfoList();
				for (String info : referenceinfo) removeSessionInfo(info);
			}
		}
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.remove(sessionInfoId);
		if (sessionIDInfor != null && sessionIDInfor.getReport() != null && "FREE".equals(sessionIDInfor.getReport().getReportType())) {
			List<String> referenceResources = sessionIDInfor.getReferenceResources();
			for (String resource : referenceResources) {
				removeSessionInfo(resource);
			}

			Report report = sessionIDInfor.getReport();
			Iterator it = report.getTableDataNameIterator();
			while (it.hasNext()) {
				String name = it.next().toString();
				TableData tableData = report.getTableData(name);
				try {
					tableData.release();
				}catch (Exception e){
					log.error("Release Error.",e);
				}
			}

			sessionIDInfor.release();
		} else {
			Object os = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionInfoId);
			if (os instanceof MappingClientIdAndTabledata) {
				MappingClientIdAndTabledata mcr = (MappingClientIdAndTabledata) os;
				if (mcr != null) {
					GaltaNorReportData fqrd = mcr.getTableData();
					try {
						if (fqrd != null) fqrd.release();
					}catch (Exception e){
						log.error("Release Error.",e);
					}
				}
			}
		}

		ManageReportModule.getInstance().getStateModule().removeSessionAttribute(sessionInfoId);
	}

	public ManageReportBO createMetricReport() {
		String clientId = UUIDGenerator.generate();

		MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
		ManageReportBO bo = new ManageReportBO(clientId);
		mapping.setManageReportBO(bo);
		ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);

		openMetricLibraryBO();
		return bo;
	}

	
	public ManageReportBO openMetricReport(String id) {
		String clientId = UUIDGenerator.generate();
		ManageReportBO bo = new ManageReportBO(clientId, id);
		MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
		mapping.setReportId(id);
		mapping.setManageReportBO(bo);
		ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);
		openMetricLibraryBO();
		return bo;
	}
	
	public ManageReportBO openMetricReportAndInitParam(String id) {
		if (!CatalogTreeModule.getInstance().isCatalogElementAccessible(id, "REF")) {
			throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION);
		}
		String clientId = UUIDGenerator.generate();
		MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
		ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);
		ManageReportBO bo = new ManageReportBO(clientId, id);
		bo.initParamPanel();
		mapping.setReportId(id);
		mapping.setManageReportBO(bo);
		return bo;
	}
	
	public ManageReportBean openComplexReportAndInitParam(String id) {
		if (!CatalogTreeModule.getInstance().isCatalogElementAccessible(id, "REF")) {
			throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION);
		}

		try {
			FreeReport freeReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(id);
			return openComplexReport(freeReport);
		}catch (Exception e){
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	private ManageReportBean openComplexReport(FreeReport freeReport) throws Exception{
		if (freeReport == null) {
			throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND);
		}

		HttpServletRequest request = ManageReportModule.getInstance().getStateModule().getRequest();

		FakeHttpResponse res = new FakeHttpResponse(null);
		MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request);
		String clientId = openReport(freeReport.getId());
		req.setParamValue("reportid", freeReport.getId());
		req.setParamValue("clientId", clientId);
		FreeReportWriterProcessor.dealWithRequest("simplewrite", null, req, res, new ManageReportDispatcher());
		ManageReportBean bean = new ManageReportBean();
		bean.setClientId(clientId);
		bean.setName(freeReport.getName());
		bean.setAlias(freeReport.getAlias());
		bean.setDesc(freeReport.getDesc());
		bean.setId(freeReport.getId());

		return bean;
	}

	public ManageReportBO openMetricReportByclientId(String clientId) {
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);
		ManageReportBO bo = new ManageReportBO(clientId, mapping.getReportId());
		mapping.setManageReportBO(bo);
		openMetricLibraryBO();
		return bo;
	}

	/**
	 * 打开报表并登记到会话中，返回生成的ClientId
	 * @param id
	 * @return
	 */
	public String openReport(String id){
		String clientId= UUIDGenerator.generate();
		ManageReport report = (ManageReport)ManageDAOFactory.getManageReportDAO().load(id);
		if (report !=null){
			MappingReportIdAndReportBO mappingReport =new MappingReportIdAndReportBO();
			mappingReport.setReportId(id);
			ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mappingReport);
			 OperationLog.getInstance().addOperationLog(DesignerReportOperationType.OPEN_METRIC_REPORT, "MetricReport"+id);
		}else{
			MappingClientIdAndTabledata mct =new MappingClientIdAndTabledata();
			mct.setClientId(clientId);
			mct.setReportId(id);
			ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId,mct);
			OperationLog.getInstance().addOperationLog(DesignerReportOperationType.OPEN_COMPLEX_REPORT, "MetricReport"+id);
		}
		return clientId;
	}

	public List<Object> openAndGetReport(String id){
		String clientId= UUIDGenerator.generate();
		List<Object> retList = new ArrayList<Object>();
		retList.add(clientId);

		ManageReport report = (ManageReport)ManageDAOFactory.getManageReportDAO().load(id);
		if (report !=null){
			MappingReportIdAndReportBO mappingReport =new MappingReportIdAndReportBO();
			mappingReport.setReportId(id);
			ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mappingReport);
			retList.add(report);
		}else{
			MappingClientIdAndTabledata mct =new MappingClientIdAndTabledata();
			mct.setClientId(clientId);
			mct.setReportId(id);
			ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId,mct);
			FreeReport frReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(id);
			retList.add(frReport);
		}
		return retList;
	}

	
	public ManageReportBO openMetricReportByName(String name) {
		String clientId = UUIDGenerator.generate();
		ManageReport report = ManageDAOFactory.getManageReportDAO().getByName(name);
		if(report == null) {
			throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(name);
		}
		
		ManageReportBO bo = new ManageReportBO(clientId, report.getId());
		MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
		mapping.setReportId(bo.getId());
		mapping.setManageReportBO(bo);
		ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);
		return bo;
	}
	
	public List<ManageReport> getManageReportByNameList(List<String> nameList) {
		return ManageDAOFactory.getManageReportDAO().getByNameList(nameList);
	}
	
	public List<FreeReport> getFreeReportByNameList(List<String> nameList) {
		return ManageDAOFactory.getFreeReportDAO().getByNameList(nameList);
	}
	
	public List<Rule> getMetricRuleByReportId(String reportid) {
		return ManageDAOFactory.getRuleDAO().getReportRules(reportid);
	}

	
	public String closeMetricReport(String clientId) {
		ManageReportModule.getInstance().getStateModule().removeSessionAttribute(clientId);  
		return "";
	}

	
	public ManageReportBO createTemplate(String clientId, String name, String alias, String desc, String start, String end) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.createTemplate(name, alias, desc, start, end);
		
		return bo;
	}

	
	public ManageReportBO createAsTemplate(String clientId, String templateId, String name, String alias, String desc, String content, String start, String end) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.createAsTemplate(templateId, name, alias, desc, StringUtil.getFromBASE64(content), start, end);
		
		return bo;
	}

	
	public void setTemplateContent(String clientId, String templateId, String content) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.setTemplateContent(templateId, StringUtil.getFromBASE64(content));
	}

	
	public ManageReportBO saveMetricReport(String clientId, String name, String alias, String desc, String catalogId) {
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doBeforeSave(clientId, name);
		
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.save(name, alias, desc, catalogId);
		
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);
		mapping.setReportId(bo.getId());

		MetricLibraryInfo lib = bo.getMetricLibraryInfo();
		createOrUpdateArchiveTable(clientId, lib, bo);
		
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doAfterSave(clientId, name);
		return bo;
	}
	
	public ManageReportBO saveAsMetricReport(String clientId, String oldReportId, String oldTemplateId, String name, String alias, String desc, String catalogId) {
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doBeforeSave(clientId, name);

		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
    bo.saveAs(oldReportId, oldTemplateId, name, alias, desc, catalogId);
  
    MetricLibraryInfo lib = bo.getMetricLibraryInfo();    
		createOrUpdateArchiveTable(clientId, lib, bo);
		
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doAfterSave(clientId, name);
		return bo;
	}

	
	public ManageReportBO updateMetricReport(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doBeforeSave(clientId, bo.getName());
		bo.update();
		
		MetricLibraryInfo lib = bo.getMetricLibraryInfo();
		createOrUpdateArchiveTable(clientId, lib, bo);
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doAfterSave(clientId, bo.getName());
		
		return bo;
	}

	
	public Metric[] getAvailableMetrics(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		
		return bo.getAvailableMetrics();
	}
	
	
	public Attribute[] getAvailableAttributes(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		
		return bo.getAvailableAttributes();
	}
	
	public List<Metric> getAvailableMetricsByReportId(String reportId) {
		List<MetricCell> mcList = ManageDAOFactory.getMetricCellDAO().findAvailableMetricsById(reportId);

		List<Metric> mList = new ArrayList<Metric>(); 
		for (int i = 0; i < mcList.size(); i++) {
			MetricCell mc = mcList.get(i);
			if(!StringUtil.isNullOrEmpty(mc.getMetric())){
				Metric m = new Metric();
				m.setId(mc.getMetric());
				m.setName(StringUtil.isNullOrEmpty(mc.getMetricname()) ? mc.getMetricAlias() : mc.getMetricname());
				m.setAlias(mc.getMetricAlias());
				mList.add(m);
			}
		}
		ReportProperty rp = getReportPropertyById(reportId);
		if(rp != null && !StringUtil.isNullOrEmpty(rp.getMetric())){
			Metric m = getMetricById(rp.getMetric(), true);
			if(m != null)
				mList.add(m);
		}
		return mList;
	}
	
	public List<Attribute> getAvailableAttributesByReportId(String reportId) {
		List<MetricCell> mcList = ManageDAOFactory.getMetricCellDAO().findAvailableAttributesById(reportId);

		List<Attribute> aList = new ArrayList<Attribute>(); 
		for (int i = 0; i < mcList.size(); i++) {
			MetricCell mc = mcList.get(i);
			if(!StringUtil.isNullOrEmpty(mc.getAttribute())){
				Attribute a = new Attribute();
				a.setId(mc.getAttribute());
				a.setName(StringUtil.isNullOrEmpty(mc.getAttributename()) ? mc.getAttributeAlias() : mc.getAttributename());
				a.setAlias(mc.getAttributeAlias());
				aList.add(a);
			}
		}
		ReportProperty rp = getReportPropertyById(reportId);
		if(rp != null && !StringUtil.isNullOrEmpty(rp.getAttribute())){
			Attribute a = getAttributeById(rp.getAttribute(), true);
			if(a != null)
				aList.add(a);
		}
		return aList;
	}
	
	public ReportProperty getReportPropertyById(String reportId) {
		ManageReportDAO dao = ManageDAOFactory.getManageReportDAO();
		ManageReport manageReport = (ManageReport) dao.load(reportId);
		if (manageReport == null) {
			throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(reportId);
		}
		
		org.w3c.dom.Document doc = XmlUtility.parse(manageReport.getContent());
		return parseReportProperty(doc);
	}
	
	private ReportProperty parseReportProperty(Document doc) {
		String ELEM_REPORT_PROPERTY = "report-prop";
		ReportProperty reportProperty = new ReportProperty();
		Element prop = (Element) doc.getElementsByTagName(ELEM_REPORT_PROPERTY).item(0);
		if(prop == null)
			return null;
		String metric = prop.getAttribute("metric");
		if(!StringUtil.isNullOrEmpty(metric)){
			reportProperty.setMetric(metric);
		}
		String attribute = prop.getAttribute("attribute");
		if(!StringUtil.isNullOrEmpty(attribute)){
			reportProperty.setAttribute(attribute);
		}
		String department = prop.getAttribute("department");
		if(!StringUtil.isNullOrEmpty(department)){
			reportProperty.setDepartment(department);
		}
		String currency = prop.getAttribute("currency");
		if(!StringUtil.isNullOrEmpty(currency)){
			reportProperty.setCurrency(currency);
		}
		String interval = prop.getAttribute("interval");
		if(!StringUtil.isNullOrEmpty(interval)){
			reportProperty.setInterval(interval);
		}
		return reportProperty;
	}

	
	public Rule createRuleWithoutAllowError(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog, Double priority) {
		return createRule(clientId, templateId, name, desc, metric, attribute, content, ruleType, ruleCatalog, Double.NaN, ruleType == RuleType.CompositionRule ? null : priority);
	}
	
	public Rule createVerifyRuleWithoutAllowError(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog) {
		return createRule(clientId, templateId, name, desc, metric, attribute, content, ruleType, ruleCatalog, Double.NaN, null);
	}

	public Rule createVerifyRule(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog, double allowError) {
		return createRule(clientId, templateId, name, desc, metric, attribute, content, ruleType, ruleCatalog, allowError, null);
	}

	
	public Rule createRule(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog, double allowError, Double priority) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		List<ReportTemplateBO> templateList = bo.getTemplateList();
		
		for (int i = 0; i < templateList.size(); i++) {
			ReportTemplateBO templateBO = templateList.get(i);
			
			if (templateBO.getId().equals(templateId)) {
				return templateBO.createRule(name, desc, metric, attribute, content, ruleType, ruleCatalog, allowError, priority);
			}
		}
		
		throw new RuntimeException("No such template: " + templateId);
	}

	
	public Rule updateRuleWithoutAllowError(String clientId, String templateId, String ruleId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, Double priority) {
		return updateRule(clientId, templateId, ruleId, name, desc, metric, attribute, content, ruleType, Double.NaN, priority);
	}
	
	
	public Rule updateRule(String clientId, String templateId, String ruleId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, double allowError, Double priority) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		List<ReportTemplateBO> templateList = bo.getTemplateList();
		
		for (int i = 0; i < templateList.size(); i++) {
			ReportTemplateBO templateBO = templateList.get(i);
			
			if (templateBO.getId().equals(templateId)) {
				return templateBO.updateRule(ruleId, name, desc, metric, attribute, content, ruleType, allowError, priority);
			}
		}
		
		throw new RuntimeException("No such template: " + templateId);
	}
	
	
	public void deleteAllRules(String clientId, String templateId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		List<ReportTemplateBO> templateList = bo.getTemplateList();
		
		for (int i = 0; i < templateList.size(); i++) {
			ReportTemplateBO templateBO = templateList.get(i);
			
			if (templateBO.getId().equals(templateId)) {
				templateBO.deleteAllRules();
				return;
			}
		}
		
		throw new RuntimeException("No such template: " + templateId);
	}
	
	
	public void deleteRule(String clientId, String templateId, String ruleId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		List<ReportTemplateBO> templateList = bo.getTemplateList();
		
		for (int i = 0; i < templateList.size(); i++) {
			ReportTemplateBO templateBO = templateList.get(i);
			
			if (templateBO.getId().equals(templateId)) {
				templateBO.deleteRule(ruleId);
				return;
			}
		}
		
		throw new RuntimeException("No such template: " + templateId);
	}
	
}
