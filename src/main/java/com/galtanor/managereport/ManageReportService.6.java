package com.galtanor.managereport;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.painter.core.DSColumn;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportModule;
import bof.managereport.TabItemBean;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FRuleDAO;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.Interval;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ReportOperationLog;
import bof.managereport.repository.ReportTabParam;
import bof.managereport.repository.TabItem;
import bof.managereport.util.ManageAuditStatus;
import bof.managereport.util.WeekUtils;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.param.IParameterPanelService;
import bof.sdk.managereport.IRuleBO;
import bof.user.IDepartment;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.FixedParamName;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricReportDataSave;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.rule.RuleBO;
import com.galtanor.managereport.statemanage.ReportStateManager;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.util.CatalogElementType;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ManageReportService implements IManageReportModule{
	private static final Logger log = Logger.getLogger(ManageReportService.class);
	
	private IParameterPanelService parameterPanelService;	
	/**
	 * Page counts per session are kept in this map, and nothing here removes entries.
	 */
	private Map<String, String> pageNumberMap = new HashMap<String, String>();
	private static DataFormatBO bo = new DataFormatBO();

	public boolean summaryReport(String reportName, String departmentCode, String currency, String date,
			String interval, String summaryFlag){
		ManageReportBO report = openMetricReportByName(reportName);
		// Session state for this report's client is cleared before the parameters are set, so the
		// summary runs on the new parameters.
		this.removeSessionInfo(report.getClientId());
	
		report.setOrganizationParam(departmentCode);
		report.setCurrencyParam(currency);
		report.setIntervalParam(interval);
		report.setSummaryFlag(summaryFlag);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// A date that does not parse is only logged, and the report keeps its previous time
			// parameter.
			Date time = format.parse(date);
			report.setTimeParam(new java.sql.Date(time.getTime()));
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}

		report.getTimeParam(); 
		
		// User-defined summary departments take precedence. The standard sub-departments are used
		// only when that lookup returns null; an empty list is kept as it is.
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
		
		List<ReportCell> result = report.getCurrentTemplate().getSummaryData(false);
		// The summed cells are saved with ARCHIVE status, without going through audit.
		boolean flag  = MetricReportDataSave.getInstance().saveReportDataNoAudit(result,ManageAuditStatus.ARCHIVE,report);
		if(flag){
			return true;
		}
		
		return false;
		
	}
	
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
		// Each verification result is a list whose first element is the rule that failed; only
		// that rule is returned.
		for(int i=0;i<list.size();i++){
			List obj = (List) list.get(i);
			RuleBO bo = (RuleBO) obj.get(0);
			result.add(bo);
		}
		
		return result;
	}
	@SuppressWarnings("unchecked")
	public List getParamsByReportId(String reportId) {
		ICatalogElement catalog = ManageReportModule.getInstance().getCatalogTreeModule().getCatalogElementById(reportId);
		// The catalog type is compared without regard to case. Types other than metric or free
		// report give null.
		if(catalog.getType().equalsIgnoreCase(CatalogElementType.METRIC_REPORT.name())){
			return this.getInstance().getParamsByMetricReport(reportId);
		}
		if(catalog.getType().equalsIgnoreCase(CatalogElementType.FREE_REPORT.name())){
			return this.getInstance().getParamsByFreeReport(reportId);
		}
		return null;
	}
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
				   
				   // A data source named "FreeReport:<id>" points to a client query. The 11
				   // characters of the prefix are cut off to get the id. Only the first such
				   // column is used; its parameters are returned with their default values set.
				   if(datasourceName != null && datasourceName.startsWith("FreeReport:")) {
						 String reportId = datasourceName.substring(11);
						 ClientReportView view = ClientReportService.getInstance().openQuery( reportId);
						 List<ReportParameterBO> params = view.getReportBean().getParams();
						 
						 for (int ii = 0; ii < params.size(); ii ++){
							 ReportParameterBO param = params.get(ii);
							 String paramId = param.getId();
							 ArrayList<String> values = parameterPanelService.getParamDefaultValue(view.getParameterPanelId(), paramId);
							 // Element 0 of the default is taken as the stored value and element 1
							 // as the display value.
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
		// An empty list is returned when the report is missing, when no cell uses a "FreeReport:"
		// source, or on any error.
		return new ArrayList<ReportParameterBO>();
	}
	@SuppressWarnings("unchecked")
	public List<Param> getParamsByMetricReport(String reportId) {
		ManageReportBO bo = new ManageReportBO(null,reportId);
		bo.initParamsValue();
		List<Param> srcParams = bo.getParamList();
		
		List<Param> retParams = new ArrayList<Param>();
		for ( Param param : srcParams ) {
			retParams.add(param);
			
			// For the interval parameter, the stored code is replaced by the interval's name for
			// display; it stays unchanged if no interval has that code.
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
	
	public List<ReportOperationLog> getReportOperationLogByHistory(String sessionId, String hisId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		
		if( report != null ) {
			List<ReportOperationLog> logs = ReportStateManager.getInstance().getHistoryDetailLog(hisId);
			
			if ( logs != null ) {
				for ( int i = 0; i < logs.size(); i++ ) {
					ReportOperationLog log = logs.get(i);
					
					// Stored values are reformatted for display: with the cell's scale format when
					// scale data is used, otherwise as plain decimal text without exponent. Text
					// that does not parse as a number is left as stored.
					if( !StringUtil.isNullOrEmpty( log.getPastValue() ) ) {
						try{
							String pastValue = log.getPastValue();
							// Parsing through double can round values with more than about 15
							// significant digits.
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

	public String checkExportReport(String sessionId){
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
		if(sessionIDInfor == null){
			return "无法找到报表，请重新打开报表";
		}
		Report report = sessionIDInfor.getReport();
		// Checks the executed report instead of the template when pages are generated from the
		// executed one.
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
            			// These limits are the largest zero-based row (65535) and column (255)
            			// index an .xls sheet can hold. The first cell beyond either limit ends
            			// the check with a message; an empty string means the report can be
            			// exported.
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
	
	public String generateOriginalDataHTML(String sessionId) {
		List<ReportCell> datas = getOriginalData(sessionId);
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionId);
        int reportIndex = 0;
        // Assumes the executed report is a workbook whose first report is itself a workbook; only
        // its first sheet is rendered.
        WorkBook book =(WorkBook) sessionIDInfor.getExecutedReport();
        WorkBook b =(WorkBook) book.getReport(0);
        Report workSheet = b.getReport(0);
        StringBuffer sb = new StringBuffer();
        ManageReportHTMLUtil.writeReport(sb, workSheet, reportIndex, sessionId, datas);
        return sb.toString();
	}
	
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
	public String getLastDateByYearWeek(int year, int week){
		Date date = WeekUtils.getDateByYearAndWeekcount(year, week);
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
	
	/**
	 * Lists the weekly dates of a year: the date of week 1 from WeekUtils, then every 7 days while
	 * the year stays the same.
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
		// The loop stops one step past the year, so this steps back to the last date inside it.
		cal.add(Calendar.DATE, -7);
		// If the last weekly date of the year is not December 31, December 31 is added as a final
		// closing date.
		if(cal.get(Calendar.MONTH)==11 && cal.get(Calendar.DATE)!=cal.getActualMaximum(Calendar.DATE)){//12月最后一天
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			list.add(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		}
		
		return list;
	}
	public int dateToWeek(String dateStr){
		try {
			Date da = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
			return WeekUtils.dateToWeek(da);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A date that does not parse gives week 1.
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
					// Each configured tab parameter name must exist among the open views'
					// parameters. Otherwise the save fails before any tab item is written.
					throw new BOFException(ManageReportErrorCode.REPORT_TABITEM_PARAM_IS_NULL);
				}
			}
		}		
				
		// Each entry is [key, value, alias]. A null entry stops the loop and leaves later entries
		// unsaved, while earlier entries stay saved. Every item gets the same JSON snapshot of the
		// current tab parameter values. That snapshot, together with the key, is what getTabItem
		// matches on, so the same key can hold different rows for different parameter values.
		for(int i=0;i<values.size();i++){
			List<String> tabValue = values.get(i);
			if(tabValue == null){
				return;
			}
			String key = tabValue.get(0);
			String value =  tabValue.get(1);
			String name =  tabValue.get(2);
			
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
					paramNames.clear();
					for(Param param : paramsList){
						paramNames.add(param.getName());
					}
				}
				
				// Items saved with a different number of tab parameters can never match, so they
				// are skipped before any value comparison.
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
					// A saved parameter that is no longer configured as a tab parameter ends the
					// check; index then stays below the array length, so the item is rejected.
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
				// A stored item matches only when every one of its saved parameters is a
				// configured tab parameter and has an equal value among the current parameters.
				// Values are compared as text first, then as numbers, so "1" and "1.0" both match.
				// The first matching item is returned; null means none matched.
				if(index==paramArray.length()){//如果tab参数值全部匹配
					//找到了
					selectItem = item;
					return selectItem;
				}
			}
		}
		return selectItem;
	}
	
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
		// Deletes the report's tab items whose key is not in itemKeys.
		ManageDAOFactory.getTabItemDao().deleteByReportNotInKey(reportId, itemKeys);
	}
	public void saveReportTabParam(String reportId,List<String> paramNames){
		
		// Replaces the whole tab parameter configuration: old rows are deleted before the new
		// names are saved.
		ManageDAOFactory.getReportTabParamDao().deleteByReportId(reportId);
		
		for(String paramName : paramNames){
			ReportTabParam tabParam = new  ReportTabParam();
			tabParam.setId(UUIDGenerator.generate());
			tabParam.setReportId(reportId);
			tabParam.setParamName(paramName);
			ManageDAOFactory.getReportTabParamDao().save(tabParam);
		}
	}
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

}
