package com.galtanor.managereport;
import bof.catalogtree.ICatalogTreeModule;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.AllowError;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.Interval;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.MetricLibraryInfoDAO;
import bof.managereport.repository.ParamLink;
import bof.managereport.repository.UserDefinedSummary;
import bof.param.IParameter;
import bof.util.StringUtil;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.allowerror.AllowErrorManager;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metric.ReportProperty;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricLibraryBO;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.paramlayout.ParamLayoutCell;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.ObjectNotFoundException;

public class ManageReportService implements IManageReportModule{
	
	private List<Metric> allMetricList = null;
	private List<Attribute> allAttributeList = null;
	
	
	public FreeReport updateFreeReport(FreeReport report){
		FreeReport target = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(report.getId());
		target.setAlias(report.getAlias());
	
		target.setContent(report.getContent());
		target.setDesc(report.getDesc());
		target.setName(report.getName());
		String content = report.getContent();
		
		// The stored content is the Base64-decoded form of the incoming content, so the plain
		// setContent above is always overwritten here; callers must send Base64.
		content = StringUtil.getFromBASE64(content);
		target.setContent(content);
		ManageDAOFactory.getFreeReportDAO().update(target);
		ICatalogTreeModule catalogTreeModule = ManageReportModule.getInstance().getCatalogTreeModule();
		// The catalog entry mirrors alias and description, so it is updated after the DAO write to
		// keep both in step.
		catalogTreeModule.updateCatalogElement(target.getId(),target.getAlias(),target.getDesc());
		return target;
	}
	
	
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
	
	

	@Override
	public ArrayList<ArrayList<ParamLayoutCell>> getComplexReportParamLayoutCells(String sessionId) {
		ArrayList<ArrayList<ParamLayoutCell>> paramLayoutCells = new ArrayList<ArrayList<ParamLayoutCell>>();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();		
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
		if(sessionIDInfor != null) {
			WorkBook workBook = (WorkBook)sessionIDInfor.getReport();
			// The workbook's own list is returned when present, so the edits below change the
			// layout held in the session, not a copy made here.
			paramLayoutCells = (workBook.getParamLayoutCells() == null ? paramLayoutCells : workBook.getParamLayoutCells());
		}
		
		List<ReportParameterBO> reportParamerBO = getFreeReportParams(sessionId);
		if(reportParamerBO!=null){
			/***********************************************************************************
			 * 若複雜報表的查詢模板中沒有設定某個參數, 將這個參數從佈局中移除
			 */
			boolean find = false;
			for(ArrayList<ParamLayoutCell> rowsCell : paramLayoutCells){
				for(ParamLayoutCell cell : rowsCell){
					// Reset per cell; a cell with a null id never matches and is always cleared.
					find = false;
					for(ReportParameterBO paramBO : reportParamerBO){
						if(cell.getId() != null && cell.getId().equals(paramBO.getReferencedParameter().getId())){
							// A parameter that still exists but is not displayed keeps its cell
							// position but loses the content.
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
			
			// A parameter already placed anywhere in the layout is skipped; only displayed
			// parameters with no cell get a new row.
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
						// New rows are padded to the width of the first existing row so the grid
						// stays rectangular, e.g. a first row of 3 cells gives the parameter cell
						// plus 2 empty cells; with no rows the width is 1.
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
	 * Builds the layout for a metric report; if no layout is stored, one row per current parameter
	 * is created, then every cell is checked against the current parameters.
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
					// Cells whose id starts with "OutputParameter" count as found once the loop
					// runs at least once, even without an exact id match; with an empty parameter
					// list every named cell is cleared.
					for(Param param : params){
						if(cell.getId().equals(param.getId())){
							find = true;
							break;
						}
						if(cell.getId().startsWith("OutputParameter"))
							find = true;
					}
					if(find){
						// A found cell's id is replaced by the id of the matching output parameter
						// when one exists.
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
	
	public List<ReportParameterBO> getFreeReportParams(String sessionId) {
		List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
		// Goes through getInstance(), so the views come from the module instance rather than
		// necessarily this object.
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
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		String retval = null;
		// The first pair is the full list grown with descendants below; the second pair is an
		// unchanged copy used to start that walk, so iteration never runs over the list being
		// extended.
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
				// An extended attribute is reported when it is missing from both the saved tree
				// and the unsaved list, or when it is queued for deletion, which wins even if it
				// still exists.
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
			if(info != null){
				if(retval == null){
					retval = info + "\n";
				}else{
					retval = retval + info + "\n";
				}
			}
			// Reset so each template gets its own heading.
			info = null;
		}
		return retval;
	}

	/**
	 * Recursively appends every descendant of each item to allList, depth first; a cycle in the
	 * parent links would recurse without end.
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
	 * Matches by the extended attribute's name against the attribute's id, not by ids on both
	 * sides.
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
	 * Takes the first library returned by findAll as the default; null when none exist.
	 */
	public MetricLibraryInfo getDefaultMetricLibraryInfo(){
		List<MetricLibraryInfo> ml = ManageDAOFactory.getMetricLibraryInfoDAO().findAll();
		if(ml!=null && ml.size()>0)
			return ml.get(0);
		return null;
	}

	public MetricLibraryInfo getMetricLibraryInfo(String datasourceId){
		MetricLibraryInfo mLib  = (MetricLibraryInfo)ManageDAOFactory.getMetricLibraryInfoDAO().load(datasourceId);
		if (mLib == null)
			return null;

		// Touching the name forces the archive data source to load; if it was deleted the link is
		// cleared and persisted so later loads stop failing.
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
	 * Looks up a metric in a list cached on this service; passing false reloads the list first,
	 * and an unknown id returns null.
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
				// A metric without a report id is shared and matches any report; otherwise the
				// report ids must be equal. The first matching entry in list order wins.
				if(StringUtil.isNullOrEmpty(m.getReportid())){
					return m;
				}else if(reportid.equals(m.getReportid())){
					return m;
				}
			}
		}
		return null;
	}
	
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
	
	public Attribute getAttributeByIdAndReportid(String attributeId,boolean getInCache,String reportid){
		if( allAttributeList==null )
			allAttributeList = getAllAttributes();
		
		if( getInCache == false )
			allAttributeList = getAllAttributes();
		
		for(int i=0 ; i<allAttributeList.size();i++ ){
			Attribute a = (Attribute) allAttributeList.get( i );
			if( a.getId().equals( attributeId )){
				// Extended attributes go through an extra lookup by name that must find a record
				// before being returned; all other matches return at once.
				if(a.isExtendAttribute() && StringUtil.isNullOrEmpty(reportid)){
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
	
	private MetricLibraryBO openMetricLibraryBO(){
		// One library object is kept per session under this key and built from the default library
		// on first use, so later changes to library settings are not seen until the session
		// attribute is replaced.
		MetricLibraryBO metricBO = (MetricLibraryBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute("Metric_Lib_BO_Cache");
		if(metricBO==null){
			metricBO = new MetricLibraryBO(getDefaultMetricLibraryInfo());
			ManageReportModule.getInstance().getStateModule().setSessionAttribute("Metric_Lib_BO_Cache", metricBO);
		}
		
		return metricBO;
	}
	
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

	public void saveMetricLibInfo(String dsId, String schema,
			String metricTable, String metricCode, String metricName,String pmetricCode, 
			String attrTable, String attrCode, String attrName, String pAttrfield,String attrfield,
			String factTable, String metricCodeField, String orgField,
			String timeField, String currencyField, String intervalField,
			String archiveDSID,String archiveSchema,String metricOrder, String attrOrder, String attrType) {
		// The record is keyed by the data source id; an existing one is updated in place,
		// otherwise a new one is saved under that id.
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
		// The archive data source is loaded by id, so an unknown id stores whatever the DAO
		// returns for it.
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
	 * True when any managed or free report already uses the name; the free report store is only
	 * queried if the managed one has no match.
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

	public void deleteAllowError(String clientId, List<AllowError> allowErrorDS) {
		AllowErrorManager.getInstance(clientId).deleteAllowError(allowErrorDS);
	}

	public AllowError saveAllowError(String clientId, AllowError allowError) {
		return AllowErrorManager.getInstance(clientId).saveAllowError(allowError);
	}

	public List<AllowError> getSearchAllowErrorResult(String clientId, AllowError allowError) {
		return AllowErrorManager.getInstance(clientId).getSearchResult(allowError);
	}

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
	 * Each standby entry is a pair of value and display name; the first pair whose value equals
	 * the given one wins, otherwise null.
	 */
	public String getParamDisplayName(String paramId, String value) {
		ArrayList<ArrayList<String>> list = getParamStandbyValue(paramId);
		for (ArrayList<String> alist: list) {
			if(alist.get(0).equals(value))
				return alist.get(1);
		}
		return null;
	}
	
	public String getParamFullPath(String paramId){
		return ManageReportModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath( paramId);
	}

	public void refGlobalParam(String clientId, String paramName) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.refGlobalParam(paramName);
	}

	/**
	 * Returns only the names of the summary flags; a null result from the DAO gives an empty list.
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
}
