package bof.managereport;

import bof.framework.IModule;
import bof.user.IDepartment;

import java.util.List;

/**
 * 业务层接口类
 *
 */
public interface IManageReportModule extends IModule {

	/**
	 * 把指定sessionId的信息删除.
	 * @param sessionId
	 */
	public void removeSessionInfo(String sessionId);
	/**
	 * 检验公式
	 * @param path 报表文件路径
	 * @return 返回检查信息 格式 {"报错单元格","报错内容"}
	 */
	public List verifyReport(String path);
	
	/**
	 * 保存固定报表数据
	 * @param reportName
	 * @param reportData
	 */
	public void saveReportData(String reportName, String reportData);
	/**
	 * Returns an int result for the data rewrite of the report at the given path.
	 */
	public int rewriteData(String path);
	
	/**
	 * Cell data of the report at the given path.
	 */
	public List<? extends IReportCell> getData(String path);
	public List<? extends ITabItem> getRepInfoData(String path);
	public List getSummaryData(String path);
	public ManageReportBean openReportByName(String path);
	
	public String getReportTypeByName(String path);
	/**
	 * 打开复合报表
	 * @param path
	 * @return
	 */
	public ManageReportBean openComplexReportByName(String path);
	/**
	 * 刷新报表
	 * @param path
	 */
	public void refreshComplexReport(String path);
	/**
	 * 给复合参数赋值
	 * @param path
	 * @param paramName
	 * @param paramValue
	 * @param value
	 */
	public void setComplexReportParamValue(String path,String paramName,String paramValue,String value);
	
	
	/**
	 * 获取参数信息，包括主参数和辅助参数
	 */
	public List<? extends IParam> getComplexReportParams(String path);
	
	/**
	 * Parameters of the report at the given path; getComplexReportParams also includes auxiliary
	 * parameters.
	 */
	public List<? extends IParam> getParams(String path);
	/**
	 * 给参数赋值
	 * @param path
	 * @param paramName
	 * @param paramAlias
	 * @param value
	 */
	public void setParamValue(String path,String paramName,String paramAlias,String value);
	
	public List getOriginalData(String reportName);
	/**
	 * Takes a list of cells, each given as a list of integers, and returns a list of string lists
	 * for the given report.
	 */
	public List<List<String>> getAllInputConditions(List<List<Integer>> cells, String reportName);
	
	/**
	 * 获取对应模板汇总标记.
	 * @param reportText 模板名称
	 * @return 汇总标记.
	 */
	public String getReportSummaryFlag(String reportText);
	
	public void setReportSummaryFlag(String reportText, String summaryFlag);
	
	public List<String> getAllSummaryFlag(String reportText);
	public boolean isDataArea(List<Integer> dataArea, String reportText);
	/**
	 * 根据报表名称获取全部的标签页
	 * @param reportName 报表名称
	 * @return List<? extends ITabItem>
	 */
	public List<? extends ITabItem> getReportTabItems(String reportName);
	
	/**
	 * 根据报表名称获取汇总报表的标签页，过滤自由报表的标签页，并对汇总报表的标签页进行排序操作
	 * @param reportName 报表名称
	 * @return List<TabItemBean>
	 */
	public List<TabItemBean> getComplexReportTabItems(String reportName);
	
	/**
	 * 根据报表名称获取已配置的有效指标，包括全局指标
	 * @param reportName 报表名称
	 * @return List<MetricInfo>
	 */
	public List<MetricInfo> getReportAvailableMetrics(String reportName);
	
	/**
	 * 根据报表名称获取已配置的有效维度，包括全局维度
	 * @param reportName 报表名称
	 * @return List<AttributeInfo>
	 */
	public List<AttributeInfo> getReportAvailableAttributes(String reportName);
	
	/**
	 * Each data area is returned as a list of integers.
	 */
	public List<List<Integer>> getAllDataAreas(String path);
	
	public List<RuleBean> getCalRule(List<List<Integer>> conditions,String path);
	/**
	 * 
	 * @param reportName 报表名称
	 * @return 报表数据状态
	 */
	public String getReportDataState(String reportName);
	
	/**
	 * @param reportName 报表名称
	 * @param deptCode 部门代码
	 * @param periodCode 期间代码
	 * @param versionCode 版本代码
	 * @param scenarioCode 场景代码
	 * @param unitCode 单位代码
	 * @return null是正常状态。reject为拒绝状态
	 */
	public String getReportState(String reportName, String deptCode,
			String periodCode, String versionCode, String scenarioCode, String unitCode);
	
	/**
	 * Row and column select the cell whose formula text is returned.
	 */
	public String getFormulaContent(int row, int column, String reportName);

	/**
	 * Updates the snapshot with the given id for the given reportlet.
	 */
	public void updateSnapShot(String snapshotId, String reportlet);
	
	/**
	 * 查看快照数据
	 * @param reportName
	 * @param snapShotId
	 * @return
	 */
	public List showSnapShotData(String reportName, String snapShotId);
	
	/**
	 * @param reportText
	 * @param flag
	 * @return 
	 */
	public List displayModifiedDataByFlag(String reportText, String flag);
	
	/**
	 * 获取营运单位下剩余可编制的营运子单位
	 * @param bizUnitId
	 * @param snapShotId
	 * @return
	 */
	public List<? extends IDepartment> getSubDepartmentsWithoutSnapShot(String bizUnitId,String snapShotId);
	
	/**
	 * Summarizes the data of the given report for the given snapshot.
	 */
	public List summarizeSnapShotData(String reportText, String snapShotId);
	
	public List verifyReportBySnapShot(String reportName, String snapShotId);
	public List verifyFreeReportBySnapShot(String path, String snapShotId);
	/**
	 * Checks whether a snapshot already exists for the report, the smId and the given library ids.
	 */
	public boolean isSnapShotExist(String reportName, String smId, List<String> libraryIds);

	public boolean saveMetricTabItemValue(String reportName,String tabItemKey, String tabItemAlias, String libraryId);
	
	public boolean saveMetricTabItemValueByParams(String reportName, String tabItemKey,
			String tabItemAlias, String libraryId, String mainParamId, String mainParamName,
			String mainParamAlias, String mainParamValue);
	public boolean saveComplexTabItemValue(String reportName, String tabItemKey, String libraries);

	/**
	 * Same as saveComplexTabItemValue, but also takes the new parameter id and its main parameter
	 * values.
	 */
	public boolean saveComplexTabItemValueByParams(String reportName, String tabItemKey, 
			String newParamId ,String newMainParamValues);
}
