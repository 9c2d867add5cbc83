/*
 * Holds one shared instance of each repository DAO for the manage-report module and hands it out
 * through static getters. All instances are built eagerly in static final fields when this class
 * is first initialised, so each getter returns the same object on every call. The DAO constructors
 * shown in this package call ManageReportModule.getInstance().getDaoModule(), so that module must
 * be reachable the first time this class is used; if any constructor throws, class initialisation
 * fails and no getter works. ManageReportDAO.delete reaches back through these getters to remove a
 * report's dependent records.
 */
package bof.managereport.repository;

public class ManageDAOFactory {
	
	/**
	 * Static final fields are initialised in textual order, so a DAO whose constructor needed
	 * another DAO from this class would have to be declared after it, or it would see null.
	 */
	private final static ExtendAttributeDAO extendAttributeDAO = new ExtendAttributeDAO();
	
	private final static ExtendMetricDAO extendMetricDAO = new ExtendMetricDAO();
	
	private final static ManageAuditDAO manageAuditDAO = new ManageAuditDAO();
	
	private final static ManageReportDAO manageReportDAO = new ManageReportDAO();
	
	private final static MetricCellDAO metricCellDAO = new MetricCellDAO();
	
	private final static MetricLibraryInfoDAO metricLibraryInfoDAO = new MetricLibraryInfoDAO();
	
	private final static ReportTemplateDAO reportTemplateDAO = new ReportTemplateDAO();
	
	private final static RuleDAO ruleDAO = new RuleDAO();
	
	private final static IntervalDAO intervalDAO = new IntervalDAO();

	private final static ReportStateHistoryDAO reportStateHistoryDAO = new ReportStateHistoryDAO();

	private final static ReportMapDAO reportMapDAO = new ReportMapDAO();
	
	private final static DataSetDAO dataSetDAO = new DataSetDAO();
	
	/**
	 * Exposed as getUserDefinedSummaryDao; departDao and timeDao are likewise returned by getters
	 * with longer names, so search by getter when tracing callers.
	 */
	private final static UserDefinedSummaryDao summaryDao = new UserDefinedSummaryDao();
	
	private final static FreeReportDAO freeReportDAO = new FreeReportDAO();
	
	private final static ParamLinkDAO paramLinkDAO = new ParamLinkDAO();
	
	private final static AllowErrorDAO allowErrorDAO=new AllowErrorDAO();
	
	private final static FRuleDAO fRuleDAO=new FRuleDAO();
	
	private final static GlobalTabitemDAO globalTabitemDAO=new GlobalTabitemDAO();
	
	private final static ReportInfoDataDAO reportInfoDataDAO = new ReportInfoDataDAO();
	
	private final static UserDefinedDepartmentDao departDao = new UserDefinedDepartmentDao();
	
	private final static UserDefinedTimeDao timeDao = new UserDefinedTimeDao();
	
	private final static ReportOperationLogDao reportOperationLogDao = new ReportOperationLogDao();
	
	private final static TabItemDao tabItemDao = new TabItemDao();
	
	private final static ReportTabParamDao reportTabParamDao = new ReportTabParamDao();
	
	public static ReportTabParamDao getReportTabParamDao() {
		return reportTabParamDao;
	}

	public static TabItemDao getTabItemDao() {
		return tabItemDao;
	}

	public static ReportOperationLogDao getReportOperationLogDao() {
		return reportOperationLogDao;
	}

	public static AllowErrorDAO getAllowErrorDAO() {
		return allowErrorDAO;
	}

	public static FRuleDAO getFRuleDAO() {
		return fRuleDAO;
	}

	public static GlobalTabitemDAO getGlobalTabitemDAO() {
		return globalTabitemDAO;
	}

	/**
	 * The private constructor keeps this a static holder, and the package-private DAO constructors
	 * mean code outside this package obtains DAOs only through these getters.
	 */
	private ManageDAOFactory() {
	}

	public static ExtendAttributeDAO getExtendAttributeDAO() {
		return extendAttributeDAO;
	}

	public static ExtendMetricDAO getExtendMetricDAO() {
		return extendMetricDAO;
	}

	public static ManageAuditDAO getManageAuditDAO() {
		return manageAuditDAO;
	}

	public static ManageReportDAO getManageReportDAO() {
		return manageReportDAO;
	}
	
	public static MetricCellDAO getMetricCellDAO() {
		return metricCellDAO;
	}

	public static MetricLibraryInfoDAO getMetricLibraryInfoDAO() {
		return metricLibraryInfoDAO;
	}

	public static ReportTemplateDAO getReportTemplateDAO() {
		return reportTemplateDAO;
	}

	public static RuleDAO getRuleDAO() {
		return ruleDAO;
	}

	public static IntervalDAO getIntervalDAO() {
		return intervalDAO;
	}
	
	public static ReportStateHistoryDAO getReportStateHistoryDAO(){
		return reportStateHistoryDAO;
	}

	public static ReportMapDAO getReportMapDAO() {
		return reportMapDAO;
	}

	public static DataSetDAO getDataSetDAO() {
		return dataSetDAO;
	}

	public static UserDefinedSummaryDao getUserDefinedSummaryDao() {
		return summaryDao;
	}
	
	public static FreeReportDAO getFreeReportDAO(){
		return freeReportDAO;
	}
	
	public static ParamLinkDAO getParamLinkDAO(){
		return paramLinkDAO;
	}

	public static UserDefinedTimeDao getUserDefinedTimeDao() {
		return timeDao;
	}

	public static UserDefinedDepartmentDao getUserDefinedDepartDao() {
		return departDao;
	}

	public static ReportInfoDataDAO getReportInfoDataDAO() {
		return reportInfoDataDAO;
	}
	
}
