package com.galtanor.managereport;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.util.Utils;
import bof.complexreport.web.core.ReportDispatcher;
import bof.complexreport.web.core.SessionIDInfor;
import bof.config.ISystemConfig;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.Interval;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ReportMap;
import bof.managereport.repository.TabItem;
import bof.managereport.repository.UserDefinedSummary;
import bof.managereport.util.ManageAuditStatus;
import bof.managereport.util.WeekUtils;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.param.IParameterPanel;
import bof.user.IDepartment;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.config.ConfigService;
import com.galtanor.managereport.freereport.GaltaNorReportParameter;
import com.galtanor.managereport.freereport.FreeReportHelper;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.AttributeBinding;
import com.galtanor.managereport.metricreport.CellValue;
import com.galtanor.managereport.metricreport.CompoBinding;
import com.galtanor.managereport.metricreport.CurrencyBinding;
import com.galtanor.managereport.metricreport.DepartmentBinding;
import com.galtanor.managereport.metricreport.ExtendAttributeBinding;
import com.galtanor.managereport.metricreport.ExtendMetricBinding;
import com.galtanor.managereport.metricreport.ExtendTimeBinding;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricBinding;
import com.galtanor.managereport.metricreport.MetricReportDataSave;
import com.galtanor.managereport.metricreport.ParamBinding;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.paramlayout.ParamPaneShowType;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.Parameter;
import com.galtanor.util.SysParams;
import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ManageReportService implements IManageReportModule {
	private static final Logger log = Logger.getLogger(ManageReportService.class);

	private static DataFormatBO bo = new DataFormatBO();
	
	/**
	 * Returns the cells that were edited or hold formulas, with value and display text, and clears
	 * their modify mark. An unknown session or any failure gives the cells gathered so far, or an
	 * empty list.
	 */
	public List<ReportCell> modifyCellValues(String sessionId,
			String modifyReportXML) {
		
		List<ReportCell> result = new ArrayList<ReportCell>();
		Map  sessionIDMap =FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
		
		if (sessionIDInfor != null){
			try {
				// A null or empty XML skips applying edits, so only cells already marked modified
				// or holding formulas are returned.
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
					// Formulas report their computed result, not the formula itself, so both value
					// and display text are based on the result.
					if(cellValue instanceof Formula){
						isFormula = true;
						cellValue = ((Formula) cellValue).getResult();
					}
					
					Object formatValue = cellValue;
					
					// Only modified or formula cells are sent back; the rest keep whatever the
					// client already shows.
					if (cellElement.isModify()|| isFormula ){
						
						// Scaling uses the style's scale string. For example 1234.5 with scale
						// "0.01" becomes 12.345. BigDecimal is used so the product avoids the
						// binary rounding error of a plain double multiply.
						if(cellValue instanceof Number){
							final String str = cellElement.getStyle().getScale();
							final double scale = Double.valueOf(str);
							try{
								double doubleValue = ((Number)cellValue).doubleValue();
								// NaN and infinite values cannot become a BigDecimal, so they pass
								// through unscaled.
								if(!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)){
									BigDecimal d = BigDecimal.valueOf(doubleValue);
									d = d.multiply(BigDecimal.valueOf(scale));
									
									doubleValue = d.doubleValue();
									// The display text always uses the scaled number. The returned
									// value is scaled only when the scale-data setting is on.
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
						// Clearing the mark stops the same cell being returned again on the next
						// call unless it is edited again.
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
	 * Turns a cell value into display text. An explicit style format wins over type-based
	 * formatting, and NaN always shows as an empty string.
	 */
	private String formatCellValue(CellElement cellElement, Object value) {
		if(value instanceof Number){
			// A zero is replaced by the configured zero text. This happens before any formatting,
			// unless that setting is null or "0".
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
		// Type-based formatting applies only when the style has no format. Values whose type does
		// not match keep the objectToString text.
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
		// When a style format exists it replaces any text built above.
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

		List<ReportCellData> cells = new ArrayList<ReportCellData>();

		// 得到当前workbook
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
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
			// Binding and parameter cells are filled by the report itself, so they never count as
			// imported data.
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
				// A formula with no result yet is not treated as changed.
				if (fResult != null && !fResult.equals(preReportCell.getValue())) {
					cells.add(preReportCell);
				}
			} else {
				if (!cellElement.getValue().equals(preReportCell.getValue())){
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


	public String getDateByIntervalAndOldDate(String interval, String poldDate) {
		return WeekUtils.getDateByIntervalAndOldDate(interval, poldDate);
		
	}
	
	/**
	 * An empty flag means "default". The chosen snapshot flag stays set on the report after the
	 * call, while the data-fetch flag is always reset.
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
	 * The summary flag applies only to this fetch; the finally block restores the previous flag
	 * even when loading fails.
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
	 * Lists the departments under the current organization, or in the named custom summary, that
	 * have no saved snapshot. Both report flags are restored afterwards.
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
		// A custom summary lists its department codes comma-separated in its content. Every
		// summary with a matching name adds its codes.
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
			// With no departments, return before querying the snapshot table.
			if(departmentCodes.size()==0){
				return departmentsWithoutSnapShot;
			}
			Map<String,String> exists =report.getCurrentTemplate().getMetricLibraryData().getSubDepartmentsWithSnapShot(departmentCodes);
			for(String departCode: departmentCodes){
				String code = exists.get(departCode);
				// A code missing from the result map, or mapped to an empty value, counts as
				// lacking a snapshot. Codes with no known department are dropped.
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
	 * Loads summary data, writes each summed value back into the template, and keeps a copy of the
	 * resulting cell values as the summary baseline.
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
			report.setSnapShotFlag(snapShotFlag);
		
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
	 * The default scheme saves through the normal save path with SAVES status. Any other flag
	 * saves the snapshot data and the report info.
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
		curSessionIDInfor.setSnapShot(snapShotFlag);
		return verifyFreeReport(sessionId);
	}

	/**
	 * 判断当前的参数key是否有快报
	 */
	public boolean isSnapShotExist(String snapShot, String reportId, List<String> params) {
		if (params.size() != 4)
			return false;
		ReportMap reportMap = ManageDAOFactory.getReportMapDAO().getByReportId(reportId);
		String tableName = null;
		if (reportMap != null) {// 找到创建的报表
			tableName = reportMap.getMapTable();
		} else
			return false;
		MetricLibraryInfo info = getDefaultMetricLibraryInfo();
		// The archive schema prefix is prepended only when an archive schema is configured.
		String archiveLibSchema = StringUtil.isNullOrEmpty(info.getArchiveSchema()) ? "" : info.getArchiveLibSchemaPrefix();
		if (tableName == null)//防止空指针
			return false;

		// Table and column names come from configuration and are joined into the SQL. All compared
		// values are bound as parameters.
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
		// The interval may arrive as a name; it is swapped for its code when one is found,
		// otherwise it is used as given.
		Interval inval = ManageDAOFactory.getIntervalDAO().getByName(interval);
		if (inval != null)
			interval = inval.getCode();

		// The argument order follows the placeholders, so time comes before currency here even
		// though params holds them the other way round.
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
	 * Stores one tab item as [key, value, key]. Returns false when the session is unknown.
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
	 * paramsInfo is a JSON array of objects with name, value and displayValue. Any parse error
	 * logs and returns false before anything is saved.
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
		// The item is updated when one matches report, key and parameters; otherwise it is
		// inserted with a new id. Name is always set to the key.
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
	 * Builds a temporary business view and simple report so the parameter gets a parameter panel.
	 * Returns null for an unknown id.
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
		// The returned parameter's id is changed to the report-level id
		// "OutputParameter.<boId>.<name>", so it matches the report's parameter.
		parameter.setId(reportParamId);
		fparam.setParameter(parameter);
		fparam.setBindingParamPanelId(clientReportView.getParameterPanelId());
		
		return fparam;
	}

	public void removeBindingParameterPanel(String bindingParameterPanelId) {
		// Only a parameter panel is removed; other session attributes under the same id are left
		// alone.
		Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(bindingParameterPanelId);
		if (obj != null && obj instanceof IParameterPanel) {
			ManageReportModule.getInstance().getStateModule().removeSessionAttribute(bindingParameterPanelId);
		}
	}

	public void addOperationLog(String userName, String userAlias, String type,
			String detail, String sessionId) {
		ManageReportModule.getInstance().getLogModule().addOperationLog(userName, userAlias, type, detail, sessionId);
	}
}
