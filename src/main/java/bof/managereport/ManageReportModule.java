/*
 * Holds one shared module instance that keeps the collaborating modules handed to it by setters
 * and, on activation, registers this module's repository classes and report element types with
 * them. The setters must run before activate, because activate dereferences the DAO, catalog tree
 * and metadata modules and passes the user manager module on. Other code, such as InitTag, reaches
 * the stored modules through getInstance, so every caller sees the same injected objects.
 */
package bof.managereport;

import bof.catalogtree.ICatalogTreeModule;
import bof.config.ISystemConfigService;
import bof.framework.IModule;
import bof.managereport.repository.AllowError;
import bof.managereport.repository.DataSet;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.GlobalTabitem;
import bof.managereport.repository.Interval;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.MetricCell;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ParamLink;
import bof.managereport.repository.ReportInfoData;
import bof.managereport.repository.ReportMap;
import bof.managereport.repository.ReportOperationLog;
import bof.managereport.repository.ReportStateHistory;
import bof.managereport.repository.ReportTabParam;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.Rule;
import bof.managereport.repository.TabItem;
import bof.managereport.repository.UserDefinedSummary;
import bof.metadata.IMetadataModule;
import bof.metadata.ManageReportReference;
import bof.repository.AbstractDAO;
import bof.repository.IDAOModule;
import bof.repository.IOperationLogModule;
import bof.state.IStateModule;
import bof.usermanager.IUserManagerModule;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.util.CatalogElementType;

public class ManageReportModule implements IModule{

	/**
	 * 管理报表实例
	 */
	private static ManageReportModule manageReportModule = new ManageReportModule ();

	/**
	 * 数据访问对象.
	 */
	private IDAOModule daoModule;

	/**
	 * 状态模块.
	 */
	private IStateModule stateModule;

	/**
	 * 目录树模块.
	 */
	private ICatalogTreeModule catalogTreeModule;

	/**
	 * 用户管理模块.
	 */
	private IUserManagerModule userManagerModule;
	/**
	 * 操作日志模块
	 */
	private IOperationLogModule logModule;
	/**
	 * 保存内置指标表样业务处理器
	 */
	private ISaveMetricReportProcessor saveMetricReportProcessor;
	/**
	 * 元数据模块
	 */
	private IMetadataModule metadataModule;
	
	private ISystemConfigService systemConfigService;

	/**
	 * 返回管理报表模块实例.
	 * @return 管理报表模块实例.
	 */
	public static ManageReportModule getInstance(){
		// Returns the instance created when the class is initialised, so each call yields the same
		// object and fields set through its setters are seen by all callers.
		return manageReportModule;
	}

	/**
	 * 受保护的构造函数,通过getInstance获取实例.
	 *
	 */
	protected ManageReportModule(){
	}

	/**
	 * 激活时调用
	 *
	 */
	public void activate() {
		// daoModule must already be set, or this first dereference throws NullPointerException
		// before anything else is registered; each repository class is passed to addPOJOClass in
		// turn.
		this.daoModule.addPOJOClass(Rule.class);
		this.daoModule.addPOJOClass(DataSet.class);
		this.daoModule.addPOJOClass(ExtendAttribute.class);
		this.daoModule.addPOJOClass(ExtendMetric.class);
		this.daoModule.addPOJOClass(ManageAudit.class);
		this.daoModule.addPOJOClass(ManageReport.class);
		this.daoModule.addPOJOClass(MetricCell.class);
		this.daoModule.addPOJOClass(MetricLibraryInfo.class);
		this.daoModule.addPOJOClass(ReportMap.class);
		this.daoModule.addPOJOClass(ReportStateHistory.class);
		this.daoModule.addPOJOClass(ReportTemplate.class);
		this.daoModule.addPOJOClass(UserDefinedSummary.class);
		this.daoModule.addPOJOClass(Interval.class);
		this.daoModule.addPOJOClass(FreeReport.class);
		this.daoModule.addPOJOClass(ParamLink.class);
		this.daoModule.addPOJOClass(AllowError.class);
		this.daoModule.addPOJOClass(ReportOperationLog.class);
		this.daoModule.addPOJOClass(TabItem.class);
		this.daoModule.addPOJOClass(ReportTabParam.class);
		this.daoModule.addPOJOClass(FRule.class);
		this.daoModule.addPOJOClass(GlobalTabitem.class);
		this.daoModule.addPOJOClass(ReportInfoData.class);
		
		// The element type key "METRIC_REPORT" used here must match the one passed to
		// registerNonChildElementType below, and likewise "FREE_REPORT", since both calls describe
		// the same catalog entries.
		this.catalogTreeModule.registerDAO("METRIC_REPORT", 
				ManageDAOFactory.getManageReportDAO());
		// The metric data source element type gets two registrations: a cascade delete DAO for
		// metric library info here, and a plain DAO just below.
		this.catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.METRICDATASOURCE.name(), ManageDAOFactory.getMetricLibraryInfoDAO());
		this.catalogTreeModule.registerDAO("FREE_REPORT", 
				ManageDAOFactory.getFreeReportDAO());
		// The cast throws ClassCastException if the data source DAO returned by the factory is not
		// an AbstractDAO, which stops activation at this step.
		this.catalogTreeModule.registerDAO(CatalogElementType.METRICDATASOURCE.name(),
				(AbstractDAO)GaltaNorDAOFactory.getDataSourceDAO());
		// Both the importer and the exporter receive catalogTreeModule, and the exporter also
		// receives userManagerModule, so setUserManagerModule has to run before activate for the
		// exporter to get a non-null value.
		this.catalogTreeModule.registerExporter(
				new ManageReportImporter(this.catalogTreeModule), 
				new MetricReportExporter(this.userManagerModule, this.catalogTreeModule));
		
		this.catalogTreeModule.registerNonChildElementType("METRIC_REPORT");
		this.catalogTreeModule.registerNonChildElementType("FREE_REPORT");
		
		// metadataModule is dereferenced last, so a missing metadata module fails only after all
		// catalog tree registrations above have already been made.
		this.metadataModule.registerReference(new ManageReportReference());
		
	}

	/**
	 * 获取IDAO服务类
	 * @return IDAOModule
	 */
	public IDAOModule getDaoModule() {
		return daoModule;
	}

	/**
	 * 设置IDAO服务类
	 * @param daoModule IDAOModule
	 */
	public void setDaoModule(IDAOModule daoModule) {
		// Setters store the reference without checks; calling one after activate does not repeat
		// the registrations made with the previous value.
		this.daoModule = daoModule;
	}

	/**
	 * 获取IStateModule接口类.
	 * @return IStateModule 用户登录状态管理对象.
	 */
	public IStateModule getStateModule() {
		// InitTag uses this state module to bind the page's HTTP session temporarily; until
		// setStateModule runs this returns null.
		return stateModule;
	}

	/**
	 * 设置IStateModule接口类.
	 * @param stateModule 用户登录状态管理对象.
	 */
	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * 获取ICatalogTreeModule接口类.
	 * @return ICatalogTreeModule 目录树管理对象.
	 */
	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	/**
	 * 设置ICatalogTreeModule接口类.
	 * @param catalogTreeModule 目录树管理对象.
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * 获取IUserManagerModule接口类.
	 * @return IUserManagerModule 用户管理对象.
	 */
	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	/**
	 * 设置IUserManagerModule接口类.
	 * @param userManagerModule 用户管理对象.
	 */
	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	/**
	 * 获取操作日志模块接口
	 * @return IOperationLogModule.
	 */
	public IOperationLogModule getLogModule() {
		return logModule;
	}

	/**
	 * 注入操作日志模块接口
	 * @param logModule
	 */
	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	/**
	 * @return the saveMetricReportProcessor
	 */
	public ISaveMetricReportProcessor getSaveMetricReportProcessor() {
		return saveMetricReportProcessor;
	}

	/**
	 * @param saveMetricReportProcessor the saveMetricReportProcessor to set
	 */
	public void setSaveMetricReportProcessor(
			ISaveMetricReportProcessor saveMetricReportProcessor) {
		this.saveMetricReportProcessor = saveMetricReportProcessor;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}
	/**
	 * The system config service is only stored and returned; nothing in activate depends on it.
	 */
	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}
}
