/*
 * Wraps one persisted ReportTemplate and parses its XML content into grid, a row-major table of
 * cell objects (metrics, attributes, parameters, compos, dynamic dimensions and others), and
 * gridAttr, a parallel table holding each cell's format, area flags and summary setting. Rule
 * edits are staged in three id-keyed maps, and save and update flush them through the DAOs. Cell
 * values come from the MetricLibraryData held in libData; getData, getOriginalData and
 * getSummaryData each set its data status before reading. The summary path swaps libData and the
 * report's organization for each sub-organization, folds the results with summary, and restores
 * the saved state in a finally block. getMetricById, getAttributeById and getRuleDesc scan grid to
 * turn ids into display names.
 */
package com.galtanor.managereport.metricreport;

import bof.BOFException;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.ReportWriteAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.AccountFormat;
import bof.complexreport.report.cellElement.CellExpandAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.DynamicDimObserver;
import bof.complexreport.report.core.ExWorkSheet;
import bof.complexreport.report.core.SheetExecuter;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.write.WriteProcessor;
import bof.managereport.ManageReportModule;
import bof.managereport.RuleBean;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.MetricCell;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.ReportTemplateDAO;
import bof.managereport.repository.Rule;
import bof.managereport.repository.RuleDAO;
import bof.managereport.util.ManageAuditStatus;
import bof.managereport.util.MetricReportOperationType;
import bof.managereport.util.RuleCatalog;
import bof.managereport.util.RuleType;
import bof.util.JSONFields;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.ReportCellData;
import com.galtanor.managereport.definedformat.AbstractDefinedFormat;
import com.galtanor.managereport.extendmetric.ClientUserDefinedDepartment;
import com.galtanor.managereport.extendmetric.ClientUserDefinedTime;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.ClientParam;
import com.galtanor.managereport.metric.Compo;
import com.galtanor.managereport.metric.Currency;
import com.galtanor.managereport.metric.Department;
import com.galtanor.managereport.metric.DynamicDim;
import com.galtanor.managereport.metric.ExtendTime;
import com.galtanor.managereport.metric.ICellObject;
import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.MetricTreePane;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;
import com.galtanor.managereport.rule.RuleBO;
import com.galtanor.managereport.rule.RuleDesc;
import com.galtanor.managereport.rule.RuleDescParser;
import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.summary.SummaryInfoType;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The listed names line up with getters of this class, including the derived getContentXML,
 * getAllRules, getCalcRules and getVerifyRules, rather than with the fields declared below.
 */
@JSONFields(fields={"id", "name", "alias", "desc", "start", "end", "contentXML", "allRules", "calcRules", "verifyRules"})
public class ReportTemplateBO {
	
	Logger log = Logger.getLogger(ReportTemplateBO.class);
	
	// Owning report object; it supplies the report property metric and attribute, the organization
	// and sub-organization ids, the client id used to find the session workbook, and the
	// parameters passed to defined formats.
	private ManageReportBO report;
	
	// The persisted entity: either created fresh with a generated id in the first constructor or
	// loaded by id through the DAO in the second.
	ReportTemplate reportTemplate = null;
	
	// Row-major table of cell objects built by parse through setGridObject; a merged cell (rs/cs)
	// puts the same object into every slot it covers, and empty slots hold null.
	public List<List<ICellObject>> grid = new ArrayList<List<ICellObject>>();
	
	// Kept parallel to grid by setGridObject, which only adds null slots; parseCellElement and
	// parseSummaryInfoMap fill in the CellAttribute objects, and parseCellElement may add rows or
	// columns that grid does not have.
	public List<List<CellAttribute>> gridAttr = new ArrayList<List<CellAttribute>>();
	
	// One MetricCell per metric, attribute, extended metric or extended attribute found by parse,
	// each with a freshly generated id, so its ids change on every parse.
	List<MetricCell> metricCellList = null;
	
	// SummaryTypeIndex entries in document order; a cell's smt attribute is an index into this
	// list, so the list must be filled before parseCellElement runs.
	List<SummaryInfo> summaryInfoIndexList = null;
	
	// Rules already persisted, keyed by rule id; filled from the database in the loading
	// constructor and by save and update after they store a new rule.
	Map<String, Rule> rulesToUpdate;
	
	// New rules that have not been stored yet; save and update write them and then move them into
	// rulesToUpdate.
	Map<String, Rule> rulesToCreate;
	
	// Persisted rules removed by deleteRule or deleteAllRules; only update deletes them from the
	// database and empties this map.
	Map<String, Rule> rulesToDelete;
	
	boolean bindingInited;
	
	private boolean isVerify;//是否为校验公式

	public boolean isVerify() {
		return isVerify;
	}

	public void setVerify(boolean isVerify) {
		this.isVerify = isVerify;
	}

	// Records which view the caller last asked for: getData sets DATA, getOriginalData sets
	// ORIGINAL_DATA and getSummaryData sets SUMMARY. This is kept apart from libData's own data
	// status, which the read methods change as they go.
	private MetricLibraryData.DataStatus opStatus = MetricLibraryData.DataStatus.DATA ;
	
	public MetricLibraryData.DataStatus getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(MetricLibraryData.DataStatus opStatus) {
		this.opStatus = opStatus;
	}
	
	public boolean isModify() {
		return isModify;
	}

	public void setModify(boolean isModify) {
		this.isModify = isModify;
	}

	// Set by updateCellValue; getSummaryData reads it to choose between copying the session's
	// previous report cell list and just clearing this flag.
	private boolean isModify;
	
	// Read from the first ReportWriteAttr element during parse; it stays null when the content has
	// none.
	private ReportWriteAttr reportWriteAttr;
	
	// Stops parse from rebuilding grid when it has already run; setContentXML clears it so that
	// new content is parsed on the next call.
	private boolean isParsed = false;
	
	// DOM of the template content. It is null until parse runs with content present, and
	// setContentXML sets it back to null; setParamValue and removeParam edit it in place and write
	// it back as content.
	private Document doc;
	
	// Source of cell values; getSummaryData and getSubOrganizationsDetailData replace it for each
	// sub-organization and restore it afterwards.
	private MetricLibraryData libData;
	
	// New, empty template: a generated id and no content, so nothing is parsed here. libData is
	// created last because MetricLibraryData receives this object.
	public ReportTemplateBO(ManageReportBO report) {
		reportTemplate = new ReportTemplate();
		reportTemplate.setId(UUIDGenerator.generate());
		rulesToUpdate = new HashMap<String, Rule>();
		rulesToCreate = new HashMap<String, Rule>();
		rulesToDelete = new HashMap<String, Rule>();
		this.report = report;
		this.libData = new MetricLibraryData(this);
	}
	
	// Loads the template by id, registers its stored rules as already persisted, then parses.
	// Steps run in order: parse builds grid and doc, parseSummaryInfoIndex must come before
	// parseCellElement because cells refer to that list through smt, and parseSummaryInfoMap runs
	// last so that explicit SummaryType entries replace smt-based ones and find their gridAttr
	// rows already present.
	public ReportTemplateBO(ManageReportBO report, String id) {
		ReportTemplateDAO dao = ManageDAOFactory.getReportTemplateDAO();
		reportTemplate = (ReportTemplate) dao.load(id);
		
		rulesToUpdate = new HashMap<String, Rule>();
		rulesToCreate = new HashMap<String, Rule>();
		rulesToDelete = new HashMap<String, Rule>();
		
		RuleDAO ruleDao = ManageDAOFactory.getRuleDAO();
		// Every rule stored for this template starts in rulesToUpdate, so deleteRule moves it to
		// rulesToDelete instead of just dropping it.
		List<Rule> allRules = ruleDao.getTemplateRule(this.reportTemplate.getId());
		for (int i = 0; i < allRules.size(); i++) {
			Rule rule = allRules.get(i);
			rulesToUpdate.put(rule.getId(), rule);
		}
		
		parse();
		// parse() leaves doc null for a template stored without content
		if (doc != null) {
			// Without content parse leaves doc null, and these three parsers would each call parse
			// again and then read the null document.
			parseSummaryInfoIndex();
			parseCellElement();
			parseSummaryInfoMap();
		}
		this.report = report;
		this.libData = new MetricLibraryData(this);
		
	}
	
	// Writes the template, then updates every persisted rule, stores pending new rules, and
	// deletes removed ones. The update loop runs before new rules move into rulesToUpdate, so a
	// rule stored in this call is not also updated in it.
	public void update(ManageReport report) {
		ReportTemplateDAO dao = ManageDAOFactory.getReportTemplateDAO();
		dao.update(reportTemplate);
		
		RuleDAO ruleDAO = ManageDAOFactory.getRuleDAO();
		// Every rule that was loaded or saved earlier is written again, whether or not it changed.
		Iterator<Rule> iter = rulesToUpdate.values().iterator();
		while (iter.hasNext()) {
			Rule rule = iter.next();
			ruleDAO.update(rule);
		}
		
		// Each stored rule moves to rulesToUpdate, so a later call updates it rather than saving a
		// second copy.
		iter = rulesToCreate.values().iterator();
		while (iter.hasNext()) {
			Rule rule = iter.next();
			ruleDAO.save(rule);
			// Removing through the iterator is what allows rulesToCreate to shrink while it is
			// being walked; a direct remove on the map would end the loop with a
			// ConcurrentModificationException.
			iter.remove();
			rulesToUpdate.put(rule.getId(), rule);
		}
		
		// After this loop rulesToDelete is empty, so each removed rule is deleted from the
		// database once.
		iter = rulesToDelete.values().iterator();
		while (iter.hasNext()) {
			Rule rule = iter.next();
			ruleDAO.delete(rule);
			iter.remove();
		}
	}
	
	// First persistence of a new template: it links the template to the report, saves it, and
	// stores the pending rules. Entries in rulesToUpdate and rulesToDelete are not written here;
	// that needs update.
	public void save(ManageReport report) {
		this.reportTemplate.setReport(report);
		ReportTemplateDAO dao = ManageDAOFactory.getReportTemplateDAO();
		dao.save(reportTemplate);
		
		RuleDAO ruleDAO = ManageDAOFactory.getRuleDAO();
		// The same move into rulesToUpdate as in update, so the next flush updates these rules
		// instead of saving them again.
		Iterator<Rule> iter = rulesToCreate.values().iterator();
		while (iter.hasNext()) {
			Rule rule = iter.next();
			ruleDAO.save(rule);
			iter.remove();
			rulesToUpdate.put(rule.getId(), rule);
		}
	}
	
	public String getId() {
		return this.reportTemplate.getId();
	}
	
	public String getName() {
		return this.reportTemplate.getName();
	}
	
	public void setName(String name) {
		this.reportTemplate.setName(name);
	}
	
	public String getAlias() {
		return this.reportTemplate.getAlias();
	}
	
	public void setAlias(String alias) {
		this.reportTemplate.setAlias(alias);
	}
	
	public String getDesc() {
		return this.reportTemplate.getDesc();
	}
	
	public void setDesc(String desc) {
		this.reportTemplate.setDesc(desc);
	}
	
	public String getContentXML() {
		return this.reportTemplate.getContent();
	}
	
	public void setStart(Date start){
		this.reportTemplate.setStart(start);
	}
	
	public void setEnd(Date end){
		this.reportTemplate.setEnd(end);
	}
	
	public Date getStart(){
		return this.reportTemplate.getStart();
	}
	
	public Date getEnd(){
		return this.reportTemplate.getEnd();
	}
	public MetricLibraryInfo getMetricLibraryInfo() {
		return this.report.getMetricLibraryInfo();
	}
	
	// Only drops the parsed state; grid, gridAttr and metricCellList are rebuilt the next time
	// parse runs. Methods that read grid without calling parse first, such as getMetricById, still
	// see the old cells until then.
	public void setContentXML(String content) {
		this.isParsed = false;
		this.doc = null;
		this.reportTemplate.setContent(content);
	}
	
	// The rule is only staged in rulesToCreate and reaches the database on the next save or
	// update. Its id is generated here, and its catalog is set only at creation because updateRule
	// does not touch it.
	public Rule createRule(String name, String desc, String metric, String attribute, String content, RuleType ruleType, RuleCatalog ruleCatalog, Double allowError, Double priority) {
		Rule rule = new Rule();
		rule.setId(UUIDGenerator.generate());
		rule.setTemplate(reportTemplate);
		rule.setName(name);
		rule.setDescribe(desc);
		rule.setMetric(metric);
		rule.setAttribute(attribute);
		rule.setContent(content);
		rule.setType(ruleType);
		rule.setCatalog(ruleCatalog);
		// A null or NaN allowError or priority is stored as null, so callers can pass NaN to mean
		// no value.
		if(allowError != null && !Double.isNaN(allowError)){
			rule.setAllowError(allowError);
		}else{
			rule.setAllowError(null);
		}
		
		if(priority != null && !Double.isNaN(priority)){
			rule.setPriority(priority);
		}else{
			rule.setPriority(null);
		}
		// Callers can pass the returned id straight to updateRule or deleteRule before anything is
		// persisted.
		rulesToCreate.put(rule.getId(), rule);
		return rule;
	}
	
	/**
	 * allowError :为Double.NaN时表示为空
	 */
	public Rule updateRule(String ruleId, String name, String desc, String metric, String attribute, String content, RuleType ruleType, Double allowError, Double priority) {
		// Looks in rulesToCreate first and then in rulesToUpdate, so both unsaved and persisted
		// rules can be edited, while a rule already marked for deletion is not found and causes an
		// exception. allowError must be non-null, because Double.isNaN unboxes it; priority may be
		// null or NaN, and both are stored as null.
		Rule rule = rulesToCreate.get(ruleId);
		if (null != rule) {//保存之前创建的规则
			rule.setName(name);
			rule.setDescribe(desc);
			rule.setMetric(metric);
			rule.setAttribute(attribute);
			rule.setContent(content);
			rule.setType(ruleType);
			// The NaN check means the caller marks an empty allowance with NaN, as createRule also
			// accepts.
			if(Double.isNaN(allowError)){
				rule.setAllowError(null);
			}else{
				rule.setAllowError(allowError);
			}
			if(priority != null && !Double.isNaN(priority)){
				rule.setPriority(priority);
			}else{
				rule.setPriority(null);
			}
		} else {
			// The rule was loaded or saved earlier; the edits change that same object, and update
			// writes it out later.
			rule = rulesToUpdate.get(ruleId);
			// Unknown ids fail here instead of creating a rule.
			if (null == rule) {
				throw new RuntimeException("No such rule: " + ruleId);
			}
			rule.setName(name);
			rule.setDescribe(desc);
			rule.setMetric(metric);
			rule.setAttribute(attribute);
			rule.setContent(content);
			rule.setType(ruleType);
			if(Double.isNaN(allowError)){
				rule.setAllowError(null);
			}else{
				rule.setAllowError(allowError);
			}
			if(priority != null && !Double.isNaN(priority)){
				rule.setPriority(priority);
			}else{
				rule.setPriority(null);
			}
		}
		return rule;
	}

	// An unsaved rule is just dropped, because nothing exists in the database to delete.
	public void deleteRule(String ruleId) {
		Rule rule = rulesToCreate.get(ruleId);
		if (null != rule) {
			// just remove it
			rulesToCreate.remove(ruleId);
			return;
		}
		
		// A persisted rule is moved to rulesToDelete, so getAllRules and the rule getters stop
		// returning it right away, while the database row stays until update runs.
		rule = rulesToUpdate.get(ruleId);
		if (null != rule) {
			// mark it to delete
			rulesToUpdate.remove(ruleId);
			rulesToDelete.put(ruleId, rule);
			return;
		}
		// Also reached for an id that was already deleted, because rulesToDelete is not checked.
		throw new RuntimeException("No such rule: " + ruleId);
	}

	// Builds grid, gridAttr (null slots only) and metricCellList from the content XML, one tag
	// type at a time. Each item element is expected to sit two levels below a cell element whose r
	// and c give zero-based grid positions; a missing r or c is read as an empty string and makes
	// Integer.parseInt throw.
	private void parse() {
		if (isParsed)
			return;
		// Clearing comes before the content check, so a template without content ends with empty
		// tables and an empty metricCellList, and isParsed stays false, so the next call runs
		// these steps again.
		this.grid.clear();
		this.gridAttr.clear();
		this.metricCellList = new ArrayList<MetricCell>();
		if(null == reportTemplate.getContent()){
			return;
		}
		// doc is set here and nowhere else, so the editing methods depend on parse having run with
		// content present.
		doc = XmlUtility.parse(reportTemplate.getContent());
		// getElementsByTagName searches the whole document, including elements nested in compos,
		// so each loop below skips those and leaves them to the compo loop.
		NodeList metricList = doc.getElementsByTagName("FreeReportMetric");
		int len = metricList.getLength();
		for (int i = 0; i < len; i++) {
			Element metricElement = (Element) metricList.item(i);
			//不解析组合元素里面的属性、指标
			if(((Element)metricElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			Metric metric = new Metric();
			String metricId = metricElement.getAttribute("id");
			String metricAlias = metricElement.getAttribute("text");
			String metricName = metricElement.getAttribute("name");
			metric.setId(metricId);
			metric.setName(metricName);
			// The display alias falls back to the name when text is empty, while the MetricCell
			// below keeps the raw text, which may be empty.
			metric.setAlias(StringUtil.isNullOrEmpty(metricAlias) ? metricName : metricAlias);
			// Item, then its wrapper element, then the cell element that carries r and c.
			Element cellElement = (Element) metricElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, metric);
			
			// A metric's MetricCell records only its row (lineId); the attribute loop below
			// records only a column.
			MetricCell metricCell = new MetricCell();
			metricCell.setId(UUIDGenerator.generate());
			metricCell.setMetric(metricId);
			metricCell.setMetricAlias(metricAlias);
			metricCell.setMetricname(metricName);
			metricCell.setLineId(rowIndex);
			metricCellList.add(metricCell);
		}
		
		// Attributes follow the metric pattern, but their MetricCell stores the column index
		// instead of the row.
		NodeList attributeList = doc.getElementsByTagName("FreeReportAttribute");
		len = attributeList.getLength();
		for (int i = 0; i < len; i++) {
			Element attributeElement = (Element) attributeList.item(i);
			if(((Element)attributeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			Attribute attribute = new Attribute();
			String attributeId = attributeElement.getAttribute("id");

			String attributeAlias = attributeElement.getAttribute("text");
			String attributeName = attributeElement.getAttribute("name");
			attribute.setId(attributeId);
			attribute.setName(attributeName);
			attribute.setAlias(StringUtil.isNullOrEmpty(attributeAlias) ? attributeName : attributeAlias);
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, attribute);
			
			MetricCell metricCell = new MetricCell();
			metricCell.setId(UUIDGenerator.generate());
			metricCell.setAttribute(attributeId);
			metricCell.setAttributeAlias(attributeAlias);
			metricCell.setAttributename(attributeName);
			// Attributes are located by column, metrics by row.
			metricCell.setColumnId(colIndex);
			metricCellList.add(metricCell);
		}
		
		// These are the repository ExtendMetric objects imported above; extended metrics inside a
		// compo are built as com.galtanor extendmetric objects instead, so instanceof checks on
		// the repository type elsewhere do not match compo contents.
		NodeList extMetricList = doc.getElementsByTagName("FreeReportExtendMetric");
		len = extMetricList.getLength();
		for (int i = 0; i < len; i++) {
			Element metricElement = (Element) extMetricList.item(i);
			if(((Element)metricElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			// A MetricCell is also recorded for an extended metric, identified by row like a plain
			// metric.
			ExtendMetric metric = new ExtendMetric();
			String metricId = metricElement.getAttribute("id");
			String metricName = metricElement.getAttribute("name");
			String metricAlias = metricElement.getAttribute("text");
			metric.setId(metricId);
			metric.setName(metricName);
			metric.setAlias(StringUtil.isNullOrEmpty(metricAlias) ? metricName : metricAlias);
			Element cellElement = (Element) metricElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, metric);
			
			MetricCell metricCell = new MetricCell();
			metricCell.setId(UUIDGenerator.generate());
			metricCell.setMetric(metricId);
			metricCell.setMetricAlias(metricAlias);
			metricCell.setMetricname(metricName);
			metricCell.setLineId(rowIndex);
			metricCellList.add(metricCell);
		}
		
		NodeList extAttrList = doc.getElementsByTagName("FreeReportExtendAttribute");
		len = extAttrList.getLength();
		for (int i = 0; i < len; i++) {
			Element attributeElement = (Element) extAttrList.item(i);
			if(((Element)attributeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			// Only the extended attribute carries a type attribute; plain attributes get their
			// type later, in getAvailableAttributes.
			ExtendAttribute attribute = new ExtendAttribute();
			String attributeId = attributeElement.getAttribute("id");
			String attributeName = attributeElement.getAttribute("name");
			String attributeAlias = attributeElement.getAttribute("text");
			String type = attributeElement.getAttribute("type");
			attribute.setId(attributeId);
			attribute.setName(attributeName);
			attribute.setAlias(StringUtil.isNullOrEmpty(attributeAlias) ? attributeName : attributeAlias);
			attribute.setType(type);
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, attribute);
			
			MetricCell metricCell = new MetricCell();
			metricCell.setId(UUIDGenerator.generate());
			metricCell.setAttribute(attributeId);
			metricCell.setAttributeAlias(attributeAlias);
			metricCell.setAttributename(attributeName);
			metricCell.setColumnId(colIndex);
			metricCellList.add(metricCell);
		}
		
		// User-defined departments and times keep their text as alias with no fallback to name and
		// add no MetricCell.
		NodeList departs = doc.getElementsByTagName("FreeReportUserDefinedDepartment");
		len = departs.getLength();
		for(int i = 0; i < len ; i++){
			Element departElement = (Element)departs.item(i);
			if(((Element)departElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			ClientUserDefinedDepartment depart = new ClientUserDefinedDepartment();
			
			String id = departElement.getAttribute("id");
			String name = departElement.getAttribute("name");
			String alias = departElement.getAttribute("text");
			depart.setId(id);
			depart.setName(name);
			depart.setAlias(alias);
			Element cellElement = (Element) departElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, depart);
		}
		
		NodeList times = doc.getElementsByTagName("FreeReportUserDefinedTime");
		len = times.getLength();
		for(int i = 0; i < len ; i++){
			Element timeElement = (Element)times.item(i);
			if(((Element)timeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			ClientUserDefinedTime time = new ClientUserDefinedTime();
			
			String id = timeElement.getAttribute("id");
			String name = timeElement.getAttribute("name");
			String alias = timeElement.getAttribute("text");
			time.setId(id);
			time.setName(name);
			time.setAlias(alias);
			Element cellElement = (Element) timeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, time);
		}
		
		// Parameters take their display name from text and also keep their own row and column,
		// which the other cell types do not store.
		NodeList paramList = doc.getElementsByTagName("FreeReportParam");
		len = paramList.getLength();
		for (int i = 0; i < len; i++) {
			Element paramElement = (Element) paramList.item(i);
			if(((Element)paramElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			Param param = new Param();
			String paramId = paramElement.getAttribute("id");
			String paramName = paramElement.getAttribute("text");
			String value = paramElement.getAttribute("value");
			param.setId(paramId);
			param.setName(paramName);
			param.setValue(value);
			Element cellElement = (Element) paramElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			// The row and column stored on the Param are the cell's top-left corner; a merged cell
			// still puts the same Param into every covered slot.
			param.setRow(rowIndex);
			param.setCol(colIndex);
			setGridObject(cellElement, rowIndex, colIndex, param);
		}
		
		// Extended time cells add no MetricCell; their interval type is what getExtendTimeTypeList
		// and getIntervalByExtendTime read later.
		NodeList extTimeList = doc.getElementsByTagName("FreeReportExtendTime");
		len = extTimeList.getLength();
		for (int i = 0; i < len; i++) {
			Element attributeElement = (Element) extTimeList.item(i);
			if(((Element)attributeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			ExtendTime extendTime = new ExtendTime();
			String value= attributeElement.getAttribute("value");
			String text= attributeElement.getAttribute("text");
			// IntervalEnum.valueOf throws IllegalArgumentException for an extendTimeType that is
			// missing or not a constant name, which stops the whole parse.
			IntervalEnum extendTimeType = IntervalEnum.valueOf(attributeElement.getAttribute("extendTimeType"));
			extendTime.setValue(value);
			extendTime.setText(text);
			extendTime.setExtendTimeType(extendTimeType);
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, extendTime);
		}
		
		// Currency and department cells are placed in the grid but add no MetricCell.
		NodeList currencyList = doc.getElementsByTagName("FreeReportCurrency");
		len = currencyList.getLength();
		for (int i = 0; i < len; i++) {
			Element attributeElement = (Element) currencyList.item(i);
			if(((Element)attributeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			Currency currency = new Currency();
			String id= attributeElement.getAttribute("id");
			String name= attributeElement.getAttribute("name");
			String text= attributeElement.getAttribute("text");
			currency.setId(id);
			currency.setText(text);
			currency.setName(name);
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, currency);
		}
		
		NodeList departmentList = doc.getElementsByTagName("FreeReportDepartment");
		len = departmentList.getLength();
		for (int i = 0; i < len; i++) {
			Element attributeElement = (Element) departmentList.item(i);
			if(((Element)attributeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			Department department = new Department();
			String id= attributeElement.getAttribute("id");
			String name= attributeElement.getAttribute("name");
			String text= attributeElement.getAttribute("text");
			department.setId(id);
			department.setName(name);
			department.setText(text);
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, department);
		}
		
		// Builds one Compo per FreeReportCompo from its direct element children. Each recognized
		// tag fills the matching slot of the compo, and metric, attribute and extended children
		// also add MetricCells that use the compo's cell position.
		NodeList compoList = doc.getElementsByTagName("FreeReportCompo");
		len = compoList.getLength();
		for(int i = 0 ; i < len ; i++){
			Element attributeElement = (Element) compoList.item(i);
			Compo compo = new Compo();
			
			
			// Only direct children are read, so items nested deeper inside a compo are ignored.
			NodeList nodlist=attributeElement.getChildNodes();  
			for(int j=0 ;j < nodlist.getLength() ; j++){
				
				// Text and whitespace nodes between the child elements are skipped.
				if(nodlist.item(j).getNodeType() == Node.ELEMENT_NODE){
					
					Element tmp = (Element)nodlist.item(j);
					String tagName = tmp.getTagName();
					if("FreeReportAttribute".equals(tagName)){
						Attribute attribute = new Attribute();
						String attributeId = tmp.getAttribute("id");

						String attributeName = tmp.getAttribute("name");
						String attributeAlias = tmp.getAttribute("text");
						attribute.setId(attributeId);
						attribute.setName(attributeName);
						attribute.setAlias(StringUtil.isNullOrEmpty(attributeAlias) ? attributeName : attributeAlias);
						compo.setAttribute(attribute);
						// The position comes from the compo element's grandparent, not from the
						// child, because the compo sits where a standalone item would.
						Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
						int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
						int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
						MetricCell metricCell = new MetricCell();
						metricCell.setId(UUIDGenerator.generate());
						metricCell.setAttribute(attributeId);
						metricCell.setAttributeAlias(attributeAlias);
						metricCell.setAttributename(attributeName);
						metricCell.setColumnId(colIndex);
						metricCellList.add(metricCell);
					}else if("FreeReportMetric".equals(tagName)){
						Metric metric = new Metric();
						String metricId = tmp.getAttribute("id");
						String metricName = tmp.getAttribute("name");
						String metricAlias = tmp.getAttribute("text");
						metric.setId(metricId);
						metric.setName(metricName);
						metric.setAlias(StringUtil.isNullOrEmpty(metricAlias) ? metricName : metricAlias);
						compo.setMetric(metric);
						Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
						int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
						int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
						MetricCell metricCell = new MetricCell();
						metricCell.setId(UUIDGenerator.generate());
						metricCell.setMetric(metricId);
						metricCell.setMetricAlias(metricAlias);
						metricCell.setMetricname(metricName);
						metricCell.setLineId(rowIndex);
						metricCellList.add(metricCell);
					}else if("FreeReportExtendAttribute".equals(tagName)){
						com.galtanor.managereport.extendmetric.ExtendAttribute attribute = new com.galtanor.managereport.extendmetric.ExtendAttribute();
						String attributeId = tmp.getAttribute("id");
						String attributeName = tmp.getAttribute("name");
						String attributeAlias = tmp.getAttribute("text");
						attribute.setId(attributeId);
						attribute.setName(attributeName);
						attribute.setAlias(StringUtil.isNullOrEmpty(attributeAlias) ? attributeName : attributeAlias);
						compo.setExtendAttribute(attribute);
						Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
						int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
						int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
						MetricCell metricCell = new MetricCell();
						metricCell.setId(UUIDGenerator.generate());
						metricCell.setAttribute(attributeId);
						metricCell.setAttributeAlias(attributeAlias);
						metricCell.setAttributename(attributeName);
						metricCell.setColumnId(colIndex);
						metricCellList.add(metricCell);
					}else if("FreeReportExtendMetric".equals(tagName)){
						com.galtanor.managereport.extendmetric.ExtendMetric metric = new com.galtanor.managereport.extendmetric.ExtendMetric();
						String metricId = tmp.getAttribute("id");
						String metricName = tmp.getAttribute("name");
						String metricAlias = tmp.getAttribute("text");
						metric.setId(metricId);
						metric.setName(metricName);
						metric.setAlias(StringUtil.isNullOrEmpty(metricAlias) ? metricName : metricAlias);
						compo.setExtendMetric(metric);
						Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
						int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
						int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
						MetricCell metricCell = new MetricCell();
						metricCell.setId(UUIDGenerator.generate());
						metricCell.setMetric(metricId);
						metricCell.setMetricname(metricName);
						metricCell.setMetricAlias(metricAlias);
						metricCell.setLineId(rowIndex);
						metricCellList.add(metricCell);
					}else if("FreeReportParam".equals(tagName)){
						// A compo parameter becomes a ClientParam rather than a Param, so
						// getParams does not return it and it has no row or column.
						ClientParam param = new ClientParam();
						String paramId = tmp.getAttribute("id");
						String paramName = tmp.getAttribute("text");
						param.setId(paramId);
						param.setName(paramName);
						compo.setClientParam(param);
					}else if("FreeReportCurrency".equals(tagName)){
						Currency currency = new Currency();
						String id= tmp.getAttribute("id");
						String name= tmp.getAttribute("name");
						String text= tmp.getAttribute("text");
						currency.setId(id);
						currency.setText(text);
						currency.setName(name);
						compo.setCurrency(currency);
					}else if("FreeReportDepartment".equals(tagName)){
						Department department = new Department();
						String id= tmp.getAttribute("id");
						String name= tmp.getAttribute("name");
						String text= tmp.getAttribute("text");
						department.setId(id);
						department.setName(name);
						department.setText(text);
						compo.setDepartment(department);					

					}else if("FreeReportExtendTime".equals(tagName)){
						ExtendTime extendTime = new ExtendTime();
						String value= tmp.getAttribute("value");
						String text= tmp.getAttribute("text");
						IntervalEnum extendTimeType = IntervalEnum.valueOf(tmp.getAttribute("extendTimeType"));
						extendTime.setValue(value);
						extendTime.setText(text);
						extendTime.setExtendTimeType(extendTimeType);
						compo.setExtendTime(extendTime);						
					}else if("FreeReportUserDefinedDepartment".equals(tagName)){
						ClientUserDefinedDepartment depart = new ClientUserDefinedDepartment();
						String id = tmp.getAttribute("id");
						String name = tmp.getAttribute("name");
						String alias = tmp.getAttribute("text");
						depart.setId(id);
						depart.setName(name);
						depart.setAlias(alias);						
						compo.setUserDefinedDepart(depart);						
					}else if("FreeReportUserDefinedTime".equals(tagName)){
						ClientUserDefinedTime time = new ClientUserDefinedTime();
						String id = tmp.getAttribute("id");
						String name = tmp.getAttribute("name");
						String alias = tmp.getAttribute("text");
						time.setId(id);
						time.setName(name);
						time.setAlias(alias);						
						compo.setUserDefinedTime(time);
					}
					
				}
			}				
			
			// The compo takes its grid slot only after all children are read; a child tag not
			// matched above is simply left out.
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, compo);
		}
		
		
		// Dynamic dimensions are placed after compos, so if both claim a slot the dynamic
		// dimension wins, because setGridObject overwrites.
		NodeList dynamicDimList = doc.getElementsByTagName("FreeReportDynamicDim");
		len = dynamicDimList.getLength();
		for (int i = 0; i < len; i++) {
			Element attributeElement = (Element) dynamicDimList.item(i);
			if(((Element)attributeElement.getParentNode()).getTagName().equals("FreeReportCompo")){
				continue;
			}
			DynamicDim dynamicDim = new DynamicDim();

			String text= attributeElement.getAttribute("text");
			// type must name a MetricTreePane.ResourceType constant, or valueOf throws; direction
			// is optional and parsed only when present.
			MetricTreePane.ResourceType resourceType = MetricTreePane.ResourceType.valueOf(attributeElement.getAttribute("type"));
			if(!StringUtil.isNullOrEmpty(attributeElement.getAttribute("direction"))){
				DynamicDim.DynamicDirectionType direction = DynamicDim.DynamicDirectionType.valueOf(attributeElement.getAttribute("direction"));
				dynamicDim.setDirection(direction);
			}
			dynamicDim.setText(text);
			dynamicDim.setType(resourceType);
			
			Element cellElement = (Element) attributeElement.getParentNode().getParentNode();
			int rowIndex = Integer.parseInt(cellElement.getAttribute("r"));
			int colIndex = Integer.parseInt(cellElement.getAttribute("c"));
			setGridObject(cellElement, rowIndex, colIndex, dynamicDim);
		}
		
		
		// Only the first ReportWriteAttr anywhere under the root is used.
		Element element = (Element) doc.getDocumentElement().getElementsByTagName("ReportWriteAttr").item(0);
		if(element != null) {
			this.reportWriteAttr = new ReportWriteAttr();
			this.reportWriteAttr.readXML(element);
		}
		
		// Pads every row to the widest row so grid is rectangular, with gridAttr padded alongside;
		// for example rows of sizes 3 and 5 get two trailing nulls on the first. getSummaryData
		// relies on this when it sizes its array from row 0.
		int maxCol = 0;
		for (List<ICellObject> row : this.grid) {
			maxCol = Math.max(maxCol, row.size());
		}
		// Within parse, gridAttr has exactly as many rows as grid because setGridObject grows both
		// together, so get(i) cannot run past its end.
		for (int i=0; i<this.grid.size(); i++) {
			List<ICellObject> row = this.grid.get(i);
			List<CellAttribute> rowAttr = this.gridAttr.get(i);
			for (int z=row.size(); z<maxCol; z++) {
				row.add(null);
				rowAttr.add(null);
			}
		}
		
		// Report-info cells are placed after the padding, so one to the right of the widest column
		// makes only its own row longer.
		NodeList reportInfoList = doc.getElementsByTagName("ReportInfo");
		len = reportInfoList.getLength();
		for (int i = 0; i < len; i++) {
			Element reportInfoElement = (Element) reportInfoList.item(i);
			ReportInfo reportInfo = new ReportInfo();
			String key = reportInfoElement.getAttribute("key");
			reportInfo.setKey(key);
			
			// Here the element carries r and c itself, and setGridObject reads rs and cs from the
			// same element.
			int rowIndex = Integer.parseInt(reportInfoElement.getAttribute("r"));
			int colIndex = Integer.parseInt(reportInfoElement.getAttribute("c"));
			this.setGridObject(reportInfoElement, rowIndex, colIndex, reportInfo);
		}
		
		// Set only after a complete pass; an exception partway leaves isParsed false with a partly
		// filled grid.
		isParsed = true;
	}
	
	// Writes obj into every slot of a block starting at (rowIndex, colIndex), growing both tables
	// as needed and overwriting anything already there. For example r=2, c=1, rs=2, cs=3 fills
	// rows 2 and 3 at columns 1 to 3 with the same object.
	private void setGridObject(Element element, int rowIndex, int colIndex, ICellObject obj) {
		// rs and cs default to 1, meaning a single cell.
		int rs = element.hasAttribute("rs")?Integer.parseInt(element.getAttribute("rs")):1;
		int cs = element.hasAttribute("cs")?Integer.parseInt(element.getAttribute("cs")):1;
		// Adds empty rows up to the last covered row, index rowIndex+rs-1, in grid and gridAttr
		// together.
		for (int z=grid.size(); z<rowIndex+rs; z++) {
			grid.add(new ArrayList<ICellObject>());
			gridAttr.add(new ArrayList<CellAttribute>());
		}
		// Each covered row is padded with nulls to colIndex+cs entries, in both tables, before its
		// slots are set.
		for (int i = 0; i < rs; i++) {
			List<ICellObject> row = grid.get(rowIndex+i);
			List<CellAttribute> rowAttr = gridAttr.get(rowIndex+i);
			for (int z=row.size(); z<colIndex + cs; z++) {
				row.add(null);
				rowAttr.add(null);
			}
			// Only grid gets the object; the gridAttr slots stay as they are.
			for (int z = 0; z < cs; z++) {
				row.set(colIndex+z, obj);
			}
		}
	}
	
	// Sets the value attribute on the first FreeReportParam whose id matches, including one nested
	// in a compo, and stores the new XML as content. Template content must exist, since parse
	// leaves doc null without it. The Param objects in grid keep their old value until the next
	// parse.
	public void setParamValue(String paramId, String value) {
		if (doc == null)
			parse();
		
		// No match leaves the document unchanged, but it is still written back.
		NodeList paramList = doc.getElementsByTagName("FreeReportParam");
		for (int i = 0; i < paramList.getLength(); i++) {
			Element paramElement = (Element) paramList.item(i);
			String tempParamId = paramElement.getAttribute("id");
			if (tempParamId.equals(paramId)) {
				paramElement.setAttribute("value", value);
				break;
			}
		}
		
		// Writing the DOM back keeps getContentXML and the persisted content in step with this
		// edit.
		reportTemplate.setContent(XmlUtility.save(doc));
	}
	
	// Removes the whole cell that holds the parameter whose id attribute equals the argument, then
	// stores the new XML. grid keeps the old Param until the next parse.
	public void removeParam(String paramName){
		if (doc == null)
			parse();
		
		NodeList paramList = doc.getElementsByTagName("FreeReportParam");
		if(paramList == null){
			return;
		}
		for (int i = 0; i < paramList.getLength(); i++) {
			Element paramElement = (Element) paramList.item(i);
			// Matching uses the id attribute even though the argument is called paramName.
			String tempParamId = paramElement.getAttribute("id");
			if (tempParamId.equals(paramName)) {
				// The grandparent of the param is its cell element, and that cell's parent is the
				// element it is removed from, so the whole cell goes.
				Element ce = (Element) paramElement.getParentNode().getParentNode().getParentNode();
				ce.removeChild(paramElement.getParentNode().getParentNode());
				break;
			}
		}
		
		// Written back even when nothing matched.
		reportTemplate.setContent(XmlUtility.save(doc));
	}
	
	// Maps each Format element's style index (its s attribute) to a DataFormat; cells link to a
	// format through the same s value, as parseCellElement reads it.
	private Map<String, DataFormat> parseToDataFormatList() {
		if (doc == null)
			parse();
		Map<String, DataFormat> dataFormatList = new HashMap<String, DataFormat>();
		NodeList formatList = doc.getElementsByTagName("Format");
		for (int i = 0; i < formatList.getLength(); i++) {
			Element format = (Element) formatList.item(i);
			// Format elements with a blank class are skipped entirely.
			String className = format.getAttribute("class");
			// The pattern is the value of the first child node, which is normally the element's
			// text; an element with no children gets an empty pattern.
			Node child = format.getFirstChild();
			String pattern = "";
			if(child != null){
				pattern = format.getFirstChild().getNodeValue();
			}
			String index = format.getAttribute("s");
			String scale = format.getAttribute("scale");
			// Scale is optional and parsed as a double only when it is not blank.
			if (className != null && !className.trim().equals("")) {
				DataFormat dataFormat = new DataFormat(className);
				if (scale != null && !scale.trim().equals(""))
					dataFormat.setScale(Double.parseDouble(scale));
				dataFormat.setPattern(pattern);
				dataFormat.parsePattern();				
				// A pattern may hold several sections separated by ';'; only the first is used to
				// find the decimal count, for example "#,##0.00" from "#,##0.00;-#,##0.00".
				List<String> list = StringUtil.split(pattern, ";");
				if(list.size()>0){
					pattern = list.get(0);
				}
				// A decimal count of 0 is not set, so the DataFormat keeps whatever default it
				// had.
				int decimal = dataFormat.getDecimalByPattern(pattern);
				if(decimal != 0){
					dataFormat.setDecimal(decimal);
				}
				// A format with no s index is built but cannot be referenced, so it is dropped.
				if (index != null && !index.trim().equals("")) {
					dataFormatList.put(index, dataFormat);
				}
			}
		}
		return dataFormatList;

	}
	// Attaches a CellAttribute (format, data-area and static-area flags, indexed summary) to every
	// C element that has a non-blank s attribute. Cells without s get no attribute here, so their
	// da, sa and smt values are ignored.
	private void parseCellElement() {
		if (doc == null)
			parse();
		// Built once per call, before the cell loop.
		Map<String, DataFormat> formatList = parseToDataFormatList();
		
		// Every C element in the document is visited, regardless of nesting.
		NodeList cells = doc.getElementsByTagName("C");
		int len = cells.getLength();
		for (int i = 0; i < len; i++) {
			Element cellElement = (Element) cells.item(i);
			String index = cellElement.getAttribute("s");
			String row = cellElement.getAttribute("r");
			String col = cellElement.getAttribute("c");
			DataFormat format = null;
			// A style index that is not in the map gives a null format from the lookup.
			if (index != null && !index.trim().equals("")) {
				
				try {
					format = (DataFormat) formatList.get(index);
				} catch (Exception e) {
					format = new DataFormat();
				}
				// Cells lacking r or c are skipped because they cannot be placed.
				if (StringUtil.isNullOrEmpty(row) || StringUtil.isNullOrEmpty(col))
					continue;
				int rowIdx = Integer.parseInt(row);
				int colIdx = Integer.parseInt(col);
				// Grows gridAttr only, up to and including rowIdx and colIdx; grid is not widened,
				// so gridAttr may end up larger than grid.
				for (int z=gridAttr.size(); z<=rowIdx; z++) {
					gridAttr.add(new ArrayList<CellAttribute>());
				}
				List<CellAttribute> rowAttr = gridAttr.get(rowIdx);
				for (int z=rowAttr.size(); z<=colIdx; z++) {
					rowAttr.add(null);
				}
				
				// The attribute is created lazily and then reused, so the later summary steps
				// update the same object.
				CellAttribute attr = gridAttr.get(rowIdx).get(colIdx);
				if(attr == null){
					attr = new CellAttribute();
					gridAttr.get(rowIdx).set(colIdx, attr);
				}
				// The format is set even when it is null, replacing any earlier one.
				attr.setFormat(format);
				
				// The flags are only ever switched on; any value other than "true" leaves them
				// unchanged.
				String da = cellElement.getAttribute("da");
				if("true".equals(da)){
					attr.setDataArea(true);
				}
				
				String sa = cellElement.getAttribute("sa");
				if("true".equals(sa)){
					attr.setStaticArea(true);
				}
				
				// smt is an index into summaryInfoIndexList; an index outside the list is ignored
				// rather than failing.
				String smtIndex = cellElement.getAttribute("smt");
				if( !StringUtil.isNullOrEmpty(smtIndex) && this.summaryInfoIndexList != null && this.summaryInfoIndexList.size()>Integer.parseInt(smtIndex)){
					attr.setSummaryInfo(summaryInfoIndexList.get(Integer.parseInt(smtIndex)));
				}
			}
		}
	}

	// Appends one SummaryInfo per SummaryTypeIndex element in document order; the list is only
	// created here, so a second call would append the same entries again after the first set.
	private void parseSummaryInfoIndex() {
		if (doc == null)
			parse();
		// Created on first use so parseCellElement can test for null when no index was parsed.
		if(summaryInfoIndexList == null){
			summaryInfoIndexList = new ArrayList<SummaryInfo>();
		}
		
		NodeList cells = doc.getElementsByTagName("SummaryTypeIndex");
		for (int i = 0; i < cells.getLength(); i++) {
			Element cellElement = (Element) cells.item(i);
			String sumType = cellElement.getAttribute("sumType");
			String exeRule = cellElement.getAttribute("exeRule");
			// sumType must name a SummaryInfoType constant or valueOf throws; exeRule becomes true
			// only for "true" in any letter case, and anything else, including a missing value,
			// gives false.
			SummaryInfo summaryInfo = new SummaryInfo(SummaryInfoType.valueOf(sumType), Boolean.parseBoolean(exeRule));
			summaryInfoIndexList.add(summaryInfo);
		}
	}
	
	// Applies explicit per-cell SummaryType elements, replacing any summary set through smt
	// because it runs after parseCellElement.
	private void parseSummaryInfoMap() {
		if (doc == null)
			parse();
		
		NodeList cells = doc.getElementsByTagName("SummaryType");
		for (int i = 0; i < cells.getLength(); i++) {
			Element cellElement = (Element) cells.item(i);
			String row = cellElement.getAttribute("r");
			String col = cellElement.getAttribute("c");
			String sumType = cellElement.getAttribute("sumType");
			String exeRule = cellElement.getAttribute("exeRule");
			// The SummaryInfo is built before the r/c check, so a bad sumType throws even for an
			// element without a position.
			SummaryInfo summaryInfo = new SummaryInfo(SummaryInfoType.valueOf(sumType), Boolean.parseBoolean(exeRule));
			if (row != null && !row.trim().equals("") && col != null && !col.trim().equals("")) {
				int rowIdx = Integer.parseInt(row);
				int colIdx = Integer.parseInt(col);
				// gridAttr is not grown here, so the row and column must already exist from parse
				// or parseCellElement, or get throws IndexOutOfBoundsException.
				CellAttribute attr = gridAttr.get(rowIdx).get(colIdx);
				if(attr == null){
					attr = new CellAttribute();
					gridAttr.get(rowIdx).set(colIdx, attr);
				}
				
				attr.setSummaryInfo(summaryInfo);
			}
		}
	}

	// Returns null for a cell without attributes; a position outside gridAttr throws.
	public SummaryInfo getSummaryInfo(int row, int column){
		CellAttribute attr = gridAttr.get(row).get(column);
		if(attr == null){
			return null;
		}
		return attr.getSummaryInfo();
	}
	
	public ReportTemplate getTemplate() {
		return reportTemplate;
	}
	
	public MetricLibraryData getMetricLibraryData() {
		return libData;
	}
	
	// Collects the distinct metrics in the grid, including compo metrics and repository extended
	// metrics, which are turned into new Metric objects flagged as extended. Merged cells repeat
	// the same object, and the set keeps it once; array order follows the HashSet and is not
	// stable.
	public Metric[] getAvailableMetrics() {
		// parse returns at once when already parsed, so this is only costly after setContentXML.
		parse();
		Set<Metric> result = new HashSet<Metric>();
		for (List<ICellObject> row : this.grid) {
			for (ICellObject obj : row) {
				if (obj instanceof Metric) {
					result.add((Metric)obj);
				} else if (obj instanceof ExtendMetric) {
					ExtendMetric tmp = (ExtendMetric) obj;
					Metric tmpM = new Metric();
					tmpM.setId(tmp.getId());
					tmpM.setName(tmp.getName());
					tmpM.setExtendMetric(true);
					result.add(tmpM);
				}else if(obj instanceof Compo){
					Compo compo = (Compo)obj;
					if(compo.getMetric() != null){
						result.add(compo.getMetric());
					}
				}
			}
		}
		// The report property metric is added with its id as name, since no library lookup happens
		// here.
		if(this.getReport().getReportProperty().getMetric() != null){
			Metric m = new Metric();
			m.setId(this.getReport().getReportProperty().getMetric());
			m.setName(m.getId());
			result.add(m);
		}
		// Ordering follows the HashSet, so callers must not depend on position.
		return (Metric[])result.toArray(new Metric[result.size()]);
	}

	// Collects the grid's attributes with a value type on each. Plain attributes are set to DOUBLE
	// on the grid objects themselves; extended ones take their type from the stored extended
	// attribute, falling back to DOUBLE; the report property attribute is appended when set.
	public Attribute[] getAvailableAttributes() {
		parse();
		Set<Attribute> result = new HashSet<Attribute>();
		for (List<ICellObject> row : this.grid) {
			for (ICellObject obj : row) {
				if (obj instanceof Attribute) {
					Attribute attr = (Attribute)obj;
					// This sets the type on the shared grid object, so every later reader sees
					// DOUBLE.
					attr.setType(ValueType.DOUBLE.name());
					result.add(attr);
					//扩展属性的type从库中读取
				} else if(obj instanceof ExtendAttribute) {
					ExtendAttribute tmp = (ExtendAttribute) obj;
					Attribute tmpM = new Attribute();
					tmpM.setId(tmp.getId());
					tmpM.setName(tmp.getName());
					tmpM.setExtendAttribute(true);
					// One DAO lookup per visited cell, keyed by the attribute id and this report's
					// id.
					ExtendAttribute ext = ManageDAOFactory.getExtendAttributeDAO().getByName(tmp.getId(),this.report.getId());
					if(ext!=null && !StringUtil.isNullOrEmpty(ext.getType())){					
						tmpM.setType(ext.getType());
					}else{
						tmpM.setType(ValueType.DOUBLE.name());						
					}
					result.add(tmpM);					
				}else if(obj instanceof Compo){
					Compo compo = (Compo)obj;
					if(compo.getAttribute() != null){
						Attribute attr = compo.getAttribute();
						attr.setType(ValueType.DOUBLE.name());
						result.add(attr);
					}else if(compo.getExtendAttribute() != null){
						com.galtanor.managereport.extendmetric.ExtendAttribute attr = compo.getExtendAttribute();
						Attribute tmpM = new Attribute();
						tmpM.setId(attr.getId());
						tmpM.setName(attr.getName());
						tmpM.setExtendAttribute(true);
						tmpM.setType(attr.getType());
						result.add(tmpM);						
					}
				}
			}
		}
		// Unlike the metric case, an empty property attribute is also skipped here, not only a
		// null one.
		if(!StringUtil.isNullOrEmpty(this.getReport().getReportProperty().getAttribute())){
			Attribute a = new Attribute();
			a.setId(this.getReport().getReportProperty().getAttribute());
			a.setName(a.getId());
			a.setType(ValueType.DOUBLE.name());
			result.add(a);
		}
		return (Attribute[])result.toArray(new Attribute[result.size()]);
	}
	// Distinct standalone parameters; compo parameters are ClientParam objects and are not
	// included.
	public Param[] getParams() {
		parse();
		Set<Param> result = new HashSet<Param>();
		for (List<ICellObject> row : this.grid) {
			for (ICellObject obj : row) {
				if (obj instanceof Param) {
					result.add((Param)obj);
				}
			}
		}
		return (Param[])result.toArray(new Param[result.size()]);
	}

	// Persisted rules first, then unsaved ones; rules marked for deletion are left out. The order
	// inside each group follows the HashMap.
	public List<Rule> getAllRules() {
		List<Rule> ret = new ArrayList<Rule>();
		for (Rule rule : this.rulesToUpdate.values()) {
			ret.add(rule);
		}
		for (Rule rule : this.rulesToCreate.values()) {
			ret.add(rule);
		}
		return ret;
	}
	
	// Filters the same two maps to CalcRule catalog entries.
	public List<Rule> getCalcRules() {
		List<Rule> ret = new ArrayList<Rule>();
		for (Rule rule : this.rulesToUpdate.values()) {
			if (rule.getCatalog() == RuleCatalog.CalcRule)
				ret.add(rule);
		}
		for (Rule rule : this.rulesToCreate.values()) {
			if (rule.getCatalog() == RuleCatalog.CalcRule)
				ret.add(rule);
		}
		return ret;
	}
	
	// Filters the same two maps to VerifyRule catalog entries.
	public List<Rule> getVerifyRules() {
		List<Rule> ret = new ArrayList<Rule>();
		for (Rule rule : this.rulesToUpdate.values()) {
			if (rule.getCatalog() == RuleCatalog.VerifyRule)
				ret.add(rule);
		}
		for (Rule rule : this.rulesToCreate.values()) {
			if (rule.getCatalog() == RuleCatalog.VerifyRule)
				ret.add(rule);
		}
		return ret;
	}
	
	public ManageReportBO getReport() {
		return this.report;
	}
	
	// Runs every verify rule through the library executor and returns one [rule bean, margin,
	// allowed error] list per failing rule; passing rules are left out. An operation log entry is
	// then written for the current user whether or not any rule failed.
	public List verifyReport() {
		MetricLibraryData libData = getMetricLibraryData();
		List result = new ArrayList();
		for (Rule rule : this.getVerifyRules()) {
			RuleBO ruleBO = new RuleBO(rule);
			// Names in the rule text are resolved through getRuleDesc before execution, which may
			// open other reports that the rule refers to.
			List<RuleDesc> ruleDescs = this.getRuleDesc(rule.getMetric(), rule.getAttribute(), rule.getContent());
			ruleBO.setRuleDescs(ruleDescs);
			RuleExecutor ruleExecutor = libData.getExecutor();
			ruleExecutor.executeVerityRule(ruleBO, null, null);
			// The margin must be a numeric string; Double.parseDouble throws for null or
			// non-numeric text.
			String margin= ruleExecutor.getMargin();
			Double marginValue = Double.parseDouble(margin);
			// Any zero margin, such as "0.000" or "-0.0", is reported as "0".
			if(marginValue != null && !marginValue.isNaN() && (marginValue == 0)){
				margin = "0";
			}
			// A NaN verification error is returned as null, meaning no allowance.
			Double allError = libData.getExecutor().getVerityError();
			if(allError.isNaN()){
				allError = null;
			}
			// Only failing rules are added to the result.
			if(!libData.getExecutor().isVerityOK()){
				//需要 rule, margin , allowError
				result.add(Arrays.asList(new Object[] {ruleBO.toBean(), margin,allError}));
			}
		}	
		//记录日志
		String userName = ManageReportModule.getInstance().getStateModule().getCurrentUser().getName();
		// The log entry uses the session's current user and records the report id as detail.
		String userAlias = ManageReportModule.getInstance().getStateModule().getCurrentUser().getAlias();
		ManageReportService.getInstance().addOperationLog(userName, userAlias, MetricReportOperationType.REPORT_VERIFY.getMsg(), 
				(MetricReportOperationType.REPORT_VERIFY.getMsg()+":"+report.getId()), this.report.getClientId());
		return result;
	}
	
	// Each coordinate list is read as [column, row]. Cells without a rule are skipped, so the
	// result can be shorter than the input and its positions need not match it.
	public List<RuleBean> getCalcRules(List<List<Integer>> ruleCoordinates) {
		List<RuleBean> ret = new ArrayList<RuleBean>();
		MetricLibraryData libData = getMetricLibraryData();
		for (int i = 0; i < ruleCoordinates.size(); i++) {
			List<Integer> cr = ruleCoordinates.get(i);
			// Column comes first in each pair, the reverse of the [row, column] pairs that
			// getCoordinatesByRule returns.
			int colIndex = cr.get(0);
			int rowIndex = cr.get(1);
			RuleBO rule = libData.getRule(rowIndex, colIndex);
			// A null rule means the cell has no calculation rule.
			if (rule != null) {
				ret.add(rule.toBean());
			}
		}
		return ret;
	}
	
	/**
	 * 获得审核数据
	 */
	public List<ReportCell> getDataInternal(boolean clearData) {
		// Keeps formatting and the workbook path switched on.
		return getDataInternal(clearData , true,true);
	}
	
	// clearData drops edits made through updateCellValue before reading; updateCellValue itself
	// passes false so the new value survives the re-read.
	public List<ReportCell> getDataInternal(boolean clearData , boolean formatData,boolean useExcel) {
		// Always switches libData to the plain data view, whatever view was active before.
		if (clearData)
			libData.clearModified();
		libData.setDataStatus(MetricLibraryData.DataStatus.DATA);
		// Without the workbook the single-argument getDatas is used, and formatData is ignored.
		if(!useExcel){
			return libData.getDatas(false);
		}else{
			return libData.getDatas(false, formatData);
		}
		
	}
	
	// Fresh read of the plain data view: edits are cleared, the zero display rule is applied, and
	// the result is copied into the past-value snapshot before opStatus is set.
	public List<ReportCell> getData() {
		List<ReportCell> result = getDataInternal(true);
		dealWithZeroNumber(result);
		// After this the past values match what the caller was just shown.
		copyCellValues();
		
		this.setOpStatus(MetricLibraryData.DataStatus.DATA);
		return result;
	}
	
	
	
	// Reads with whatever data status libData currently has and does not clear edits.
	public List<ReportCell> getDataNoAudit(){
		return libData.getDatas(false);
	}

	// Copies each current cell's value and modified value into libData's past-value table,
	// creating rows and cells that are missing.
	private void copyCellValues() {
		for(int i = 0 ; i < this.libData.getCellValues().size() ; i++){
			List<CellValue> list = this.libData.getCellValues().get(i);
			// When getListCellValueAt yields null, a new row list is appended at the end of the
			// past table.
			List<CellValue> pastList = this.libData.getListCellValueAt(i, this.libData.getPastCellValues());
			if(pastList == null){
				pastList = new ArrayList<CellValue>();
				this.libData.getPastCellValues().add(pastList);
			}
			// A null current row leaves the past row empty.
			if(list != null){
				for(int j = 0 ; j < list.size() ; j++){
					CellValue cell = list.get(j);
					CellValue pastCell = this.libData.getCellValueAt(i, j, this.libData.getPastCellValues());
					// An existing past cell is updated in place; a missing one is appended.
					if(cell != null){
						if(pastCell ==null){
							pastCell = new CellValue();
							pastList.add(pastCell);
						}
						pastCell.setValue(cell.getValue());
						pastCell.setModifiedValue(cell.getModifiedValue());
					}else{
						// A null current cell adds a null entry to the past row.
						pastCell = null;
						pastList.add(null);
					}
				}
			}
		}		
	}
	
	public List<ReportInfoCell> getRepInfoData() {

		return libData.getRepInfoDatas();
	}
	
	// Builds the sub-organization summary. Each sub-organization's data is read into a fresh
	// libData and folded cell by cell with summary; averages and rules are then applied, and with
	// useExcel the session workbook is re-executed and its formula cells are read back. Finally
	// every cell is formatted. The saved organization, flag, audit and libData are put back in the
	// finally block even on failure.
	public List<ReportCell> getSummaryData(boolean useExcel) {
		List<ReportCell> thisOrgCells = new ArrayList<ReportCell>();
		if(useExcel){
			// This organization's own values, read with edits cleared; the UNDO branch uses them
			// by index, so they must line up with the summary result.
			thisOrgCells = getDataInternal(true , false,true);
		}else{
			thisOrgCells = getDataInternal(true , false,false);
		}
		// Returns before anything is swapped, so libData stays in the plain data view and opStatus
		// is unchanged.
		List<String> subOrgList = this.report.getSubOrganizations();
		if(subOrgList == null){
			return null;
		}
		// The summary view is set on this organization's libData, which the finally block puts
		// back.
		libData.setDataStatus(MetricLibraryData.DataStatus.SUMMARY);
		// Everything the loop changes on the report is saved first so the finally block can
		// restore it.
		String currentOrg = this.report.getOrganizationParam();	
		String currentSummaryFlag = this.report.getSummaryFlag();
		ManageAudit currentManageAudit = this.report.getManageAudit();
		MetricLibraryData currentOrgLibData = this.libData;		
		List<ReportCell> result = new ArrayList<ReportCell>();
		try{
			// Sized from the current template's grid, rows by the width of row 0; for example 10
			// rows of 6 cells give a 10×6 array. updateArrayData ignores positions outside it.
			Object[][] dataGrid = new Object[this.report.getCurrentTemplate().grid.size()][this.report.getCurrentTemplate().grid.size() == 0 ? 0 : this.report.getCurrentTemplate().grid.get(0).size()];
			for (String subOrg : subOrgList) {
				// Each sub-organization gets a new MetricLibraryData, so its values never mix with
				// this organization's cached data.
				this.libData = new MetricLibraryData(this);//切换libdata,切换数据
				// An audited placeholder and the "default" flag are set so that each
				// sub-organization's data is read as audited data.
				ManageAudit tempManageAudit = new ManageAudit();
				tempManageAudit.setOperation(ManageAuditStatus.AUDIT);
				this.report.setManageAudit(tempManageAudit);
				this.report.setOrganizationParam(subOrg);
				// After the loop this.libData is the last sub-organization's instance, so the
				// executor and the updateCellValue calls below act on it until the finally block
				// restores the original.
				this.report.setSummaryFlag("default");
				
				List<ReportCell> subOrgCells = getDataInternal(true , false , useExcel);

				// The first call seeds result with one NaN cell per position; later calls combine
				// by list index.
				summary(result, subOrgCells);
			}
			// Rules are evaluated against the summed values now held in libData.
			RuleExecutor executor = new RuleExecutor(this.getMetricLibraryData() , this);
			for (int i = 0; i < result.size(); i++) {
				ReportCell cell = result.get(i);
				// gridAttr must cover every result cell; cells without attributes keep their
				// folded value and are not written back to libData here.
				CellAttribute attr = this.gridAttr.get(cell.getRow()).get(cell.getColumn());
				if(attr != null){
					SummaryInfo summaryInfo = attr.getSummaryInfo();
					int rowIndex = cell.getRow();
					int colIndex = cell.getColumn();
					// The cell is reset to 0 first, so a rule evaluated below does not read this
					// cell's own summed value.
					libData.updateCellValue(rowIndex, colIndex,0);
					SummaryInfoType summaryInfoType = SummaryInfoType.SUM;
					if (summaryInfo != null) {
						summaryInfoType = summaryInfo.getSumType();
					}
					// A cell without a SummaryInfo is treated as SUM.
					switch (summaryInfoType) {
					case UNDO:
						// UNDO means the value is not summed: a bound data-area cell with a rule
						// is recalculated, and any other UNDO cell takes this organization's own
						// value at the same index.
						RuleBO rule = libData.getRule(rowIndex, colIndex);
						Object nodeValue = Double.NaN;
						if (rule != null){
							CellBinding binding = attr.getCellBinding();
							if(binding != null && attr.isDataArea()){
								String metric = binding.getMetric();
								String attribute = binding.getAttribute();
								Object tempValue = executor.executeCalculateRule(rule, metric, attribute ,null , false);
								if(tempValue instanceof Number){
									nodeValue = ((Number)tempValue).doubleValue();
								}else{
									nodeValue = tempValue;
								}
							}
						}else {
							// With no rule, UNDO copies this organization's value, relying on
							// thisOrgCells having the same order as result.
							Object tempValue = thisOrgCells.get(i).getValue();
							if (tempValue instanceof Double) {
								nodeValue = ((Double)tempValue).doubleValue();
							}else{
								nodeValue = tempValue;
							}
						}
						// libData stores 0 instead of NaN, while the cell keeps NaN so it can
						// display as empty.
						if (nodeValue instanceof Number && Double.isNaN(((Number)nodeValue).doubleValue())) {
							libData.updateCellValue(rowIndex, colIndex,0);
						} else {
							libData.updateCellValue(rowIndex, colIndex,nodeValue);
						}						
						// updateArrayData turns a NaN Double into 0.0 for the dynamic-dimension
						// data.
						updateArrayData(dataGrid, rowIndex, colIndex, nodeValue);
						cell.setValue(nodeValue);
						break;
					// summary accumulated a plain sum for AVG cells; it is divided here by the
					// count of all sub-organizations. Organizations without a value still count,
					// so values 10, NaN and 20 give 30 / 3 = 10.
					case AVG:	
						double avgValue = Double.NaN;
						// An empty sub-organization list leaves the average NaN instead of
						// dividing by zero.
						if (subOrgList.size() > 0) {
							double sumValue = cell.getValue() instanceof Double ? ((Double)(cell.getValue())).doubleValue() : Double.NaN;
							if (!Double.isNaN(sumValue)) {
								avgValue = sumValue / subOrgList.size();
							}
						}
						libData.updateCellValue(rowIndex, colIndex, avgValue);
						cell.setValue(avgValue);
						updateArrayData(dataGrid, rowIndex, colIndex, avgValue);		
						break;
					// SUM, MAX and MIN were already completed by summary, so only the write-back
					// remains.
					default:
						// 其他(最大,最小,总和)都不需要特殊处理了
						libData.updateCellValue(rowIndex, colIndex, cell.getValue());
						updateArrayData(dataGrid, rowIndex, colIndex, cell.getValue());
						break;
					}
				}
			}
			// Second pass, after every cell holds its summed value, so rules marked exeRule see
			// the finished sums of the cells they refer to.
			for (int i = 0; i < result.size(); i++) {
				ReportCell cell = result.get(i);
				CellAttribute attr = this.gridAttr.get(cell.getRow()).get(cell.getColumn());
				if(attr != null){
					SummaryInfo summaryInfo = attr.getSummaryInfo();
					int rowIndex = cell.getRow();
					int colIndex = cell.getColumn();
					// exeRule cells are recalculated even when their summary type already set a
					// value; the rule result replaces it.
					if (summaryInfo != null && summaryInfo.isExeRule()) {
						RuleBO rule = libData.getRule(rowIndex, colIndex);
						// A rule result that is not a Number is treated as NaN, then stored as 0
						// in libData.
						double nodeValue = Double.NaN;
						if (rule != null){
							CellBinding binding = attr.getCellBinding();
							if(binding != null && attr.isDataArea()){
								String metric = binding.getMetric();
								String attribute = binding.getAttribute();
								Object tempValue = executor.executeCalculateRule(rule, metric, attribute ,null , false);
								if(tempValue instanceof Number){
									nodeValue = ((Number)tempValue).doubleValue();
								}
							}
							// Same NaN-to-zero storage as in the UNDO branch.
							if (Double.isNaN(nodeValue)) {
								libData.updateCellValue(rowIndex, colIndex,0);
							} else {
								libData.updateCellValue(rowIndex, colIndex,nodeValue);
							}
							updateArrayData(dataGrid, rowIndex, colIndex, nodeValue);
							cell.setValue(nodeValue);
						}
					}
				}
			}
			
			// book stays null without the workbook path, and defined formats below then receive
			// null.
			WorkBook book = null;
			// The session entry for this report's client id must exist; its executed report is
			// reset and fetched again.
			if(useExcel){
				Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
				SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(this.report.getClientId()) ;
				// Clearing first makes getExecutedReport produce the report afresh rather than
				// return the one cached from the last run.
				sessionIDInfor.clearExecutedReport();		
				book = (WorkBook)sessionIDInfor.getExecutedReport();
				
				int cellCount = book.getCellElementCount();
				for (int i = 0; i < cellCount; i++) {
					CellElement element = book.getCellElement(i);
					// Only cells within the template's row range are adjusted, so rows added by
					// earlier expansion are left alone.
					if(element.getRow() < this.report.getCurrentTemplate().grid.size()){
						// Column 0 cells only get an expand attribute when missing; their settings
						// are kept.
						if (element.getColumn() == 0) {
							CellExpandAttr expandAttr = element.getCellExpandAttr();
							if(expandAttr == null){
								expandAttr = new CellExpandAttr();
								element.setCellExpandAttr(expandAttr);
							}
						}else{
							// A non-first-column cell whose row starts with a dynamic dimension is
							// tied to the first row of that dimension run.
							int dynamicDimIndex = element.getRow();
							ICellObject obj = null;
							if(this.report.getCurrentTemplate().grid.size() > dynamicDimIndex){
								List<ICellObject> rowObj = this.report.getCurrentTemplate().grid.get(dynamicDimIndex);
								if(rowObj.size() > 0){
									obj = rowObj.get(0);
								}
							}
							// Whether a row is dynamic is decided by the object in its first
							// column only.
							if(obj instanceof DynamicDim){
								CellExpandAttr expandAttr = element.getCellExpandAttr();
								if(expandAttr == null){
									expandAttr = new CellExpandAttr();
									element.setCellExpandAttr(expandAttr);
								}
								// 找到动态维度最上层的列
								while(dynamicDimIndex >= 0 && this.report.getCurrentTemplate().grid.get(dynamicDimIndex--).get(0) instanceof DynamicDim);
								// The walk decrements once past the last dynamic row it checks and
								// once more on the failing check, so +2 gives the run's first row.
								// Example: rows 3 to 5 dynamic, row 2 not, cell in row 5: the
								// index ends at 1, and 1+2=3.
								expandAttr.setLeftParentColumnRow(new ColumnRow(0,dynamicDimIndex + 2));
							}
						}
					}
				}
				// The first report of the book is itself a workbook; its first report is a
				// WorkSheet or an ExWorkSheet wrapping one.
				WorkBook b = (WorkBook)book.getReport(0);
				WorkSheet s = null;
				// Both forms are handled so the executor always gets a plain WorkSheet.
				if(b.getReport(0) instanceof WorkSheet){
					s = (WorkSheet)b.getReport(0);
				}else{
					s = ((ExWorkSheet)b.getReport(0)).getWorkSheet();
				}
				// The sheet is run again with the observer fed dataGrid, so the dynamic dimensions
				// expand with the summed values, and the result replaces the first report.
				Calculator calculator = new Calculator(s , s.getWorkBook());
				SheetExecuter linearExecuter = new SheetExecuter(s, new HashMap(), calculator);
				// The observer receives the same array the passes above filled, after NaN became
				// 0.0.
				linearExecuter.setObserver(new DynamicDimObserver(book , dataGrid));
				b.setReport(0, linearExecuter.execute());
				// Unless a cell was edited since the last run, the session copies its previous
				// report cell list; an edit only resets the flag.
				if(!this.isModify()){			
					sessionIDInfor.copyPreviousReportCellList();					
				}else{
					this.setModify(false);
				}
				
				// Counted again because the run may have changed the number of cells.
				int cellCount1 = book.getCellElementCount();
				for (int i = 0; i < cellCount1; i++) {
					CellElement element = book.getCellElement(i);
					Object value = element.getValue();
					// Only formula cells are read back, taking the computed result.
					if (value instanceof Formula) {
						Formula f = (Formula)value;
	
						// Matched by position; a cell not found in result gets a new ReportCell
						// object.
						ReportCell cell = getReportCell(result, element.getColumn(), element.getRow());
						if(cell == null){
							cell = new ReportCell();
						}
						cell.setRow(element.getRow());
						cell.setColumn(element.getColumn());
						
						Object doubleValue = Double.NaN;						
						boolean isDouble = false;
						// isDouble marks numeric results, which are rounded below; others are
						// passed through with toString as display.
						if(f.getResult() instanceof Number){
							doubleValue = ((Number)f.getResult()).doubleValue();
							isDouble = true;
						}else{
							doubleValue = f.getResult();
						}
						// Formula cells always use the "#,##0.00" default format; scale stays 1.0
						// here.
						DecimalFormat format = defaultFormat;
						double scale = 1.0;			
						CellAttribute attr = null;
						if(element.getRow() < this.report.getCurrentTemplate().gridAttr.size()){
							List<CellAttribute>	rowAttr = this.report.getCurrentTemplate().gridAttr.get(element.getRow());
							if(element.getColumn() < rowAttr.size()){
								attr = rowAttr.get(element.getColumn());
								// Only data-area cells within the current template's attribute
								// table take the formula result.
								if (attr != null && attr.isDataArea()) {
									
									if(isDouble){
										//取小数后2位
										double tempValue = (Double)doubleValue;
										// NaN is kept as is because BigDecimal.valueOf cannot take
										// NaN.
										if(Double.isNaN(tempValue)){
											cell.setValue(tempValue);
										}else{
											// Rounded half up to two places, for example 12.345
											// becomes 12.35, and the display reads 12.35 with
											// grouping, as in 1,234.50 for 1234.5.
											BigDecimal decimal = BigDecimal.valueOf(tempValue);
											decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
											cell.setValue(decimal.doubleValue());
										}
										
										// A NaN value shows as an empty string.
										if(Double.isNaN((Double)cell.getValue())){
											cell.setDisplayValue("");
										}else{
											cell.setDisplayValue(format.format(((Double)cell.getValue()).doubleValue() * scale));
										}										
									}else{
										// A non-numeric formula result is shown through its
										// toString.
										cell.setValue(doubleValue);
										cell.setDisplayValue(doubleValue.toString());
									}
								}
							}
						}					
					}
				}
			} 
			// Final display pass over every summary cell, using the cell's own format and scale;
			// tempValue may be replaced by a defined format's judged value or by the scaled value.
			for (ReportCell cell : result) {	
				CellAttribute attr = this.gridAttr.get(cell.getRow()).get(cell.getColumn()) ;
				Format format = null;
				double scale = 1.0;
				// Without an attribute or format, scale stays 1.0 and format stays null.
				if (attr != null && attr.getFormat() != null) {
					format = this.libData.getFormat(attr.getFormat());
					scale = attr.getFormat().getScale();
				}
				
				// Each cell's value must be non-null here, since its toString is the starting
				// display.
				Object tempValue = cell.getValue();
				String displayValue = tempValue.toString();

				//自定义公式处理，自定义公式可以显示一些提示字符
				ReportCellData cellData = new ReportCellData();
				cellData.setRow(cell.getRow());
				cellData.setColumn(cell.getColumn());
				cellData.setValue(tempValue);
				// Defined formats get the cell, the workbook (null without useExcel) and the
				// report parameters; NaN shows as empty before the format is consulted.
				if(format != null && format instanceof AbstractDefinedFormat){
					Object value = cell.getValue();
					if(value instanceof Number && Double.isNaN(((Number)value).doubleValue())){
						displayValue = "";
					}else{
						AbstractDefinedFormat absFormat = (AbstractDefinedFormat)format;
						// A non-null judged value replaces the cell value, while the display comes
						// from format.
						Object obj = absFormat.judgeValue(cellData, book, this.report.getParameters());
						displayValue = absFormat.format(cellData, book, this.report.getParameters());
						if(obj != null){
							tempValue = obj;
						}
					}
				}else{
					// Only Double values are rounded and formatted; other values keep their
					// toString display.
					if (tempValue instanceof Double) {
						double doubleValue = (Double)tempValue;
						//修正因为浮点数运算导致的数据异常.
						double formatValue = libData.formatValue(cell.getRow(), cell.getColumn(), doubleValue);
						
						// NaN shows as empty; other values are scaled through BigDecimal, so a
						// formatted value of 0.125 with scale 100 becomes 12.5.
						if (!Double.isNaN(doubleValue)) {
							// This plain-string display is replaced below when a DecimalFormat
							// applies.
							displayValue = String.valueOf(BigDecimal.valueOf(formatValue).toPlainString());
							BigDecimal d = BigDecimal.valueOf(formatValue);
							// BigDecimal multiplication avoids binary rounding noise that double
							// multiplication would add.
							d = d.multiply(BigDecimal.valueOf(scale));
							doubleValue = d.doubleValue();
							// The scaled number replaces the cell value only when the report uses
							// scaled data; otherwise only the display is scaled.
							if(report.isUseScaleData()){
								tempValue = doubleValue;
							}

							// The DecimalFormat formats the scaled value.
							if (format != null && format instanceof DecimalFormat) {
								DecimalFormat decimalFormat = (DecimalFormat)format;
								displayValue = decimalFormat.format(doubleValue);
								/**
								 * 会计格式下值为0时显示为 " - "
								 */
								if(attr != null  && attr.getFormat() !=null	&& attr.getFormat().getClassName().equals(AccountFormat.class.getName())){
									// The zero test uses the unscaled formatted value, and the
									// positive prefix is kept in front of the dash.
									if(Double.compare(formatValue, 0.0) == 0){
										displayValue = decimalFormat.getPositivePrefix() + " - ";
									}
								}
									
							}
						} else {
							// NaN shows as an empty string.
							displayValue = "";
						}
					}
				}
				cell.setValue(tempValue);
				cell.setDisplayValue(displayValue);
			}
	
		}finally{
			// Runs on success and on failure, so the report and this object get back their audit,
			// organization, libData and summary flag, and opStatus records the summary view in
			// either case.
			this.report.setManageAudit(currentManageAudit);	
			this.report.setOrganizationParam(currentOrg);		
			this.libData = currentOrgLibData;
			this.report.setSummaryFlag(currentSummaryFlag);
			this.setOpStatus(MetricLibraryData.DataStatus.SUMMARY);
		}
	
		return result;
	}
	
	// The session entry for this report's client id must exist, and its executed report is
	// returned without being reset.
	public WorkBook getWorkBook(){
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(this.report.getClientId()) ;
		WorkBook book = (WorkBook)sessionIDInfor.getExecutedReport();
		return book;
	}

	// Formats one numeric value for display in a cell. NaN and infinite values give "". With a
	// defined format the display comes from that format; with a DecimalFormat the value is scaled
	// first; with no format it is rounded half up to two places, for example 2.005 becomes "2.01".
	public String formatValue(int row,int column,double value){
		Format format = null;
		DataFormat dataFormat = null;
		// Both checks come first because BigDecimal.valueOf cannot take NaN or infinite values.
		if (!Double.isNaN(value) && !Double.isInfinite(value)) {
			String displayValue = String.valueOf(BigDecimal.valueOf(value).toPlainString());
			CellAttribute attr = this.gridAttr.get(row).get(column) ;
			// A cell with an attribute but no format takes the two-place rounding branch, the same
			// as a cell with no attribute.
			if (attr != null && (dataFormat=attr.getFormat()) != null) {
				format = this.libData.getFormat(dataFormat);
				// A defined format needs the session workbook, so this path needs the session
				// entry to exist.
				if(format != null && format instanceof AbstractDefinedFormat){
					ReportCellData cellData = new ReportCellData();
					cellData.setRow(row);
					cellData.setColumn(column);
					cellData.setValue(value);
					AbstractDefinedFormat absFormat = (AbstractDefinedFormat)format;
					WorkBook book = getWorkBook();
					displayValue = absFormat.format(cellData , book , this.report.getParameters());
				}else{
					// A DataFormat that gives some other Format kind, or no Format, keeps the
					// plain unscaled string.
					if (!Double.isNaN(value) && format != null && format instanceof DecimalFormat) {
						BigDecimal d = BigDecimal.valueOf(value);
						d = d.multiply(BigDecimal.valueOf(dataFormat.getScale()));
						value = d.doubleValue();
						displayValue = format.format(Double.valueOf(value));
					}
				}
			}else{			//无格式时保留两位小数
				// Always true here, since NaN was excluded above.
				if(!Double.isNaN(value)){
					BigDecimal result = BigDecimal.valueOf(value);
					result = result.setScale(2 , BigDecimal.ROUND_HALF_UP);
					value = result.doubleValue();
					displayValue = String.valueOf(BigDecimal.valueOf(value).toPlainString());
				}
				
			}
			return displayValue;
		}
		
		// Reached only for NaN or infinite input.
		return "";
	}

	/**
	 * 更新动态维度的数据
	 */
	private void updateArrayData(Object[][] dataGrid, int row, int col, Object value) {
		// Positions outside the array are ignored, so dynamic rows beyond the template size are
		// not written.
		if(dataGrid.length > row && dataGrid[row].length > col){
			// Only Double NaN becomes 0.0; other values, including non-Double numbers, are stored
			// unchanged.
			if(value instanceof Double){
				double doubleValue= ((Double)value).doubleValue();
				if(Double.isNaN(doubleValue)){
					dataGrid[row][col]  = 0.0;
				}else{
					dataGrid[row][col]  = doubleValue;
				}				
			}else{
				dataGrid[row][col]  = value;
			}

		}
	}	
	
	// Linear search for the first cell at the position; note that column comes before row in the
	// arguments. Returns null when none matches.
	public ReportCell getReportCell(List<ReportCell> reportCells ,int col, int row){
		ReportCell returnCell = null;		
		for(ReportCell cell : reportCells){
			if(cell.getColumn() == col && cell.getRow() == row){
				returnCell = cell;
				break;
			}
				
		}
		return returnCell;
	}
	// Same as getReportCell but searches from the end, so it returns the last matching cell; a
	// null list gives null.
	public ReportCell getDescReportCell(List<ReportCell> reportCells ,int col, int row){
		ReportCell returnCell = null;		
		if(reportCells != null){
			for(int i  = reportCells.size() - 1 ; i >= 0 ; i--){
				if(reportCells.get(i).getColumn() == col && reportCells.get(i).getRow() == row){
					returnCell = reportCells.get(i);
					break;
				}
			} 
		}
		return returnCell;
	}
	// Folds one sub-organization's cells into result by list index, so every call must pass cells
	// in the same order and at least as many; a shorter list makes get(i) throw. NaN stands for no
	// value: for SUM, 5 and NaN give 5, while NaN and NaN stay NaN.
	private void summary(List<ReportCell> result, List<ReportCell> subDatas) {
		// The first call creates NaN placeholders at each sub-cell's position so that every later
		// case has a value to combine.
		if(result.size() == 0){
			for (ReportCell subCell : subDatas) {
				ReportCell curCell = new ReportCell();
				curCell.setRow(subCell.getRow());
				curCell.setColumn(subCell.getColumn());
				curCell.setValue(Double.NaN);
				result.add(curCell);
			}
		}
		// Position is taken from the index, not from row and column.
		for (int i = 0; i < result.size(); i++) {
			ReportCell curCell = result.get(i);
			ReportCell subCell = subDatas.get(i);
			
			// Non-Double values on either side leave the current cell untouched.
			if (curCell.getValue() instanceof Double && subCell.getValue() instanceof Double) {
				double value = ((Double)curCell.getValue()).doubleValue();
				double subValue = ((Double)subCell.getValue()).doubleValue();
				// A cell without attributes keeps its current value, so it stays NaN from the
				// seeding.
				CellAttribute attr = this.gridAttr.get(curCell.getRow()).get(curCell.getColumn());
				if(attr != null){
					SummaryInfo summaryInfo = attr.getSummaryInfo();
	
					double cellValue = Double.NaN;
					SummaryInfoType summaryInfoType = SummaryInfoType.SUM;
					if (summaryInfo != null) {
						summaryInfoType = summaryInfo.getSumType();
					}
					int rowIndex = subCell.getRow();
					int colIndex = subCell.getColumn();
					switch (summaryInfoType) {
					// UNDO sets the cell to NaN here; getSummaryData later recalculates it or
					// fills in this organization's value.
					case UNDO:
						
						break;
					// AVG accumulates a sum exactly like SUM; getSummaryData divides by the
					// sub-organization count afterwards.
					case AVG:
						if(Double.isNaN(subValue)){
							cellValue = value;
						}else if (Double.isNaN(value)) {
							cellValue = subValue;
						}else{						
							// BigDecimal addition gives 0.1 + 0.2 = 0.3 instead of the double
							// result 0.30000000000000004.
							cellValue = BigDecimal.valueOf(subValue).add(BigDecimal.valueOf(value)).doubleValue();
						}
						break;
					case SUM:
						if(Double.isNaN(subValue)){
							cellValue = value;
						}else if (Double.isNaN(value)) {
							cellValue = subValue;
						}else{						
							cellValue = BigDecimal.valueOf(subValue).add(BigDecimal.valueOf(value)).doubleValue();
						}
						break;
					// MAX and MIN ignore NaN on either side, so a missing value never wins.
					case MAX:
						if(Double.isNaN(subValue)){
							cellValue = value;
						}else if (Double.isNaN(value)) {
							cellValue = subValue;
						}else{
							if(subValue > value){
								cellValue = subValue;
							}else{
								cellValue = value;
							}
						}
						break;
					case MIN:
						if(Double.isNaN(subValue)){
							cellValue = value;
						}else if (Double.isNaN(value)) {
							cellValue = subValue;
						}else{
							if(subValue < value){
								cellValue = subValue;
							}else{
								cellValue = value;
							}
						}
						break;
					// Any other summary type stops the fold with UNSUPPORT_ASSIGN.
					default:						
						throw new BOFException(ManageReportErrorCode.UNSUPPORT_ASSIGN);
					}
					// The combined value replaces the running value in place.
					curCell.setValue(cellValue);
				}
			}
		}		

	}
	// Lists sub-organizations whose audit record for this report's current currency, time and
	// interval, with the "default" flag, is missing or not AUDIT. Returns null when the report has
	// no sub-organization list.
	public List<SubOrgReportState> getUnAuditSubOrgList() {
		List<String> subOrgList= this.report.getSubOrganizations();
		List<SubOrgReportState> auditList = new ArrayList<SubOrgReportState>();
		if (subOrgList == null) {
			return null;
		}
		for (String subOrg : subOrgList) {
			// One DAO query per sub-organization.
			ManageAudit audit = ManageDAOFactory.getManageAuditDAO().getByInfo(this.report.getId(), subOrg, this.report.getCurrencyParam(), this.report.getTimeParam(), report.getIntervalParam(), "default");
			// A missing record counts as unaudited and is reported with a null operation.
			if(audit == null || !(audit.getOperation() == ManageAuditStatus.AUDIT)){
				SubOrgReportState state = new SubOrgReportState();
				if(audit == null){
					state.setOperation(null);
					state.setOrganizationId(subOrg);
				}else{
					state.setOperation(audit.getOperation());
					state.setOrganizationId(audit.getOrganizationId());
				}
				auditList.add(state);		
			}
		}
		return auditList;
	}

	// For each [column, row] coordinate, returns [metric "id name", attribute "id name", value]
	// from the original-data view with edits cleared. The cell values are cloned first and put
	// back at the end, so the caller's edits survive; libData is left in the ORIGINAL_DATA status.
	public ArrayList<ArrayList> getOriginalData(List<List<Integer>> ruleCoordinates) {
		MetricLibraryData libData = getMetricLibraryData();
		
		// The status switch lets getDataAt read original values instead of plain data.
		libData.setDataStatus(MetricLibraryData.DataStatus.ORIGINAL_DATA);
		// A deep copy, so clearModified below does not affect what is restored.
		List<List<CellValue>> oldCellDatas = libData.getCellValues();
		List<List<CellValue>> cloneCellDatas = new ArrayList<List<CellValue>>();
		for(List<CellValue> cellValues : oldCellDatas){
			List<CellValue> cloneCellValues = new ArrayList<CellValue>();
			for(CellValue cellValue : cellValues){
				if(cellValue != null){
					cloneCellValues.add(cellValue.clone());
				}else{
					cloneCellValues.add(null);
				}
			}
			cloneCellDatas.add(cloneCellValues);
		}
		
		// Edits are cleared so the reads show stored original values.
		libData.clearModified();
		ArrayList<ArrayList> ret = new ArrayList<ArrayList>();
		for (int i = 0; i < ruleCoordinates.size(); i++) {
			List<Integer> cr = ruleCoordinates.get(i);
			// Column first, then row, the same order as getCalcRules.
			int col = cr.get(0);
			int row = cr.get(1);
			
			// Passing true asks getDataAt for the original value.
			Object value = libData.getDataAt(row, col , true);
			ArrayList cellAttr = new ArrayList();
			CellAttribute attr = this.gridAttr.get(row).get(col);
			if (attr != null) {
				CellBinding binding = attr.getCellBinding();
				if (binding != null) {
					// Placeholders so the list always has three entries; the names fill in only
					// when found.
					cellAttr.add(""); // metric  id value
					cellAttr.add(""); // attrs id value
					// Numbers become display strings through formatValue, so a NaN becomes "".
					if (value instanceof Number) {
						double doubleValue = ((Number)value).doubleValue();
						value = formatValue(row, col, doubleValue);
					}
					cellAttr.add(value);
					
					String metricId = binding.getMetric();
					// getMetricById may run a database query when the id is the report's property
					// metric.
					Metric met = getMetricById(metricId);
					if (met != null) {
						cellAttr.set(0, metricId + " " + met.getName());
					}
					
					String attrId = binding.getAttribute();
					Attribute attribute = getAttributeById(attrId);
					if (attribute != null) {
						cellAttr.set(1, attrId + " " + attribute.getName());
					}
				}
			}
			// Every coordinate adds an entry; a cell without attributes or binding adds an empty
			// list, so positions match the input.
			ret.add(cellAttr);
		}
		
		// Restores the pre-call values, including edits.
		libData.setCellValues(cloneCellDatas);

		return ret;
	}
	
	// Original-data counterpart of getData: edits cleared, the zero display rule applied, and the
	// past-value snapshot refreshed.
	public List<ReportCell> getOriginalData() {
		List<ReportCell> result = getOriginalDataInternal(true);
		dealWithZeroNumber(result);
		/**
		 * 原始数据也要同步到过去的数值
		 */
		copyCellValues();
		
		this.setOpStatus(MetricLibraryData.DataStatus.ORIGINAL_DATA);
		
		return result;
	}
	
	// Always asks for formatted original data, whatever clearData is.
	public List<ReportCell> getOriginalDataInternal(boolean clearData) {
		if (clearData)
			libData.clearModified();
		libData.setDataStatus(MetricLibraryData.DataStatus.ORIGINAL_DATA);
		return libData.getDatas(true , true);
	}
	
	// Builds a detached cell carrying only the report-info value at that position.
	public ReportCell getRepInfo(int row, int column){
		ReportCell cell = new ReportCell();
		cell.setRow(row);
		cell.setColumn(column);
		cell.setRepInfoValue(libData.getRepInfoData(row, column));
		return cell;
	}
	
	// Resolves a metric id through grid: a plain Metric is returned as the grid object itself, a
	// repository ExtendMetric as a new Metric flagged extended, and a compo's metric as that
	// object. Otherwise, if the id equals the report property metric, its name is read from the
	// metric library table; anything else gives null. grid is read as is, without calling parse.
	public Metric getMetricById(String metricId) {
		for (List<ICellObject> row : this.grid) {
			for (ICellObject cell : row) {
				if (cell instanceof Metric) {
					if (cell.getId().equals(metricId)) {
						return (Metric)cell;
					}
				} else if (cell instanceof ExtendMetric) {
					if (cell.getId().equals(metricId)) {
						Metric metric = new Metric();
						metric.setId(metricId);
						metric.setName(cell.getName());
						metric.setAlias(((ExtendMetric)cell).getAlias());
						metric.setExtendMetric(true);
						return metric;
					}
				}else if(cell instanceof Compo){
					// Only a compo's plain metric matches here; its extended metric is handled by
					// getExtMetricById.
					Compo compo = (Compo)cell;
					if(compo.getMetric() != null){
						if(compo.getMetric().getId().equals(metricId)){
							return compo.getMetric();
						}
					}
				}
			}
		}
		
		// The report property metric is not in the grid, so its name comes from the library's
		// metric table.
		if (metricId != null && metricId.equals(this.report.getReportProperty().getMetric())) {
			Metric metric = new Metric();
			metric.setId(metricId);
			StringBuilder buff = new StringBuilder();
			// Table, schema and column names come from the library info; the id itself is bound as
			// a statement parameter.
			buff.append("select ").append(libData.info.getMetricNameField()).append(" from ");
			if(!StringUtil.isNullOrEmpty(libData.info.getSchema())){
				buff.append(libData.info.getSchema()).append('.');
			}
			buff.append(libData.info.getMetricTable()).append(" where ").append(libData.info.getMetricIdField());
			buff.append("=?");
			// The query runs on the data source named by the library id.
			GridData data = SQLExecutor.executePrepareStatement(libData.info.getId(), buff.toString(), new Object[]{metricId});
			// The first row's first column gives the name; with no row the id is used as the name.
			if(data.getRowsCount() >= 1){
				metric.setName(data.get(0, 0).getDisplayValue());
			}else{
				metric.setName(metricId);
			}
			return metric;
		}
		return null;
	}
	
	// Attribute counterpart of getMetricById, with the same order of checks and the library
	// attribute table used for the report property attribute.
	public Attribute getAttributeById(String attrId) {
		for (List<ICellObject> row : this.grid) {
			for (ICellObject cell : row) {
				if (cell instanceof Attribute) {
					if (cell.getId().equals(attrId)) {
						return (Attribute)cell;
					}
				} else if (cell instanceof ExtendAttribute) {
					if (cell.getId().equals(attrId)) {
						Attribute attr = new Attribute();
						attr.setId(attrId);
						attr.setName(cell.getName());
						attr.setAlias(((ExtendAttribute)cell).getAlias());
						attr.setExtendAttribute(true);
						return attr;
					}
				}else if(cell instanceof Compo){
					Compo compo = (Compo)cell;
					if(compo.getAttribute() != null){
						if(compo.getAttribute().getId().equals(attrId)){
							return compo.getAttribute();
						}
					}
				}
			}
		}
		// The id is compared with the attribute code field of the attribute table.
		if (attrId!=null && attrId.equals(this.report.getReportProperty().getAttribute())) {
			Attribute attriubte = new Attribute();
			attriubte.setId(attrId);
			StringBuilder buff = new StringBuilder();
			buff.append("select ").append(libData.info.getAttributeNameField()).append(" from ");
			if(!StringUtil.isNullOrEmpty(libData.info.getSchema())){
				buff.append(libData.info.getSchema()).append('.');
			}
			buff.append(libData.info.getAttributeTable()).append(" where ").append(libData.info.getAttributeCodeField());
			buff.append("=?");
			GridData data = SQLExecutor.executePrepareStatement(libData.info.getId(), buff.toString(), new Object[]{attrId});
			if(data.getRowsCount() >= 1){
				attriubte.setName(data.get(0, 0).getDisplayValue());
			}else{
				attriubte.setName(attrId);
			}
			return attriubte;
		}
		return null;
	}
	// Returns a grid ExtendMetric itself, or a new repository ExtendMetric copied from a compo's
	// extended metric, since the compo holds the other ExtendMetric class; null when nothing
	// matches.
	public ExtendMetric getExtMetricById(String extMetricId) {
		for (List<ICellObject> row : this.grid) {
			for (ICellObject cell : row) {
				if (cell instanceof ExtendMetric) {
					if (cell.getId().equals(extMetricId)) {
						return (ExtendMetric)cell;
					}
				}else if(cell instanceof Compo){
					Compo compo = (Compo)cell;
					if(compo.getExtendMetric() != null){
						if(compo.getExtendMetric().getId().equals(extMetricId)){
							// Id, name, alias and description are copied into a new object.
							ExtendMetric extendmetric = new ExtendMetric();
							extendmetric.setId(compo.getExtendMetric().getId());
							extendmetric.setName(compo.getExtendMetric().getName());
							extendmetric.setAlias(compo.getExtendMetric().getAlias());
							extendmetric.setDesc(compo.getExtendMetric().getDesc());
							return extendmetric;
						}
					}
				}
			}
		}
		return null;
	}
	
	// Attribute counterpart of getExtMetricById, copying a compo's extended attribute into the
	// repository class.
	public ExtendAttribute getExtAttributeById(String extAttrId) {
		for (List<ICellObject> row : this.grid) {
			for (ICellObject cell : row) {
				if (cell instanceof ExtendAttribute) {
					if (cell.getId().equals(extAttrId)) {
						return (ExtendAttribute)cell;
					}
				}else if(cell instanceof Compo){
					Compo compo = (Compo)cell;
					if(compo.getExtendAttribute() != null){
						if(compo.getExtendAttribute().getId().equals(extAttrId)){
							ExtendAttribute extendAttribute = new ExtendAttribute();
							extendAttribute.setId(compo.getExtendAttribute().getId());
							extendAttribute.setName(compo.getExtendAttribute().getName());
							extendAttribute.setAlias(compo.getExtendAttribute().getAlias());
							extendAttribute.setDesc(compo.getExtendAttribute().getDesc());
							return extendAttribute;
						}
					}
				}
			}
		}
		return null;
	}

	// Parses rule content into descriptions and fills in display names for each referenced report,
	// metric and attribute. References without a report resolve against this template; named
	// reports are opened to read their current template; GlobalReport references use the service's
	// global metric and attribute lists. The temporary Rule is never staged or saved.
	public List<RuleDesc> getRuleDesc(String metric, String attr, String content) {		
		Rule rule = new Rule();
		rule.setMetric(metric);
		rule.setAttribute(attr);
		rule.setContent(content);
		RuleBO ruleBO = new RuleBO(rule);
		// Each desc names at most one report, metric and attribute, and the loop fills their
		// aliases and names.
		List<RuleDesc> descList = RuleDescParser.getInstance().describeWithRule(ruleBO);
		for (int i = 0; i < descList.size(); i++) {
			RuleDesc desc = descList.get(i);
			String reportName = null;
			String metricName = null;
			String attrName = null;
			String metricAlias = null;
			String attrAlias = null;
			// GlobalReport is matched without regard to case and handled at the end of the loop.
			if (desc.getReport() != null && !desc.getReport().equalsIgnoreCase("GlobalReport")) {
				ManageReport report = ManageDAOFactory.getManageReportDAO().getByName(desc.getReport());
				// A report name that cannot be found stops description with REPORT_NOT_FOUND and
				// the name as detail.
				if (report == null) {
					throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(desc.getReport());
				}
				reportName = (report.getAlias() != null && !report.getAlias().equals("")) ? report.getAlias() : report.getName();
				desc.setReportAlias(reportName);
			}
			//如果是当前报表
			if (desc.getMetric() != null && (desc.getReport() == null || !desc.getReport().equalsIgnoreCase("GlobalReport"))) {
				// For a desc without a report, this template's metrics are tried first, then its
				// extended metrics; when neither matches, the fallback below searches this
				// template again and leaves the names unset.
				if (getMetricById(desc.getMetric()) != null && desc.getReport() == null) {
					metricName = this.getMetricById(desc.getMetric()).getName();
					metricAlias = this.getMetricById(desc.getMetric()).getAlias();
					desc.setMetricAlias(StringUtil.isNullOrEmpty(metricAlias) ? metricName : metricAlias);
					desc.setMetricName(metricName);
				} else if (getExtMetricById(desc.getMetric()) != null && desc.getReport() == null) {
						metricName = this.getExtMetricById(desc.getMetric()).getName();
						metricAlias = this.getExtMetricById(desc.getMetric()).getAlias();
						desc.setMetricName(metricName);
						desc.setMetricAlias(StringUtil.isNullOrEmpty(metricAlias) ? metricName : metricAlias);
					}else {
						// For a desc that names a report, that report is opened to read its
						// current template and is closed again by client id.
						ReportTemplateBO template;
						if (desc.getReport() != null) {//指定方案
							// The report is opened by its name.
							ManageReportBO report = ManageReportService.getInstance().openMetricReportByName(desc.getReport());
							template = report.getCurrentTemplate();
							ManageReportService.getInstance().closeMetricReport(report.getClientId());
						} else {
							template = this;
						}
						// Plain metrics are tried before extended metrics in the chosen template.
						Metric met = template.getMetricById(desc.getMetric());
						if (met != null) {
							desc.setMetricName(met.getName());
							desc.setMetricAlias(StringUtil.isNullOrEmpty(met.getAlias()) ? met.getName() : met.getAlias());
						}else{
							ExtendMetric extMet = template.getExtMetricById(desc.getMetric());
							if(extMet!=null){
								desc.setMetricName(extMet.getName());
								desc.setMetricAlias(StringUtil.isNullOrEmpty(extMet.getAlias()) ? extMet.getName() : extMet.getAlias());
							}
						}
					}
			}																												
			// Attribute names follow the same order as metrics: this template's attribute, then
			// its extended attribute, then the named report's template.
			if (desc.getAttribute() != null && (desc.getReport() == null || !desc.getReport().equalsIgnoreCase("GlobalReport"))) {
				// Each getAttributeById call may query the attribute table when the id is the
				// report property attribute.
				if (getAttributeById(desc.getAttribute()) != null && desc.getReport() == null) {
					attrName = this.getAttributeById(desc.getAttribute()).getName();
					attrAlias = this.getAttributeById(desc.getAttribute()).getAlias();
					desc.setAttributeName(attrName);
					desc.setAttrAlias(StringUtil.isNullOrEmpty(attrAlias) ? attrName : attrAlias);
				} else if (getExtAttributeById(desc.getAttribute()) != null && desc.getReport() == null) {
						attrName =this.getExtAttributeById(desc.getAttribute()).getName();
						attrAlias = this.getExtAttributeById(desc.getAttribute()).getAlias();
						
						desc.setAttributeName(attrName);
						desc.setAttrAlias(StringUtil.isNullOrEmpty(attrAlias) ? attrName : attrAlias);
					}else {
						// A named report is opened and closed again, as for metrics.
						ReportTemplateBO template;
						if (desc.getReport() != null) {
							ManageReportBO report = ManageReportService.getInstance().openMetricReportByName(desc.getReport());
							template = report.getCurrentTemplate();
							ManageReportService.getInstance().closeMetricReport(report.getClientId());
						} else {
							template = this;
						}
						Attribute attribute = template.getAttributeById(desc.getAttribute());
					if(attribute != null){
						desc.setAttributeName(attribute.getName());
						desc.setAttrAlias(StringUtil.isNullOrEmpty(attribute.getAlias()) ? attribute.getName() : attribute.getAlias());
					}else{
						ExtendAttribute extAttr = template.getExtAttributeById(desc.getAttribute());
						if(extAttr!=null){
							desc.setAttributeName(extAttr.getName());
							desc.setAttrAlias(StringUtil.isNullOrEmpty(extAttr.getAlias()) ? extAttr.getName() : extAttr.getAlias());
						}
						
					}
					}
					
			}
			// GlobalReport references get the alias "全局报表" (global report) and take both name and
			// alias from the first matching entry in the service's full lists.
			if (desc.getReport() != null && desc.getReport().equalsIgnoreCase("GlobalReport")) {
				// An unmatched id leaves the metric or attribute names unset.
				desc.setReportAlias("全局报表");
				if (desc.getAttribute() != null)
					for (Attribute attribute : ManageReportService.getInstance().getAllAttributes()) {
						if(attribute.getId().equals(desc.getAttribute())){
							desc.setAttrAlias(attribute.getName());
							desc.setAttributeName(attribute.getName());
							break;
						}
					}
				if (desc.getMetric() != null)
					for (Metric metrics : ManageReportService.getInstance().getAllMetrics()) {
						if(metrics.getId().equals(desc.getMetric())){
							desc.setMetricAlias(metrics.getName());
							desc.setMetricName(metrics.getName());
							break;
						}
					}
			}
			
		}
		return descList;
	}

	// Writes one edited value and returns the refreshed cells of the active view: the full data
	// list for DATA and ORIGINAL_DATA, only the edited cell for SUMMARY, and null for any other
	// status. Numbers become Double, so an Integer 5 is stored as 5.0.
	public List<ReportCell> updateCellValue(int row , int column, Object value) {
		List<ReportCell> result = null;
		// Storing all numbers as Double keeps the instanceof Double checks elsewhere working.
		if(value instanceof Number){
			value = ((Number)value).doubleValue();
		}
		getMetricLibraryData().updateCellValue(row, column, value);
		// getSummaryData reads this flag to choose between copying and clearing the session cell
		// list.
		isModify = true;
		// The status chosen by the last getData, getOriginalData or getSummaryData decides how to
		// re-read.
		switch (libData.getDataStatus()) {
		case DATA:
			result = getDataInternal(false);
			break;
		case ORIGINAL_DATA:
			result = getOriginalDataInternal(false);
			break;
		case SUMMARY:			
			// In the summary view only the edited cell is reformatted and pushed into the session
			// workbook.
			result = getUpdateSummaryData(row, column, value);
			break;
		// Any other status gives no result, and the zero display rule is skipped.
		default:
			break;
		}
		// The zero display rule is applied to the returned cells.
		if(result != null){
			this.dealWithZeroNumber(result);
		}
		return result;
	}

	// Returns the edited summary cell, formatted, and writes its unscaled value into the matching
	// cell of the session's executed workbook. The value must be non-null, because its toString is
	// the first display.
	public List<ReportCell> getUpdateSummaryData(int row, int column, Object value) {
		List<ReportCell> result = new ArrayList<ReportCell>();
		ReportCell cell = new ReportCell();
		if(value instanceof Number){
			value = ((Number)value).doubleValue();
		}
		cell.setValue(value);
		cell.setDisplayValue(value.toString());
		cell.setRow(row);
		cell.setColumn(column);
		// formatReportCell may replace the value with a defined format's judged value.
		formatReportCell(row , column , cell);
		result.add(cell);

		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(this.report.getClientId()) ;
		WorkBook book = (WorkBook)sessionIDInfor.getExecutedReport();	
		// Workbook cells are looked up by column and then row.
		CellElement cellElement = book.getCellElement(column, row);
		if(cellElement != null){
			CellAttribute attr = this.gridAttr.get(row).get(column);
			if(attr != null){
				DataFormat format = attr.getFormat();
				// The format scale is divided out so the workbook holds the raw figure; for
				// example a shown 12.5 with scale 100 is stored as 0.125.
				if(format != null && value instanceof Number){
					double scale = format.getScale();
					double doubleValue = ((Number)value).doubleValue();
					// The scaled value is taken from the value given, not from the cell after
					// formatReportCell.
					if(!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue)){
						value = doubleValue/scale;
					}else{
						// NaN or infinite input is stored as positive infinity.
						value = Double.POSITIVE_INFINITY;
					}
				}
				cellElement.setValue(value);			
			}
		}
		
		return result;
	}
	
	// Writes a report-info value under its key and returns the refreshed cell for that position.
	public ReportCell updateRepInfoCoordinateValue(int row ,int column ,String value ,String key){ 
		getMetricLibraryData().updateRepInfopositionValue(row, column, value, key);
		return getRepInfo(row , column);
	}
	
	// Grouped with two decimals, for example 1234.5 gives "1,234.50"; used for formula cells read
	// back in getSummaryData.
	private DecimalFormat defaultFormat = new DecimalFormat("#,##0.00");
	
	// Sets the display of one cell from its attribute's format; unlike formatValue no scale is
	// applied here. Non-Double values without a defined format keep the display set by the caller.
	private void formatReportCell(int row , int column , ReportCell cell){
		CellAttribute attr = this.gridAttr.get(row).get(column) ;			
		DataFormat dataFormat = null;
		if(attr != null){
			dataFormat = attr.getFormat();
		}
		Format format = null;
		if (dataFormat != null) {
			format = this.libData.getFormat(dataFormat);
		}
		String displayValue = cell.getDisplayValue();
		// A defined format gets the session workbook, so the session entry must exist.
		if(format != null && format instanceof AbstractDefinedFormat){
			WorkBook book = getWorkBook();
			ReportCellData cellData = new ReportCellData();
			cellData.setRow(row);
			cellData.setColumn(column);
			cellData.setValue(cell.getValue());
			AbstractDefinedFormat absFormat = (AbstractDefinedFormat)format;
			Object value = cell.getValue();
			if(value instanceof Number && Double.isNaN(((Number)value).doubleValue())){
				displayValue = "";
			}else{
				displayValue = absFormat.format(cellData,book , this.report.getParameters());
				Object obj = absFormat.judgeValue(cellData, book, this.report.getParameters());
				if(obj != null){
					cell.setValue(obj);
				}
			}
		}else{
			// NaN shows as empty and returns at once.
			if(cell.getValue() instanceof Double){
				double doubleValue = (Double)cell.getValue();
				// The early return stops the display line at the end from running.
				if (Double.isNaN(doubleValue)) {
					cell.setDisplayValue("");
					return;
				}
				displayValue = String.valueOf(BigDecimal.valueOf(doubleValue).toPlainString());
				
				// Other Format kinds keep the plain string.
				if (format != null && format instanceof DecimalFormat) {
					displayValue = format.format(Double.valueOf(doubleValue));
				}					
			}
		}
		cell.setDisplayValue(displayValue);
	}
	
	// Reads one cell for each sub-organization, each through a fresh MetricLibraryData with the
	// organization switched, and formats it; the organization and libData are restored in finally.
	// The report must have a sub-organization list, since the loop cannot iterate null.
	public List<ReportCell> getSubOrganizationsDetailData(int row, int col) {
		List<String> subOrgList = this.report.getSubOrganizations();
		String currentOrg = this.report.getOrganizationParam();		
		MetricLibraryData currentOrgLibData = this.libData;		
		List<ReportCell> result = new ArrayList<ReportCell>();
		try{
			// Each sub-organization gives one ReportCell in list order.
			for (String subOrg : subOrgList) {
				ReportCell cell = new ReportCell();
				// A new data object per sub-organization stops cached values from crossing between
				// organizations.
				this.libData = new MetricLibraryData(this);//切换libdata,切换数据					
				this.report.setOrganizationParam(subOrg);
				cell.setRow(row);
				cell.setColumn(col);
				// Passing false asks getDataAt for plain data, not original data.
				cell.setValue(libData.getDataAt(row , col,false));
				boolean isDouble = cell.getValue() instanceof Double;	
				DataFormat dataFormat = null;
				Format format = null;
				// With no attribute, format stays null and only the toString display applies.
				CellAttribute attr = this.gridAttr.get(row).get(col) ;
				if(attr != null){
					dataFormat = attr.getFormat();
					format = this.libData.getFormat(dataFormat);
				}
				//自定义公式的处理
				String displayValue =  cell.getValue().toString();
				if(format != null && format instanceof AbstractDefinedFormat){
					WorkBook book = getWorkBook();
					ReportCellData cellData = new ReportCellData();
					cellData.setRow(row);
					cellData.setColumn(col);
					cellData.setValue(cell.getValue());
					Object value = cell.getValue();
					if(value instanceof Number && Double.isNaN(((Number)value).doubleValue())){
						displayValue = "";
					}else{
						AbstractDefinedFormat absFormat = (AbstractDefinedFormat)format;
						displayValue = absFormat.format(cellData,book , this.report.getParameters());
						Object obj = absFormat.judgeValue(cellData, book, this.report.getParameters());
						if(obj != null){
							cell.setValue(obj);
						}
					}
					cell.setDisplayValue(displayValue);
				}else{
					// Doubles are shown as plain text or as DecimalFormat output multiplied by the
					// format scale; other values keep no display set here.
					if (isDouble) {
						double doubleValue= ((Double)cell.getValue()).doubleValue();
						if(Double.isNaN(doubleValue)){
							displayValue = "";
						}else{
							displayValue = String.valueOf(BigDecimal.valueOf(doubleValue).toPlainString());
						}
						
						// Scaling happens in double arithmetic here, unlike the BigDecimal scaling
						// in getSummaryData.
						if(format != null && !Double.isNaN(doubleValue) && format instanceof DecimalFormat){
							displayValue = format.format(Double.valueOf(doubleValue * dataFormat.getScale()));
						}
						cell.setDisplayValue(displayValue);
					}
				}							
				result.add(cell);				
			}
		}finally{
			// Only the organization and libData are switched in this method, so only they are
			// restored.
			this.report.setOrganizationParam(currentOrg);	
			this.libData = currentOrgLibData;
		}	
		return result;
		
	}
	
	public ReportWriteAttr getReportWriteAttr() {
		return this.reportWriteAttr;
	}

	// Drops everything libData has cached so the next read starts fresh with the new parameters.
	public void notifyParamChange(){
		this.libData.clearAllData();
	}
	
	public boolean isParsed(){
		return isParsed;
	}
	
	// null until parse has run at least once.
	public List<MetricCell> getMetricCellList(){
		return metricCellList;
	}

	public List<ReportCell> getCurrentDatas() {
		
		return libData.getCurrentDatas();
	}

	// Unsaved rules are dropped; persisted ones move to rulesToDelete and are deleted only by the
	// next update.
	public void deleteAllRules() {
		rulesToCreate.clear();
		Iterator<Rule> iter = rulesToUpdate.values().iterator();
		while (iter.hasNext()) {
			Rule rule = iter.next();
			rulesToDelete.put(rule.getId(), rule);
			iter.remove();
		}
	}
	
	// Distinct interval types of standalone ExtendTime cells; compo extended times are not
	// included, and the order follows the HashSet.
	public List<IntervalEnum> getExtendTimeTypeList(){
		Set<IntervalEnum> ett = new HashSet<IntervalEnum>();
		for (List<ICellObject> row : this.grid) {
			for (ICellObject cell : row) {
				if(cell instanceof ExtendTime){
					ExtendTime et = (ExtendTime) cell;
					ett.add(et.getExtendTimeType());
				}
			}
		}
		ArrayList<IntervalEnum> ettList = new ArrayList<IntervalEnum>();
		// Copied into an ArrayList to return a list.
		for(IntervalEnum etType : ett){
			ettList.add(etType);
		}
		return ettList;
	}
	
	/**
	 * 获得周期的类型，如果报表中没有附加周期则返回null
	 */
	public IntervalEnum getIntervalByExtendTime(){
		// Returns the first interval found in row-major order, a compo's extended time included;
		// later cells with other types are ignored.
		if(grid == null){
			return null;
		}
		for (List<ICellObject> cellList : this.grid) {
			for (ICellObject cell : cellList) {
				if(cell instanceof ExtendTime){
					return ((ExtendTime)cell).getExtendTimeType();
				}else if(cell instanceof Compo && ((Compo)cell).getExtendTime() != null){
					return ((Compo)cell).getExtendTime().getExtendTimeType();
				}
			}
		}
		return null;
	} 
	
	// Pairs the formatted data, original or plain as asked, with libData's dynamic dimensions.
	public DynamicReportDatas getDynamicReportDatas(boolean useOriginalDatas) {
		List<ReportCell> datas = this.libData.getDatas(useOriginalDatas,true);
		List<DynamicDim> dims = this.libData.getDynamicDims();
		return new DynamicReportDatas(dims, datas);
	}
	
	// Returns [row, column] pairs for bound data-area cells whose metric and attribute both match
	// a reference in the rule that points at this report. Each cell appears at most once, even
	// when several references match it.
	public ArrayList<ArrayList<Integer>> getCoordinatesByRule(String metric, String attr, String content) {
		// The descriptions come from getRuleDesc, so references to other reports are resolved here
		// too.
		List<RuleDesc> descs = getRuleDesc(metric, attr, content);
		ArrayList<ArrayList<Integer>> ret = new ArrayList<ArrayList<Integer>>();
		for (int rowIndex=0; rowIndex<this.gridAttr.size(); rowIndex++) {
			List<CellAttribute> row = this.gridAttr.get(rowIndex);
			for (int colIndex=0; colIndex<row.size(); colIndex++) {
				ArrayList<Integer> coor = new ArrayList<Integer>();
				CellAttribute cellAttr = row.get(colIndex);
				if (cellAttr != null) {
					CellBinding binding = cellAttr.getCellBinding();
					// Only data-area cells with a binding can be rule targets.
					if (cellAttr.isDataArea() && binding != null) {
						String met = binding.getMetric();
						String attribute = binding.getAttribute();
						for (RuleDesc desc : descs) {
							// References to another report are skipped; an empty report name or
							// this report's own name counts as this report.
							if (!StringUtil.isNullOrEmpty(desc.getReport()) && !desc.getReport().equals(this.report.getName())) {
							} else {
								// Both metric and attribute must match, and the first match ends
								// the search for this cell.
								if (desc.getMetric().equals(met) && desc.getAttribute().equals(attribute)) {
									coor.add(Integer.valueOf(rowIndex));
									coor.add(Integer.valueOf(colIndex));
									ret.add(coor);
									break;
								}
							}
						}
					}
				}
			}
		}
		// Row comes first in each pair here, the reverse of the input order in getCalcRules.
		return ret;
	}
	
	// Rewrites each cell's display through WriteProcessor.dealwithDisplayValue, the same handling
	// the report uses for zero values. Cells with an account format are skipped because their zero
	// display is set elsewhere.
	private void dealWithZeroNumber(List<ReportCell> result) {
		for (ReportCell cell : result) {
			CellAttribute attr = this.gridAttr.get(cell.getRow()).get(cell.getColumn()) ;
			// The account-format check matches on the full class name of AccountFormat.
			if(attr != null && attr.getFormat() != null && attr.getFormat().getClassName().equals(AccountFormat.class.getName())){
				continue;
			}
			String displayValue = cell.getDisplayValue();
			
			Object tempValue = cell.getValue();
			Object value = tempValue;
			// Unless the report uses scaled data, numbers first pass through libData.formatValue
			// for the cell.
			if(value instanceof Number && !report.isUseScaleData()){
				value = libData.formatValue(cell.getRow(),cell.getColumn() ,((Number)tempValue).doubleValue());  
			}
			
			//报表上如果是0值则不显示，所以页面也不显示。
			displayValue = WriteProcessor.dealwithDisplayValue(value, displayValue).toString();
			// A blank display is stored as an empty string.
			if(displayValue.trim().equals("")){
				displayValue = "";
			}
			cell.setDisplayValue(displayValue);
		}
	}

}
