/*
 * Acts as one shared entry point for designing, opening, filling, checking and archiving managed
 * reports, which come in two kinds: metric reports built from a metric library, and complex (free)
 * reports run by the report engine. Each open report is registered as a session attribute under a
 * newly generated client id. The attribute is either a mapping to a report id and its
 * ManageReportBO, or a mapping to a client id and table data. Most metric-report methods resolve
 * the BO through getReportBOFromSessionByClientId and then delegate to it or to its current
 * template, while complex-report methods read the engine's session-ID map of SessionIDInfor
 * objects. Other methods read and write repository records through the DAO factories, create or
 * extend archive tables over JDBC, and store tab-item values keyed by report, key and parameter
 * values. The singleton also holds state shared by every caller: cached metric and attribute lists
 * and a map of page totals per session.
 */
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
import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;
import bof.connectionpool.ConnectionPool;
import bof.managereport.IReportCell;
import bof.managereport.RuleBean;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ReportStateHistory;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.UserDefinedDepartment;
import bof.managereport.repository.UserDefinedTime;
import bof.managereport.util.ManageAuditStatus;
import bof.repository.UpgradeHelper;
import bof.util.ValueType;
import com.galtanor.managereport.metricreport.CellAttribute;
import com.galtanor.managereport.metricreport.CellBinding;
import com.galtanor.managereport.metricreport.MetricReportDataSave;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.statemanage.ReportStateManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import bof.user.IDepartment;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.parameter.ParamComboBean;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.metric.DynamicDim;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.CellValue;
import com.galtanor.managereport.metricreport.DynamicReportDatas;
import com.galtanor.managereport.metricreport.ReportInfoCell;
import com.galtanor.managereport.metricreport.SubOrgReportState;
import com.galtanor.managereport.rule.RuleBO;
import com.galtanor.managereport.rule.RuleDesc;
import com.galtanor.querydata.CellData;
import com.galtanor.repository.Parameter;
import java.text.DecimalFormat;
import java.util.ListIterator;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.managereport.repository.UserDefinedSummary;
import bof.user.IGroupExp;
import bof.user.IUser;
import com.galtanor.managereport.metric.ExtendTime;
import com.galtanor.managereport.metric.ICellObject;
import com.galtanor.managereport.metricreport.MetricLibraryData;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import bof.managereport.repository.AllowError;
import bof.managereport.repository.Interval;
import bof.managereport.repository.MetricLibraryInfoDAO;
import bof.managereport.repository.ParamLink;
import bof.param.IParameter;
import com.galtanor.managereport.allowerror.AllowErrorManager;
import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.managereport.metricreport.MetricLibraryBO;
import com.galtanor.managereport.paramlayout.ParamLayoutCell;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;
import org.hibernate.ObjectNotFoundException;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.painter.core.DSColumn;
import bof.managereport.TabItemBean;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FRuleDAO;
import bof.managereport.repository.ReportOperationLog;
import bof.managereport.repository.ReportTabParam;
import bof.managereport.repository.TabItem;
import bof.managereport.util.WeekUtils;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.sdk.managereport.IRuleBO;
import com.galtanor.managereport.metricreport.FixedParamName;
import com.galtanor.util.CatalogElementType;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParseException;
import bof.managereport.AttributeInfo;
import bof.managereport.MetricInfo;
import bof.managereport.repository.GlobalTabitem;
import bof.sdk.managereport.IAttribute;
import bof.sdk.managereport.IManageReport;
import bof.sdk.managereport.IMetric;
import com.galtanor.managereport.freereport.rule.FRuleBO;
import com.galtanor.managereport.freereport.rule.FreeReportRuleManager;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;
import java.util.TreeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.util.Utils;
import bof.complexreport.web.core.ReportDispatcher;
import bof.config.ISystemConfig;
import bof.managereport.repository.ReportMap;
import bof.param.IParameterPanel;
import com.galtanor.config.ConfigService;
import com.galtanor.managereport.freereport.GaltaNorReportParameter;
import com.galtanor.managereport.freereport.FreeReportHelper;
import com.galtanor.managereport.metricreport.AttributeBinding;
import com.galtanor.managereport.metricreport.CompoBinding;
import com.galtanor.managereport.metricreport.CurrencyBinding;
import com.galtanor.managereport.metricreport.DepartmentBinding;
import com.galtanor.managereport.metricreport.ExtendAttributeBinding;
import com.galtanor.managereport.metricreport.ExtendMetricBinding;
import com.galtanor.managereport.metricreport.ExtendTimeBinding;
import com.galtanor.managereport.metricreport.MetricBinding;
import com.galtanor.managereport.metricreport.ParamBinding;
import com.galtanor.managereport.paramlayout.ParamPaneShowType;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.util.SysParams;
import java.text.Format;

/**
 * @see IManageReportModule
 * @see ManageReportBO
 */
public class ManageReportService implements IManageReportModule {
	private static final Logger log = Logger.getLogger(ManageReportService.class);
	/**
	 * Created lazily by getInstance; the protected constructor leads other code to that method
	 * rather than to new instances.
	 */
	private static ManageReportService _instance = null;
	private IParameterPanelService parameterPanelService;
	/**
	 * Cache of library and extended metrics, filled on first use by getMetricById or
	 * getMetricByIdAndReportid and reloaded when either is called with getInCache false. It lives
	 * on the singleton, so every session sees the same list.
	 */
	private List<Metric> allMetricList = null;
	/**
	 * Attribute counterpart of allMetricList, filled and reloaded by getAttributeById and
	 * getAttributeByIdAndReportid in the same way.
	 */
	private List<Attribute> allAttributeList = null;
	/**
	 * Session id to total page count as text, written by setTotalPageNumber and read by
	 * getTotalPageNumber; no method in this class removes entries from it.
	 */
	private Map<String, String> pageNumberMap = new HashMap<String, String>();
	final String Metric_Lib_Cache = "Metric_Lib_BO_Cache";
	final String SINGLETON_COMPLEXREPORT = "SINGLETON_COMPLEXREPORT";
	/**
	 * Shared formatter that formatCellValue uses to render dates, times, strings and numbers
	 * according to a cell's data format.
	 */
	private static DataFormatBO bo = new DataFormatBO();


	/**
	 * Returns the process-wide service, creating it on the first call; later calls return the same
	 * object and its caches.
	 */
	public static ManageReportService getInstance() {
		if (null == _instance) {
			_instance = new ManageReportService();
		}
		return _instance;
	}

	/**
	 * Protected so that instances normally come from getInstance, while subclasses can still be
	 * created.
	 */
	protected ManageReportService() {
	}

	public void activate() {
	}

	/**
	 * Drops the metric library data cached by the library data manager, so later reads load it
	 * again.
	 */
	public void clearMetricDataCache() {
		MetricLibraryDataManager.getInstance().clearCache();
	}


	/**
	 * Tears down everything registered under a client or session id. For a metric-report mapping
	 * it closes the parameter panel and recursively removes each referenced session. For a free
	 * report in the engine map it recursively removes referenced resources and releases every
	 * table data and then the session info. Otherwise it releases the table data of a
	 * complex-report mapping. The session attribute itself is removed last in all cases.
	 */
	public void removeSessionInfo(String sessionInfoId) {
		// With no current user, the method returns before reading or removing any session state.
		if (ManageReportModule.getInstance().getStateModule().getCurrentUser() == null) {
			return;
		}
		Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionInfoId);
		if (obj instanceof MappingReportIdAndReportBO) {
			// Reads the same attribute again through the helper; the BO is null when the mapping
			// was registered by openReport and no BO has been attached yet.
			ManageReportBO reportBO = getReportBOFromSessionByClientId(sessionInfoId);
			if (reportBO != null) {
				reportBO.getParameterPanel().close();
				List<String> referenceinfo = reportBO.getReferenceSessionInfoList();
				// Each referenced id is handled by a recursive call, so references of referenced
				// reports are cleared as well.
				for (String info : referenceinfo) removeSessionInfo(info);
			}
		}
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		// The engine entry is removed whether or not it exists; a non-null result means a report
		// session was registered under this id.
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.remove(sessionInfoId);
		// Only reports of type "FREE" get the reference and table-data clean-up; other engine
		// reports and ids with no engine entry go to the table-data mapping branch.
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
				// Each table data is released inside its own try, so one failure is logged and the
				// remaining ones are still released.
				try {
					tableData.release();
				}catch (Exception e){
					log.error("Release Error.",e);
				}
			}

			// The session info is released after all of its table data.
			sessionIDInfor.release();
		} else {
			// The attribute is read again because the earlier read was only used for the
			// report-mapping case.
			Object os = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionInfoId);
			if (os instanceof MappingClientIdAndTabledata) {
				MappingClientIdAndTabledata mcr = (MappingClientIdAndTabledata) os;
				if (mcr != null) {
					GaltaNorReportData fqrd = mcr.getTableData();
					try {
						// A mapping can exist without table data, for example straight after
						// openReport, so null is skipped.
						if (fqrd != null) fqrd.release();
					}catch (Exception e){
						log.error("Release Error.",e);
					}
				}
			}
		}

		// Removed unconditionally, so the id is gone from the session even when no branch above
		// matched.
		ManageReportModule.getInstance().getStateModule().removeSessionAttribute(sessionInfoId);
	}

	/**
	 * Starts a new unsaved metric report: a fresh client id is generated, a BO is built from that
	 * id alone, and the pair is stored as a session attribute so later calls with the id find the
	 * BO. No report id is recorded in the mapping until the report is saved.
	 */
	public ManageReportBO createMetricReport() {
		String clientId = UUIDGenerator.generate();

		MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
		ManageReportBO bo = new ManageReportBO(clientId);
		mapping.setManageReportBO(bo);
		ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);

		// Makes sure the session holds the metric library BO that the library lookups such as
		// getRootMetrics read.
		openMetricLibraryBO();
		return bo;
	}

	
	/**
	 * Like createMetricReport, but the BO loads the report with the given id and the mapping
	 * records that id too, which openMetricReportByclientId and isTemplateValidate read later.
	 */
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
	
	/**
	 * Checks "REF" access, then opens the report and builds its parameter panel. Unlike
	 * openMetricReport, the empty mapping is stored in the session before the BO is built and only
	 * filled after initParamPanel returns, and the metric library BO is not cached.
	 */
	public ManageReportBO openMetricReportAndInitParam(String id) {
		// A caller without "REF" access to the catalog element gets NO_PERMISSION before any
		// session state is created.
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
	
	/**
	 * The permission check runs outside the try, so a missing permission surfaces as
	 * NO_PERMISSION; everything inside, including REPORT_NOT_FOUND for an unknown id, is wrapped
	 * as UNKOWN_ERROR.
	 */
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

	/**
	 * Registers the report under a new client id and runs the free-report writer's "simplewrite"
	 * operation on a wrapped copy of the current request, so the report is built on the server
	 * without writing to the real response. Returns a bean carrying the client id together with
	 * the report's name, alias, description and id.
	 */
	private ManageReportBean openComplexReport(FreeReport freeReport) throws Exception{
		if (freeReport == null) {
			throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND);
		}

		HttpServletRequest request = ManageReportModule.getInstance().getStateModule().getRequest();

		FakeHttpResponse res = new FakeHttpResponse(null);
		MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request);
		// openReport registers the client id before the writer runs; since the id belongs to a
		// free report, it normally stores a table-data mapping rather than a report mapping.
		String clientId = openReport(freeReport.getId());
		req.setParamValue("reportid", freeReport.getId());
		req.setParamValue("clientId", clientId);
		// The report id and client id are set on the wrapper just above, so the writer receives
		// them as request parameters.
		FreeReportWriterProcessor.dealWithRequest("simplewrite", null, req, res, new ManageReportDispatcher());
		ManageReportBean bean = new ManageReportBean();
		bean.setClientId(clientId);
		bean.setName(freeReport.getName());
		bean.setAlias(freeReport.getAlias());
		bean.setDesc(freeReport.getDesc());
		bean.setId(freeReport.getId());

		return bean;
	}

	/**
	 * Rebuilds the BO for an id already registered by openReport, using the stored report id; the
	 * new BO replaces any earlier one in the same mapping. An unregistered id gives a null pointer
	 * and a table-data mapping a ClassCastException.
	 */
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
		// Whether a metric report exists with this id decides the mapping: metric reports get a
		// report-id mapping with no BO yet, any other id a table-data mapping holding the client
		// and report ids. Each branch writes its own kind of open-operation log entry.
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

	/**
	 * Like openReport, but returns [clientId, report], where the report is the loaded ManageReport
	 * or, when none exists, the FreeReport loaded with the same id (null if neither exists). No
	 * operation log is written.
	 */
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

	
	/**
	 * Opens a metric report by its unique name and registers it; an unknown name throws
	 * REPORT_NOT_FOUND with the name as detail. Unlike openMetricReport, the metric library BO is
	 * not cached.
	 */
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

	
	/**
	 * Only drops the session attribute; unlike removeSessionInfo it closes no parameter panel and
	 * releases no referenced sessions or table data. The return value is always an empty string.
	 */
	public String closeMetricReport(String clientId) {
		ManageReportModule.getInstance().getStateModule().removeSessionAttribute(clientId);  
		return "";
	}

	
	/**
	 * Adds a template to the session report with the given name, alias, description and validity
	 * strings; the client id must map to a BO, otherwise the call fails with a null pointer.
	 */
	public ManageReportBO createTemplate(String clientId, String name, String alias, String desc, String start, String end) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.createTemplate(name, alias, desc, start, end);
		
		return bo;
	}

	
	/**
	 * The template content arrives Base64-encoded and is decoded before the BO sees it;
	 * setTemplateContent below does the same.
	 */
	public ManageReportBO createAsTemplate(String clientId, String templateId, String name, String alias, String desc, String content, String start, String end) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.createAsTemplate(templateId, name, alias, desc, StringUtil.getFromBASE64(content), start, end);
		
		return bo;
	}

	
	public void setTemplateContent(String clientId, String templateId, String content) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.setTemplateContent(templateId, StringUtil.getFromBASE64(content));
	}

	
	/**
	 * Order matters: the save processor's before hook runs first, then the BO saves, the session
	 * mapping gets the report id, the archive table is created or extended, and the after hook
	 * runs last. If a step throws, the later steps, including the after hook, do not run.
	 */
	public ManageReportBO saveMetricReport(String clientId, String name, String alias, String desc, String catalogId) {
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doBeforeSave(clientId, name);
		
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.save(name, alias, desc, catalogId);
		
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);
		// A new report gets its id only when saved, so the mapping is updated for later lookups by
		// report id such as isTemplateValidate.
		mapping.setReportId(bo.getId());

		MetricLibraryInfo lib = bo.getMetricLibraryInfo();
		createOrUpdateArchiveTable(clientId, lib, bo);
		
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doAfterSave(clientId, name);
		return bo;
	}
	
	/**
	 * Same sequence as saveMetricReport, but the BO saves a copy based on the old report and
	 * template ids under the new name, and the mapping then points at the copy's id.
	 */
	public ManageReportBO saveAsMetricReport(String clientId, String oldReportId, String oldTemplateId, String name, String alias, String desc, String catalogId) {
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doBeforeSave(clientId, name);

		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
    bo.saveAs(oldReportId, oldTemplateId, name, alias, desc, catalogId);
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);
		mapping.setReportId(bo.getId());
  
    MetricLibraryInfo lib = bo.getMetricLibraryInfo();    
		createOrUpdateArchiveTable(clientId, lib, bo);
		
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doAfterSave(clientId, name);
		return bo;
	}

	
	/**
	 * Updates an already saved report; the hooks receive the BO's current name because no new name
	 * is passed, and the mapping's report id is left as it is.
	 */
	public ManageReportBO updateMetricReport(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doBeforeSave(clientId, bo.getName());
		bo.update();
		
		MetricLibraryInfo lib = bo.getMetricLibraryInfo();
		createOrUpdateArchiveTable(clientId, lib, bo);
		ManageReportModule.getInstance().getSaveMetricReportProcessor().doAfterSave(clientId, bo.getName());
		
		return bo;
	}

	
	/**
	 * Metrics the session report can use, as the BO computes them; this is also the source of the
	 * attribute columns of the archive table.
	 */
	public Metric[] getAvailableMetrics(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		
		return bo.getAvailableMetrics();
	}
	
	
	public Attribute[] getAvailableAttributes(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		
		return bo.getAvailableAttributes();
	}
	
	/**
	 * Builds lightweight metrics from the report's stored cells, keeping only cells that name a
	 * metric; the name falls back to the alias when empty. The metric named in the report-level
	 * property, if any, is then appended from the cached full list, so it can appear twice.
	 */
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
		// Throws REPORT_NOT_FOUND when no report has this id and returns null when the content has
		// no report-prop element.
		ReportProperty rp = getReportPropertyById(reportId);
		if(rp != null && !StringUtil.isNullOrEmpty(rp.getMetric())){
			// Looked up in the cached metric list, which is loaded on first use.
			Metric m = getMetricById(rp.getMetric(), true);
			if(m != null)
				mList.add(m);
		}
		return mList;
	}
	
	/**
	 * Attribute counterpart of getAvailableMetricsByReportId: cell attributes first, with name
	 * falling back to alias, then the attribute from the report-level property.
	 */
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
	
	/**
	 * Loads the stored report, parses its content as XML and reads the report-property element
	 * from it.
	 */
	public ReportProperty getReportPropertyById(String reportId) {
		ManageReportDAO dao = ManageDAOFactory.getManageReportDAO();
		ManageReport manageReport = (ManageReport) dao.load(reportId);
		if (manageReport == null) {
			throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(reportId);
		}
		
		org.w3c.dom.Document doc = XmlUtility.parse(manageReport.getContent());
		return parseReportProperty(doc);
	}
	
	/**
	 * Reads only the first report-prop element and returns null when there is none. DOM
	 * getAttribute yields an empty string for an absent attribute, so missing metric, attribute,
	 * department, currency or interval values leave the matching property unset.
	 */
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

	
	/**
	 * Creates a rule with no allowed error (NaN). Composition rules never carry a priority, so
	 * null is passed for them whatever the caller gave.
	 */
	public Rule createRuleWithoutAllowError(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog, Double priority) {
		return createRule(clientId, templateId, name, desc, metric, attribute, content, ruleType, ruleCatalog, Double.NaN, ruleType == RuleType.CompositionRule ? null : priority);
	}
	
	/**
	 * Verify rules created here get neither an allowed error (NaN) nor a priority.
	 */
	public Rule createVerifyRuleWithoutAllowError(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog) {
		return createRule(clientId, templateId, name, desc, metric, attribute, content, ruleType, ruleCatalog, Double.NaN, null);
	}

	/**
	 * Verify rule with the given allowed error and no priority.
	 */
	public Rule createVerifyRule(String clientId, String templateId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog, double allowError) {
		return createRule(clientId, templateId, name, desc, metric, attribute, content, ruleType, ruleCatalog, allowError, null);
	}

	
	/**
	 * Finds the template with the given id among the session report's templates and lets it create
	 * the rule; the first match wins. When no template matches, a RuntimeException naming the id
	 * is thrown.
	 */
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

	
	/**
	 * Updates with no allowed error (NaN); unlike createRuleWithoutAllowError, the priority is
	 * passed through even for composition rules.
	 */
	public Rule updateRuleWithoutAllowError(String clientId, String templateId, String ruleId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, Double priority) {
		return updateRule(clientId, templateId, ruleId, name, desc, metric, attribute, content, ruleType, Double.NaN, priority);
	}
	
	
	/**
	 * Same template lookup as createRule, then the template updates the rule with the given id.
	 */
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
	
	
	/**
	 * Removes every rule of the matching template; an unknown template id throws the same
	 * RuntimeException as createRule.
	 */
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
	
	
	/**
	 * Removes one rule of the matching template; the template id is checked first and the rule id
	 * is left to the template.
	 */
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
	


	/**
	 * Ensures the report's archive table exists in the library's archive data source.
	 * dealWithReportMap yields the table name; if the table already exists, only newly added
	 * attributes become columns through alterArchiveTable. Otherwise a table is created with eight
	 * fixed string key columns followed by one nullable column per available attribute, and the
	 * fixed columns together form the primary key.
	 */
	public void createOrUpdateArchiveTable(String clientId,
			MetricLibraryInfo lib, ManageReportBO bo) {
		String tableName = bo.dealWithReportMap(lib, bo.getId());
		if (ResourcesUtil.getInstance().isTableExist(lib.getArchiveDS(),
				lib.getArchiveSchema(), tableName)) {
			alterArchiveTable(clientId, lib, tableName);
			return;
		}
		String metric = lib.getMetricField();
		String currency = lib.getCurrencyField();
		String organization = lib.getOrganizationField();
		String time = lib.getTimeField();

		Attribute[] attributeArray = getAvailableAttributes(clientId);
		// The fixed columns are report id, metric, time, organization, currency, interval, flag
		// and data status, in that order; with three available attributes the arrays have 11 slots
		// and indices 8 to 10 hold the attributes.
		final int FIXED_COLUMN_LEN = 8;
		String[] columnName = new String[FIXED_COLUMN_LEN
				+ attributeArray.length];
		String[] primaryKeys;
		ValueType[] types = new ValueType[columnName.length];
		int[] fieldLength = new int[columnName.length];
		boolean[] nullable = new boolean[columnName.length];
		// Fixed columns are strings and none may be null, since all of them belong to the primary
		// key.
		for (int i = 0; i < FIXED_COLUMN_LEN; i++) {
			types[i] = ValueType.STRING;
			if (i < 8) {
				nullable[i] = false;
			} else {
				nullable[i] = true;
			}
		}
		for (int i = FIXED_COLUMN_LEN; i < columnName.length; i++) {
			Attribute attr = attributeArray[i - FIXED_COLUMN_LEN];
			String type = attr.getType();
			// The attribute's type name must match a ValueType constant exactly, otherwise valueOf
			// throws IllegalArgumentException before any SQL runs.
			types[i] = ValueType.valueOf(type);
			nullable[i] = true;
		}
		primaryKeys = new String[FIXED_COLUMN_LEN];
		// Names for metric, time, organization and currency come from the library's field
		// settings; the other four are fixed names. Every fixed column is 50 characters long.
		columnName[0] = "c_reportid";
		primaryKeys[0] = "c_reportid";
		fieldLength[0] = 50;
		columnName[1] = metric;
		primaryKeys[1] = metric;
		fieldLength[1] = 50;
		columnName[2] = time;
		primaryKeys[2] = time;
		fieldLength[2] = 50;
		columnName[3] = organization;
		primaryKeys[3] = organization;
		fieldLength[3] = 50;
		columnName[4] = currency;
		primaryKeys[4] = currency;
		fieldLength[4] = 50;
		columnName[5] = "c_interval";
		primaryKeys[5] = "c_interval";
		fieldLength[5] = 50;
		columnName[6] = "c_flag";
		primaryKeys[6] = "c_flag";
		fieldLength[6] = 50;
		columnName[7] = "data_status";
		primaryKeys[7] = "data_status";
		fieldLength[7] = 50;

		Map<String, AttributeWithFieldName> fields = ResourcesUtil
				.getInstance().getAllMetricLibAttrbute(lib.getId());
		// A second pass settles the attribute columns: attributes known to the library use their
		// fact-table field name, others keep their id, and all get length 255.
		for (int i = 0; i < attributeArray.length; i++) {
			AttributeWithFieldName afn = fields.get(attributeArray[i].getId());
			// An attribute the library does not list, such as an extended one, becomes a column
			// named by its own id and typed by its own type.
			if (afn == null) {
				columnName[i + FIXED_COLUMN_LEN] = attributeArray[i].getId();
				fieldLength[i + FIXED_COLUMN_LEN] = 255;
				String type = attributeArray[i].getType();
				types[i + FIXED_COLUMN_LEN] = ValueType.valueOf(type);

			} else {
				columnName[i + FIXED_COLUMN_LEN] = afn.getFieldName();
				fieldLength[i + FIXED_COLUMN_LEN] = 255;

				// A library attribute without a fact-table field name cannot become a column, so
				// the save fails with ATTRIBUTE_IN_FACT_FIELD_NAME_IS_NULL.
				if (StringUtil.isNullOrEmpty(columnName[i
						+ FIXED_COLUMN_LEN])) {
					throw new BOFException(
							ManageReportErrorCode.ATTRIBUTE_IN_FACT_FIELD_NAME_IS_NULL);
				}
				String type = afn.getType();
				// The library type is upper-cased before lookup, so "double" maps to DOUBLE; an
				// empty type keeps the type set in the first pass, and an unknown name fails with
				// ATTRIBUTE_VALUETYPE_IN_TABLE_IS_ERROR.
				try {
					if (!StringUtil.isNullOrEmpty(type))
						types[i + FIXED_COLUMN_LEN] = ValueType
								.valueOf(type.toUpperCase());
				} catch (Exception e) {
					throw new BOFException(
							ManageReportErrorCode.ATTRIBUTE_VALUETYPE_IN_TABLE_IS_ERROR);
				}

			}
		}
		Connection conn = null;
		Statement stat = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(
					lib.getArchiveDS());
			stat = conn.createStatement();
			// The create statement is built for the archive source's driver type from the arrays
			// above, which must stay index-aligned: column i has type i, nullability i and length
			// i.
			String sql = UpgradeHelper
					.getCreateSQL(lib.getArchiveDS().getDriverType(),
							lib.getArchiveSchema(), tableName, columnName,
							types, nullable, primaryKeys, fieldLength);
			stat.executeUpdate(sql);
			stat.close();
			// Added attributes are cleared only after the table is created, so a failed create
			// leaves them recorded on the BO.
			bo.clearAddedAttributes();
		} catch (Exception e) {
			throw new BOFException(
					ManageReportErrorCode.CREATE_ARCHIVETABLE_ERROR, e);
		} finally {
			closeDBObject(null, stat, conn);
		}
	}

	/**
	 * Adds one nullable column for each attribute the session BO recorded as added, skipping those
	 * whose column already exists. Naming follows createOrUpdateArchiveTable, but a missing type
	 * defaults to DOUBLE instead of failing.
	 */
	public void alterArchiveTable(String clientId, MetricLibraryInfo lib,
			String tableName) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		List<Attribute> toAdd = bo.getAddedAttributes();
		// Nothing was added since the last save, so no connection is opened.
		if (toAdd.size() == 0)
			return;

		// Arrays are sized for all added attributes; slots for columns that already exist stay
		// null and are skipped when the statements run.
		String[] columnName = new String[toAdd.size()];
		ValueType[] columnType = new ValueType[toAdd.size()];

		Map<String, AttributeWithFieldName> fields = ResourcesUtil
				.getInstance().getAllMetricLibAttrbute(lib.getId());
		for (int i = 0; i < toAdd.size(); i++) {
			AttributeWithFieldName afn = fields.get(toAdd.get(i).getId());
			String colName = "";
			if (afn == null) {
				colName = toAdd.get(i).getId();
			} else {
				colName = afn.getFieldName();
				if (StringUtil.isNullOrEmpty(colName)) {
					throw new BOFException(
							ManageReportErrorCode.ATTRIBUTE_IN_FACT_FIELD_NAME_IS_NULL);
				}
			}
			// Checked against the live table for each column, so saving again does not add the
			// same column twice.
			if (!ResourcesUtil.getInstance().isColumnExist(lib.getArchiveDS(),
					lib.getArchiveSchema(), tableName, colName)) {
				columnName[i] = colName;
				if (afn == null) {
					if (toAdd.get(i).getType() != null) {
						columnType[i] = ValueType.valueOf(toAdd.get(i).getType());
					} else {
						columnType[i] = ValueType.DOUBLE;
					}
				} else {
					String type = afn.getType();
					if (!StringUtil.isNullOrEmpty(type)) {
						try {
							columnType[i] = ValueType.valueOf(type.toUpperCase());
						} catch (Exception e) {
							throw new BOFException(
									ManageReportErrorCode.ATTRIBUTE_VALUETYPE_IN_TABLE_IS_ERROR);
						}
					} else {
						columnType[i] = ValueType.DOUBLE;
					}
				}
			}
		}

		Connection conn = null;
		Statement stat = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(
					lib.getArchiveDS());
			stat = conn.createStatement();
			// Each column is added by its own statement; if one fails, earlier columns stay added
			// and the added-attribute list is kept on the BO.
			for (int i = 0; i < columnName.length; i++) {
				if (!StringUtil.isNullOrEmpty(columnName[i])) {
					String sql = UpgradeHelper
							.getAddColumnSQL(lib.getArchiveDS()
									.getDriverType(), lib.getArchiveSchema(),
									tableName, columnName[i], columnType[i],
									true);
					stat.executeUpdate(sql);
				}
			}
			stat.close();
			bo.clearAddedAttributes();
		} catch (Exception e) {
			throw new BOFException(
					ManageReportErrorCode.CREATE_ARCHIVETABLE_ERROR, e);
		} finally {
			closeDBObject(null, stat, conn);
		}
	}

	/**
	 * Closes the result set, statement and connection in that order, ignoring SQLException at each
	 * step so the later steps still run. A connection that supports transactions and is not in
	 * auto-commit mode is committed and set back to auto-commit before it is closed.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {

		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {

		}
		try {
			try {
				if (dbConn != null && dbConn.getMetaData().supportsTransactions()) {
					if (!dbConn.getAutoCommit()) {
						dbConn.commit();
					}
					dbConn.setAutoCommit(true);
				}
			} catch (SQLException e) {

			}
		} finally {
			try {
				if (dbConn != null) {
					dbConn.close();
				}
			} catch (SQLException e) {

			}
		}
	}

	/**
	 * Departments the session report defines itself, as the BO holds them.
	 */
	public List<UserDefinedDepartment> getReportUserDefinedDepartments(
			String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportUserDefinedDepartments();
	}

	public List<UserDefinedTime> getReportUserDefinedTime(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportUserDefinedTime();
	}

	/**
	 * Creates a user-defined department on the session BO and returns it; the time variants below
	 * follow the same pattern.
	 */
	public UserDefinedDepartment createUserDefinedDepartment(String clientId,
			String name, String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createUserDefinedDepartment(name, alias, desc);
	}

	public UserDefinedTime createUserDefinedTime(String clientId, String name,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createUserDefinedTime(name, alias, desc);
	}

	public void updateUserDefinedDepartment(String clientId, String id,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateUserDefinedDepartment(id, alias, desc);
	}

	public void updateUserDefinedTime(String clientId, String id,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateUserDefinedTime(id, alias, desc);
	}

	public void deleteUserDefinedDepartment(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteUserDefinedDepartment(id);
	}

	public void deleteUserDefinedTime(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteUserDefinedTime(id);
	}

	/**
	 * The id is passed straight to the BO; checkMetricAttributeExist calls this with null and then
	 * with each extended metric's id to walk the children.
	 */
	public List<ExtendMetric> getReportExtMetric(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportExtMetric(id);
	}

	/**
	 * Same as getReportExtMetric for extended attributes, used in the same walk by
	 * checkMetricAttributeExist.
	 */
	public List<ExtendAttribute> getReportExtAttribute(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportExtAttribute(id);
	}

	/**
	 * Creates an extended metric under the given parent metric on the session BO; the attribute
	 * variant below also takes a type.
	 */
	public ExtendMetric createExtendMetric(String clientId, String name,
			String alias, String desc, String parentMetricId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createExtendMetric(name, alias, desc, parentMetricId);
	}

	public void updateExtendMetric(String clientId, String extMetricId,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateExtendMetric(extMetricId, alias, desc);
	}

	public void deleteExtendMetric(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteExtendMetric(id);
	}

	public ExtendAttribute createExtendAttribute(String clientId, String name,
			String alias, String desc, String type, String parentAttrId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createExtendAttribute(name, alias, desc, type, parentAttrId);
	}

	public void updateExtendAttribute(String clientId, String extAttrId,
			String alias, String desc, String type) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateExtendAttribute(extAttrId, alias, desc, type);
	}

	public void deleteExtendAttribute(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteExtendAttribute(id);
	}

	/**
	 * getAllMetrics and getAllAttributes use the first entry of this list as the default library.
	 */
	public List<MetricLibraryInfo> findAllMetricLibrary() {
		return ManageDAOFactory.getMetricLibraryInfoDAO().findAll();
	}

	/**
	 * type must be a ManageAuditStatus constant name, otherwise valueOf throws. For ARCHIVE the
	 * data is first saved with SAVES status and false as last argument, then saved with the
	 * requested status and true; report info is saved last for every type.
	 */
	public void saveReportData(String type, String sessionId) {
		if (ManageAuditStatus.valueOf(type) == ManageAuditStatus.ARCHIVE)
			MetricReportDataSave.getInstance().dataSave(
					ManageAuditStatus.SAVES, sessionId, false);
		MetricReportDataSave.getInstance().dataSave(
				ManageAuditStatus.valueOf(type), sessionId, true);
		// 保存填报信息
		MetricReportDataSave.getInstance().saveRepInfo(sessionId);
	}

	/**
	 * Returns the count the save helper reports for the rewritten session data.
	 */
	public int rewriteData(String sessionId) {
		return MetricReportDataSave.getInstance().rewriteData(sessionId);
	}

	/**
	 * type must be a ManageAuditStatus constant name; the organization variants below pass an
	 * organization code and, in the second one, a summary flag as well.
	 */
	public void changeReportState(String type, String sessionId) {
		MetricReportDataSave.getInstance().changeState(sessionId,
				ManageAuditStatus.valueOf(type));
	}

	public void changeReportStateByOrgcode(String type, String orgCode,
			String sessionId) {
		MetricReportDataSave.getInstance().changeState(
				ManageAuditStatus.valueOf(type), orgCode, sessionId);
	}

	public void changeReportStateByOrgcode2(String type, String orgCode,
			String sessionId, String summaryFlag) {
		MetricReportDataSave.getInstance().changeState(
				ManageAuditStatus.valueOf(type), orgCode, sessionId, summaryFlag);
	}

	public List<ReportStateHistory> getReportStateHistory(String sessionId) {
		return ReportStateManager.getInstance()
				.getCurrentReportStatesByReportId(sessionId);
	}

	/**
	 * Finds the audit record for the session report's current organization, currency, time,
	 * interval and summary flag; returns null when no time parameter is set.
	 */
	public ManageAudit getReportCurrentState(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		if (reportDateTime != null) {
			return ManageDAOFactory.getManageAuditDAO().getByInfo(
					report.getId(), report.getOrganizationParam(),
					report.getCurrencyParam(), reportDateTime,
					report.getIntervalParam(), report.getSummaryFlag());
		} else
			return null;
	}

	public ReportTemplate getReportTemplateByID(String templateId) {
		return ManageDAOFactory.getReportTemplateDAO()
				.getReportTemplateByID(templateId);
	}

	/**
	 * Audit records of the given organizations for the report's current currency, time, interval
	 * and summary flag.
	 */
	public List<ManageAudit> getReportAuditByOrgIds(List<String> orgIds,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		return ManageDAOFactory.getManageAuditDAO().getByOrgIds(orgIds,
				report.getCurrencyParam(), reportDateTime,
				report.getIntervalParam(), report.getId(),
				report.getSummaryFlag());
	}

	/**
	 * Same query without the summary flag, using the DAO's default variant;
	 * getCustomReportAuditByOrgIds below uses its custom variant.
	 */
	public List<ManageAudit> getDefaultReportAuditByOrgIds(List<String> orgIds,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		return ManageDAOFactory.getManageAuditDAO().getDefaultByOrgIds(orgIds,
				report.getCurrencyParam(), reportDateTime,
				report.getIntervalParam(), report.getId());
	}

	public List<ManageAudit> getCustomReportAuditByOrgIds(List<String> orgIds,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		return ManageDAOFactory.getManageAuditDAO().getCustomByOrgIds(orgIds,
				report.getCurrencyParam(), reportDateTime,
				report.getIntervalParam(), report.getId());
	}

	/**
	 * True when the registered report has at least one template valid today. Returns false when no
	 * mapping is registered or when any lookup fails, the error being logged; a table-data mapping
	 * makes the cast fail and so also yields false.
	 */
	public boolean isTemplateValidate(String clientId) {

		Date date = new Date();
		try {
			// Formatting and re-parsing as yyyy-MM-dd truncates the current time to midnight, so
			// templates are compared by day only.
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
			String d = dataFormat.format(date);
			date = dataFormat.parse(d);

			MappingReportIdAndReportBO mrr = (MappingReportIdAndReportBO) ManageReportModule
					.getInstance().getStateModule()
					.getSessionAttribute(clientId);
			if (mrr == null)
				return false;
			String reportId = mrr.getReportId();
			List<ReportTemplate> currentTemplates = new ArrayList<ReportTemplate>();
			currentTemplates = ManageDAOFactory.getReportTemplateDAO()
					.getCurrentTemplates(reportId, date);
			if (currentTemplates.size() != 0) {

				return true;
			} else
				return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}

	}

	/**
	 * Runs verification on the current template and sorts the results with RuleBOComparator.
	 */
	public List verifyReport(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		List list = report.getCurrentTemplate().verifyReport();
		RuleBOComparator comparator = new RuleBOComparator();
		Collections.sort(list, comparator);
		return list;
	}

	/**
	 * Calculation rules that touch the given coordinates, as the current template resolves them.
	 */
	public List<RuleBean> getCalRule(List<List<Integer>> ruleCoordinates,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getCalcRules(ruleCoordinates);
	}

	/**
	 * Reads the executed workbook cell at (col, row) and returns its formula text minus the first
	 * character, e.g. "=A1+B1" gives "A1+B1". Unknown sessions and non-formula cells give an empty
	 * string.
	 */
	public String getFormulaContent(int col, int row, String sessionId) {
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap
				.get(sessionId);
		if (sessionIDInfor != null) {
			WorkBook book = (WorkBook) sessionIDInfor.getExecutedReport();
			CellElement cellElement = book.getCellElement(col, row);
			if (cellElement.getValue() instanceof Formula) {
				return ((Formula) cellElement.getValue()).getContent()
						.substring(1);
			}
		}
		return "";
	}

	/**
	 * Original (stored) values for the given coordinates, delegated to the current template.
	 */
	public ArrayList<ArrayList> getCellOriginalData(
			List<List<Integer>> ruleCoordinates, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getOriginalData(ruleCoordinates);
	}

	/**
	 * Temporarily swaps the report's sub-organizations for orgList and its summary flag for
	 * "default", reads detail values for each coordinate, and restores both in finally even when a
	 * read fails. Coordinates are [column, row]; each result row lists the display values for one
	 * coordinate.
	 */
	public List<List<Object>> getSubOrganizationsDetailData(
			List<List<Integer>> coordinates, List<String> orgList,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		List<String> oldList = report.getSubOrganizations();
		String oldSummaryFlag = report.getSummaryFlag();
		try {
			report.setSubOrganizations(orgList);
			report.setSummaryFlag("default");
			List<List<Object>> ret = new ArrayList<List<Object>>();

			for (int i = 0; i < coordinates.size(); i++) {
				List<Integer> cr = coordinates.get(i);
				int col = cr.get(0).intValue();
				int row = cr.get(1).intValue();

				List<Object> values = new ArrayList<Object>();
				for (ReportCell cell : template.getSubOrganizationsDetailData(
						row, col)) {
					values.add(cell.getDisplayValue());
				}
				ret.add(values);
			}
			return ret;
		} finally {
			report.setSubOrganizations(oldList);
			report.setSummaryFlag(oldSummaryFlag);
		}
	}

	/**
	 * For each [column, row] returns two strings, "id name" for the bound metric and for the bound
	 * attribute, each empty when there is no binding or the id is unknown. gridAttr is indexed row
	 * first.
	 */
	public List<List<String>> getCellAttributeInfo(
			List<List<Integer>> coordinates, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();

		List<List<String>> ret = new ArrayList<List<String>>();
		for (int i = 0; i < coordinates.size(); i++) {
			List<Integer> cr = coordinates.get(i);
			int col = cr.get(0).intValue();
			int row = cr.get(1).intValue();
			List<String> desc = new ArrayList<String>();
			String metricDesc = "";
			String attrDesc = "";

			CellAttribute attr = template.gridAttr.get(row).get(col);
			if (attr != null) {
				CellBinding binding = attr.getCellBinding();
				if (binding != null) {
					String metricId = binding.getMetric();
					Metric met = template.getMetricById(metricId);
					if (met != null) {
						metricDesc = metricId + " " + met.getName();
					}

					String attrId = binding.getAttribute();
					Attribute attribute = template.getAttributeById(attrId);
					if (attribute != null) {
						attrDesc = attrId + " " + attribute.getName();
					}
				}
			}
			desc.add(metricDesc);
			desc.add(attrDesc);
			ret.add(desc);
		}

		return ret;
	}

	public List<? extends IReportCell> getData(String sessionId) {
		return getDataReportCell(sessionId, false);
	}

	/**
	 * Validates the parameter values, attaches the audit record of the "default" flag for the
	 * current parameters, then reads template data with the library's get-data flag on. The flag
	 * and the attached audit are reset in finally so a failed read does not leave them set.
	 */
	public List<ReportCell> getDataReportCell(String sessionId, boolean isReportcell) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();

		ManageAudit audit = ManageDAOFactory.getManageAuditDAO().getByInfo(
				report.getId(), report.getOrganizationParam(),
				report.getCurrencyParam(), report.getTimeParam(),
				report.getIntervalParam(), "default");
		report.setManageAudit(audit);
		template.getMetricLibraryData().setGetDatasFlag(true);
		// The snapshot flag is set to "default" and, unlike the audit and get-data flag, is not
		// restored afterwards.
		report.setSnapShotFlag("default");
		try {
			return template.getData();
		} catch (BOFException e) {
			throw e;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
			report.setManageAudit(null);
		}
	}




	/**
	 * useOriginalDatas is passed through to the template, which decides whether stored or current
	 * values are used.
	 */
	public DynamicReportDatas getDynamicReportDatas(String sessionId,
			boolean useOriginalDatas) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getDynamicReportDatas(useOriginalDatas);
	}

	/**
	 * Dynamic dimensions come from the current template's library data; hasDynamicDims below asks
	 * the same object.
	 */
	public List<DynamicDim> getDynamicDims(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getMetricLibraryData().getDynamicDims();
	}

	public boolean hasDynamicDims(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getMetricLibraryData().hasDynamicDims();
	}

	public List<ReportInfoCell> getRepInfoData(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getRepInfoData();
	}

	/**
	 * Parameters are validated first, then the template lists the sub-organizations whose report
	 * is not yet audited.
	 */
	public List<SubOrgReportState> getUnAuditSubOrgList(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		List<SubOrgReportState> unauditList = template.getUnAuditSubOrgList();
		return unauditList;
	}

	/**
	 * Computes summary values, writes each back into the template so dependent cells are
	 * recalculated through updateCellValue, then stores the current cell values, passed through
	 * copyCellValue, as the summary values. The get-data flag is reset in finally.
	 */
	public List<ReportCell> getSummaryData(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		template.getMetricLibraryData().setGetDatasFlag(true);
		report.setSnapShotFlag("default");
		try {
			List<ReportCell> result = template.getSummaryData(true);
			for (ReportCell cell : result) {
				// updateCellValue also returns the associated cells (see getAssociateCellValue),
				// but only its side effect is needed here.
				template.updateCellValue(cell.getRow(), cell.getColumn(),
						cell.getValue());

			}

			List<List<CellValue>> tempCellValues = template
					.getMetricLibraryData().copyCellValue(
							template.getMetricLibraryData()
									.getCellValues());
			template.getMetricLibraryData().setSummaryCellValues(
					tempCellValues);

			if (result == null) {
				return null;
			}
			return result;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
		}
	}

	/**
	 * Reads the stored values under the "default" snapshot, with the same get-data flag handling
	 * as getSummaryData but without writing anything back.
	 */
	public List<ReportCell> getOriginalData(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		template.getMetricLibraryData().setGetDatasFlag(true);
		report.setSnapShotFlag("default");
		try {
			List<ReportCell> result = template.getOriginalData();
			return result;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
		}
	}

	/**
	 * Sets the parameter on the session report, then drops the session attribute of every
	 * referenced report. Only the attributes are removed; unlike removeSessionInfo, no panel is
	 * closed and no table data is released.
	 */
	public void setParamValue(String paramId, String value,
			String displayValue, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.setParamValue(paramId, value, displayValue);

		List<String> referenceinfo = report.getReferenceSessionInfoList();
		for (String info : referenceinfo) {
			ManageReportModule.getInstance().getStateModule()
					.removeSessionAttribute(info);
		}
	}

	/**
	 * Parameter edits go to the session BO; the name given to deleteParam identifies the
	 * parameter.
	 */
	public void addParam(String clientId, Param param) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.addParam(param);
	}

	public void updateParam(String clientId, Param param) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.updateParam(param);
	}

	public void deleteParam(String clientId, String paramName) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.deleteParam(paramName);
	}

	/**
	 * Writes value into cell (row, column) of the current template and returns the cells the
	 * template reports for that update.
	 */
	public List<ReportCell> getAssociateCellValue(int row, int column,
			Object value, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.updateCellValue(row, column, value);
	}

	/**
	 * Updates a report-info cell identified by coordinates and key and returns the updated cell.
	 */
	public ReportCell getReportInfoCellValue(int row, int column, String value,
			String key, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.updateRepInfoCoordinateValue(row, column, value, key);
	}

	/**
	 * Wraps each calculation rule with descriptions of the metrics and attributes its content
	 * refers to, then sorts with RuleBOComparator.
	 */
	public List<RuleBO> getCalcRules(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();

		List<RuleBO> ruleList = new ArrayList<RuleBO>();
		for (Rule rule : template.getCalcRules()) {
			RuleBO ruleBO = new RuleBO(rule);
			List<RuleDesc> ruleDescs = template.getRuleDesc(rule.getMetric(),
					rule.getAttribute(), rule.getContent());
			ruleBO.setRuleDescs(ruleDescs);
			ruleList.add(ruleBO);
		}
		// back end sort
		RuleBOComparator comparator = new RuleBOComparator();
		Collections.sort(ruleList, comparator);
		return ruleList;
	}

	/**
	 * The sorted list is filtered in place by filterRuleAllStr, so the order survives filtering.
	 */
	public List<RuleBO> getFilterCalcRules(String sessionId, String filter) {
		List<RuleBO> ruleList = getCalcRules(sessionId);
		// 过滤RuleList
		filterRuleAllStr(ruleList, filter);

		return ruleList;
	}

	/**
	 * Same as getCalcRules for the template's verify rules.
	 */
	public List<RuleBO> getVerifyRules(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();

		List<RuleBO> ruleList = new ArrayList<RuleBO>();
		for (Rule rule : template.getVerifyRules()) {
			RuleBO ruleBO = new RuleBO(rule);
			List<RuleDesc> ruleDescs = template.getRuleDesc(rule.getMetric(),
					rule.getAttribute(), rule.getContent());
			ruleBO.setRuleDescs(ruleDescs);
			ruleList.add(ruleBO);
		}
		// back end sort
		RuleBOComparator comparator = new RuleBOComparator();
		Collections.sort(ruleList, comparator);
		return ruleList;
	}

	public List<RuleBO> getFilterVerifyRules(String sessionId, String filter) {
		List<RuleBO> ruleList = getVerifyRules(sessionId);
		// 过滤RuleList
		filterRuleAllStr(ruleList, filter);

		return ruleList;
	}

	/**
	 * Removes rules whose joined text does not contain filter, case-sensitively; an empty filter
	 * keeps every rule. The text joins content, name, attribute, metric and, for each description,
	 * aliases, ids and report names with no separator, so a match can span two fields: name "ab"
	 * with attribute "cd" matches filter "bc".
	 */
	public void filterRule(List<RuleBO> ruleList, String filter) {
		if (StringUtil.isNullOrEmpty(filter)) {
			return;
		}
		ListIterator li = ruleList.listIterator();
		while (li.hasNext()) {
			RuleBO rb = (RuleBO) li.next();
			String toFilter = "";
			if (!StringUtil.isNullOrEmpty(rb.getContent())) {
				toFilter += rb.getContent();
			}
			if (!StringUtil.isNullOrEmpty(rb.getName())) {
				toFilter += rb.getName();
			}
			if (!StringUtil.isNullOrEmpty(rb.getAttribute())) {
				toFilter += rb.getAttribute();
			}
			if (!StringUtil.isNullOrEmpty(rb.getMetric())) {
				toFilter += rb.getMetric();
			}
			List<RuleDesc> rdList = rb.getRuleDescs();
			if ((rdList != null) && (rdList.size() > 0)) {
				for (int i = 0; i < rdList.size(); i++) {
					RuleDesc rd = rdList.get(i);
					if (!StringUtil.isNullOrEmpty(rd.getAttrAlias())) {
						toFilter += rd.getAttrAlias();
					}
					if (!StringUtil.isNullOrEmpty(rd.getMetricAlias())) {
						toFilter += rd.getMetricAlias();
					}
					if (!StringUtil.isNullOrEmpty(rd.getAttribute())) {
						toFilter += rd.getAttribute();
					}
					if (!StringUtil.isNullOrEmpty(rd.getMetric())) {
						toFilter += rd.getMetric();
					}
					if (!StringUtil.isNullOrEmpty(rd.getReport())) {
						toFilter += rd.getReport();
					}
					if (!StringUtil.isNullOrEmpty(rd.getReportAlias())) {
						toFilter += rd.getReportAlias();
					}
				}
			}

			if (toFilter.indexOf(filter, 0) == -1) {
				li.remove();
			}
		}
	}

	/**
	 * Case-sensitive substring filter over three renderings of each rule: the raw expression, the
	 * expression with ids replaced by names, and the expression with ids replaced by aliases and
	 * keywords replaced by localized labels, followed by description and name. An empty filter
	 * keeps every rule.
	 */
	public void filterRuleAllStr(List<RuleBO> ruleList, String filter) {
		if (StringUtil.isNullOrEmpty(filter)) {
			return;
		}
		String[] strArray;
		// Pairs of [keyword, localized label], applied in list order by sequential replaceAll.
		// ParallelPreviousValue is listed before PreviousValue and HALFYEAR before YEAR, so the
		// longer keyword is replaced before the shorter one could cut into it.
		ArrayList<String[]> cnList = new ArrayList<String[]>();
		strArray = new String[2];
		strArray[0] = "ParallelPreviousValue";
		strArray[1] = "同期前期值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "PreviousValue";
		strArray[1] = "前期值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementValueToPrevious";
		strArray[1] = "比前期增减额";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementRateToPrevious";
		strArray[1] = "前期增长率";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "ParallelValue";
		strArray[1] = "同期值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementValueToParallel";
		strArray[1] = "比同期增减额";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementRateToParallel";
		strArray[1] = "同期增长率";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "StartValueOfYear";
		strArray[1] = "年初值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "EndValueOfYear";
		strArray[1] = "年末值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "GetCellValue";
		strArray[1] = "获取单元格值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentTime";
		strArray[1] = "时间参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentCurrency";
		strArray[1] = "币种参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentDepartment";
		strArray[1] = "机构参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentInterval";
		strArray[1] = "频度参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "GetComplexReportCellValue";
		strArray[1] = "获取复杂报表单元格值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "Position";
		strArray[1] = "获取绝对位置函数";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "SetParam";
		strArray[1] = "复杂报表参数赋值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "DAY";
		strArray[1] = "日";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "FIVEDAYS";
		strArray[1] = "五日";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "TENDAYS";
		strArray[1] = "旬";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "MONTH";
		strArray[1] = "月";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "QUARTER";
		strArray[1] = "季";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "HALFYEAR";
		strArray[1] = "半年";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "WEEK";
		strArray[1] = "周";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "YEAR";
		strArray[1] = "年";
		cnList.add(strArray);

		ListIterator li = ruleList.listIterator();
		while (li.hasNext()) {
			RuleBO rb = (RuleBO) li.next();
			String toFilter = "";

			String ruleWhole = "";
			String descRuleName = "";
			String descRuleAlias = "";
			// Builds the raw expression; metric M1, attribute A2 and content "x+1" give
			// "$M1.%A2=x+1", and with neither metric nor attribute the content alone is used.
			if (!StringUtil.isNullOrEmpty(rb.getMetric())) {
				ruleWhole = ruleWhole + "$" + rb.getMetric();
			}
			if (!StringUtil.isNullOrEmpty(rb.getAttribute())) {
				if (!StringUtil.isNullOrEmpty(ruleWhole)) {
					ruleWhole = ruleWhole + ".";
				}
				ruleWhole = ruleWhole + "%" + rb.getAttribute();
			}
			if (!StringUtil.isNullOrEmpty(ruleWhole)) {
				ruleWhole = ruleWhole + "=" + rb.getContent();
			} else {
				ruleWhole = rb.getContent();
			}

			descRuleName = ruleWhole + "";
			descRuleAlias = ruleWhole + "";

			List<RuleDesc> ruleDescList = rb.getRuleDescs();
			if ((ruleDescList != null) && (ruleDescList.size() > 0)) {
				for (RuleDesc ruleDesc : ruleDescList) {
					// 首先替换report
					if (!StringUtil.isNullOrEmpty(ruleDesc.getReport())) {
						// replaceAll takes a regex, so "$" is escaped for metrics while "#" and
						// "%" need no escape. Report references are replaced before metric and
						// attribute ids.
						descRuleName = descRuleName.replaceAll("#"
								+ ruleDesc.getReport(), ruleDesc
								.getReportAlias());
						descRuleAlias = descRuleAlias.replaceAll("#"
								+ ruleDesc.getReport(), ruleDesc
								.getReportAlias());
					}

					// Names go into descRuleName and aliases into descRuleAlias; a missing name or
					// alias leaves the id in that rendering.
					if (!StringUtil.isNullOrEmpty(ruleDesc.getMetric())) {
						if (!StringUtil.isNullOrEmpty(ruleDesc.getMetricName())) {
							descRuleName = descRuleName.replaceAll("\\$"
									+ ruleDesc.getMetric(), ruleDesc
									.getMetricName());
						}
						if (!StringUtil
								.isNullOrEmpty(ruleDesc.getMetricAlias())) {
							descRuleAlias = descRuleAlias.replaceAll("\\$"
									+ ruleDesc.getMetric(), ruleDesc
									.getMetricAlias());
						}
					}

					if (!StringUtil.isNullOrEmpty(ruleDesc.getAttribute())) {
						if (!StringUtil
								.isNullOrEmpty(ruleDesc.getAttributeName())) {
							descRuleName = descRuleName.replaceAll("%"
									+ ruleDesc.getAttribute(), ruleDesc
									.getAttributeName());
						}
						if (!StringUtil.isNullOrEmpty(ruleDesc.getAttrAlias())) {
							descRuleAlias = descRuleAlias.replaceAll("%"
									+ ruleDesc.getAttribute(), ruleDesc
									.getAttrAlias());
						}
					}
				}
			}
			// 替换中文表达式
			for (String[] strArray1 : cnList) {
				// Only the alias rendering gets localized keywords, so the name rendering still
				// matches English keywords.
				descRuleAlias = descRuleAlias.replaceAll(strArray1[0],
						strArray1[1]);
			}

			descRuleAlias += rb.getDescribe() + rb.getName();
			// All three renderings are joined, so the filter can match raw ids, names, aliases or
			// labels.
			toFilter = ruleWhole + descRuleName + descRuleAlias;

			if (toFilter.indexOf(filter, 0) == -1) {
				li.remove();
			}
		}
	}

	/**
	 * All parameters of the session report; getCurrentParams narrows these to the ones the current
	 * template uses.
	 */
	public List<Param> getParams(String sessionId) {
		ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
		return report.getParams();
	}

	public String getOrganizationParam(String sessionId) {
		ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
		return report.getOrganizationParam();
	}

	public List<RuleDesc> getRuleDesc(String metric, String attr,
			String content, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getRuleDesc(metric, attr, content);
	}

	public ArrayList<ArrayList<Integer>> getCoordinatesByRule(String sessionId,
			String metric, String attr, String content) {
		ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		ArrayList<ArrayList<Integer>> ret = template.getCoordinatesByRule(metric, attr,
				content);
		return ret;
	}

	/**
	 * Answers a value query for a parameter outside any report by building objects around it: a
	 * business view on the parameter's data source whose text query references it as ^P_id^, a
	 * simple report initialised from that view, and a report parameter named
	 * OutputParameter.<viewId>.<paramName>. The panel service then returns the root values through
	 * that report's panel. An unknown parameter id returns null.
	 */
	public ArrayList<ArrayList<String>> getParamRootValue(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		// parameterPanelService is set through setParameterPanelService; until it is set this call
		// fails with a null pointer.
		ArrayList<ArrayList<String>> list = parameterPanelService
				.getParamRootValue(clientReportView.getParameterPanelId(),
						reportParamId);

		return list;
	}

	/**
	 * Same construction as getParamRootValue, then asks the panel service for the values under
	 * parentId of field parentField.
	 */
	public ArrayList<ArrayList<String>> getParamChildValue(String clientId, String paramId,
			String parentField, String parentId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		ArrayList<ArrayList<String>> list = parameterPanelService
				.getParamChildValue(clientReportView.getParameterPanelId(),
						reportParamId, parentField, parentId);

		return list;
	}

	/**
	 * Renders by type: doubles always with eight decimals (1.5 gives "1.50000000"), dates as
	 * yyyy-MM-dd, times as HH:mm:ss and date-times as both; a null date gives an empty string and
	 * other types fall back to the string value.
	 */
	public String cellDataToString(CellData c) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		DecimalFormat decimalFormat = new DecimalFormat("0.00000000");
		switch (c.getType()) {
			case STRING :
				return c.getStringValue();
			case INTEGER :
				return Integer.toString(c.getIntValue());
			case DOUBLE :
				return decimalFormat.format(c.getDoubleValue());
			case DATE :
				if (c.getDateValue() != null) {
					return dateFormat.format(c.getDateValue());
				} else {
					return "";
				}
			case TIME :
				if (c.getDateValue() != null) {
					return timeFormat.format(c.getDateValue());
				} else {
					return "";
				}
			case DATETIME :
				if (c.getDateValue() != null) {
					return datetimeFormat.format(c.getDateValue());
				} else {
					return "";
				}
			default :
				return c.getStringValue();
		}
	}

	/**
	 * Same construction as getParamRootValue, returning the standby values as [value, display]
	 * pairs that getParamDisplayName searches.
	 */
	public ArrayList<ArrayList<String>> getParamStandbyValue(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		ArrayList<ArrayList<String>> list = parameterPanelService
				.getParamStandbyValue(clientReportView.getParameterPanelId(),
						reportParamId);

		return list;
	}

	/**
	 * Same construction, but the combo bean comes from the simple report service for the new
	 * report parameter.
	 */
	public ParamComboBean getParamCompBean(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		ParamComboBean bean = ClientReportService.getInstance()
				.getParamComboBean(clientReportView.getClientId(),
						reportParamId);

		return bean;
	}

	public List<Param> getAllParams(String clientId) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		return bo.getParamList();
	}

	/**
	 * Direct sub-departments of the department with this id, as the user manager returns them.
	 */
	public List<? extends IDepartment> getSubDepartments(String groupId) {
		return ManageReportModule.getInstance().getUserManagerModule()
				.getSubDepartments(groupId);
	}


    /**
     * The code is first resolved to a department; an unknown code returns null rather than an
     * empty list.
     */
    public List<? extends IDepartment> getSubDepartmentsByCode(String departmentCode)
    {
        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departmentCode);
        if (depart == null)
            return null;
        return ManageReportModule.getInstance().getUserManagerModule().getSubDepartments(depart.getId());
    }

    /**
     * The current department comes from getCurrentDepartment, which prefers the report's own
     * department.
     */
    public List<? extends IDepartment> getCurrentUserSubDepartments(String sessionId)
    {
        IDepartment depart = this.getCurrentDepartment(sessionId);
        if (depart == null)
            return null;

        return this.getSubDepartments(depart.getId());
    }

    /**
     * Same lookup as getSubDepartmentsByCode; summaryReport and getSubDepartmentsWithoutSnapShot
     * use it to find the departments to summarise.
     */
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

    /**
     * True only when the current department has at least one sub-department; an unknown department
     * counts as none.
     */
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
     * Prefers the department set on the session report and falls back to the logged-in state's
     * current department.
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
     * Clears the report's sub-organization list in place, then sets the sub-departments from the
     * report's department or, failing that, the current department; with neither, the list stays
     * empty.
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
     * Data-limit expression of the current user for the department named by the report's
     * organization parameter; null when either the user or the department is unknown.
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

    /**
     * Replaces the sub-organizations the session report summarises or details.
     */
    public void setSubOrganizations( List<String> subOrganizations ,String sessionId )
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        report.setSubOrganizations(subOrganizations);
    }

    /**
     * Opens the report in a new session mapping just to read its templates; the generated client
     * id is not returned to the caller.
     */
    public List<ReportTemplateBO> openAllTemplates(String reportId)
    {
        String clientId = UUIDGenerator.generate();
        ManageReportBO bo = new ManageReportBO(clientId, reportId);
        MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
        mapping.setReportId(reportId);
        mapping.setManageReportBO(bo);
        ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);
        return bo.getTemplateList();
    }

    /**
     * Removes the template from the session report; the change is kept in the BO until the report
     * is saved.
     */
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

    /**
     * True when a template record with this id is stored.
     */
    public boolean isExistMetricReportTemplateById(String templateid)
    {
        ReportTemplate report = ManageDAOFactory.getReportTemplateDAO().getReportTemplateByID(templateid);
        return (report != null);
    }

    /**
     * Summary schemes are named lists of departments kept by the session report; the id returned
     * by save is the one the update, delete and get methods take.
     */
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
     * The summary content is a comma-separated list of department codes; each is resolved in
     * order, and an unknown code adds a null entry.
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
     * Uses the first summary stored under this flag and department code; null when there is none,
     * which summaryReport treats as a cue to use all sub-departments.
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

    /**
     * Creates a catalog element of the given type under the parent with a null element id and 0 as
     * the numeric argument, as the catalog module's signature requires.
     */
    public ICatalogElement createResourceNode(String parentId,String name,String alias,String desc,String type)
    {
        return ManageReportModule.getInstance().getCatalogTreeModule().
                createCatalogElement(parentId, null, name, alias, desc, 0,type);
    }

    /**
     * The BO adjusts and returns the default value list of the parameter.
     */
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
        // Reads from the first metric library only, so an empty library list makes get(0) throw.
        // Library metrics, named from the id-to-name map, come first, then extended metrics, which
        // keep their report id.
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
        // Same approach as getAllMetrics: library attributes first, then extended attributes,
        // which are flagged with setExtendAttribute(true).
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
        // Null coordinates give null rather than an empty result.
        if (coordinates == null) return null;
        ManageReportBO report = this.getReportBOFromSessionByClientId(sesssionId);

        ReportTemplateBO template = report.getCurrentTemplate();

        Set<String> metricList = new HashSet<String>();
        MetricLibraryData libData = template.getMetricLibraryData();
        // Coordinates are [column, row]. For each cell the nearest metric and attribute are sought
        // first upward in the same column, then leftward in the same row, and the first object of
        // each kind found wins. Example: cell at column 3, row 5 with a metric at column 3, row 1
        // and an attribute at column 0, row 5 yields both.
        for (List<Integer> coor : coordinates)
        {
            String metric = null;
            String attribute = null;
            int row = coor.get(1);
            int column = coor.get(0);

            // 对于列的设置
            for (int i = Math.min(row - 1, template.grid.size() - 1); i >= 0; --i)
            {
                // Rows may be shorter than the column index, so each row's length is checked
                // before reading.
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
            // Only cells with both a metric and an attribute contribute; rule metrics linked to
            // that pair are added as well, and the set drops duplicates.
            if ((metric != null) && (attribute != null))
            {
                metricList.add(metric);
                metricList.addAll(libData.getRuleMetric(metric, attribute));
            }
        }

        List<String> result = new ArrayList<String>();
        // Metrics are joined with "|", e.g. {M1, M2} gives "M1|M2" in the set's iteration order,
        // which HashSet does not fix; an empty set gives an empty string.
        StringBuilder buff = new StringBuilder();
        for (String metric : metricList)
        {
            buff.append(metric).append('|');
        }
        if (buff.length() > 0)
        {
            buff.setLength(buff.length() - 1);
        }
        // Result layout: metrics, interval, organization, date as yyyy-MM-dd or null, currency.
        result.add(buff.toString());
        result.add(report.getIntervalParam());
        result.add(report.getOrganizationParam());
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
        // Grid bindings are initialised before the cell bindings are read below.
        libData.initGridBinding();
        List<List<String>> result = new ArrayList<List<String>>();
        // One result row per coordinate, except cells without a CellAttribute, which continue
        // skips, so rows need not line up with the input. A coordinate outside the grid still
        // yields a row whose metric, department, currency and time are empty or null.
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
                    if (attr == null) continue;
                    CellBinding binding = attr.getCellBinding();
                    if (binding != null)
                    {
                        // Values bound to the cell override the report parameters; an empty
                        // department or currency falls back to the report's organization or
                        // currency.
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

                    // With no report time, time stays null; without an extended time the report
                    // date is used as is.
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
                                // DAY: the extended time id is a day number, applied only when the
                                // month has that day, so day 31 in a 30-day month keeps the report
                                // date.
                                case DAY:
                                    int tmpDate = Integer.parseInt(extendTime.getId());
                                    if (tmpDate > cal.getActualMaximum(Calendar.DATE)) break;
                                    cal.set(Calendar.DAY_OF_MONTH, tmpDate);
                                    break;
                                // MONTH: the id is a 1-based month. The day is set to 1 first so
                                // the month change cannot roll over (day 31 moved to February
                                // would land in March), then to the month's last day; a report
                                // date in May with id 2 gives the last day of February of that
                                // year.
                                case MONTH:
                                    cal.set(Calendar.DAY_OF_MONTH, 1);
                                    cal.set(Calendar.MONTH, Integer.parseInt(extendTime.getId()) - 1);
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
                                    break;
                                // Other extended time types leave the report date unchanged.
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
            // Row layout: metrics, attribute, interval, department, currency, time.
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
     * Same per-cell logic as getAllInputConditions, but for a report opened by name with
     * initParamsValue called, so no client session is needed. The mapping created by
     * openMetricReportByName stays in the session.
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
     * Layout: metrics joined by "|", interval, organization, date, currency, report id and report
     * name. The time parameter must be set, as it is formatted without a null check.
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
        result.add(new SimpleDateFormat("yyyy-MM-dd").format(report.getTimeParam()));
        result.add(report.getCurrencyParam());
        result.add(report.getId());
        result.add(report.getName());
        return result;
    }

    /**
     * The summary flag selects which summary scheme the data is read and saved under; "default" is
     * the plain one.
     */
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

    /**
     * The interval parameter as mapped by the BO.
     */
    public String getMapIntervalParam(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        String interval =report.getMapIntervalParam();
        return interval;
    }

    /**
     * Returns true whenever the save helper returns; any failure propagates as an exception.
     */
    public boolean deleteNoExistReportInfo(String getClientId, String reportId, List<String> key)
    {
        MetricReportDataSave.getInstance().deleteNoExistReportInfo(getClientId, reportId, key);
        return true;
    }

    /**
     * The session BO itself, or null when nothing is registered under the id.
     */
    public ManageReportBO getCurrentReport(String sessionId)
    {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        return report;
    }

    /**
     * Assigns a new id, decodes the Base64 content and defaults the alias to the name. Write
     * access on the target catalog is checked before saving, so a failed check stores nothing;
     * then the report is saved and its catalog node created.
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
        catalogTreeModule.assertAccessible(catalogId, PurviewType.WRITE);
        ManageDAOFactory.getFreeReportDAO().save(report);
        catalogTreeModule.createResourceNode(catalogId, report, "FREE_REPORT");
        return report;
    }


	
	
	
	/**
	 * Copies alias, description, name and decoded content onto the stored report, saves it and
	 * updates its catalog element's alias and description. The report must already exist, as the
	 * loaded object is used without a null check.
	 */
	public FreeReport updateFreeReport(FreeReport report){
		FreeReport target = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(report.getId());
		target.setAlias(report.getAlias());
	
		// The raw content set here is replaced below by its decoded form, so only the decoded text
		// is saved.
		target.setContent(report.getContent());
		target.setDesc(report.getDesc());
		target.setName(report.getName());
		String content = report.getContent();
		
		content = StringUtil.getFromBASE64(content);
		target.setContent(content);
		ManageDAOFactory.getFreeReportDAO().update(target);
		ICatalogTreeModule catalogTreeModule = ManageReportModule.getInstance().getCatalogTreeModule();
		catalogTreeModule.updateCatalogElement(target.getId(),target.getAlias(),target.getDesc());
		return target;
	}
	
	
	/**
	 * Loads the stored free report only; nothing is registered in the session.
	 */
	public FreeReport openComplexReport(String reportId){
		FreeReport freeReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(reportId);
		return freeReport;

	}
	
	/**
	 * Collects the report views of every GaltaNor data set in the session's workbook that has at
	 * least one parameter; an unknown session yields an empty list.
	 */
	public List<ClientReportView> getReportViewList(String sessionId){
		List<ClientReportView> rtn = new ArrayList<ClientReportView>();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		if(sessionIDInfor!= null) {
			// The session report is cast to a workbook and its sheets are scanned in order, so
			// views come back in sheet and table-data order.
			WorkBook workBook = (WorkBook)sessionIDInfor.getReport();
			for(int i=0; i<workBook.getReportCount();i++){
				Report report = workBook.getReport(i);
				for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
					TableData obj = report.getTableData((String)it.next());
					if(obj instanceof GaltaNorReportData) {
						GaltaNorReportData data = (GaltaNorReportData)obj;
						if(data.getReportParameterList().size() > 0)
							rtn.add(data.report);
					}
				}
			}
		}
		return rtn;
	}
	
	

	/**
	 * Merges the stored parameter layout with the parameters the session's query views define now.
	 * Cells of parameters that are gone or hidden are cleared, and each displayed parameter
	 * missing from the layout gets a new row at the end, padded with empty cells to the width of
	 * the first row. An empty layout with nothing to add gets one empty cell.
	 */
	public ArrayList<ArrayList<ParamLayoutCell>> getComplexReportParamLayoutCells(String sessionId) {
		ArrayList<ArrayList<ParamLayoutCell>> paramLayoutCells = new ArrayList<ArrayList<ParamLayoutCell>>();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();		
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		if(sessionIDInfor != null) {
			WorkBook workBook = (WorkBook)sessionIDInfor.getReport();
			// When the workbook has a layout, that list itself is used and changed below.
			paramLayoutCells = (workBook.getParamLayoutCells() == null ? paramLayoutCells : workBook.getParamLayoutCells());
		}
		
		// getFreeReportParams never returns null, so this block always runs.
		List<ReportParameterBO> reportParamerBO = getFreeReportParams(sessionId);
		if(reportParamerBO!=null){
			/***********************************************************************************
			 * 若複雜報表的查詢模板中沒有設定某個參數, 將這個參數從佈局中移除
			 */
			boolean find = false;
			for(ArrayList<ParamLayoutCell> rowsCell : paramLayoutCells){
				for(ParamLayoutCell cell : rowsCell){
					find = false;
					for(ReportParameterBO paramBO : reportParamerBO){
						if(cell.getId() != null && cell.getId().equals(paramBO.getReferencedParameter().getId())){
							if(!paramBO.getReferencedParameter().isDisplay())
								cell.clearContent();
							find = true;
							break;
						}
					}
					if(!find){
						cell.clearContent();
					}
				}
			}
			/******************************************************************************
			 * 若查詢模板中有新設定的參數, 將其添加到佈局中
 			 */
			find = false;
			ArrayList<ArrayList<ParamLayoutCell>> newParamLayoutCells = new ArrayList<ArrayList<ParamLayoutCell>>();
			
			for(ReportParameterBO paramBO : reportParamerBO){
				find = false;
				for(ArrayList<ParamLayoutCell> rowsCell : paramLayoutCells){
					for(ParamLayoutCell cell : rowsCell){
						if(cell.getId() != null && cell.getId().equals(paramBO.getReferencedParameter().getId())){
							find = true;
							break;
						}
					}
					if(find)
						break;
				}
				if(!find){
					if(paramBO.getReferencedParameter().isDisplay()){
						ArrayList<ParamLayoutCell> newRowsCell = new ArrayList<ParamLayoutCell>();
						newRowsCell.add(new ParamLayoutCell(1, 1, paramBO.getReferencedParameter().getId(), paramBO.getReferencedParameter().getName()));
						newParamLayoutCells.add(newRowsCell);
						// Example: a first layout row of 3 cells gives a new row of the parameter
						// cell plus 2 empty cells.
						int size = 1;
						if(paramLayoutCells.size() > 0 && paramLayoutCells.get(0).size() > 0){
							size = paramLayoutCells.get(0).size();
						}
						for(int c = 1; c < size; c++){
							newRowsCell.add(new ParamLayoutCell());
						}
					}
				}
			}
			// New rows go after the existing ones; an empty layout with no new rows still gets one
			// blank cell.
			if(newParamLayoutCells.size() > 0){
				paramLayoutCells.addAll(newParamLayoutCells);
			} 
			else if (paramLayoutCells.size() == 0) {
				ArrayList<ParamLayoutCell> newRowsCell = new ArrayList<ParamLayoutCell>();
				newRowsCell.add(new ParamLayoutCell());
				paramLayoutCells.add(newRowsCell);
			}
		}

		
		return paramLayoutCells;
	}
	
	/**
	 * Uses the workbook layout or, when it is empty, builds one row per parameter the current
	 * template uses. Each non-empty cell other than "EMPTY" is kept when it names a used parameter
	 * or starts with OutputParameter, and if the report resolves it as an output parameter its id
	 * becomes that parameter's id; other cells are cleared.
	 */
	public ArrayList<ArrayList<ParamLayoutCell>> getMetricReportParamLayoutCells(String sessionId) {
		ArrayList<ArrayList<ParamLayoutCell>> paramLayoutCells = new ArrayList<ArrayList<ParamLayoutCell>>();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();		
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		if(sessionIDInfor != null) {
			WorkBook workBook = (WorkBook)sessionIDInfor.getReport();
			paramLayoutCells = (workBook.getParamLayoutCells() == null ? paramLayoutCells : workBook.getParamLayoutCells());
		}

		List<Param> params = getCurrentParams(sessionId);
		if(paramLayoutCells.size() == 0 && params != null){
			for(Param param : params){
				ArrayList<ParamLayoutCell> newRow = new ArrayList<ParamLayoutCell>();
				newRow.add(new ParamLayoutCell(1, 1, param.getId(), param.getName()));
				paramLayoutCells.add(newRow);
			}
		}
				
		for(ArrayList<ParamLayoutCell> rowsParam : paramLayoutCells){
			for(ParamLayoutCell cell : rowsParam){
				if(!StringUtil.isNullOrEmpty(cell.getId()) && !"EMPTY".equals(cell.getId())){
					boolean find = false;
					for(Param param : params){
						if(cell.getId().equals(param.getId())){
							find = true;
							break;
						}
						// The OutputParameter test runs inside the loop, so such a cell is kept
						// only when at least one parameter is in use.
						if(cell.getId().startsWith("OutputParameter"))
							find = true;
					}
					if(find){
						IParameter op = getOutputParameter(sessionId, cell.getId());
						if(op != null)
							cell.setId("" + op.getId());
					}else
						cell.clearContent();
				}
			}
		}
		return paramLayoutCells;
	}
	
	/**
	 * Concatenates the parameters of each view in view order; parameters repeated across views
	 * stay repeated. Never returns null.
	 */
	public List<ReportParameterBO> getFreeReportParams(String sessionId) {
		List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
		List<ClientReportView> viewList = getInstance().getReportViewList(sessionId);
		for(ClientReportView view : viewList){
			paramsList.addAll(view.getReportBean().getParams());
		}
		
		return paramsList;
	}
	
	/************************************************
	 * 检查本模板中引用的自定义成员, 是否在当前数据库存在, 已经删除的, 需要提示用户.
	 */
	public String checkMetricAttributeExist(String clientId){
		// Builds, per template, a message listing the extended attributes and metrics the template
		// uses that are neither in the report's stored extended lists nor in its unsaved
		// additions, or that are in its deleted lists. Returns null when every one is found.
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		String retval = null;
		// The known lists and the starting lists come from the same calls; the starting lists then
		// seed a walk that appends every descendant to the known lists.
		List<ExtendAttribute> extendattribute = getReportExtAttribute(clientId,null);
		List<ExtendMetric> extendmetric = getReportExtMetric(clientId,null);
		
		List<ExtendAttribute> curattribute = getReportExtAttribute(clientId,null);
		List<ExtendMetric> curmetric = getReportExtMetric(clientId,null);
		handleSubExtAttrList(curattribute,extendattribute, clientId);
		handleSubExtMetricList(curmetric,extendmetric, clientId);
		
		List<ExtendAttribute> unsaveExtAttrList = bo.getExtAttrList();
		List<ExtendMetric> unsaveExtMetricList = bo.getExtMetricList();
		
		List<ExtendAttribute> delExtAttrList = bo.getDelAttrList();
		List<ExtendMetric> delExtMetricList = bo.getDelMetricList();
		
		String info = null;
		for(ReportTemplateBO templateBO : bo.getTemplateList()) {
			Attribute[] attributeArray = templateBO.getAvailableAttributes();
			for(int i=0; i<attributeArray.length; i++) {
				// Extended attributes are matched by name against the attribute id (see
				// compareAttribute); the same rule holds for metrics below.
				if(attributeArray[i].isExtendAttribute() && ((!compareAttribute(extendattribute, attributeArray[i]) && !compareAttribute(unsaveExtAttrList, attributeArray[i])) || compareAttribute(delExtAttrList, attributeArray[i]))) {
					if(info == null)
						info = "【"+ templateBO.getAlias() + "】中有以下不存在的自定义成员";
					info += "\n属性："+attributeArray[i].getId() + " " + attributeArray[i].getName();
				}
			}
			Metric[] metricArray = templateBO.getAvailableMetrics();
			for(int j=0; j<metricArray.length; j++) {
				if(metricArray[j].isExtendMetric() && ((!compareMetric(extendmetric, metricArray[j]) && !compareMetric(unsaveExtMetricList, metricArray[j])) || compareMetric(delExtMetricList, metricArray[j]))) {
					if(info == null)
						info = "【"+ templateBO.getAlias() + "】中有以下不存在的自定义成员";
					info += "\n指标："+metricArray[j].getId() + " " + metricArray[j].getName();
				}
			}
			// Messages of several templates are joined, each ending with a newline.
			if(info != null){
				if(retval == null){
					retval = info + "\n";
				}else{
					retval = retval + info + "\n";
				}
			}
			info = null;
		}
		return retval;
	}

	/**
	 * Depth first: for each entry its children are loaded by id, appended to allList and walked in
	 * turn.
	 */
	public void handleSubExtAttrList(List<ExtendAttribute> list, List<ExtendAttribute> allList, String clientId){
		for(ExtendAttribute attri : list){
			List<ExtendAttribute> attriList =  getReportExtAttribute(clientId, attri.getId());
			if(attriList!=null && attriList.size()>0){
				allList.addAll(attriList);
				handleSubExtAttrList(attriList,allList, clientId);
			}
		}
	}
	
	public void handleSubExtMetricList(List<ExtendMetric> list, List<ExtendMetric> allList, String clientId){
		for(ExtendMetric attri : list){
			List<ExtendMetric> attriList =  getReportExtMetric(clientId, attri.getId());
			if(attriList!=null &&  attriList.size()>0){
				allList.addAll(attriList);
				handleSubExtMetricList(attriList,allList, clientId);
			}
		}
	
	}

	
	/**
	 * Matches an extended attribute's name against the attribute's id, returning at the first hit.
	 */
	public boolean compareAttribute(List<ExtendAttribute> extAttrList,Attribute attr){
		for(ExtendAttribute extAttr : extAttrList){
			if(extAttr.getName().equals(attr.getId()))
				return true;
		}
		return false;
	}

	public boolean compareMetric(List<ExtendMetric> extAttrList,Metric attr){
		for(ExtendMetric extAttr : extAttrList){
			if(extAttr.getName().equals(attr.getId()))
				return true;
		}
		return false;
	}
	
	/**
	 * First library found, or null when none is stored.
	 */
	public MetricLibraryInfo getDefaultMetricLibraryInfo(){
		List<MetricLibraryInfo> ml = ManageDAOFactory.getMetricLibraryInfoDAO().findAll();
		if(ml!=null && ml.size()>0)
			return ml.get(0);
		return null;
	}

	/**
	 * Loads the library by data-source id. When the archive data source it points to no longer
	 * exists, touching its name throws ObjectNotFoundException; the archive source and schema are
	 * then cleared and the library is saved without them.
	 */
	public MetricLibraryInfo getMetricLibraryInfo(String datasourceId){
		MetricLibraryInfo mLib  = (MetricLibraryInfo)ManageDAOFactory.getMetricLibraryInfoDAO().load(datasourceId);
		if (mLib == null)
			return null;

		try {
			if (mLib.getArchiveDS()!=null)
				mLib.getArchiveDS().getName();//如果數據源已經被刪除,此處會出現異常.
		} catch (ObjectNotFoundException one) {
			mLib.setArchiveDS(null);
			mLib.setArchiveSchema(null);
			ManageDAOFactory.getMetricLibraryInfoDAO().update(mLib);
		}
		return mLib;
	}
	
	/**
	 * Linear search over the cached list; getInCache false reloads the list first, and the list is
	 * loaded on first use either way. Unknown ids give null.
	 */
	public Metric getMetricById(String metricId,boolean getInCache){
		if( allMetricList == null )
			allMetricList = getAllMetrics();
		
		if( getInCache == false )
			allMetricList = getAllMetrics();
		
		for(int i=0 ; i<allMetricList.size();i++ ){
			Metric m = (Metric) allMetricList.get( i );
			if( m.getId().equals( metricId )){
				return m;
			}
		}
		return null;
	}
	
	/**
	 * With a report id, a matching metric is returned when it belongs to no report or to that
	 * report; the first qualifying entry wins, and an empty report id falls back to getMetricById.
	 */
	public Metric getMetricByIdAndReportid(String metricId,boolean getInCache,String reportid){
		if(StringUtil.isNullOrEmpty(reportid)){
			return getMetricById(metricId, getInCache);
		}
		
		if( allMetricList == null )
			allMetricList = getAllMetrics();
		
		if( getInCache == false )
			allMetricList = getAllMetrics();
		
		for(int i=0 ; i<allMetricList.size();i++ ){
			Metric m = (Metric) allMetricList.get( i );
			if( m.getId().equals( metricId )){
				if(StringUtil.isNullOrEmpty(m.getReportid())){
					return m;
				}else if(reportid.equals(m.getReportid())){
					return m;
				}
			}
		}
		return null;
	}
	
	/**
	 * Linear search over the cached attribute list, reloaded first when getInCache is false.
	 */
	public Attribute getAttributeById(String attributeId,boolean getInCache){
		if( allAttributeList==null )
			allAttributeList = getAllAttributes();
		
		if( getInCache == false )
			allAttributeList = getAllAttributes();
		
		for(int i=0 ; i<allAttributeList.size();i++ ){
			Attribute a = (Attribute) allAttributeList.get( i );
			if( a.getId().equals( attributeId )){
				return a;
			}
		}
		
		return null;
	}
	
	/**
	 * Extended attributes count only when an extended attribute with that name exists for the
	 * report; plain attributes always match. With an empty report id, extended attributes match as
	 * well.
	 */
	public Attribute getAttributeByIdAndReportid(String attributeId,boolean getInCache,String reportid){
		if( allAttributeList==null )
			allAttributeList = getAllAttributes();
		
		if( getInCache == false )
			allAttributeList = getAllAttributes();
		
		for(int i=0 ; i<allAttributeList.size();i++ ){
			Attribute a = (Attribute) allAttributeList.get( i );
			if( a.getId().equals( attributeId )){
				if(a.isExtendAttribute() && !StringUtil.isNullOrEmpty(reportid)){
					ExtendAttribute extattr = ManageDAOFactory.getExtendAttributeDAO().getByName(a.getId(), reportid);
					if(extattr != null){
						return a;
					}
				} else {
					return a;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the library BO cached in the session under "Metric_Lib_BO_Cache", creating it for
	 * the default library on first call; the library lookups below all go through it, so one
	 * library BO serves every report of the session.
	 */
	private MetricLibraryBO openMetricLibraryBO(){
		MetricLibraryBO metricBO = (MetricLibraryBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute("Metric_Lib_BO_Cache");
		if(metricBO==null){
			metricBO = new MetricLibraryBO(getDefaultMetricLibraryInfo());
			ManageReportModule.getInstance().getStateModule().setSessionAttribute("Metric_Lib_BO_Cache", metricBO);
		}
		
		return metricBO;
	}
	
	/**
	 * Library metrics and attributes, and the root and child lookups below, are read from the
	 * session's cached library BO.
	 */
	public List<Metric> getAllLibMetrics(){
		MetricLibraryBO metricBO = openMetricLibraryBO();
		return metricBO.getAllMetrics();
	}
	
	public List<Attribute> getAllLibAttributes(){
		MetricLibraryBO metricBO = openMetricLibraryBO();
		return metricBO.getAllAttributes();
	}
	
	public List<Metric> getRootMetrics(){
		MetricLibraryBO metricBO = openMetricLibraryBO();
		return metricBO.getRootMetrics();
	}
	
	public List<Metric> getChildrenByMetric(Metric parent){
		MetricLibraryBO metricBO = openMetricLibraryBO();
		return metricBO.getChildrenByMetric(parent);
	}
	
	public List<Attribute> getRootAttributes(){
		MetricLibraryBO metricBO = openMetricLibraryBO();
		return metricBO.getRootAttributes();
	}
	
	public List<Attribute> getChildrenByAttribute(Attribute parent){
		MetricLibraryBO metricBO = openMetricLibraryBO();
		return metricBO.getChildrenByAttribute(parent);
	}

	/**
	 * Creates or updates the library record keyed by data-source id with the given table and field
	 * names. Insert or update is chosen by whether a record with that id already exists.
	 */
	public void saveMetricLibInfo(String dsId, String schema,
			String metricTable, String metricCode, String metricName,String pmetricCode, 
			String attrTable, String attrCode, String attrName, String pAttrfield,String attrfield,
			String factTable, String metricCodeField, String orgField,
			String timeField, String currencyField, String intervalField,
			String archiveDSID,String archiveSchema,String metricOrder, String attrOrder, String attrType) {
		boolean isNew = false;
		MetricLibraryInfoDAO mDao = ManageDAOFactory.getMetricLibraryInfoDAO();
		MetricLibraryInfo metric  = (MetricLibraryInfo)mDao.load(dsId);
		if(metric==null){
			isNew = true;
			metric = new MetricLibraryInfo();
			metric.setId(dsId);
		}
		
		metric.setSchema(schema);
		metric.setMetricTable(metricTable);
		metric.setMetricIdField(metricCode);
		metric.setMetricNameField(metricName);
		metric.setParentMetricField(pmetricCode);
		
		metric.setAttributeTable(attrTable);
		metric.setAttributeCodeField(attrCode);
		metric.setAttributeNameField(attrName);
		metric.setParentAttributeField(pAttrfield);
		metric.setAttributeTableFieldInFact(attrfield);
		
		metric.setFactTable(factTable);
		metric.setMetricField(metricCodeField);
		metric.setOrganizationField(orgField);
		
		metric.setTimeField(timeField);
		metric.setCurrencyField(currencyField);
		metric.setIntervalField(intervalField);
		// The archive data source is loaded by id and stored as the object, not as the id.
		metric.setArchiveDS((DataSource)GaltaNorDAOFactory.getDataSourceDAO().load(archiveDSID));
		metric.setArchiveSchema(archiveSchema);
		
		metric.setMetricOrder(metricOrder);
		metric.setAttributeOrder(attrOrder);
		metric.setAttributeType(attrType);
		
		if(isNew)
			mDao.save(metric);
		else
			mDao.update(metric);
	}
	
	/*****************************************************
	 * 参数与属性相关函数
	 */
	public void addReportProperty(String clientId, ReportProperty property){
		ManageReportBO report = getReportBOFromSessionByClientId(clientId);
		report.setReportProperty(property);
	}
	
	public ReportProperty getReportProperty(String clientId){
		ManageReportBO report = getReportBOFromSessionByClientId(clientId);
		return report.getReportProperty();
	}

	/**
	 * True when a metric report or, failing that, a free report has this name.
	 */
	public boolean getByName(String name) {
		Object report = ManageDAOFactory.getManageReportDAO().getByName(name);
		if (report == null) {
			report = ManageDAOFactory.getFreeReportDAO().getByName(name);
		}
		if (report == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Global parameter links and interval mappings are read and written directly through their
	 * DAOs.
	 */
	public void updateGlobalParamLink(ParamLink paramLink) {
		ManageDAOFactory.getParamLinkDAO().update(paramLink);
	}
	
	public ParamLink getGlobalParamLink(String paramName){
		return ManageDAOFactory.getParamLinkDAO().getByName(paramName);
	}
	
	public List<ParamLink> getAllGlobalParamLink(){
		return ManageDAOFactory.getParamLinkDAO().findAll();
	}

	public List<Interval> getAllInterval() {
		return ManageDAOFactory.getIntervalDAO().findAll();
	}
	
	public void setIntervalMapping(List<Interval> allInterval){
		ManageDAOFactory.getIntervalDAO().update(allInterval);
	}

	/**
	 * Allowed-error records are managed per client id through AllowErrorManager.
	 */
	public void deleteAllowError(String clientId, List<AllowError> allowErrorDS) {
		AllowErrorManager.getInstance(clientId).deleteAllowError(allowErrorDS);
	}

	public AllowError saveAllowError(String clientId, AllowError allowError) {
		return AllowErrorManager.getInstance(clientId).saveAllowError(allowError);
	}

	public List<AllowError> getSearchAllowErrorResult(String clientId, AllowError allowError) {
		return AllowErrorManager.getInstance(clientId).getSearchResult(allowError);
	}

	/**
	 * Interval types the current template can extend time by, returned as their enum names.
	 */
	public List<String> getExtendTimeTypeList(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		List<IntervalEnum> list = template.getExtendTimeTypeList();
		ArrayList<String> ettList = new ArrayList<String>();
		for (IntervalEnum ett: list) {
			ettList.add(ett.toString());
		}
		return ettList;
	}
	
	/**
	 * Looks the value up among the standby [value, display] pairs and returns the display text of
	 * the first match; null when none matches.
	 */
	public String getParamDisplayName(String paramId, String value) {
		ArrayList<ArrayList<String>> list = getParamStandbyValue(paramId);
		for (ArrayList<String> alist: list) {
			if(alist.get(0).equals(value))
				return alist.get(1);
		}
		return null;
	}
	
	/**
	 * Full catalog path of the element with this id.
	 */
	public String getParamFullPath(String paramId){
		return ManageReportModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath( paramId);
	}

	public void refGlobalParam(String clientId, String paramName) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.refGlobalParam(paramName);
	}

	/**
	 * Names of the summary schemes defined for the department, in DAO order; an empty list when
	 * there are none.
	 */
	public List<String> getAllSummaryFlag(String departmentCode) {
		List<UserDefinedSummary> flags = ManageDAOFactory.getUserDefinedSummaryDao().getAll(departmentCode);
		List<String> list = new ArrayList<String>();
		if(flags != null){
			for(UserDefinedSummary flag: flags){
				list.add(flag.getName());
			}
		}
		return list;
	}

	

	/**
	 * Opens the report by name and removes its session entry at once, so the BO is used only
	 * within this call. It sets the parameters from the arguments, gathers sub-organizations from
	 * the named summary scheme or, when none exists, all sub-departments, computes summary data
	 * and archives it without an audit step. Returns the save helper's result.
	 */
	public boolean summaryReport(String reportName, String departmentCode, String currency, String date,
			String interval, String summaryFlag){
		ManageReportBO report = openMetricReportByName(reportName);
		this.removeSessionInfo(report.getClientId());
	
		report.setOrganizationParam(departmentCode);
		report.setCurrencyParam(currency);
		report.setIntervalParam(interval);
		report.setSummaryFlag(summaryFlag);
		// A malformed date is only logged; the time parameter then keeps the value it had from
		// opening.
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date time = format.parse(date);
			report.setTimeParam(new java.sql.Date(time.getTime()));
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}

		report.getTimeParam(); 
		
		List<? extends IDepartment> departs = getUserDefinedSummaryDepartments(departmentCode,summaryFlag);
		if(departs == null){
			departs = getSummaryDepartments(departmentCode);
		}
		List<String> subs = new ArrayList<String>();
		if(departs!=null){
	          
			for(IDepartment depart :departs){
				subs.add(depart.getDepartmentCode());
			}
		}
		report.setSubOrganizations(subs );
		
		// false means the summary values are not written back into the template cells, unlike
		// getSummaryData.
		List<ReportCell> result = report.getCurrentTemplate().getSummaryData(false);
		boolean flag  = MetricReportDataSave.getInstance().saveReportDataNoAudit(result,ManageAuditStatus.ARCHIVE,report);
		if(flag){
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Loads data for the given parameters without audit, runs verification and returns the verify
	 * rules that failed. Unlike summaryReport, the session entry created by the open is not
	 * removed.
	 */
	@SuppressWarnings("unchecked")
	public List<? extends IRuleBO> validateReport(String reportName,
			String departmentCode, String currency, String date, String interval, String summaryFlag) {
		ManageReportBO report = openMetricReportByName(reportName);
		report.setOrganizationParam(departmentCode);
		report.setCurrencyParam(currency);
		report.setIntervalParam(interval);
		report.setSummaryFlag(summaryFlag);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date time = format.parse(date);
			report.setTimeParam(new java.sql.Date(time.getTime()));
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		report.getCurrentTemplate().getDataNoAudit();
		List list = report.getCurrentTemplate().verifyReport();
		List<RuleBO> result = new ArrayList<RuleBO>();
		// Each verification result is a list whose first element is the bean of the rule that
		// failed; only that rule is returned.
		for(int i=0;i<list.size();i++){
			List obj = (List) list.get(i);
			RuleBean bean = (RuleBean) obj.get(0);
			// A rule id that appears in several results is added once per result.
			for (Rule rule : report.getCurrentTemplate().getVerifyRules())
				if (rule.getId().equals(bean.getId()))
					result.add(new RuleBO(rule));
		}
		
		return result;
	}
	/**
	 * Chooses by catalog element type, comparing names ignoring case; other types give null.
	 */
	@SuppressWarnings("unchecked")
	public List getParamsByReportId(String reportId) {
		ICatalogElement catalog = ManageReportModule.getInstance().getCatalogTreeModule().getCatalogElementById(reportId);
		if(catalog.getType().equalsIgnoreCase(CatalogElementType.METRIC_REPORT.name())){
			return this.getInstance().getParamsByMetricReport(reportId);
		}
		if(catalog.getType().equalsIgnoreCase(CatalogElementType.FREE_REPORT.name())){
			return this.getInstance().getParamsByFreeReport(reportId);
		}
		return null;
	}
	/**
	 * Parses the stored template and finds the first cell whose value is a data-source column from
	 * a data source named "FreeReport:<queryId>". It opens that query and returns its parameters
	 * filled with their default value and display value. Any failure is printed and, like a
	 * template with no such cell, yields an empty list.
	 */
	public List<ReportParameterBO> getParamsByFreeReport(String id) {
		try {
			
			FreeReport freeReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(id);
			if ( freeReport != null ) {
				StringReader in = new StringReader(freeReport.getContent());
			    TemplateImporter templateExporter = new TemplateImporter(in);
				Report report= templateExporter.generateReport();
				
				for(int j = 0; j < report.getCellElementCount(); j++){
				   CellElement cell = report.getCellElement(j);
				   Object value =cell.getValue();
				   
				   if(!(value instanceof DSColumn)){
					   continue;
				   }
				   DSColumn dsColumn = (DSColumn)value;
				   String datasourceName = dsColumn.getDSName();
				   
				   if(datasourceName != null && datasourceName.startsWith("FreeReport:")) {
						 // 11 is the length of "FreeReport:", so the rest of the name is the query
						 // report id.
						 String reportId = datasourceName.substring(11);
						 ClientReportView view = ClientReportService.getInstance().openQuery( reportId);
						 List<ReportParameterBO> params = view.getReportBean().getParams();
						 
						 for (int ii = 0; ii < params.size(); ii ++){
							 ReportParameterBO param = params.get(ii);
							 String paramId = param.getId();
							 ArrayList<String> values = parameterPanelService.getParamDefaultValue(view.getParameterPanelId(), paramId);
							 // Default values come back as [value, display], so index 0 is the
							 // value and index 1 the display text.
							 param.setValue(values.get(0));
							 param.setDisplayValue(values.get(1));
						 }
						 return params;
				   }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<ReportParameterBO>();
	}
	/**
	 * Builds a BO with no client id only to read its initialised parameters. The interval
	 * parameter's stored code is replaced by the matching interval's name; the Param objects are
	 * changed in place.
	 */
	@SuppressWarnings("unchecked")
	public List<Param> getParamsByMetricReport(String reportId) {
		ManageReportBO bo = new ManageReportBO(null,reportId);
		bo.initParamsValue();
		List<Param> srcParams = bo.getParamList();
		
		List<Param> retParams = new ArrayList<Param>();
		for ( Param param : srcParams ) {
			retParams.add(param);
			
			if ( param.getName().equals( FixedParamName.INTERVAL.getParamName() ) ) {
				String value = (String)param.getValue();

				if( !StringUtil.isNullOrEmpty(value) ) {
					Interval interval = ManageDAOFactory.getIntervalDAO().getByCode(value);
				
					if ( interval != null ) {
						param.setValue( interval.getName() );
					}
				}
			}
		}
		
		return retParams;
	}
	
	/**
	 * Loads the change log of one history entry and rewrites numeric past and current values for
	 * display. They are formatted by the cell's format when the report uses scaled data, otherwise
	 * printed as plain decimals, so 1.0E7 becomes "10000000". Values that do not parse as numbers
	 * are left as they are.
	 */
	public List<ReportOperationLog> getReportOperationLogByHistory(String sessionId, String hisId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		
		if( report != null ) {
			List<ReportOperationLog> logs = ReportStateManager.getInstance().getHistoryDetailLog(hisId);
			
			if ( logs != null ) {
				for ( int i = 0; i < logs.size(); i++ ) {
					ReportOperationLog log = logs.get(i);
					
					if( !StringUtil.isNullOrEmpty( log.getPastValue() ) ) {
						try{
							String pastValue = log.getPastValue();
							double pastDoubleValue = Double.parseDouble(log.getPastValue());
							if(report.isUseScaleData()){
								pastValue = report.getCurrentTemplate().formatValue(log.getRow(), log.getColumn(), pastDoubleValue);
							}else{
								pastValue = String.valueOf(BigDecimal.valueOf(pastDoubleValue).toPlainString());
							}
							log.setPastValue(pastValue);
						}catch(Exception e){
						}
					}
					
					if( !StringUtil.isNullOrEmpty( log.getCurrentValue() ) ) {
						try{
							String curValue = log.getCurrentValue();
							double curDoubleValue = Double.parseDouble(log.getCurrentValue());
							if(report.isUseScaleData()){
								curValue = report.getCurrentTemplate().formatValue(log.getRow(), log.getColumn(), curDoubleValue);
							}else{
								curValue = String.valueOf(BigDecimal.valueOf(curDoubleValue).toPlainString());
							}
							log.setCurrentValue(curValue);
						}catch(Exception e){
						}
					}
				}
			}
			
			return logs;
		} else {
			return null;
		}
	}
	
	/**
	 * Same display rewriting as getReportOperationLogByHistory, for the log of one cell under the
	 * report's current time, organization, interval and currency.
	 */
	public List<ReportOperationLog> getReportCellOperationLog(String sessionId,
			int row, int column) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		
		if( report != null ) {
			List<ReportOperationLog> logs = ReportStateManager.getInstance().getReportCellOpLog(report.getId(), 
																							report.getTimeParam(),
																							report.getOrganizationParam(),
																							report.getIntervalParam(),
																							report.getCurrencyParam(),
																							row, column);
			
			if ( logs != null ) {
				for ( int i = 0; i < logs.size(); i++ ) {
					ReportOperationLog log = logs.get(i);
					
					if( !StringUtil.isNullOrEmpty( log.getPastValue() ) ) {
						try{
							String pastValue = log.getPastValue();
							double pastDoubleValue = Double.parseDouble(log.getPastValue());
							if(report.isUseScaleData()){
								pastValue = report.getCurrentTemplate().formatValue(row, column, pastDoubleValue);
							}else{
								pastValue = String.valueOf(BigDecimal.valueOf(pastDoubleValue).toPlainString());
							}
							log.setPastValue(pastValue);
						}catch(Exception e){
						}
					}
					
					if( !StringUtil.isNullOrEmpty( log.getCurrentValue() ) ) {
						try{
							String curValue = log.getCurrentValue();
							double curDoubleValue = Double.parseDouble(log.getCurrentValue());
							if(report.isUseScaleData()){
								curValue = report.getCurrentTemplate().formatValue(row, column, curDoubleValue);
							}else{
								curValue = String.valueOf(BigDecimal.valueOf(curDoubleValue).toPlainString());
							}
							log.setCurrentValue(curValue);
						}catch(Exception e){
						}
					}
				}
			}
			
			return logs;
		} else {
			return null;
		}
	}

	/**
	 * Returns a message when the report cannot be exported and empty text otherwise. A cell past
	 * row index 65535 or column index 255, the last 0-based indexes of a 65536 by 256 grid, is
	 * rejected, and only worksheets are scanned.
	 */
	public String checkExportReport(String sessionId){
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
		if(sessionIDInfor == null){
			return "无法找到报表，请重新打开报表";
		}
		Report report = sessionIDInfor.getReport();
		// When pages come from the executed report, that report is checked instead of the
		// template.
		if(sessionIDInfor.isGenerateReportPageFromExecutedReport()){
			report = sessionIDInfor.getExecutedReport();
		}
		if(report instanceof WorkBook){
            WorkBook workBook = (WorkBook)report;
            for(int i=0;i<workBook.getReportCount();i++){
            	Report tmpReport = workBook.getReport(i);
            	if(tmpReport instanceof WorkSheet){
            		int cellElementCount = tmpReport.getCellElementCount();
            		for(int j=0;j<cellElementCount;j++){
            			CellElement element = tmpReport.getCellElement(j);
            			int rowIdx = element.getRow();
            			if(rowIdx > 65535){
            				return "报表行数超过65535";
            			}
            			int colIdx = element.getColumn();
            			if(colIdx>255){
            				return "报表列数超过255";
            			}
            		}
            	}
            }
        }	
		return "";
	}
	
	/**
	 * Loads the original data, then renders the first sheet of the first nested workbook of the
	 * executed report as HTML with those values. The session must exist and its executed report's
	 * first report must itself be a workbook.
	 */
	public String generateOriginalDataHTML(String sessionId) {
		List<ReportCell> datas = getOriginalData(sessionId);
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
        int reportIndex = 0;
        WorkBook book =(WorkBook) sessionIDInfor.getExecutedReport();
        WorkBook b =(WorkBook) book.getReport(0);
        Report workSheet = b.getReport(0);
        StringBuffer sb = new StringBuffer();
        ManageReportHTMLUtil.writeReport(sb, workSheet, reportIndex, sessionId, datas);
        return sb.toString();
	}
	
	/**
	 * Same rendering as generateOriginalDataHTML, with the values from getDataReportCell.
	 */
	public String generateGetDataHTML(String sessionId) {
		List<ReportCell> datas = getDataReportCell(sessionId,true);
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
        int reportIndex = 0;
        WorkBook book =(WorkBook) sessionIDInfor.getExecutedReport();
        WorkBook b =(WorkBook) book.getReport(0);
        Report workSheet = b.getReport(0);
        StringBuffer sb = new StringBuffer();
        ManageReportHTMLUtil.writeReport(sb, workSheet, reportIndex, sessionId, datas);
        return sb.toString();
	}
	/**
	 * Date that WeekUtils assigns to the given week of the year, formatted as yyyy-MM-dd.
	 */
	public String getLastDateByYearWeek(int year, int week){
		Date date = WeekUtils.getDateByYearAndWeekcount(year, week);
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
	
	/**
	 * Starts at the week-1 date and steps 7 days while still inside the year. If the last listed
	 * date is in December but not its last day, that last day is appended, so the list covers the
	 * end of the year.
	 */
	public List<String> getLastDateByYear(int year){
		List<String> list = new ArrayList<String>();
		Date date = WeekUtils.getDateByYearAndWeekcount(year, 1);
		list.add(new SimpleDateFormat("yyyy-MM-dd").format(date));
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, 7);
		
		while(cal.get(Calendar.YEAR)==year){
			list.add(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
			cal.add(Calendar.DATE, 7);
		}
		cal.add(Calendar.DATE, -7);
		if(cal.get(Calendar.MONTH)==11 && cal.get(Calendar.DATE)!=cal.getActualMaximum(Calendar.DATE)){//12月最后一天
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			list.add(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		}
		
		return list;
	}
	/**
	 * Unparseable text is printed and treated as week 1.
	 */
	public int dateToWeek(String dateStr){
		try {
			Date da = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
			return WeekUtils.dateToWeek(da);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 1;
	}
	/**
	 * 
	 * [ ["key1", "value1", "alias1"],
	 *   ["key2", "vlaue2", "alias2"]
	 * ]
	 * @param sessionId
	 * @param reportId
	 * @param values
	 */
	public void saveTabItem(String sessionId, String reportId, List<List<String>> values){
		// Parameters of all query views are indexed by name; when a name repeats, the later view
		// wins.
		Map<String, ReportParameterBO> paramsMap = new HashMap<String, ReportParameterBO>();
		List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
		
		List<ClientReportView> viewList = this.getInstance().getReportViewList(sessionId);
		for(ClientReportView view : viewList){
			paramsList.addAll(view.getReportBean().getParams());
		}
		for(ReportParameterBO paramBO : paramsList){
			paramsMap.put(paramBO.getName(), paramBO);
		}
		//获取参数和报表tab项参数的对应
		List<Param>  tabParams = new ArrayList<Param>();
		List<String> paramNames =  this.getTabParamByReport(reportId);
		
		//ALL_SELECTED 表示所有参数都作为tab参数
		if(paramNames.size()==1 && paramNames.get(0).equals("ALL_SELECTED")){
			for(Map.Entry<String, ReportParameterBO> paramEntry : paramsMap.entrySet()){
				ReportParameterBO param = paramEntry.getValue();
				Param newParam = new Param();
				newParam.setName(param.getName());
				newParam.setValue(param.getValue());
				newParam.setDisplayValue(param.getDisplayValue());
				tabParams.add(newParam);
			}
		}else{
			for(String paramName : paramNames){
				
				if(paramsMap.get(paramName)!=null){			
					ReportParameterBO param = paramsMap.get(paramName);
					Param newParam = new Param();
					newParam.setName(param.getName());
					newParam.setValue(param.getValue());
					newParam.setDisplayValue(param.getDisplayValue());
					tabParams.add(newParam);
				}else{
					// A configured tab parameter that no view defines aborts with
					// REPORT_TABITEM_PARAM_IS_NULL before anything is saved.
					throw new BOFException(ManageReportErrorCode.REPORT_TABITEM_PARAM_IS_NULL);
				}
			}
		}		
				
		for(int i=0;i<values.size();i++){
			List<String> tabValue = values.get(i);
			// A null entry ends the save early; the entries before it are already stored.
			if(tabValue == null){
				return;
			}
			String key = tabValue.get(0);
			String value =  tabValue.get(1);
			String name =  tabValue.get(2);
			
			// The tab parameters are serialised as a JSON array of Param objects, and the same
			// text is stored with every entry.
			String params = JSONArray.fromObject(tabParams).toString();
			
			//通过报表和key获取TabItem
			TabItem tabItem = getTabItem(reportId,key,paramsList);
			if(tabItem==null){
				tabItem = new TabItem();
				tabItem.setId(UUIDGenerator.generate());
				tabItem.setKey(key);
				tabItem.setName(name);
				tabItem.setReportId(reportId);
				tabItem.setParams(params);
				tabItem.setValue(value);
				
				ManageDAOFactory.getTabItemDao().save(tabItem);
			}else{
				tabItem.setKey(key);
				tabItem.setName(name);
				tabItem.setReportId(reportId);
				tabItem.setParams(params);
				tabItem.setValue(value);
				
				ManageDAOFactory.getTabItemDao().update(tabItem);
			}
		}
		
	}
	/**
	 * 通过sessionId，取出复杂报表的tabItems
	 * @param sessionId
	 * @return
	 */
	public List<TabItemBean> getComplexReportTabItems(String sessionId) {
	    // Collects key and alias of every workbook cell that carries a tab item; an unknown
	    // session gives an empty list.
	    List<TabItemBean> tabItems = new ArrayList<TabItemBean>();
	     
	    Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
	    SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);

	    if (sessionIDInfor != null) {
	    	WorkBook workBook = (WorkBook) sessionIDInfor.getReport();
	        for (int i = 0; i < workBook.getCellElementCount(); i++) {
	              CellElement cellElement = workBook.getCellElement(i);
	                 if (cellElement.getTabItem() != null) {
	            	   	TabItemBean tabItem = new TabItemBean();
	                    tabItem.setKey(cellElement.getTabItem().getItemKey());
	                    tabItem.setAlias(cellElement.getTabItem().getItemName());
	                    tabItems.add(tabItem);
	                 }
	        }
	    }

	    return tabItems;
	}
	
	/**
	 * Converts the view parameters to Param objects carrying name, value and display value, then
	 * matches on them.
	 */
	public  TabItem getTabItem(String reportId,String key, List<ReportParameterBO> paramsList){
		List<Param> params = new ArrayList<Param>();
		for(ReportParameterBO paramBO : paramsList){
			Param param = new Param();
			param.setName(paramBO.getName());
			param.setValue(paramBO.getValue());
			param.setDisplayValue(paramBO.getDisplayValue());
			params.add(param);
		}
		return getTabItemByParams(reportId, key, params);
	}
	
	/**
	 * Returns the first stored item for the key whose saved parameters are exactly the tab
	 * parameters, each saved value equal to the given one as text or, through parseDoubleEquals,
	 * as a number. The number of saved parameters must equal the number of tab parameter names.
	 */
	private  TabItem getTabItemByParams(String reportId,String key, List<Param> paramsList){
		log.debug("get tabItemValue：[Key=" + key + "]");
		
		List<TabItem> items =  ManageDAOFactory.getTabItemDao().getTabItemByKey(reportId,key);
		
		List<String> paramNames =  this.getTabParamByReport(reportId);
		TabItem selectItem = null;
		if(items!=null){
			for(TabItem item : items){
				String params = item.getParams();
				JSONArray paramArray = new JSONArray(params);
				
				int index = 0;
				//从所有参数中选择tab参数
				if(paramNames.size()==1 && paramNames.get(0).equals("ALL_SELECTED")){
					// ALL_SELECTED is replaced once, while checking the first item, by the names
					// of all given parameters; the list is a fresh one from getTabParamByReport,
					// so the change stays local.
					paramNames.clear();
					for(Param param : paramsList){
						paramNames.add(param.getName());
					}
				}
				
				if(paramNames.size()!=paramArray.length()){
					continue;
				}
				
				
				for(int i=0;i<paramArray.length();i++){
					JSONObject obj = paramArray.getJSONObject(i);
					String name = obj.getString("name");
					String value = obj.getString("value");
					boolean isFind = false;
					for(String paramName : paramNames){
						if(StringUtil.equals(name, paramName)){
							isFind = true;
						}
					}
					// A saved name outside the tab parameters stops the comparison, so index stays
					// below the length and the item is skipped.
					if(!isFind) break;
				
					for(Param paramBO : paramsList){
						if(StringUtil.equals(name, paramBO.getName()) &&
								(StringUtil.equals(value, paramBO.getValue().toString()) ||
								StringUtil.parseDoubleEquals(value, paramBO.getValue().toString()))){
							index++;
							break;
						}
					}
					
				}
				if(index==paramArray.length()){//如果tab参数值全部匹配
					//找到了
					selectItem = item;
					return selectItem;
				}
			}
		}
		return selectItem;
	}
	
	/**
	 * Names of the report's tab parameters in DAO order; an empty list when none are configured.
	 */
	public List<String> getTabParamByReport(String reportId){
		List<ReportTabParam> tabParams = ManageDAOFactory.getReportTabParamDao().getTabParamByReport(reportId);
		List<String> paramNames = new ArrayList<String>();
		if(tabParams != null){
			for(ReportTabParam tabParam : tabParams){
				paramNames.add(tabParam.getParamName());
			}
		}
		return  paramNames;
		
	}
	public void deleteTabItemValues(String reportId,List<String> itemKeys){
		ManageDAOFactory.getTabItemDao().deleteByReportNotInKey(reportId, itemKeys);
	}
	/**
	 * Replaces the report's tab parameters: every existing row is deleted first, then one row with
	 * a new id is saved per name, in the given order.
	 */
	public void saveReportTabParam(String reportId,List<String> paramNames){
		
		ManageDAOFactory.getReportTabParamDao().deleteByReportId(reportId);
		
		for(String paramName : paramNames){
			ReportTabParam tabParam = new  ReportTabParam();
			tabParam.setId(UUIDGenerator.generate());
			tabParam.setReportId(reportId);
			tabParam.setParamName(paramName);
			ManageDAOFactory.getReportTabParamDao().save(tabParam);
		}
	}
	/**
	 * Page totals are kept per session id in pageNumberMap on the shared instance.
	 */
	public void setTotalPageNumber(String sessionId, String pageNumber) {
		pageNumberMap.put(sessionId,pageNumber);
	}

	public String getTotalPageNumber(String sessionId) {
		return pageNumberMap.get(sessionId);
	}
	

	public List<FRule> getFRulesByReportId(String reportid){
		FRuleDAO fRuleDAO=ManageDAOFactory.getFRuleDAO();
		return fRuleDAO.findFRulesByReportId(reportid);
	}


    
    
    /**
     * Synchronises the report's free-report rules with fruleList. The DAO first deletes the
     * report's rules missing from the list; then each rule is inserted when its id is new, or its
     * report id, allowed error, content, name and description are copied onto the stored rule.
     * Always returns true.
     */
    public boolean saveFRules(String reportid, List<FRule> fruleList) {
        FRuleDAO dao = ManageDAOFactory.getFRuleDAO();
        dao.deleteNoExistFRules(reportid, fruleList);
        if(fruleList != null) {
            for(FRule rule : fruleList) {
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
        return fRuleDAO.findFRulesByReportId(ruleName);
    }
    
    /**
     * Verifies the free report of this session through a rule manager built for it, then sorts the
     * results with RuleBOComparator.
     */
    public List verifyFreeReport(String sessionId) {
        FreeReportRuleManager freeReportRuleManager = new FreeReportRuleManager(sessionId);
        List list = freeReportRuleManager.verityRule();
        RuleBOComparator comparator = new RuleBOComparator();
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
    
    /**
     * Name of the audit operation for the report and parameters, with the summary flag defaulting
     * to "default". Empty text when there is no audit, the date is malformed, or any other error
     * occurs, including an unknown report name.
     */
    public String getReportState(String name, String departmentCode, String currency, String date, String interval, String summaryFlag) {
        ManageReport report = ManageDAOFactory.getManageReportDAO().getByName(name);
        if(StringUtil.isNullOrEmpty(summaryFlag))
            summaryFlag = "default";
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
    
    /**
     * Available attributes of the report opened by name, copied into a list;
     * getAvailableMetricsByReportName below does the same for metrics.
     */
    public List<Attribute> getAvailableAttributesByReportName(String name) {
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
    
    /**
     * Opens the report by name and removes its session entry right away, so the BO is used
     * detached from the session.
     */
    public ManageReportBO getManageReport(String name) {
        ManageReportBO reportBO = openMetricReportByName(name);
        if(reportBO == null)
            throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(name);
        removeSessionInfo(reportBO.getClientId());
        return reportBO;
    }
    
    /**
     * Keyed by report name in a HashMap; an unknown name throws from getManageReport and nothing
     * is returned.
     */
    public Map<String, IManageReport> getManageReportList(List<String> nameList) {
        Map<String, IManageReport> map = new HashMap<String, IManageReport>();
        for(String name : nameList) {
            ManageReportBO report = getManageReport(name);
            map.put(name, report);
        }
        return map;
    }
    
    /**
     * A TreeMap keeps the result sorted by report name; the attribute variant below does the same.
     */
    public Map<String, List<? extends IMetric>> getAvailableMetricsByReportNameList(List<String> nameList) {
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
    
    /**
     * Coordinate is [column, row]; false for cells outside the grid, cells without an attribute,
     * or when no report is registered.
     */
    public boolean isDataArea(List<Integer> coordinate, String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        if(report != null) {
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
    
    /**
     * Scans the current template grid row by row and returns key, alias and value of every
     * report-info object found.
     */
    public List<ReportInfoCell> getReportTabItems(String sessionId) {
        List<ReportInfoCell> result = new ArrayList<ReportInfoCell>();
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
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
    
    /**
     * Free reports are checked first, so a name used by both kinds opens the complex report; an
     * unknown name throws REPORT_NOT_FOUND from getReportTypeByName.
     */
    public ManageReportBean openReportByName(String reportName) {
        String reportType = getReportTypeByName(reportName);
        if(reportType.equals(CatalogElementType.METRIC_REPORT.name())) {
            return openMetricReportByReportName(reportName);
        }else if(reportType.equals(CatalogElementType.COMPLEX_REPORT.name())) {
            return openComplexReportByName(reportName);
        }
        return null;
    }
    
    /**
     * Same precedence by id: a free report with this id wins over a metric report; null when
     * neither exists.
     */
    public ManageReportBean openReportByReportId(String reportId) {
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
    
    /**
     * Runs the writer again for an already registered client id: "write" for report mappings,
     * "simplewrite" for table-data mappings. Every error, including the not-found one thrown here,
     * is only logged.
     */
    public void openReportAndWorkBookByClientId(String sessionId) {
        try {
            Object obj= ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
            if(obj == null) {
                throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND);
            }
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request);
            req.setParamValue("clientId", sessionId);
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
    
    /**
     * Registers the report, runs the "write" operation to build it and returns the session BO as a
     * bean. Errors are logged and give null.
     */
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
            String clientId = openReport(reportId);
            req.setParamValue("reportid", reportId);
            req.setParamValue("clientId", clientId);
            ManageWriteProcessor.dealWithRequest("write", null, req, res, new ManageReportDispatcher()); 
            
            ManageReportBO report = getReportBOFromSessionByClientId(clientId);
            // openReport stored a mapping without a BO, so this is null unless the writer attached
            // one.
            if(report == null)
                return null;
            return report.toBean();
        }catch(Exception e) {
            log.error("Open MetricReport Error : reportId ", e);
            return null;
        }        
    }
    
    /**
     * Opens through openComplexReport; an unknown name makes it throw REPORT_NOT_FOUND, which is
     * logged and turned into null.
     */
    public ManageReportBean openComplexReportByName(String reportName) {
        try {
            FreeReport freeReport = ManageDAOFactory.getFreeReportDAO().getByName(reportName);
            return openComplexReport(freeReport);
        }catch(Exception e) {
            log.error("Open ComplexReport Error : ", e);
            return null;
        }  
    }
    
    /**
     * Re-reads the content of report index 0 of the session; BOFException is logged and rethrown,
     * other errors are only logged.
     */
    public void refreshComplexReport(String sessionId) {
        try {
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request); 
            req.setParamValue("reportIndex", String.valueOf(0));
            FreeReportWriterProcessor.dealWithRequest("simplewrite__readcontent", sessionId, req, res, new ManageReportDispatcher()) ;
        }catch(BOFException e) {
            log.error("refresh ComplexReport Error : ", e);
            throw e;
        }catch(Exception ee) {
            log.error("refresh ComplexReport Error : ", ee);
        }  
    }
    
    /**
     * Asks the matching writer whether data exists before a refresh: the free-report writer for
     * complex and free types, the metric writer for metric reports. Any other type, or a logged
     * non-BOF error, gives false.
     */
    public boolean  isHasDataBeforeRefresh(String sessionId, String type) {
        try {
            HttpServletRequest request =ManageReportModule.getInstance().getStateModule().getRequest();
            FakeHttpResponse res = new FakeHttpResponse(null);
            MyHttpServletRequestWrapper req = new MyHttpServletRequestWrapper(request); 
            req.setParamValue("reportIndex", String.valueOf(0));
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
    
    /**
     * Copies id, name, alias, value and display value of every view parameter into Param objects,
     * repeats included.
     */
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
    
    /**
     * Sets the value in every view that defines a parameter with this id, through each view's own
     * client id; views without parameters are skipped.
     */
    public void setComplexReportParamValue(String sessionId, String paramId, String value, String displayValue) {
        List<ClientReportView> views = getInstance().getReportViewList(sessionId);
        for(ClientReportView view : views ) {
            String clientId = view.getClientId();
            ArrayList<ReportParameterBO> paramboList = view.getReportBean().getParams();
            
            if (paramboList == null) {
                continue;
            }
            
            for (int i = 0; i < paramboList.size(); i++) {
                ReportParameterBO reportParameterBO = paramboList.get(i);
                if (paramId.equals(reportParameterBO.getId())) {
                    ClientReportService.getInstance().setParamValue(clientId,paramId, value, displayValue);
                    break;
                }
            }
        }
    }
    
    /**
     * Copies id, alias and name of each available attribute into AttributeInfo beans;
     * getReportAvailableMetrics below does the same for metrics.
     */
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
    
    /**
     * Coordinates come back as [column, row], the order the other methods take; gridAttr must have
     * at least the shape of grid.
     */
    public List<List<Integer>> getAllDataAreas(String sessionId) {
        ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        if (report != null) {
            ReportTemplateBO template = report.getCurrentTemplate();
            for (int i = 0; i < template.grid.size(); i++) {
                List<ICellObject> row = template.grid.get(i);
                for (int j = 0; j < row.size(); j++) {
                    CellAttribute attr = template.gridAttr.get(i).get(j);
                    if (attr == null)
                        continue;
                    if (attr.isDataArea()) {
                        List<Integer> list = new ArrayList<Integer>();
                        result.add(list);
                        list.add(Integer.valueOf(j));
                        list.add(Integer.valueOf(i));
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Name of the current audit operation, or null when there is no audit or no time parameter.
     */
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
    
    /**
     * Deletes every global tab item, then saves each given item, assigning a new id to those
     * without one. Always returns true.
     */
    public boolean saveAllGlobalTabitem(List<GlobalTabitem> allItems) {
        ManageDAOFactory.getGlobalTabitemDAO().deleteAllItem();
        for(GlobalTabitem item:allItems){
            if(StringUtil.isNullOrEmpty(item.getId())){
                item.setId(UUIDGenerator.generate());
                ManageDAOFactory.getGlobalTabitemDAO().save(item);
            }else{
                ManageDAOFactory.getGlobalTabitemDAO().save(item);
            }
        }
        return true;
    }
    
    /**
     * Central lookup for most methods: null when nothing is registered under the id, a
     * ClassCastException for a table-data mapping, and for a mapping from openReport the attached
     * BO, which is null until one is set. Callers that use the result directly fail with a null
     * pointer in those cases.
     */
    private ManageReportBO getReportBOFromSessionByClientId(String clientId) {
        MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().
        getStateModule().getSessionAttribute(clientId);
        if(mapping == null) {
            return null;
        }
        return mapping.getManageReportBO();
    }
    
    /**
     * Panel service used by the parameter value queries; it must be set before those are called.
     */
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
    
    /**
     * Returns the report parameters referenced by FreeReportParam elements of the current
     * template's XML, matching each element's id against parameter names, in element order; a
     * parameter referenced twice appears twice.
     */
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
                if (tmp.getAttribute("id") != null) {
                    for (Param p : paramList) {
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
    
    /**
     * Client id of the session report's parameter panel, or null when no report is registered.
     */
    public String getParamPanelClientId(String sessionId){
    	ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
    	if(null != report){
    		return report.getParameterPanel().getClientId();
    	}else{
    		return null;
    	}
    }
    
    /**
     * Resolves an output parameter through the session report, or null when no report is
     * registered.
     */
    public IParameter getOutputParameter(String sessionId, String paramId) {
    	ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
    	if(report != null){
    		return report.getOutputParameter(paramId);
    	}else 
    		return null;
    }


	
	/**
	 * Applies the posted XML to the executed report when given, then collects every modified or
	 * formula cell with its value and display text and clears its modified mark. Numbers are
	 * multiplied by the style's scale for display, and also for the stored value when scaled data
	 * is on: 12.5 with scale "100" displays from 1250 and stores 12.5 unless scaling is on. Errors
	 * are printed and the cells gathered so far are returned.
	 */
	public List<ReportCell> modifyCellValues(String sessionId,
			String modifyReportXML) {
		
		List<ReportCell> result = new ArrayList<ReportCell>();
		Map  sessionIDMap =FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
		
		if (sessionIDInfor != null){
			try {
				if (!StringUtil.isNullOrEmpty(modifyReportXML)){
					ReportDispatcher reportDispatcher = new ReportDispatcher();
					reportDispatcher.applyExecutedReportData(sessionIDInfor,modifyReportXML);
				}

				WorkBook workBook =
					(WorkBook)  sessionIDInfor.getExecutedReport();
				
				boolean isUseScaleData = FreeReportHelper.isUseScaleData();
				
				for (int i = 0 ; i < workBook.getCellElementCount();i++){
					CellElement cellElement = workBook.getCellElement(i);
					Object cellValue = cellElement.getValue();
					boolean isFormula=false;
					if(cellValue instanceof Formula){
						isFormula = true;
						cellValue = ((Formula) cellValue).getResult();
					}
					
					Object formatValue = cellValue;
					
					if (cellElement.isModify()|| isFormula ){
						
						if(cellValue instanceof Number){
							final String str = cellElement.getStyle().getScale();
							// A missing or non-numeric scale throws here, outside the inner try,
							// so the outer catch ends the whole collection.
							final double scale = Double.valueOf(str);
							try{
								double doubleValue = ((Number)cellValue).doubleValue();
								if(!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)){
									// BigDecimal multiplication avoids binary rounding: 0.1 times
									// 3 gives exactly 0.3, where double arithmetic gives
									// 0.30000000000000004.
									BigDecimal d = BigDecimal.valueOf(doubleValue);
									d = d.multiply(BigDecimal.valueOf(scale));
									
									doubleValue = d.doubleValue();
									formatValue=doubleValue;
									if(isUseScaleData)
										cellValue =doubleValue;
								}
							}catch(Exception exp){
							}
						}
						
						String displayValue = formatCellValue(cellElement, formatValue);
						
						ReportCell cell = new ReportCell();
						cell.setColumn(cellElement.getColumn());
						cell.setRow(cellElement.getRow());
						cell.setValue(cellValue);
						cell.setDisplayValue(displayValue);
						// Clearing the mark means the next call returns only cells changed since
						// this one, plus formula cells, which are returned every time.
						cellElement.setModify(false);//导入数据之后
						result.add(cell);
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Zero numbers show the configured zero text unless it is missing or "0". With no style
	 * format, the cell's value type picks a DataFormatBO formatter using the cell's data format; a
	 * style format, when present, takes precedence. NaN shows as empty text.
	 */
	private String formatCellValue(CellElement cellElement, Object value) {
		if(value instanceof Number){
			if(((Number)value).doubleValue() == 0){
				String configValue=ConfigService.getInstance().getConfigValue(SysParams.ZERO_SHOW);
				if(configValue!=null&&!(configValue.equals("0"))){
					return configValue;
				}
			}
		}
		String text = Utils.objectToString(value);
		Format format = cellElement.getStyle().getFormat();		
		
		
		String type=cellElement.getValueType();
		if(!StringUtil.isNullOrEmpty(type)&& format==null){
			if(type.equals(ValueType.DATE.name())){			
				if(value instanceof java.util.Date)
					text=bo.formatDate((java.util.Date)value, cellElement.getDataFormat());
			}else if(type.equals(ValueType.DATETIME.name())){
				if(value instanceof Date)
					text=bo.formatTimestamp((Date)value, cellElement.getDataFormat());

			}else if(type.equals(ValueType.TIME.name())){
				if(value instanceof Date)
					text=bo.formatTime((Date)value, cellElement.getDataFormat());
			}else if(type.equals(ValueType.STRING.name())){
				text=bo.formatString(text, cellElement.getDataFormat());
			}else if(type.equals(ValueType.DOUBLE.name())){
				if(value instanceof Number){
					if(Double.isNaN(((Number)value).doubleValue())){
						text="";
					}else
						text=bo.formatDouble(((Number)value).doubleValue(), cellElement.getDataFormat());
				}
			}else if(type.equals(ValueType.INTEGER.name())){
				if(value instanceof Number)
					text=bo.formatInteger(((Number)value).intValue(), cellElement.getDataFormat());
			}
		}
		if(format != null) {
			if( (value instanceof Number ) && Double.isNaN(((Number)value).doubleValue()) ) {
				text = "";
			} else {
				text = PaintUtil.valueToText(value, format);
			}
		}
			
		return text;
	}

	/**
	 * 得到客户端参数布局类型的系统配置
	 */
	public String getParamPaneShowTypeSysConf(String key) {

		// Reads the parameter-pane show-type setting; FLOAT is returned when it is not configured.
		ISystemConfig config = ManageReportModule.getInstance().getSystemConfigService().getSystemConfig(
				SysParams.PARAM_PANE_SHOW_TYPE.name());
		if (config == null) {
			return ParamPaneShowType.FLOAT.toString();
		}
		return config.getValue();
	}

	/**
	 * 得到新导入的数据
	 */
	public List<ReportCellData> getModifyCells(String sessionId) {

		// Compares each executed cell with the previous value the session recorded for that index
		// and returns the previous data of cells that changed. Binding, parameter, report-info and
		// tab-item cells are skipped; formula cells compare their result, and a null result counts
		// as unchanged.
		List<ReportCellData> cells = new ArrayList<ReportCellData>();

		// 得到当前workbook
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		// The session must exist; its executed report is read as a workbook.
		WorkBook book = (WorkBook) sessionIDInfor.getExecutedReport();

		for (int i = 0; i < book.getCellElementCount(); i++) {
			CellElement cellElement = book.getCellElement(i);
			ReportCellData preReportCell = sessionIDInfor.getPreviousReportCellData(i);
			if(preReportCell == null){
				continue;	// may be null
			}
			if(cellElement == null){
				continue;	// may be null
			}
			if (cellElement.getReportInfo() != null) {
				continue;
			}
			if (cellElement.getTabItem() != null) {
				continue;// TabItem
			}
			Object value = cellElement.getValue();
			if(value instanceof MetricBinding 
					||value instanceof AttributeBinding
					||value instanceof ExtendMetricBinding
					||value instanceof ExtendAttributeBinding
					||value instanceof ExtendTimeBinding
					||value instanceof DepartmentBinding
					|| value instanceof CompoBinding 
					|| value instanceof CurrencyBinding 
					|| value instanceof GaltaNorReportParameter 
					|| value instanceof ParamBinding) 
				continue;
			if (cellElement.getValue() instanceof Formula) {
				Formula f = (Formula) cellElement.getValue();
				Object fResult = f.getResult();
				if (fResult != null && !fResult.equals(preReportCell.getValue())) {
					cells.add(preReportCell);
				}
			} else {
				// Null-safe comparison: null against null is unchanged, null against a value is
				// changed.
				if (value == null ? preReportCell.getValue() != null : !value.equals(preReportCell.getValue())){
					cells.add(preReportCell);
				}
			}
		}

		return cells;
	}

	public ISystemConfig getSystemConfig(String key) {
		ISystemConfig config = ManageReportModule.getInstance().getSystemConfigService().getSystemConfig(key);
		return config;
	}


	/**
	 * The new date for an interval change, computed by WeekUtils from the old date.
	 */
	public String getDateByIntervalAndOldDate(String interval, String poldDate) {
		return WeekUtils.getDateByIntervalAndOldDate(interval, poldDate);
		
	}
	
	/**
	 * Reads template data under the given snapshot flag, an empty one meaning "default". The flag
	 * is only set when it differs ignoring case and stays set after the call; only the get-data
	 * flag is reset.
	 */
	public List<ReportCell> showSnapShotData(String sessionId,
			final String snapShotFlag) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		template.getMetricLibraryData().setGetDatasFlag(true);
		String mySnapShotFlag=snapShotFlag;
		if(StringUtil.isNullOrEmpty(mySnapShotFlag))mySnapShotFlag="default";
		try {
			if(!StringUtil.equalsIgnoreCase(mySnapShotFlag, report.getSnapShotFlag())){
				report.setSnapShotFlag(mySnapShotFlag);
			}
			return template.getData();
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
		}
	}


	/**
	 * Reads data under a temporary summary flag and restores the previous flag in finally; an
	 * empty flag reads under the current one.
	 */
	public List<ReportCell> displayModifiedDataByFlag(String sessionId,
			String summaryFlag) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		template.getMetricLibraryData().setGetDatasFlag(true);
		String oldFlag = report.getSummaryFlag();
		if(!StringUtil.isNullOrEmpty(summaryFlag)){
			report.setSummaryFlag(summaryFlag);
		}
		try {
			return template.getData();
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
			report.setSummaryFlag(oldFlag);
		}
	}

	/**
	 * Lists the sub-departments that have no snapshot data yet. Candidates are the departments of
	 * the current summary scheme or, for "default", all sub-departments of the organization; those
	 * whose code is missing from the library's snapshot lookup are returned. The snapshot and
	 * summary flags are restored in finally.
	 */
	public List<? extends IDepartment> getSubDepartmentsWithoutSnapShot(
			String sessionId, String snapShotFlag) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		String currentSnapShot = report.getSnapShotFlag();
		String currentSummaryFlag =report.getSummaryFlag();
		
		if(!StringUtil.isNullOrEmpty(snapShotFlag)&& !snapShotFlag.equals("default"))
			report.setSnapShotFlag(snapShotFlag);
		String departmentCode = report.getOrganizationParam();
		String summaryFlag = report.getSummaryFlag();
		
		List<String> departmentCodes = new ArrayList<String>();
		// The summary flag must be set here, as equals is called on it.
		if(!summaryFlag.equals("default")){
			List<UserDefinedSummary> summaryInfos = getAllSummaryByDepartCode(sessionId,departmentCode);
			for(UserDefinedSummary summaryInfo : summaryInfos){
				if(summaryInfo.getName().equals(summaryFlag)){
					departmentCodes.addAll(StringUtil.split(summaryInfo.getContent(),","));
				}
			}
		}else{
			List<? extends IDepartment> departments = getSummaryDepartments(departmentCode);
			for(IDepartment depart : departments){
				departmentCodes.add(depart.getDepartmentCode());
			}
		}
		try {
			List<IDepartment> departmentsWithoutSnapShot =new ArrayList<IDepartment>();
			// With no candidate departments the lookup is skipped and an empty list returned.
			if(departmentCodes.size()==0){
				return departmentsWithoutSnapShot;
			}
			Map<String,String> exists =report.getCurrentTemplate().getMetricLibraryData().getSubDepartmentsWithSnapShot(departmentCodes);
			for(String departCode: departmentCodes){
				String code = exists.get(departCode);
				if(StringUtil.isNullOrEmpty(code)){
					IDepartment depart =ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(departCode);
					if(depart!=null){
						departmentsWithoutSnapShot.add(depart);
					}
				}
			}
			return departmentsWithoutSnapShot;
		}finally{
			report.setSummaryFlag(currentSummaryFlag);
			report.setSnapShotFlag(currentSnapShot);
		}
		
	}

	/**
	 * Same as getSummaryData but under the given snapshot flag, an empty one meaning "default";
	 * the flag stays set afterwards.
	 */
	public List<ReportCell> summarizeSnapShotData(String sessionId,
			String snapShotFlag) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		// 如果不是默认的快报方案直接读取快报的数据
		template.getMetricLibraryData().setGetDatasFlag(true);

		if(!StringUtil.isNullOrEmpty(snapShotFlag)&&!snapShotFlag.equals("default")){
			report.setSnapShotFlag(snapShotFlag);
		}
		
		try {
			report.setSnapShotFlag(StringUtil.isNullOrEmpty(snapShotFlag) ? "default" : snapShotFlag);
		
			List<ReportCell> result = template.getSummaryData(true);
			for (ReportCell cell : result) {
				template.updateCellValue(cell.getRow(), cell.getColumn(), cell.getValue());
			}

			List<List<CellValue>> tempCellValues = template.
			getMetricLibraryData().copyCellValue(template.
					getMetricLibraryData().getCellValues());
			template.getMetricLibraryData().setSummaryCellValues(tempCellValues);

			if (result == null) {
				return null;
			}
			return result;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
		}
	}
	/**
	 * The default flag saves normally with SAVES status; any other flag stores the data as that
	 * snapshot and saves the report info.
	 */
	public void updateSnapShot(String sessionId ,
			String snapShotFlag) {
		
		if(StringUtil.isNullOrEmpty(snapShotFlag)){
			snapShotFlag="default";
		}
		if(snapShotFlag.equals("default")){
			saveReportData(ManageAuditStatus.SAVES.name(),sessionId);
		}else{
			MetricReportDataSave.getInstance().saveSnapShotData(sessionId,snapShotFlag);
			MetricReportDataSave.getInstance().saveRepInfo(sessionId);
		}
	}
	
	/**
	 * 验证报表时的安装快报方案
	 */
	public List verifyReportBySnapShot(String sessionId, String snapShotFlag) {

		// The snapshot and the verify mode set on the report and template are left set after
		// verification.
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.setSnapShotInVerifying(snapShotFlag);
		report.getCurrentTemplate().setVerify(true);
		return report.getCurrentTemplate().verifyReport();
	}

	
	/**
	 * 截图时的验证
	 */
	public List verifyFreeReportBySnapShot(String sessionId, String snapShotFlag) {
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor curSessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		// The snapshot stays set on the engine session after verification.
		curSessionIDInfor.setSnapShot(snapShotFlag);
		return verifyFreeReport(sessionId);
	}

	/**
	 * 判断当前的参数key是否有快报
	 */
	public boolean isSnapShotExist(String snapShot, String reportId, List<String> params) {
		// params must be [department, currency, time, interval]; any other count gives false.
		if (params.size() != 4)
			return false;
		ReportMap reportMap = ManageDAOFactory.getReportMapDAO().getByReportId(reportId);
		String tableName = null;
		if (reportMap != null) {// 找到创建的报表
			tableName = reportMap.getMapTable();
		} else
			return false;
		MetricLibraryInfo info = getDefaultMetricLibraryInfo();
		// An empty archive schema means the table name is used without a prefix.
		String archiveLibSchema = StringUtil.isNullOrEmpty(info.getArchiveSchema()) ? "" : info.getArchiveLibSchemaPrefix();
		if (tableName == null)//防止空指针
			return false;

		StringBuilder buff = new StringBuilder();

		buff.append("select * "); 
		buff.append(" from ");
		buff.append(archiveLibSchema);
		buff.append(tableName);
		buff.append(" where ");
		buff.append(info.getOrganizationField()).append(" = ? and ");
		buff.append(info.getTimeField()).append(" = ? and ");
		buff.append(info.getCurrencyField()).append(" = ? and ");
		buff.append("c_interval = ? and ");
		buff.append("c_flag = ? and data_status = ? and c_reportid = ?");
		String sql = buff.toString();

		String auditStatus = snapShot;
		String dept = params.get(0);
		String currency = params.get(1);
		String time = params.get(2);
		String interval = params.get(3);
		// An interval given by name is converted to its code; text that matches no interval name
		// is used as it is.
		Interval inval = ManageDAOFactory.getIntervalDAO().getByName(interval);
		if (inval != null)
			interval = inval.getCode();

		// Values are bound in placeholder order: department, time, currency, interval, the
		// "default" flag, the snapshot as data status, then the report id.
		GridData data = SQLExecutor.executePrepareStatement(
				info.getArchiveDS().getId(), sql, new Object[] {dept, time, currency, interval, "default", auditStatus, reportId});

		if (data.getRowsCount() > 0 && data.getColumnsCount() > 0) {
			return true;
		}
		return false;

	}

	/**
	 * SessionIDInfor 中会有缓存参照的 SessionIDinfor
	 */
	public void clearReferableReportCache(String sessionId){
		// Same reference clean-up as removeSessionInfo, but the session's own attribute and engine
		// entry are kept.
		if(ManageReportModule.getInstance().getStateModule().getCurrentUser()==null)
			return ;
		Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		if(obj instanceof MappingReportIdAndReportBO){
			ManageReportBO reportBO = getReportBOFromSessionByClientId(sessionId);
			if (reportBO != null) {
				List<String> referenceinfo = reportBO.getReferenceSessionInfoList();
				for (String info : referenceinfo) {
					removeSessionInfo(info);
				}
			}
		}
		
		Map  sessionIDMap =FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
		if(sessionIDInfor != null && sessionIDInfor.getReport()!=null && "FREE".equals(sessionIDInfor.getReport().getReportType())){
			List<String> referenceResources = sessionIDInfor.getReferenceResources();
			for(String resource : referenceResources){
				removeSessionInfo(resource);
			}
		}
	}
	
	/**
	 * Stores one tab-item value of the metric report under the given snapshot; the variant below
	 * takes the report id and parameter values instead of a session.
	 */
	public boolean saveMetricTabItemValue(String sessionId, String itemKey,
			String value, String snapShotName) {
		return MetricReportDataSave.getInstance().saveMetricTabItemValue(sessionId, itemKey, value, snapShotName);
	}
	
	public boolean saveMetricTabItemValueByParams(String reportId, String itemKey,
			String value, String snapShotName,String departmentCode ,String currency ,String time ,String interval){
		return MetricReportDataSave.getInstance().saveMetricTabItemValueByParams(reportId, itemKey, value, snapShotName,
				departmentCode ,currency ,time ,interval);
	}
	/**
	 * Saves one tab item for the session's free report, using the key also as its name; false when
	 * the session is unknown.
	 */
	public boolean saveComplexTabItemValue(String sessionId, String itemKey,
			String value) {
		Map  sessionIDMap =FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		if(sessionIDInfor != null){
			WorkBook workBook = (WorkBook) sessionIDInfor.getReport();
			String reportId = workBook.getFreeReportId();
			List<List<String>> values = new ArrayList<List<String>>();
			List<String> itemValue = new ArrayList<String>();
			itemValue.add(itemKey);
			itemValue.add(value);
			itemValue.add(itemKey);
			values.add(itemValue);
			saveTabItem(sessionId,reportId,values);
			return true;
		} 
		return false;
	}
	
	/**
	 * Parses paramsInfo as a JSON array of objects with name, value and displayValue, each
	 * required; a parse failure is logged and returns false before anything is saved. Then inserts
	 * or updates the item matched by key and these parameters.
	 */
	public boolean saveComplexTabItemValueByParams(String reportId,
			String itemKey, String value, String paramsInfo) {
		List<Param> tabParams = new ArrayList<Param>();
		try {
			JSONArray paramArray = new JSONArray(paramsInfo);
			for (int i = 0; i < paramArray.length(); i++) {
				JSONObject obj = paramArray.getJSONObject(i);
				String paramName = obj.getString("name");
				String paramValue = obj.getString("value");
				String paramDisplayValue = obj.getString("displayValue");
				Param newParam = new Param();
				newParam.setName(paramName);
				newParam.setDisplayValue(paramDisplayValue);
				newParam.setValue(paramValue);
				tabParams.add(newParam);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		TabItem tabItem = getTabItemByParams(reportId, itemKey, tabParams);
		String params = JSONArray.fromObject(tabParams).toString();
		if (tabItem == null) {
			tabItem = new TabItem();
			tabItem.setId(UUIDGenerator.generate());
			tabItem.setKey(itemKey);
			tabItem.setName(itemKey);
			tabItem.setReportId(reportId);
			tabItem.setParams(params);
			tabItem.setValue(value);
			ManageDAOFactory.getTabItemDao().save(tabItem);
		} else {
			tabItem.setKey(itemKey);
			tabItem.setName(itemKey);
			tabItem.setReportId(reportId);
			tabItem.setParams(params);
			tabItem.setValue(value);
			ManageDAOFactory.getTabItemDao().update(tabItem);
		}
		return true;
	}
	
	/**
	 * Same construction as getParamRootValue; the returned wrapper holds the parameter, with its
	 * id changed to the report parameter id, and the panel id to query.
	 */
	public FreeReportBindingParameter getBindingParamById(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		
		if (parameter == null) {
			return null;
		}
		
		String dsId = parameter.getDataSource().getId();
		
		// 创建业务视图
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(dsId, true);
		String bizViewClientId = (String) rtn[0];
		
		// 添加文本
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId, "select 1 from t where ^P_" + paramId + "^");
		
		// 获取业务视图的BO ID
		String bizViewBoId = BusinessViewService.getInstance()
				.getBOIdByClientId(bizViewClientId);		
		
		// 创建报表
		ClientReportView clientReportView = ClientReportService.getInstance().createSimpleReport();
		ClientReportService.getInstance().initFromBizView(clientReportView.getClientId(), bizViewBoId, false);
		
		String reportParamId = "OutputParameter." + bizViewBoId + "." + parameter.getName();
		
		ClientReportService.getInstance().addNewParam(clientReportView.getClientId(), reportParamId, parameter.getAlias());
		
		FreeReportBindingParameter fparam = new FreeReportBindingParameter();
		// The loaded parameter object itself receives the new id.
		parameter.setId(reportParamId);
		fparam.setParameter(parameter);
		fparam.setBindingParamPanelId(clientReportView.getParameterPanelId());
		
		return fparam;
	}

	/**
	 * The attribute is removed only when it is a parameter panel, so an unrelated attribute under
	 * the same id stays.
	 */
	public void removeBindingParameterPanel(String bindingParameterPanelId) {
		Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(bindingParameterPanelId);
		if (obj != null && obj instanceof IParameterPanel) {
			ManageReportModule.getInstance().getStateModule().removeSessionAttribute(bindingParameterPanelId);
		}
	}

	/**
	 * Passes the entry to the module's log service with the user, type, detail and session given.
	 */
	public void addOperationLog(String userName, String userAlias, String type,
			String detail, String sessionId) {
		ManageReportModule.getInstance().getLogModule().addOperationLog(userName, userAlias, type, detail, sessionId);
	}

}
