/*
 * Turns three kinds of catalog element into a SAX event stream: metric reports, free reports and
 * metric data sources. export picks a branch by the element's type string and loads the stored
 * object by the element id through the DAO factories. It then writes one element named after that
 * type, with the child sections nested inside in a fixed order. Most child sections open a wrapper
 * element, write one empty child per repository row with the row's fields as attributes, and close
 * the wrapper, so the handler receives strictly nested calls. A stored object missing for the id
 * raises IllegalArgumentException.
 */
package bof.managereport;

import bof.catalogtree.Exporter;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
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
import bof.oltp.FreeQueryExporter;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Inherits buildAttributes, exportPermission, datetimeFormat and the userManagerModule and
 * catalogTreeModule fields from Exporter; this class only adds the three report-related element
 * types.
 */
public class MetricReportExporter extends Exporter {

    /**
     * Protected, so only this package or subclasses create instances; both modules go unchanged to
     * the base Exporter.
     */
    protected MetricReportExporter(IUserManagerModule userManagerModule,
            ICatalogTreeModule catalogTreeModule) {
        super(userManagerModule, catalogTreeModule);
    }

    /**
     * Claims exactly the three type strings that export handles, and any other type returns false.
     * A null type throws NullPointerException, because equals is called on the value getType
     * returns.
     */
    public boolean accept(ICatalogElement window) {
        return window.getType().equals("METRIC_REPORT")
                || window.getType().equals("FREE_REPORT")
                || window.getType().equals("METRICDATASOURCE");
    }

    /**
     * Must stay in step with accept: a type that accept returns true for but that has no branch
     * here would produce no output and no error.
     */
    public void export(ICatalogElement window, TransformerHandler handler)
            throws SAXException {
        if (window.getType().equals("METRIC_REPORT")) {
            exportMetricReport(window, handler);
        } else if (window.getType().equals("FREE_REPORT")) {
            exportGaltaNorReport(window, handler);
        } else if (window.getType().equals("METRICDATASOURCE")) {
            exportMetricDataSource(window, handler);
        }
    }
    
    /**
     * Builds every attribute before startElement, because SAX attributes can only be given when
     * the element opens. The element's body is the data source resources that FreeQueryExporter
     * writes.
     */
    private void exportMetricDataSource(ICatalogElement window, TransformerHandler handler) throws SAXException {
        AttributesImpl atts = buildAttributes(window);
        // 添加子节点
        DataSource ds = (DataSource) GaltaNorDAOFactory.getDataSourceDAO ().load ( window.getId () );
        // A missing data source aborts before anything has reached the handler, so the output
        // stream stays untouched in this case.
        if ( ds == null) {
            throw new IllegalArgumentException ( "DataSource '" + window.getId () + "' not exist." );
        }
        // 设置属性
        
        XmlUtility.addAttribute(atts, "dbCharset", ds.getDbCharset()); 
        XmlUtility.addAttribute(atts, "driver", ds.getDriver()); 
        XmlUtility.addAttribute(atts, "password", ds.getPassword()); 
        XmlUtility.addAttribute(atts, "url", ds.getUrl()); 
        XmlUtility.addAttribute(atts, "user", ds.getUser()); 
        XmlUtility.addAttribute(atts, "validationQuery", ds.getValidationQuery()); 
        XmlUtility.addAttribute(atts, "driverType", ds.getDriverType()); 
        // The int pool size becomes text, for example 20 becomes "20".
        XmlUtility.addAttribute(atts, "maxConnection", Integer.toString(ds.getMaxConnection())); 
        
        // Library info is loaded under the same id as the data source and is optional; without it
        // the element carries only the connection attributes above.
        MetricLibraryInfo info = (MetricLibraryInfo) ManageDAOFactory.getMetricLibraryInfoDAO().load(window.getId());
        if (info != null) {
	        // Each null field is written as an empty string, so every one of these attributes is
	        // present whenever the info record exists.
	        atts.addAttribute("", "", "schema", "", StringUtil.nullToEmpty(info.getSchema()));
	        atts.addAttribute("", "", "metricTable", "", StringUtil.nullToEmpty(info.getMetricTable()));
	        atts.addAttribute("", "", "metricIdField", "", StringUtil.nullToEmpty(info.getMetricIdField()));
	        atts.addAttribute("", "", "metricNameField", "", StringUtil.nullToEmpty(info.getMetricNameField()));
	        atts.addAttribute("", "", "metricParentField", "", StringUtil.nullToEmpty(info.getParentMetricField()));
	        atts.addAttribute("", "", "attrTable", "", StringUtil.nullToEmpty(info.getAttributeTable()));
	        atts.addAttribute("", "", "attrCodeField", "", StringUtil.nullToEmpty(info.getAttributeCodeField()));
	        atts.addAttribute("", "", "attrNameField", "", StringUtil.nullToEmpty(info.getAttributeNameField()));
	        atts.addAttribute("", "", "attrParentField", "", StringUtil.nullToEmpty(info.getParentAttributeField()));
	        atts.addAttribute("", "", "factTable", "", StringUtil.nullToEmpty(info.getFactTable()));
	        atts.addAttribute("", "", "attrFieldInFact", "", StringUtil.nullToEmpty(info.getAttributeTableFieldInFact()));
	        atts.addAttribute("", "", "orgField", "", StringUtil.nullToEmpty(info.getOrganizationField()));
	        atts.addAttribute("", "", "timeField", "", StringUtil.nullToEmpty(info.getTimeField()));
	        atts.addAttribute("", "", "currencyField", "", StringUtil.nullToEmpty(info.getCurrencyField()));
	        atts.addAttribute("", "", "intervalField", "", StringUtil.nullToEmpty(info.getIntervalField()));
	        atts.addAttribute("", "", "metricField", "", StringUtil.nullToEmpty(info.getMetricField()));
	        // The archive data source is written only by its id, and as an empty string when none
	        // is set.
	        atts.addAttribute("", "", "archiveDS", "", info.getArchiveDS() == null ? "" : info.getArchiveDS().getId());
	        atts.addAttribute("", "", "archiveSchema", "", StringUtil.nullToEmpty(info.getArchiveSchema()));
	        atts.addAttribute("", "", "attrOrder", "", StringUtil.nullToEmpty(info.getAttributeOrder()));
	        atts.addAttribute("", "", "metricOrder", "", StringUtil.nullToEmpty(info.getMetricOrder()));
	        atts.addAttribute("", "", "attrType", "", StringUtil.nullToEmpty(info.getAttributeType()));
        }
        handler.startElement("", "", window.getType(), atts);
        // Runs between startElement and endElement so that the resources nest inside this data
        // source element.
        new FreeQueryExporter ( userManagerModule , catalogTreeModule )
                .exportDataSourceResources ( ds, window, handler );
        handler.endElement("", "", window.getType());
    }

    /**
     * Writes a free report: the element with its permissions, the stored content as CDATA, then
     * rules and parameters. The element is opened and permissions are written before the report is
     * loaded, so a missing report throws after part of the output has been sent.
     */
    private void exportGaltaNorReport(ICatalogElement window,
            TransformerHandler handler) throws SAXException {
        AttributesImpl atts = buildAttributes(window);
        // 首先添加当前节点
        handler.startElement("", "", window.getType(), atts);
        // 写入权限
        exportPermission(window, handler);

        // Starts a fresh, empty attribute set for the content element, since the previous set was
        // already given to the report element.
        atts = new AttributesImpl();
        // 添加子节点
        FreeReport report = (FreeReport) ManageDAOFactory.getFreeReportDAO().load(
                window.getId());
        if (report == null) {
            throw new IllegalArgumentException("Report '" + window.getId()
                    + "' not exist.");
        }

        handler.startElement("", "", "content", atts);
        handler.startCDATA();
        // getContent must not be null; the whole text is sent in one characters call inside the
        // content element.
        char[] content = report.getContent().toCharArray();
        handler.characters(content, 0, content.length);
        handler.endElement("", "", "content");

        // 报表规则
        exportFreeRules(handler, report);

        // 报表参数
        exportFreeReportParams(handler, report);

        // Closes the report element, which was opened before any of its children.
        handler.endElement("", "", window.getType());
    }

    /**
     * Writes a metric report: the element with permissions, then content, templates, extended
     * metrics, extended attributes, cells, rules and allowed errors, in that order and all nested
     * inside the report element.
     */
    public void exportMetricReport(ICatalogElement window,
            TransformerHandler handler) throws SAXException {
        AttributesImpl atts = buildAttributes(window);
        // 首先添加当前节点
        handler.startElement("", "", window.getType(), atts);
        // 写入权限
        exportPermission(window, handler);

        atts = new AttributesImpl();
        // 添加子节点
        ManageReport report = (ManageReport) ManageDAOFactory.getManageReportDAO().load(
                window.getId());
        // Like the free report, this check runs after the report element and permissions are
        // already written.
        if (report == null) {
            throw new IllegalArgumentException("Report '" + window.getId()
                    + "' not exist.");
        }

        // interval and type belong to the content element, not to the report element; each is an
        // empty string when null.
        atts.addAttribute("", "", "interval", "", StringUtil.nullToEmpty(report.getInterval()));
        atts.addAttribute("", "", "type", "", StringUtil.nullToEmpty(report.getType()));

        handler.startElement("", "", "content", atts);
        handler.startCDATA();
        char[] content = report.getContent().toCharArray();
        handler.characters(content, 0, content.length);
        handler.endElement("", "", "content");

        // templates
        handler.startElement("", "", "templates", new AttributesImpl());
        // Templates come from the loaded report object itself, while every later section is
        // queried separately by the report id.
        for (ReportTemplate template : report.getTemplates()) {
            exportTemplate(template, handler);
        }
        handler.endElement("", "", "templates");
        // extmetrics
        exportExtendMetrics(handler, report);

        // extAttr

        exportExtendAttribute(handler, report);

        // 导出cells
        exportMetricCells(handler, report);

        // 导出rules
        exportRules(handler, report);

        // 导出允许差错值
        exportReportAllowError(handler, report);
        // Closes the report element only after every section, so all sections remain its children.
        handler.endElement("", "", window.getType());
    }

    /**
     * The only section that writes no wrapper at all when the report has no rows.
     */
    private void exportReportAllowError(TransformerHandler handler,
            ManageReport report) throws SAXException {
        List<AllowError> data = ManageDAOFactory.getAllowErrorDAO()
                .getByReportId(report.getId());
        // An empty list produces no AllowErrors element, so a reader must treat an absent element
        // as no allowed errors.
        if (data.size() == 0) {
            return;
        }
        handler.startElement("", "", "AllowErrors", new AttributesImpl());
        // Both formatters are created on every call, and the two formats keep no state between
        // exports.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        // The pattern keeps at most eight decimals, drops trailing zeros and writes no leading
        // zero: 3.0 becomes "3", 1.5 stays "1.5" and 0.5 becomes ".5".
        DecimalFormat df = new DecimalFormat("#.########");
        for (AllowError cf : data) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", cf.getId());
            // type is written as its enum name, so getType must not return null here.
            atts.addAttribute("", "", "type", "", cf.getType().name());
            atts.addAttribute("", "", "metric", "", StringUtil.nullToEmpty(cf
                    .getMetric()));
            atts.addAttribute("", "", "attribute", "", StringUtil.nullToEmpty(cf
                    .getAttribute()));
            atts.addAttribute("", "", "department", "", StringUtil.nullToEmpty(cf
                    .getDepartment()));
            atts.addAttribute("", "", "currency", "", StringUtil.nullToEmpty(cf
                    .getCurrency()));
            atts.addAttribute("", "", "interval", "", StringUtil.nullToEmpty(cf
                    .getInterval()));
            if (cf.getTime() != null) {
                // time is written only when set, as a year-month-day date with no time of day.
                atts.addAttribute("", "", "time", "", dateformat.format(cf.getTime()));
            }
            // The value is formatted without a null check, with the same pattern as above, so 2.0
            // is written as "2".
            atts.addAttribute("", "", "allowError", "", df.format(cf
                    .getAllowerror()));
            // Each allowed error becomes an empty element that carries only attributes.
            handler.startElement("", "", "AllowError", atts);
            handler.endElement("", "", "AllowError");
        }
        handler.endElement("", "", "AllowErrors");
    }

    /**
     * The rules wrapper is written even when the list is empty. Optional fields are left out
     * rather than written empty, so a reader must treat a missing attribute as null.
     */
    private void exportRules(TransformerHandler handler, ManageReport report)
            throws SAXException {
        List<Rule> rules = ManageDAOFactory.getRuleDAO().getReportRules(
                report.getId());
        handler.startElement("", "", "rules", new AttributesImpl());
        DecimalFormat df = new DecimalFormat("#.########");
        for (Rule rule : rules) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", rule.getId());
            if (rule.getName() != null) {
                atts.addAttribute("", "", "name", "", rule.getName());
            }
            if (rule.getMetric() != null) {
                atts.addAttribute("", "", "metric", "", rule.getMetric());
            }
            if (rule.getAttribute() != null) {
                atts.addAttribute("", "", "attribute", "", rule.getAttribute());
            }
            if (rule.getCatalog() != null) {
                // catalog and type are written as enum names, which lets them be turned back into
                // the same constants.
                atts.addAttribute("", "", "catalog", "", rule.getCatalog().name());
            }
            if (rule.getType() != null) {
                atts.addAttribute("", "", "type", "", rule.getType().name());
            }
            // Null and NaN values are left out; others use the eight-decimal pattern, so 0.5
            // becomes ".5".
            if (rule.getAllowError() != null && !rule.getAllowError().isNaN()) {
                atts.addAttribute("", "", "allowError", "", df.format(rule
                        .getAllowError()));
            }
            // Each rule must have a template; its id links the rule to one of the template
            // elements written earlier for this report.
            atts.addAttribute("", "", "template", "", rule.getTemplate()
                    .getId());
            atts.addAttribute("", "", "content", "", rule.getContent());
            // desc is written only when it is not empty, so an empty description and a missing one
            // export the same way.
            if (!StringUtil.isNullOrEmpty(rule.getDescribe())) {
                atts.addAttribute("", "", "desc", "", rule.getDescribe());
            }

            handler.startElement("", "", "rule", atts);
            handler.endElement("", "", "rule");
        }
        handler.endElement("", "", "rules");
    }

    /**
     * Each cell records its metric and attribute, its position in the grid and the template it
     * belongs to. Every optional name or alias is left out when it is null.
     */
    private void exportMetricCells(TransformerHandler handler,
            ManageReport report) throws SAXException {
        List<MetricCell> cells = ManageDAOFactory.getMetricCellDAO().findByReportId(
                report.getId());
        handler.startElement("", "", "cells", new AttributesImpl());
        for (MetricCell cell : cells) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", cell.getId());
            if (cell.getMetric() != null) {
                atts.addAttribute("", "", "metric", "", cell.getMetric());
            }
            if (cell.getMetricAlias() != null) {
                atts.addAttribute("", "", "metricAlias", "", cell.getMetricAlias());
            }
            if (cell.getMetricname() != null) {
                atts.addAttribute("", "", "metricName", "", cell.getMetricname());
            }
            if (cell.getAttribute() != null) {
                atts.addAttribute("", "", "attribute", "", cell.getAttribute());
            }
            if (cell.getAttributeAlias() != null) {
                atts.addAttribute("", "", "attributeAlias", "",
                        cell.getAttributeAlias());
            }
            if (cell.getAttributename() != null) {
                atts.addAttribute("", "", "attributeName", "", cell
                        .getAttributename());
            }
            atts.addAttribute("", "", "column", "", Integer.toString(cell
                    .getColumnId()));
            atts
                    .addAttribute("", "", "row", "", Integer.toString(cell
                            .getLineId()));

            // The template id ties the cell to a template element written earlier in this report;
            // a cell without a template would throw here.
            atts
                    .addAttribute("", "", "template", "", cell.getTemplate()
                            .getId());
            handler.startElement("", "", "cell", atts);
            handler.endElement("", "", "cell");
        }
        handler.endElement("", "", "cells");
    }

    /**
     * Extended attributes form a tree: pid holds the parent's id and is absent at a root. alias,
     * desc and type become empty strings when null, while id and name are passed on as returned.
     */
    private void exportExtendAttribute(TransformerHandler handler,
            ManageReport report) throws SAXException {
        List<ExtendAttribute> extattr = ManageDAOFactory
                .getExtendAttributeDAO().getReportExtAttribute(report.getId());
        handler.startElement("", "", "extattrs", new AttributesImpl());
        for (ExtendAttribute attr : extattr) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", attr.getId());
            atts.addAttribute("", "", "name", "", attr.getName());
            atts.addAttribute("", "", "alias", "", StringUtil.nullToEmpty(attr.getAlias()));
            atts.addAttribute("", "", "desc", "", StringUtil.nullToEmpty(attr.getDesc()));
            atts.addAttribute("", "", "type", "", StringUtil.nullToEmpty(attr.getType()));
            if (attr.getParentAttribute() != null) {
                atts.addAttribute("", "", "pid", "", 
                        attr.getParentAttribute().getId());
            }
            handler.startElement("", "", "extattr", atts);
            handler.endElement("", "", "extattr");
        }
        handler.endElement("", "", "extattrs");
    }

    /**
     * Same tree layout as the extended attributes, with pid pointing to the parent metric, but
     * there is no type attribute for metrics.
     */
    private void exportExtendMetrics(TransformerHandler handler,
            ManageReport report) throws SAXException {
        List<ExtendMetric> extmetrics = ManageDAOFactory.getExtendMetricDAO()
                .getReportExtMetric(report.getId());
        handler.startElement("", "", "extmetrics", new AttributesImpl());
        for (ExtendMetric er : extmetrics) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", er.getId());
            atts.addAttribute("", "", "name", "", er.getName());
            atts.addAttribute("", "", "alias", "", StringUtil.nullToEmpty(er.getAlias()));
            atts.addAttribute("", "", "desc", "", StringUtil.nullToEmpty(er.getDesc()));
            if (er.getParentMetric() != null) {
                atts.addAttribute("", "", "pid", "", er.getParentMetric()
                        .getId());
            }
            handler.startElement("", "", "extmetric", atts);
            handler.endElement("", "", "extmetric");
        }
        handler.endElement("", "", "extmetrics");
    }

    /**
     * Writes one template with its identity attributes, an optional validity range and its content
     * as CDATA body text.
     */
    private void exportTemplate(ReportTemplate template,
            TransformerHandler handler) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "id", "", template.getId());
        atts.addAttribute("", "", "name", "", template.getName());
        atts.addAttribute("", "", "alias", "", StringUtil.nullToEmpty(template.getAlias()));
        atts.addAttribute("", "", "desc", "", StringUtil.nullToEmpty(template.getDesc()));
        atts.addAttribute("", "", "interval", "", StringUtil.nullToEmpty(template.getInterval()));
        // start and end are each written only when set, using the datetimeFormat inherited from
        // Exporter.
        Date timestamp = template.getStart();
        if (timestamp != null) {
            atts.addAttribute("", "", "start", "", datetimeFormat.format(timestamp));
        }
        timestamp = template.getEnd();
        if (timestamp != null) {
            atts.addAttribute("", "", "end", "", datetimeFormat.format(timestamp));
        }
        handler.startElement("", "", "template", atts);
        handler.startCDATA();
        // getContent must not be null; the template text becomes the body of the template element.
        char[] content = template.getContent().toCharArray();
        handler.characters(content, 0, content.length);
        handler.endElement("", "", "template");
    }

    /**
     * 导出自由查询的rule
     */
    private void exportFreeRules(TransformerHandler handler, FreeReport report)
            throws SAXException {
        // 导出内容
        List<FRule> rules = ManageDAOFactory.getFRuleDAO().findFRulesByReportId(
                report.getId());
        // Free rules have fewer fields than report rules: no metric, attribute, catalog, type or
        // template. The wrapper is always written.
        handler.startElement("", "", "rules", new AttributesImpl());
        DecimalFormat df = new DecimalFormat("#.########");
        for (FRule rule : rules) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", rule.getId());
            // name
            if (rule.getName() != null) {
                atts.addAttribute("", "", "name", "", rule.getName());
            }

            // allowError
            if (rule.getAllowError() != null && !rule.getAllowError().isNaN()) {
                // Uses the same rule as report rules: the value is left out when null or NaN, and
                // otherwise formatted, so 0.25 becomes ".25".
                atts.addAttribute("", "", "allowError", "", df.format(rule
                        .getAllowError()));
            }

            // content is the only field besides id that is added without a check.
            atts.addAttribute("", "", "content", "", rule.getContent());
            
            // 描述
            if (!StringUtil.isNullOrEmpty(rule.getDescribe())) {
                atts.addAttribute("", "", "desc", "", rule.getDescribe());
            }

            handler.startElement("", "", "rule", atts);
            handler.endElement("", "", "rule");
        }
        handler.endElement("", "", "rules");
    }

    /**
     * 导出自由查询的报表参数
     */
    private void exportFreeReportParams(TransformerHandler handler,
            FreeReport report) throws SAXException {
        // 导出内容
        List<ReportTabParam> reportParams = ManageDAOFactory.getReportTabParamDao()
                .getTabParamByReport(report.getId());
        // The parameter wrapper is always written, even for a report with no parameters.
        handler.startElement("", "", "reportParams", new AttributesImpl());
        for (ReportTabParam item : reportParams) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "", item.getId());
            // paramName
            if (item.getParamName() != null) {
                // paramName is left out when null, so an element may carry nothing but its id.
                atts.addAttribute("", "", "paramName", "", item.getParamName());
            }
            handler.startElement("", "", "reportParam", atts);
            handler.endElement("", "", "reportParam");
        }
        handler.endElement("", "", "reportParams");
    }

}
