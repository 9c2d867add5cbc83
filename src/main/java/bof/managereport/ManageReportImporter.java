/*
 * Imports three kinds of catalog resources, described by XML elements, into the repository: metric
 * reports, free reports and metric data sources. The accept method admits these three item types,
 * and importResource sends each item to the matching import method. Each path loads the stored
 * record by the item id, creates one if none exists, copies values from the XML, then updates or
 * saves it and keeps the catalog tree node in step. Child records are parsed by private helpers
 * from named child elements and written one by one by id, and for rules and tab params any stored
 * row whose id is absent from the import is deleted. A metric report import ends by building a
 * report business object under a temporary session key so that its archive table can be created or
 * updated.
 */
package bof.managereport;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.ImportResourceItem;
import bof.catalogtree.Importer;
import bof.managereport.repository.AllowError;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.MetricCell;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ReportTabParam;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.Rule;
import bof.managereport.util.RuleCatalog;
import bof.managereport.util.RuleType;
import bof.oltp.FreeQueryImporter;
import bof.oltp.FreeQueryModule;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.allowerror.AllowErrorType;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Catalog tree importer for the report resource types; the import methods need a
 * catalogTreeModule, which is passed to the base Importer when the object is built.
 */
public class ManageReportImporter extends Importer {

	protected ManageReportImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	@Override
	public boolean accept(ImportResourceItem item) {
		// These three type strings must match the three that importResource tests; a new type has
		// to be added in both places or it is either refused or accepted and then ignored.
		if (item.getType().equals("METRIC_REPORT") || item.getType().equals("FREE_REPORT")
				|| item.getType().equals("METRICDATASOURCE")) {
			return true;
		}
		return false;
	}

	@Override
	public void importResource(ImportResourceItem item, ICatalogElement parent) {
		// The checks are separate ifs rather than else-if, but the type strings differ, so at most
		// one branch runs for an item; an item of any other type does nothing.
		if (item.getType().equals("METRIC_REPORT")) {
			importMetricReport(item, parent);
		}
		if (item.getType().equals("FREE_REPORT")) {
			importGaltaNorReport(item, parent);
		}
		if (item.getType().equals("METRICDATASOURCE")) {
			importMetricDataSource(item, parent);
		}
	}

	private void importMetricDataSource(ImportResourceItem item, ICatalogElement parent) {
		// The generic data source import runs first, and the metric library details under the same
		// id are then layered on top of it.
		new FreeQueryImporter(catalogTreeModule).importDataSource(item, parent);


		// Whether a record was found decides later between update and save, so a re-import of the
		// same id overwrites rather than duplicates.
		MetricLibraryInfo lib = (MetricLibraryInfo) ManageDAOFactory.getMetricLibraryInfoDAO().load(item.getId());
		boolean isExists = lib != null;
		if (lib == null) {
			lib = new MetricLibraryInfo();
			lib.setId(item.getId());
		}
		Element element = item.getElement();
		// Each library field is copied only when its attribute is present, so a missing attribute
		// keeps a loaded record's current value, or the new object's default.
		if (element.hasAttribute("schema")) {
			lib.setSchema(element.getAttribute("schema"));
		}
		if (element.hasAttribute("metricTable")) {
			lib.setMetricTable(element.getAttribute("metricTable"));
		}
		if (element.hasAttribute("metricIdField")) {
			lib.setMetricIdField(element.getAttribute("metricIdField"));
		}

		if (element.hasAttribute("metricNameField")) {
			lib.setMetricNameField(element.getAttribute("metricNameField"));
		}
		if (element.hasAttribute("metricParentField")) {
			lib.setParentMetricField(element.getAttribute("metricParentField"));
		}

		if (element.hasAttribute("attrTable")) {
			lib.setAttributeTable(element.getAttribute("attrTable"));
		}
		if (element.hasAttribute("attrCodeField")) {
			lib.setAttributeCodeField(element.getAttribute("attrCodeField"));
		}
		if (element.hasAttribute("attrNameField")) {
			lib.setAttributeNameField(element.getAttribute("attrNameField"));
		}
		if (element.hasAttribute("attrParentField")) {
			lib.setParentAttributeField(element.getAttribute("attrParentField"));
		}
		if (element.hasAttribute("factTable")) {
			lib.setFactTable(element.getAttribute("factTable"));
		}

		if (element.hasAttribute("attrFieldInFact")) {
			lib.setAttributeTableFieldInFact(element.getAttribute("attrFieldInFact"));
		}

		if (element.hasAttribute("orgField")) {
			lib.setOrganizationField(element.getAttribute("orgField"));
		}

		if (element.hasAttribute("timeField")) {
			lib.setTimeField(element.getAttribute("timeField"));
		}

		if (element.hasAttribute("currencyField")) {
			lib.setCurrencyField(element.getAttribute("currencyField"));
		}

		if (element.hasAttribute("intervalField")) {
			lib.setIntervalField(element.getAttribute("intervalField"));
		}

		if (element.hasAttribute("metricField")) {
			lib.setMetricField(element.getAttribute("metricField"));
		}

		// Unlike the fields above, archiveDS is always assigned: with no archiveDS attribute it is
		// set to null, which clears any archive link the stored record had.
		String archiveDSId = null;
		if (element.hasAttribute("archiveDS")) {
			archiveDSId = element.getAttribute("archiveDS");
		}
		DataSource archiveDS = archiveDSId == null ? null
				: (DataSource) GaltaNorDAOFactory.getDataSourceDAO().load(archiveDSId);
		lib.setArchiveDS(archiveDS);

		if (element.hasAttribute("attrOrder")) {
			lib.setAttributeOrder(element.getAttribute("attrOrder"));
		}
		if (element.hasAttribute("metricOrder")) {
			lib.setMetricOrder(element.getAttribute("metricOrder"));
		}
		if (element.hasAttribute("attrType")) {
			lib.setAttributeType(element.getAttribute("attrType"));
		}
		if (element.hasAttribute("archiveSchema")) {
			lib.setArchiveSchema(element.getAttribute("archiveSchema"));
		}

		// Update when the id was already stored, otherwise save a new row.
		if (isExists) {
			ManageDAOFactory.getMetricLibraryInfoDAO().update(lib);
		} else {
			ManageDAOFactory.getMetricLibraryInfoDAO().save(lib);
		}
		// Once the library is stored, the catalog element with this id is retyped to
		// METRICDATASOURCE through the free query module's catalog tree.
		FreeQueryModule.getInstance().getCatalogTreeModule().changeCatalogElementType(lib.getId(),
				"METRICDATASOURCE");
	}

	/**
	 * Upserts a free report and its rules and tab params from the item element, and makes the
	 * stored rules and tab params match the import exactly.
	 */
	private void importGaltaNorReport(ImportResourceItem item, ICatalogElement parent) {

		FreeReport report = (FreeReport) ManageDAOFactory.getFreeReportDAO().load(item
				.getId());
		boolean isExists = report != null;
		if (report == null) {
			report = new FreeReport();
			report.setId(item.getId());
		}

		Element element = item.getElement();
		Element content = XmlUtility.getChildElementByTagName(element, "content");
		// Name and alias come from the import item, the description from the desc attribute, and
		// the report body from the text of the content child.
		report.setName(item.getName());
		report.setAlias(item.getAlias());
		report.setDesc(element.getAttribute("desc"));
		report.setContent(XmlUtility.getTextContent(content));
		// An existing report has its catalog node's alias and description refreshed; a new one
		// gets a node created under the given parent, so parent only matters on first import.
		if (isExists) {
			ManageDAOFactory.getFreeReportDAO().update(report);
			ManageReportModule
					.getInstance()
					.getCatalogTreeModule()
					.updateCatalogElement(report.getId(), report.getAlias(), report.getDesc());

		} else {
			ManageDAOFactory.getFreeReportDAO().save(report);
			ManageReportModule.getInstance().getCatalogTreeModule().createResourceNode(
					parent.getId(), report, "FREE_REPORT");
		}


		// The report id is set on each parsed rule before the lookup, so both the update path and
		// the save path store a rule linked to this report.
		List<FRule> rules = importFreeRules(report, element);
		for (FRule rule : rules) {
			rule.setReportid(report.getId());
			FRule dbRule = (FRule) ManageDAOFactory.getFRuleDAO().load(rule.getId());
			if (dbRule != null) {
				dbRule.setContent(rule.getContent());
				dbRule.setName(rule.getName());
				dbRule.setAllowError(rule.getAllowError());
				dbRule.setReportid(rule.getReportid());
				ManageDAOFactory.getFRuleDAO().update(dbRule);
			} else {
				ManageDAOFactory.getFRuleDAO().save(rule);
			}
		}


		// Any stored rule of this report whose id was not in the import is deleted. If the XML has
		// no rules element the parsed list is empty, so every stored rule of the report is
		// removed.
		List<FRule> dbrules = ManageDAOFactory.getFRuleDAO().findFRulesByReportId(report.getId());
		for (FRule dbrule : dbrules) {
			boolean isFound = false;
			for (FRule rule : rules) {
				if (StringUtil.equals(rule.getId(), dbrule.getId())) {
					isFound = true;
				}
			}
			if (isFound) {
				continue;
			}
			ManageDAOFactory.getFRuleDAO().delete(dbrule);
		}


		// Tab params follow the same upsert: an existing row only has its paramName replaced, and
		// a new one is saved with the report id set just above.
		List<ReportTabParam> reportTabParams = importFreeReportTabParams(report, element);
		for (ReportTabParam tabParam : reportTabParams) {
			tabParam.setReportId(report.getId());
			ReportTabParam tempTabParam = (ReportTabParam) ManageDAOFactory.getReportTabParamDao().load(
					tabParam.getId());
			if (tempTabParam != null) {
				tempTabParam.setParamName(tabParam.getParamName());
				ManageDAOFactory.getReportTabParamDao().update(tempTabParam);
			} else {
				ManageDAOFactory.getReportTabParamDao().save(tabParam);
			}
		}
		// This removal pass mirrors the one for rules: stored tab params of this report missing
		// from the import are deleted.
		List<ReportTabParam> dbReportTabParams = ManageDAOFactory.getReportTabParamDao()
				.getTabParamByReport(report.getId());
		for (ReportTabParam dbReportParam : dbReportTabParams) {
			boolean isFound = false;
			for (ReportTabParam tabParam : reportTabParams) {
				if (StringUtil.equals(tabParam.getId(), dbReportParam.getId())) {
					isFound = true;
				}
			}
			if (isFound) {
				continue;
			}
			ManageDAOFactory.getReportTabParamDao().delete(dbReportParam);
		}
		// The catalog element's image is set from the item last, after the node has been created
		// or updated above.
		catalogTreeModule.updateCatalogElementImage(item.getId(), item
				.getCustomImage());
	}

	/**
	 * Upserts a metric report with its templates, extended metrics and attributes, cells, rules
	 * and allowed errors, then refreshes the report's archive table.
	 */
	private void importMetricReport(ImportResourceItem item, ICatalogElement parent) {
		ManageReport report = (ManageReport) ManageDAOFactory.getManageReportDAO().load(item.getId());
		boolean isExists = report != null;
		if (report == null) {
			report = new ManageReport();
			report.setId(item.getId());
		}

		report.setId(item.getId());

		Element element = item.getElement();
		Element content = XmlUtility.getChildElementByTagName(element, "content");
		report.setName(item.getName());
		report.setAlias(item.getAlias());
		report.setDesc(element.getAttribute("desc"));
		// The report type and interval are read from attributes of the content child, while the
		// body is its text.
		report.setType(content.getAttribute("type"));
		report.setInterval(content.getAttribute("interval"));
		report.setContent(XmlUtility.getTextContent(content));
		if (isExists) {
			ManageDAOFactory.getManageReportDAO().update(report);
			ManageReportModule
					.getInstance()
					.getCatalogTreeModule()
					.updateCatalogElement(report.getId(), report.getAlias(), report.getDesc());

		} else {
			ManageDAOFactory.getManageReportDAO().save(report);
			ManageReportModule.getInstance().getCatalogTreeModule().createResourceNode(
					parent.getId(), report, "METRIC_REPORT");
		}


		// Templates are handled first because templateMap, keyed by template id, is what cells,
		// rules and allowed errors use to turn their template attribute into an object.
		// importTemplates also puts the parsed list on the report.
		List<ReportTemplate> templates = importTemplates(report, element);
		Map<String, ReportTemplate> templateMap = new HashMap<String, ReportTemplate>();
		for (ReportTemplate template : templates) {
			templateMap.put(template.getId(), template);
			ReportTemplate dbTemplate = (ReportTemplate) ManageDAOFactory.getReportTemplateDAO().load(
					template.getId());
			if (dbTemplate != null) {
				dbTemplate.setAlias(template.getAlias());
				dbTemplate.setContent(template.getContent());
				dbTemplate.setDesc(template.getDesc());
				dbTemplate.setEnd(template.getEnd());
				dbTemplate.setInterval(template.getInterval());
				dbTemplate.setName(template.getName());
				dbTemplate.setReport(template.getReport());
				dbTemplate.setStart(template.getStart());
				ManageDAOFactory.getReportTemplateDAO().update(dbTemplate);
			} else {
				ManageDAOFactory.getReportTemplateDAO().save(template);
			}
		}
		// Extended metrics are written by id only; unlike rules, no pass removes stored extended
		// metrics that the import lacks.
		List<ExtendMetric> extMetrics = importExtendMetrics(report, element);
		for (ExtendMetric extMetric : extMetrics) {

			ExtendMetric dbExtendMetric = (ExtendMetric) ManageDAOFactory.getExtendMetricDAO().load(
					extMetric.getId());
			// The parent and child links copied here point at objects from the freshly parsed
			// graph, not at stored instances.
			if (dbExtendMetric != null) {
				dbExtendMetric.setAlias(extMetric.getAlias());
				dbExtendMetric.setDesc(extMetric.getDesc());
				dbExtendMetric.setName(extMetric.getName());
				dbExtendMetric.setParentMetric(extMetric.getParentMetric());
				dbExtendMetric.setReport(extMetric.getReport());
				dbExtendMetric.setSubExtMetrics(extMetric.getSubExtMetrics());
				ManageDAOFactory.getExtendMetricDAO().update(dbExtendMetric);
			} else {
				ManageDAOFactory.getExtendMetricDAO().save(extMetric);
			}

		}
		// Extended attributes get the same upsert by id as extended metrics, including the parent
		// and child links.
		List<ExtendAttribute> extAttribute = importExtendAttribute(report, element);
		for (ExtendAttribute extAttr : extAttribute) {

			ExtendAttribute dbExtendAttribute = (ExtendAttribute) ManageDAOFactory.getExtendAttributeDAO().load(
					extAttr.getId());
			if (dbExtendAttribute != null) {
				dbExtendAttribute.setAlias(extAttr.getAlias());
				dbExtendAttribute.setDesc(extAttr.getDesc());
				dbExtendAttribute.setName(extAttr.getName());
				dbExtendAttribute.setParentAttribute(extAttr.getParentAttribute());
				dbExtendAttribute.setReport(extAttr.getReport());
				dbExtendAttribute.setSubExtAttributes(extAttr.getSubExtAttributes());
				ManageDAOFactory.getExtendAttributeDAO().update(dbExtendAttribute);
			} else {
				ManageDAOFactory.getExtendAttributeDAO().save(extAttr);
			}

		}
		// Each cell already carries this report's id and its template resolved through
		// templateMap.
		List<MetricCell> cells = importMetricCells(report, templateMap, element);
		for (MetricCell cell : cells) {
			MetricCell dbCell = (MetricCell) ManageDAOFactory.getMetricCellDAO().load(cell.getId());
			if (dbCell != null) {
				dbCell.setAttribute(cell.getAttribute());
				dbCell.setAttributeAlias(cell.getAttributeAlias());
				dbCell.setColumnId(cell.getColumnId());
				dbCell.setLineId(cell.getLineId());
				dbCell.setMetric(cell.getMetric());
				dbCell.setMetricAlias(cell.getMetricAlias());
				dbCell.setReportId(cell.getReportId());
				dbCell.setTemplate(cell.getTemplate());
				dbCell.setMetricname(cell.getMetricname());
				dbCell.setAttributename(cell.getAttributename());
				ManageDAOFactory.getMetricCellDAO().update(dbCell);
			} else {
				ManageDAOFactory.getMetricCellDAO().save(cell);
			}
		}



		// Rules are upserted by id; a field the XML omitted is copied as whatever the parsed rule
		// holds, which can overwrite a stored value.
		List<Rule> rules = importRules(report, templateMap, element);
		for (Rule rule : rules) {
			Rule dbRule = (Rule) ManageDAOFactory.getRuleDAO().load(rule.getId());
			if (dbRule != null) {
				dbRule.setAttribute(rule.getAttribute());
				dbRule.setCatalog(rule.getCatalog());
				dbRule.setContent(rule.getContent());
				dbRule.setMetric(rule.getMetric());
				dbRule.setName(rule.getName());
				dbRule.setTemplate(rule.getTemplate());
				dbRule.setType(rule.getType());
				dbRule.setAllowError(rule.getAllowError());
				dbRule.setDescribe(rule.getDescribe());
				ManageDAOFactory.getRuleDAO().update(dbRule);
			} else {
				ManageDAOFactory.getRuleDAO().save(rule);
			}
		}


		// Stored rules of this report that the import no longer lists are deleted, as for free
		// report rules.
		List<Rule> dbrules = ManageDAOFactory.getRuleDAO().getReportRules(report.getId());
		for (Rule dbrule : dbrules) {
			boolean isFound = false;
			for (Rule rule : rules) {
				if (StringUtil.equals(rule.getId(), dbrule.getId())) {
					isFound = true;
				}
			}
			if (isFound) {
				continue;
			}
			ManageDAOFactory.getRuleDAO().delete(dbrule);
		}


		// Both paths stamp each allowed error with this report's id and name, so stored rows
		// follow a renamed report.
		List<AllowError> allowErrors = importAllowErrors(report, templateMap, element);
		for (AllowError error : allowErrors) {
			AllowError dbError = (AllowError) ManageDAOFactory.getAllowErrorDAO().load(error.getId());
			if (dbError != null) {
				dbError.setType(error.getType());
				dbError.setMetric(error.getMetric());
				dbError.setAttribute(error.getAttribute());
				dbError.setReportid(report.getId());
				dbError.setReportname(report.getName());
				dbError.setDepartment(error.getDepartment());
				dbError.setCurrency(error.getCurrency());
				dbError.setInterval(error.getInterval());
				dbError.setTime(error.getTime());
				dbError.setAllowerror(error.getAllowerror());
				ManageDAOFactory.getAllowErrorDAO().update(dbError);
			} else {
				error.setReportid(report.getId());
				error.setReportname(report.getName());
				ManageDAOFactory.getAllowErrorDAO().save(error);
			}
		}


		// A fresh UUID keys the mapping in the session state for the duration of the two calls
		// below, and the mapping is removed right after them.
		String clientId = UUIDGenerator.generate();
		ManageReportBO bo = new ManageReportBO(clientId, report.getId());
		MappingReportIdAndReportBO mapping = new MappingReportIdAndReportBO();
		mapping.setReportId(bo.getId());
		mapping.setManageReportBO(bo);
		ManageReportModule.getInstance().getStateModule().setSessionAttribute(clientId, mapping);
		bo.dealWithReportMap(bo.getMetricLibraryInfo(), report.getId());
		ManageReportService.getInstance().createOrUpdateArchiveTable(bo.getClientId(),
				bo.getMetricLibraryInfo(), bo);
		ManageReportModule.getInstance().getStateModule().removeSessionAttribute(bo.getClientId());
		catalogTreeModule.updateCatalogElementImage(item.getId(), item
				.getCustomImage());
	}

	/**
	 * Parses the AllowError children of an optional AllowErrors element; when that element is
	 * absent the result is an empty list.
	 */
	private List<AllowError> importAllowErrors(ManageReport report,
			Map<String, ReportTemplate> templateMap, Element element) {
		Element allowErrorsElement = XmlUtility.getChildElementByTagName(element, "AllowErrors");
		if (allowErrorsElement == null) {
			return new ArrayList<AllowError>();
		}
		Node node = allowErrorsElement.getFirstChild();
		List<AllowError> errors = new ArrayList<AllowError>();
		// Parsed times use the pattern yyyy-MM-dd.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("AllowError")) {
				// The parameter element is reused for the current child, so after the loop starts
				// it no longer refers to the report element.
				element = (Element) node;
				AllowError error = new AllowError();
				error.setId(element.getAttribute("id"));
				// The type must be the exact name of an AllowErrorType constant, or valueOf throws
				// IllegalArgumentException and the whole import stops.
				error.setType(AllowErrorType.valueOf(element.getAttribute("type")));
				error.setMetric(element.getAttribute("metric"));
				error.setAttribute(element.getAttribute("attribute"));
				error.setDepartment(element.getAttribute("department"));
				error.setCurrency(element.getAttribute("currency"));
				error.setInterval(element.getAttribute("interval"));
				// A time that does not fit the pattern is silently ignored, leaving the error's
				// time unset rather than failing the import.
				try {
					if (element.hasAttribute("time")) {
						error.setTime(format.parse(element.getAttribute("time")));
					}
				} catch (ParseException e) {}
				// allowError is required and numeric; for example "0.05" gives 0.05, and a
				// non-numeric value throws NumberFormatException.
				error.setAllowerror(Double.parseDouble(element.getAttribute("allowError")));
				errors.add(error);
			}
			node = node.getNextSibling();
		}
		return errors;
	}

	/**
	 * Parses the rule children of the rules element into unsaved Rule objects; only element nodes
	 * named rule count, so text and other children are skipped.
	 */
	private List<Rule> importRules(ManageReport report, Map<String, ReportTemplate> templateMap,
			Element element) {
		Element extRulesElement = XmlUtility.getChildElementByTagName(element, "rules");
		Node node = extRulesElement.getFirstChild();
		List<Rule> rules = new ArrayList<Rule>();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("rule")) {
				element = (Element) node;
				Rule rule = new Rule();
				rule.setId(element.getAttribute("id"));
				if (element.hasAttribute("name")) {
					rule.setName(element.getAttribute("name"));
				}
				if (element.hasAttribute("metric")) {
					rule.setMetric(element.getAttribute("metric"));
				}
				if (element.hasAttribute("attribute")) {
					rule.setAttribute(element.getAttribute("attribute"));
				}
				if (element.hasAttribute("catalog")) {
					// Catalog and type must be exact enum constant names; an unknown name makes
					// valueOf throw.
					rule.setCatalog(RuleCatalog.valueOf(element.getAttribute("catalog")));
				}
				if (element.hasAttribute("type")) {
					rule.setType(RuleType.valueOf(element.getAttribute("type")));
				}
				if (element.hasAttribute("allowError")) {
					rule.setAllowError(Double.parseDouble(element.getAttribute("allowError")));
				}
				if (element.hasAttribute("desc")) {
					rule.setDescribe(element.getAttribute("desc"));
				}
				// A template id missing from templateMap, or no template attribute at all, makes
				// HashMap.get return null, leaving the rule with no template.
				rule.setTemplate(templateMap.get(element.getAttribute("template")));
				rule.setContent(element.getAttribute("content"));
				rules.add(rule);
			}
			node = node.getNextSibling();
		}
		return rules;
	}

	/**
	 * Parses the cell children of the cells element; column and row are required integers, so
	 * column="3" row="7" gives columnId 3 and lineId 7, and a non-integer throws
	 * NumberFormatException.
	 */
	private List<MetricCell> importMetricCells(ManageReport report,
			Map<String, ReportTemplate> templateMap, Element element) {
		Element extMetricsElement = XmlUtility.getChildElementByTagName(element, "cells");
		Node node = extMetricsElement.getFirstChild();
		List<MetricCell> metricCells = new ArrayList<MetricCell>();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("cell")) {
				element = (Element) node;
				MetricCell cell = new MetricCell();
				cell.setId(element.getAttribute("id"));
				if (element.hasAttribute("metric")) {
					cell.setMetric(element.getAttribute("metric"));
				}
				if (element.hasAttribute("metricAlias")) {
					cell.setMetricAlias(element.getAttribute("metricAlias"));
				}
				if (element.hasAttribute("metricName")) {
					cell.setMetricname(element.getAttribute("metricName"));
				}
				if (element.hasAttribute("attribute")) {
					cell.setAttribute(element.getAttribute("attribute"));
				}
				if (element.hasAttribute("attributeAlias")) {
					cell.setAttributeAlias(element.getAttribute("attributeAlias"));
				}
				if (element.hasAttribute("attributeName")) {
					cell.setAttributename(element.getAttribute("attributeName"));
				}
				cell.setColumnId(Integer.parseInt(element.getAttribute("column")));
				cell.setLineId(Integer.parseInt(element.getAttribute("row")));
				cell.setTemplate(templateMap.get(element.getAttribute("template")));
				cell.setReportId(report.getId());
				metricCells.add(cell);
			}
			node = node.getNextSibling();
		}
		return metricCells;
	}

	/**
	 * Builds extended metrics and their parent links from extmetric children. The map keeps one
	 * object per id, so order does not matter: if child B with pid A comes first, a placeholder A
	 * holding only its id is made and B is added to its sub list; when A's own element comes, that
	 * same object gets its name, alias and description.
	 */
	private List<ExtendMetric> importExtendMetrics(ManageReport report, Element element) {
		Element extMetricsElement = XmlUtility.getChildElementByTagName(element, "extmetrics");
		Node node = extMetricsElement.getFirstChild();
		List<ExtendMetric> extMetrics = new ArrayList<ExtendMetric>();

		Map<String, ExtendMetric> extMetricsMap = new HashMap<String, ExtendMetric>();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("extmetric")) {
				element = (Element) node;
				String id = element.getAttribute("id");
				// A repeated id reuses the same object, overwrites its fields with the later
				// element and adds it to the result list again.
				ExtendMetric metric = extMetricsMap.get(id);
				if (metric == null) {
					metric = new ExtendMetric();
					extMetricsMap.put(id, metric);
					metric.setId(id);
					metric.setSubExtMetrics(new ArrayList<ExtendMetric>());
				}
				metric.setName(element.getAttribute("name"));
				metric.setAlias(element.getAttribute("alias"));
				metric.setDesc(element.getAttribute("desc"));
				metric.setReport(report);
				if (element.hasAttribute("pid")) {
					String pid = element.getAttribute("pid");
					ExtendMetric parent = extMetricsMap.get(pid);
					if (parent == null) {
						parent = new ExtendMetric();
						extMetricsMap.put(pid, parent);
						parent.setId(pid);
						parent.setSubExtMetrics(new ArrayList<ExtendMetric>());
					}
					metric.setParentMetric(parent);
					// A parent whose own element never appears stays a bare placeholder; it is
					// linked from its children but is not in the returned list.
					parent.getSubExtMetrics().add(metric);
				}
				extMetrics.add(metric);
			}
			node = node.getNextSibling();
		}
		return extMetrics;
	}

	/**
	 * Builds extended attributes from extattr children in the same way as extended metrics, with
	 * one object per id, placeholder parents for pids seen early, and an added type field.
	 */
	private List<ExtendAttribute> importExtendAttribute(ManageReport report, Element element) {
		Element extAttributesElement = XmlUtility.getChildElementByTagName(element, "extattrs");
		Node node = extAttributesElement.getFirstChild();
		List<ExtendAttribute> extAttributes = new ArrayList<ExtendAttribute>();
		Map<String, ExtendAttribute> extAttributesMap = new HashMap<String, ExtendAttribute>();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("extattr")) {
				element = (Element) node;
				String id = element.getAttribute("id");
				ExtendAttribute attribute = extAttributesMap.get(id);
				if (attribute == null) {
					attribute = new ExtendAttribute();
					extAttributesMap.put(id, attribute);
					attribute.setId(id);
					attribute.setSubExtAttributes(new ArrayList<ExtendAttribute>());
				}
				attribute.setName(element.getAttribute("name"));
				attribute.setAlias(element.getAttribute("alias"));
				attribute.setDesc(element.getAttribute("desc"));
				attribute.setType(element.getAttribute("type"));
				attribute.setReport(report);
				if (element.hasAttribute("pid")) {
					String pid = element.getAttribute("pid");
					ExtendAttribute parent = extAttributesMap.get(pid);
					if (parent == null) {
						parent = new ExtendAttribute();
						extAttributesMap.put(pid, parent);
						parent.setId(pid);
						parent.setSubExtAttributes(new ArrayList<ExtendAttribute>());
					}
					attribute.setParentAttribute(parent);
					parent.getSubExtAttributes().add(attribute);
				}
				extAttributes.add(attribute);
			}
			node = node.getNextSibling();
		}
		return extAttributes;
	}

	/**
	 * Parses the template children of the templates element. The list is set on the report before
	 * it is filled, so the report sees every template once the loop ends.
	 */
	private List<ReportTemplate> importTemplates(ManageReport report, Element element) {
		Element templatesElement = XmlUtility.getChildElementByTagName(element, "templates");
		Node node = templatesElement.getFirstChild();
		List<ReportTemplate> templates = new ArrayList<ReportTemplate>();
		report.setTemplates(templates);
		// Start and end use the pattern yyyy-MM-dd HH:mm:ss; a value that does not parse is
		// ignored and leaves that bound unset.
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("template")) {
				element = (Element) node;
				ReportTemplate template = new ReportTemplate();
				template.setId(element.getAttribute("id"));
				template.setName(element.getAttribute("name"));
				template.setAlias(element.getAttribute("alias"));
				// The template's content is the text of its own element.
				template.setContent(XmlUtility.getTextContent(element));
				template.setInterval(element.getAttribute("interval"));
				try {
					if (element.hasAttribute("start")) {
						template.setStart(datetimeFormat.parse(element.getAttribute("start")));
					}
				} catch (ParseException e) {}
				try {
					if (element.hasAttribute("end")) {
						template.setEnd(datetimeFormat.parse(element.getAttribute("end")));
					}
				} catch (ParseException e) {}

				template.setReport(report);
				templates.add(template);
			}
			node = node.getNextSibling();
		}
		return templates;
	}

	/**
	 * No import by type is supported here, so calls to it do nothing.
	 */
	@Override
	public void importByType(String type, Object[] params) {}


	/**
	 * Parses the rule children of an optional rules element into FRule objects; without that
	 * element the list is empty, which makes importGaltaNorReport delete all stored rules of the
	 * report.
	 */
	private List<FRule> importFreeRules(FreeReport report, Element element) {
		Element extRulesElement = XmlUtility.getChildElementByTagName(element, "rules");
		List<FRule> rules = new ArrayList<FRule>();
		if (extRulesElement != null) {
			Node node = extRulesElement.getFirstChild();
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("rule")) {
					element = (Element) node;
					FRule rule = new FRule();
					rule.setId(element.getAttribute("id"));
					if (element.hasAttribute("name")) {
						rule.setName(element.getAttribute("name"));
					}
					if (element.hasAttribute("allowError")) {
						// A present but non-numeric allowError throws NumberFormatException; a
						// missing one leaves the rule's value unset.
						rule.setAllowError(Double.parseDouble(element.getAttribute("allowError")));
					}
					if (element.hasAttribute("desc")) {
						rule.setDescribe(element.getAttribute("desc"));
					}
					rule.setContent(element.getAttribute("content"));
					rules.add(rule);
				}
				node = node.getNextSibling();
			}
		}
		return rules;
	}



	/**
	 * Parses reportParam children of an optional reportParams element into tab params holding an
	 * id and an optional paramName; without the element the list is empty and every stored tab
	 * param of the report is later deleted.
	 */
	private List<ReportTabParam> importFreeReportTabParams(FreeReport report, Element element) {
		Element extRulesElement = XmlUtility.getChildElementByTagName(element, "reportParams");
		List<ReportTabParam> items = new ArrayList<ReportTabParam>();
		if (extRulesElement != null) {
			Node node = extRulesElement.getFirstChild();
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE
						&& node.getNodeName().equals("reportParam")) {
					element = (Element) node;
					ReportTabParam item = new ReportTabParam();
					item.setId(element.getAttribute("id"));
					if (element.hasAttribute("paramName")) {
						item.setParamName(element.getAttribute("paramName"));
					}
					items.add(item);
				}
				node = node.getNextSibling();
			}
		}
		return items;
	}
}
