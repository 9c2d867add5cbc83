/*
 * Keeps one metric report in memory while it is edited and run. With an id, the constructor loads
 * the stored row and reads its XML content into the current template id, parameter bindings and
 * default properties, then wraps each template in a ReportTemplateBO. Edits to templates,
 * extension metrics and attributes, and user-defined departments and times wait in pending lists
 * until update or save writes them in a fixed order and clears them; saveAs instead copies another
 * stored report's templates, cells and extension data into a new report. reportParamList holds the
 * persisted bindings, while paramList carries runtime values read by the fixed time, organization,
 * currency and interval getters.
 */
package com.galtanor.managereport.metricreport;

import bof.BOFException;
import bof.catalogtree.ICatalogTreeModule;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;
import bof.config.ISystemConfig;
import bof.managereport.ManageReportBean;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.Interval;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.ManageReportDAO;
import bof.managereport.repository.MetricCell;
import bof.managereport.repository.MetricCellDAO;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ParamLink;
import bof.managereport.repository.ReportMap;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.Rule;
import bof.managereport.repository.UserDefinedDepartment;
import bof.managereport.repository.UserDefinedSummary;
import bof.managereport.repository.UserDefinedTime;
import bof.oltp.FreeQueryModule;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.repository.IResource;
import bof.sdk.managereport.IManageReport;
import bof.user.IDepartment;
import bof.util.DBType;
import bof.util.JSONFields;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.ManageReportErrorCode;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.ResourcesUtil;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metric.ReportProperty;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.util.SysParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.w3c.dom.NodeList;

/**
 * Every name in the JSON field list has a getter in this class; availableMetrics and
 * availableAttributes are recomputed across all templates on each read, and mapTable queries the
 * report map table on each read.
 */
@JSONFields(fields = {"clientId", "id", "name", "alias", "desc", "currentTemplateId", "templateList",
        "availableMetrics", "availableAttributes", "params", "mapTable" })
public class ManageReportBO implements IManageReport
{
    private static final Logger log = Logger.getLogger(ManageReportBO.class);

    private String clientId;

    // A new report gets its id only when save or saveAs assigns a UUID; getMapTable, the root
    // extension lookups and the name-existence checks skip their database queries while the id is
    // missing.
    private ManageReport manageReport;

    // Every template of the report held in memory, including ones created in this session; update
    // walks this list and writes each template with its metric cells.
    private List<ReportTemplateBO> templateList = new ArrayList<ReportTemplateBO>();

    // Ids of templates already stored, so update can choose between updating and inserting each
    // template; removeTemplate drops an id, and save, saveAs and update add one once the template
    // is written.
    private Set<String> existingTemplates = new HashSet<String>();

    private ManageAudit manageAudit;

    // Cached by getMetricLibraryInfo after the first successful query.
    private MetricLibraryInfo info;

    // Read from the XML content, then replaced by setCurrentTemplates with the first template
    // valid today; createTemplate and createAsTemplate point it at the new template, and
    // removeTemplate may reset it to null.
    private String currentTemplateId; // 当前模板id

    // Runtime parameters with values and types; initParamList builds it from reportParamList, and
    // the fixed-parameter getters, getAllParamValue and getParameters read it.
    private List<Param> paramList = new ArrayList<Param>();

    // 报表绑定的全局参数
    private List<Param> reportParamList = new ArrayList<Param>();

    // Extension attributes created in this session and not yet stored; save and update insert them
    // and then clear the list.
    private List<ExtendAttribute> extAttrList = new ArrayList<ExtendAttribute>();

    // Extension metrics created in this session and not yet stored; save and update insert them
    // and then clear the list.
    private List<ExtendMetric> extMetricList = new ArrayList<ExtendMetric>();

    // Stored extension attributes marked by deleteExtendAttribute; only update writes these
    // deletes.
    private List<ExtendAttribute> delAttrList = new ArrayList<ExtendAttribute>();

    // Stored extension metrics marked by deleteExtendMetric; only update writes these deletes.
    private List<ExtendMetric> delMetricList = new ArrayList<ExtendMetric>();

    // Stored extension attributes loaded and edited by updateExtendAttribute, written by update.
    private List<ExtendAttribute> updateAttrList = new ArrayList<ExtendAttribute>();

    // Stored extension metrics loaded and edited by updateExtendMetric, written by update.
    private List<ExtendMetric> updateMetricList = new ArrayList<ExtendMetric>();

    // Templates taken out by removeTemplate, whose rows update deletes.
    private List<ReportTemplateBO> deleteTemplates = new ArrayList<ReportTemplateBO>();

    // Templates edited by updateTemplate, whose rows update writes once more after its main
    // template loop.
    private List<ReportTemplateBO> updateTemplates = new ArrayList<ReportTemplateBO>();

    // Templates valid on the current day as returned by the template DAO; the first one decides
    // which template is current.
    private List<ReportTemplate> currentTemplates = new ArrayList<ReportTemplate>();

    // Opened at the start of the constructor and closed at its end unless the state module holds a
    // session attribute for clientId; initParameterPanelByParamId adds output parameters to it.
    private IParameterPanel parameterPanel;

    // Both flags start as the literal default and are only read and written through their
    // accessors in this class.
    private String summaryFlag = "default";

    private String snapShotFlag = "default";

    private String snapShotInVerifying; //正在进行数据校验的数据快照id

    // Default metric, attribute, department, currency and interval from the report content;
    // parseReportProperty overwrites only non-empty ones, initParamPanel prefers them over panel
    // defaults, and the fixed-parameter getters fall back to them.
    private ReportProperty reportProperty = new ReportProperty();

    // Snapshot of available attributes taken in the constructor and by clearAddedAttributes;
    // getAddedAttributes reports attributes that appeared after it.
    private Attribute[] previousAvailableAttributes = null;

    //-----------------------参数初始值-----------
    public boolean tempChangeDeptParam=false;
    
    public boolean tempChangeCurrencyParam=false;
    
    public boolean tempChangeDateParam=false;
    
    public boolean tempChangeIntervalParam=false;
    //-------------------------------------------
    
    private List<String> referenceSessionInfoList = new ArrayList<String>();

    // Department resolved from the organization parameter by setParamValue or initParamPanel.
    private IDepartment depart;

    // Codes of the departments that getSubDepartments returned for the chosen department, set by
    // setSubDepartment.
    private List<String> subOrganizations;

    // Element names shared by buildXML and the parse methods, so the XML written on save reads
    // back the same way on load.
    public static final String ELEM_MANAGE_REPORT = "manage-report";

    public static final String ELEM_CURRENT_TEMPLATE_ID = "current-template-id";

    public static final String ELEM_PARAM_LIST = "param-list";

    public static final String ELEM_PARAM = "param";

    public static final String ELEM_REPORT_PROPERTY = "report-prop";

    // Copies the identity fields into a plain bean; the map table comes from a report-map query
    // and is null for an unsaved report.
    public ManageReportBean toBean()
    {
        ManageReportBean bean = new ManageReportBean();
        bean.setClientId(this.clientId);
        bean.setId(this.getId());
        bean.setName(this.getName());
        bean.setAlias(this.getAlias());
        bean.setMapTable(this.getMapTable());
        bean.setDesc(this.getDesc());
        return bean;
    }

    // Starts an unsaved report with no templates.
    public ManageReportBO(String clientId)
    {
        this(clientId, null);
    }

    // With an id it loads the stored report and throws REPORT_NOT_FOUND, with the id as detail,
    // when none exists; with a null id it starts an empty report. Both paths then snapshot the
    // available attributes, preload the metric library's attributes and read the scale-data
    // setting.
    public ManageReportBO(String clientId, String id)
    {
        this.parameterPanel = ManageReportService.getInstance().getParameterPanelService().openParameterPanel();
        this.clientId = clientId;

        if (null == id)
            this.manageReport = new ManageReport(); // 新建报表
        else
        {
            ManageReportDAO dao = ManageDAOFactory.getManageReportDAO();
            this.manageReport = (ManageReport) dao.load(id);

            if (manageReport == null)
                throw new BOFException(ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(id);

            // 解析报表内容并加载全部模板
            parseXML(manageReport.getContent());
            // Must follow parseXML, which fills the reportParamList that this merges into
            // paramList.
            initParamList();

            // Each stored template is wrapped by id and recorded as stored, so update later
            // updates it rather than inserting it again.
            List<ReportTemplate> templates = this.manageReport.getTemplates();
            for (int i = 0; i < templates.size(); i++)
            {
                ReportTemplateBO templateBO = new ReportTemplateBO(this, templates.get(i).getId());
                this.templateList.add(templateBO);
                this.existingTemplates.add(templateBO.getId());
            }
            // Runs after the XML current-template id is read, so a template valid today overrides
            // the stored id; with none valid the stored id is kept.
            setCurrentTemplates();
        }
        // Taken after templates load, so getAddedAttributes only reports attributes added later in
        // this session.
        previousAvailableAttributes = getAvailableAttributes();
        MetricLibraryInfo lib = getMetricLibraryInfo();
        if (lib != null)
        {
            ResourcesUtil.getInstance().getAllMetricLibAttrbute(lib.getId());
        }
        setScaleData();

        // When the state module holds nothing for clientId, the panel opened at the start is
        // closed again.
        Object sessionAttribute = ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);

        if (sessionAttribute == null)
            this.parameterPanel.close();
    }

    // Queries templates valid on today's date, truncated to midnight by formatDate, and makes the
    // first one current; an empty result leaves currentTemplateId alone.
    private void setCurrentTemplates()
    {
        Date date = new Date();
        date = this.formatDate(date, "yyyy-MM-dd");

        this.currentTemplates = ManageDAOFactory.getReportTemplateDAO().getCurrentTemplates(this.manageReport.getId(),
                date);
        if (this.currentTemplates.size() > 0 && !this.currentTemplates.get(0).getId().equals(this.currentTemplateId))
            this.currentTemplateId = this.currentTemplates.get(0).getId();
    }

    // True when at least one template is valid today. It queries only when currentTemplates is
    // null; otherwise it reuses the list set by the constructor and trimmed by removeTemplate, so
    // a new report with its initial empty list gives false.
    public boolean isValiateCurrentTempalte()
    {
        Date date = new Date();
        date = this.formatDate(date, "yyyy-MM-dd");
        if (this.currentTemplates == null)
            this.currentTemplates = ManageDAOFactory.getReportTemplateDAO().getCurrentTemplates(
                    this.manageReport.getId(), date);
        if (this.currentTemplates.size() == 0)
            return false;
        else
            return true;
    }

    // Drops the finer fields by printing and reparsing: with yyyy-MM-dd, an afternoon time comes
    // back as midnight of the same day in the default time zone. Any failure returns the input
    // date unchanged.
    private Date formatDate(Date date, String parttern)
    {
        try
        {
            SimpleDateFormat dataFormat = new SimpleDateFormat(parttern);
            String d = dataFormat.format(date);
            date = dataFormat.parse(d);
        }
        catch (Exception e)
        {
            // 格式化失败时返回原日期
        }
        return date;
    }

    // Reads the three parts that buildXML writes; each part uses its own elements, so their order
    // here does not matter.
    private void parseXML(String xmlString)
    {
        Document doc = XmlUtility.parse(xmlString);
        parseReportTemplateID(doc);
        parseReportParam(doc);
        parseReportProperty(doc);
    }

    // Takes the first current-template-id element; buildXML writes empty text there for a null id.
    private void parseReportTemplateID(Document doc)
    {

        Element elemCurrentTemplateId = (Element) doc.getElementsByTagName(ELEM_CURRENT_TEMPLATE_ID).item(0);
        currentTemplateId = XmlUtility.getTextContent(elemCurrentTemplateId);

    }

    private void parseReportParam(Document doc)
    {
        // Without a param-list element, reportParamList keeps its current contents.
        Element elemParamList = (Element) doc.getElementsByTagName(ELEM_PARAM_LIST).item(0);
        if (elemParamList == null)
            return;
        NodeList nl = elemParamList.getElementsByTagName(ELEM_PARAM);
        if (nl == null)
            return;
        // Cleared only once a list is found, so the parsed params replace rather than extend the
        // old ones.
        this.reportParamList.clear();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element elem = (Element) nl.item(i);
            Param param = new Param();
            param.setName(elem.getAttribute("name"));
            // DOM getAttribute yields an empty string for an absent attribute, and initParamList
            // treats such an id like a missing binding.
            param.setId(elem.getAttribute("refid"));
            param.setAlias(elem.getAttribute("alias"));
            this.reportParamList.add(param);
        }
    }

    // Copies each non-empty attribute of the first report-prop element onto reportProperty,
    // keeping its existing values for absent or empty ones.
    private void parseReportProperty(Document doc)
    {
        Element prop = (Element) doc.getElementsByTagName(ELEM_REPORT_PROPERTY).item(0);
        if (prop == null)
            return;
        String metric = prop.getAttribute("metric");
        if (!StringUtil.isNullOrEmpty(metric))
        {
            this.reportProperty.setMetric(metric);
        }
        String attribute = prop.getAttribute("attribute");
        if (!StringUtil.isNullOrEmpty(attribute))
        {
            this.reportProperty.setAttribute(attribute);
        }
        String department = prop.getAttribute("department");
        if (!StringUtil.isNullOrEmpty(department))
        {
            this.reportProperty.setDepartment(department);
        }
        String currency = prop.getAttribute("currency");
        if (!StringUtil.isNullOrEmpty(currency))
        {
            this.reportProperty.setCurrency(currency);
        }
        String interval = prop.getAttribute("interval");
        if (!StringUtil.isNullOrEmpty(interval))
        {
            this.reportProperty.setInterval(interval);
        }
    }

    // 此处需要将报表中的参数 和 全局的参数进行合并
    public void initParamList()
    {
        // Appends to paramList without clearing it; the constructor calls it right after parseXML.
        // Each entry is a fresh copy, so runtime values later set on paramList never reach
        // reportParamList, which buildXML persists. A param with a non-empty id keeps its own
        // binding.
        for (int i = 0; i < this.reportParamList.size(); i++)
        {
            Param param = reportParamList.get(i);
            if (!StringUtil.isNullOrEmpty(param.getId()))
            {
                Param p = new Param();
                p.setAlias(param.getAlias());
                p.setId(param.getId());
                p.setName(param.getName());
                this.paramList.add(p);
            }
            else
            {
                // getGlobalParamLink can return null when no link has this name, and the report
                // param's own values are then kept.
                ParamLink plink = getGlobalParamLink(param.getName());
                // A global link found by name supplies refid, alias and name to the runtime copy,
                // while the report param itself stays unbound.
                Param p = new Param();
                if (plink != null)
                {
                    p.setAlias(plink.getAlias());
                    p.setId(plink.getRefid());
                    p.setName(plink.getName());
                }
                else
                {
                    p.setAlias(param.getAlias());
                    p.setId(param.getId());
                    p.setName(param.getName());
                }
                this.paramList.add(p);
            }
        }
    }

    /**
     * 初始化参数值
     * 获取各个参数的初始化值
     *
     */
    public void initParamsValue()
    {
        // Only delegates to initParamPanel.
        initParamPanel();
    }

    /**
     * 根据id获得参数
     * @return
     */
    public Param getParamById(String paramId)
    {
        // Linear search by exact id; the first match wins and null means no param has that id.
        // equals is called on each param's id, so the ids are expected to be non-null.
        for (int i = 0; i < this.paramList.size(); i++)
        {
            Param p = paramList.get(i);
            if (p.getId().equals(paramId))
                return p;
        }
        return null;
    }

    // Returns the panel's default pair for a param, index 0 the value and index 1 the display
    // text, after filling gaps for fixed params. initParameterPanelByParamId must have run for
    // this id, because the output-parameter mapping is read before anything else.
    public ArrayList<String> adjustParamDefaultValue(String paramId)
    {
        // 获取对应输出参数的默认值
        String outputParamId = outputParameterMapping.get(paramId).getId();
        ArrayList<String> defaultValue = parameterPanel.getParamDefaultValue(outputParamId);
        Param p = this.getParamById(paramId);
        if (p == null)
        {
            return null;
        }
        else if (p.getName().equals(FixedParamName.INTERVAL.getParamName())) // 固定频度参数
        {
            // An empty interval default becomes the DAY code with its paired display text.
            if (StringUtil.isNullOrEmpty(defaultValue.get(0)))
            {
                defaultValue.set(0, "DAY");
                defaultValue.set(1, "日");
            }
        }
        else if (p.getName().equals(FixedParamName.ORGANIZATION.getParamName())) // 固定机构参数
        {
            // An empty organization default becomes the current user's department code, shown by
            // alias or, when that is empty, by name; with no current department the empty pair is
            // returned.
            if (StringUtil.isNullOrEmpty(defaultValue.get(0)))
            {
                IDepartment depart = ManageReportModule.getInstance().getStateModule().getCurrentDepartment();
                if (depart != null)
                {
                    defaultValue.set(0, depart.getDepartmentCode());
                    defaultValue.set(1, StringUtil.isNullOrEmpty(depart.getAlias()) ? depart.getName() : depart
                            .getAlias());
                }
            }
        }
        else if (p.getName().equals(FixedParamName.CURRENCY.getParamName())) // 固定币种参数
        {
            // An empty currency default yields null instead of the empty pair.
            if (StringUtil.isNullOrEmpty(defaultValue.get(0)))
                return null;
        }
        else if (p.getName().equals(FixedParamName.TIME.getParamName())) // 固定时间参数
        {

        }
        return defaultValue;
    }

    // Builds the root element with the current template id, the report params and the report
    // properties; parseXML reads the same three parts, so save followed by load round-trips them.
    public String buildXML()
    {
        Document doc = XmlUtility.newDocument();
        Element elemReport = doc.createElement(ELEM_MANAGE_REPORT);
        doc.appendChild(elemReport);

        Element elemCurrentTemplateId = doc.createElement(ELEM_CURRENT_TEMPLATE_ID);
        // A null id is written as empty text.
        elemCurrentTemplateId.appendChild(doc.createTextNode(null == currentTemplateId ? "" : currentTemplateId));
        elemReport.appendChild(elemCurrentTemplateId);

        createParamElement(doc, elemReport);
        createReportPropElement(doc, elemReport);

        return XmlUtility.save(doc);
    }

    // All five properties are written as attributes of one report-prop element on every save.
    private void createReportPropElement(Document doc, Element elemReport)
    {
        Element prop = doc.createElement(ELEM_REPORT_PROPERTY);
        prop.setAttribute("metric", this.reportProperty.getMetric());
        prop.setAttribute("attribute", this.reportProperty.getAttribute());
        prop.setAttribute("department", this.reportProperty.getDepartment());
        prop.setAttribute("currency", this.reportProperty.getCurrency());
        prop.setAttribute("interval", this.reportProperty.getInterval());
        elemReport.appendChild(prop);
    }

    // Writes reportParamList, not paramList, so only each param's name, alias and binding id are
    // stored and never a runtime value.
    public void createParamElement(Document doc, Element elemReport)
    {
        Element elemParamList = doc.createElement(ELEM_PARAM_LIST);

        for (Iterator it = this.reportParamList.iterator(); it.hasNext();)
        {
            Param param = (Param) it.next();
            Element paramElement = doc.createElement(ELEM_PARAM);
            paramElement.setAttribute("name", param.getName());
            paramElement.setAttribute("alias", param.getAlias());
            paramElement.setAttribute("refid", param.getId());
            elemParamList.appendChild(paramElement);
        }
        elemReport.appendChild(elemParamList);
    }

    // Saves the report and its pending changes in a fixed order: report row, templates with metric
    // cells, extension updates, deletes and inserts, template deletes, template updates, and
    // finally user-defined departments and times. Pending lists are cleared after writing so each
    // entry is written once, while templates and their cells are rewritten on every call.
    public void update()
    {
        // Content is rebuilt first so the row stores the current template id and params.
        manageReport.setContent(buildXML());
        ManageReportDAO dao = ManageDAOFactory.getManageReportDAO();
        MetricCellDAO mcDao = ManageDAOFactory.getMetricCellDAO();
        dao.update(manageReport);

        for (int i = 0; i < this.templateList.size(); i++)
        {
            ReportTemplateBO templateBO = templateList.get(i);
            String id = templateBO.getId();
            // A stored template is updated and its metric cells replaced wholesale: all cells of
            // that template id are deleted, then the in-memory cells are saved again with the
            // report id and template set.
            if (this.existingTemplates.contains(id))
            {
                templateBO.update(manageReport);
                
                mcDao.deleteByTemplateId(templateBO.getId());
                List<MetricCell> mcList = templateBO.getMetricCellList();
                if (mcList != null)
                {					
                    for (MetricCell mc : mcList)
                    {
                    	mc.setReportId(this.manageReport.getId());
                        mc.setTemplate(templateBO.getTemplate());
                        mcDao.save(mc);
                    }
                }
            }
            else
            {
                // A template created in this session is inserted and its id recorded, so a later
                // update treats it as stored.
                templateBO.save(manageReport);
                this.existingTemplates.add(templateBO.getId());                                
                List<MetricCell> mcList = templateBO.getMetricCellList();
                if (mcList != null)
                {                                
                    for (MetricCell mc : mcList)
                    {
                        mc.setReportId(this.manageReport.getId());
                        mc.setTemplate(templateBO.getTemplate());
                        mcDao.save(mc);
                    }
                }
                this.existingTemplates.add(templateBO.getId());

            }
        }

        // Edits to stored extension rows are written before the deletes and inserts below.
        for (ExtendAttribute attr : this.updateAttrList)
        {
            ManageDAOFactory.getExtendAttributeDAO().update(attr);
        }
        for (ExtendMetric met : this.updateMetricList)
        {
            ManageDAOFactory.getExtendMetricDAO().update(met);
        }

        for (ExtendAttribute attr : this.delAttrList)
        {
            ManageDAOFactory.getExtendAttributeDAO().delete(attr);
        }
        for (ExtendMetric met : this.delMetricList)
        {
            ManageDAOFactory.getExtendMetricDAO().delete(met);
        }
        for (ExtendAttribute attr : this.extAttrList)
        {
            ManageDAOFactory.getExtendAttributeDAO().save(attr);;
        }
        for (ExtendMetric met : this.extMetricList)
        {
            ManageDAOFactory.getExtendMetricDAO().save(met);
        }
        // Templates taken out by removeTemplate are no longer in templateList, so the loop above
        // never rewrites them; their rows are deleted here.
        for (ReportTemplateBO templateBO : this.deleteTemplates)
        {
            ManageDAOFactory.getReportTemplateDAO().delete(templateBO.reportTemplate);
        }
        // Templates edited by updateTemplate are written once more after the loop above has
        // already updated stored ones.
        for (ReportTemplateBO templateBO : this.updateTemplates)
        {
            ManageDAOFactory.getReportTemplateDAO().update(templateBO.reportTemplate);
        }

        this.updateAttrList.clear();
        this.updateMetricList.clear();
        this.delAttrList.clear();
        this.delMetricList.clear();
        this.extAttrList.clear();
        this.extMetricList.clear();
        this.updateTemplates.clear();
        this.deleteTemplates.clear();
        // User-defined items are written last, after the pending lists above are cleared.
        saveUserDefinedItems();
    }

    // The user-defined departments and times kept by create/update/deleteUserDefined* are written
    // with the report.
    private void saveUserDefinedItems()
    {
        // For each kind it inserts, then updates, then deletes, and clears all six lists
        // afterwards.
        for (UserDefinedDepartment depart : this.addDeparts)
            ManageDAOFactory.getUserDefinedDepartDao().save(depart);
        for (UserDefinedDepartment depart : this.updateDeparts)
            ManageDAOFactory.getUserDefinedDepartDao().update(depart);
        for (UserDefinedDepartment depart : this.deleteDeparts)
            ManageDAOFactory.getUserDefinedDepartDao().delete(depart);
        for (UserDefinedTime time : this.addTimes)
            ManageDAOFactory.getUserDefinedTimeDao().save(time);
        for (UserDefinedTime time : this.updateTimes)
            ManageDAOFactory.getUserDefinedTimeDao().update(time);
        for (UserDefinedTime time : this.deleteTimes)
            ManageDAOFactory.getUserDefinedTimeDao().delete(time);
        this.addDeparts.clear();
        this.updateDeparts.clear();
        this.deleteDeparts.clear();
        this.addTimes.clear();
        this.updateTimes.clear();
        this.deleteTimes.clear();
    }

    // Stores a new report under a fresh UUID with the given names, its current template with
    // metric cells and the pending extension inserts, then registers it in the catalog under
    // catalogId and returns the new id. Only the template named by currentTemplateId is written,
    // so that id must be set and match a template in templateList, as createTemplate arranges.
    public String save(String name, String alias, String desc, String catalogId)
    {
        manageReport.setContent(buildXML());
        manageReport.setId(UUIDGenerator.generate());
        manageReport.setName(name);
        manageReport.setAlias(alias);
        manageReport.setDesc(desc);
        ManageReportDAO dao = ManageDAOFactory.getManageReportDAO();
        dao.save(manageReport);

        MetricCellDAO mcDao = ManageDAOFactory.getMetricCellDAO();

        // 新建报表的时候,一般只有一个模板。
        ReportTemplateBO templateBO = getCurrentTemplate();
        templateBO.save(manageReport);
        // Recorded as stored so a later update on this object updates rather than inserts it.
        this.existingTemplates.add(templateBO.getId());
        List<MetricCell> mcList = templateBO.getMetricCellList();
        if (mcList != null)
        {
            for (int i = 0; i < mcList.size(); i++)
            {
                MetricCell mc = mcList.get(i);
                mc.setReportId(this.manageReport.getId());
                mc.setTemplate(templateBO.getTemplate());
                mcDao.save(mc);
            }
        }

        for (ExtendAttribute attr : this.extAttrList)
        {
            ManageDAOFactory.getExtendAttributeDAO().save(attr);;
        }
        for (ExtendMetric met : this.extMetricList)
        {
            ManageDAOFactory.getExtendMetricDAO().save(met);
        }
        // Pending extension updates and deletes are dropped without writing; only the inserts
        // above reach the database.
        this.updateAttrList.clear();
        this.updateMetricList.clear();
        this.delAttrList.clear();
        this.delMetricList.clear();
        this.extAttrList.clear();
        this.extMetricList.clear();
        saveUserDefinedItems();

        // create resource
        createResourceNode(catalogId, this.manageReport, 0);
        return manageReport.getId();
    }

    /**
     * 将旧报表另存为新报表，复制模板、规则、指标单元和扩展数据
     *
     * @param oldReportId
     * @param oldTemplateId
     * @param name
     * @param alias
     * @param desc
     * @param catalogId
     *
     */
    public String saveAs(String oldReportId, String oldTemplateId, String name, String alias, String desc,
            String catalogId)
    {
        // Stores this object as a new report under a fresh UUID, then copies every template of
        // oldReportId with its dates, content, interval, rules and metric cells, and finally the
        // old report's extension metric and attribute trees.
        manageReport.setContent(buildXML());
        manageReport.setId(UUIDGenerator.generate());
        manageReport.setName(name);
        manageReport.setAlias(alias);
        manageReport.setDesc(desc);

        ManageReportDAO dao = ManageDAOFactory.getManageReportDAO();
        dao.save(manageReport);
        // The old report is opened as its own ManageReportBO so its templateList and
        // currentTemplateId can be read.
        ManageReportBO oldReport = ManageReportService.getInstance().openMetricReport(oldReportId);
        for (ReportTemplateBO oldTemplate : oldReport.getTemplateList())
        {
            // Each copy is a new template BO whose name, alias, description, dates, content and
            // interval come from the old template.
            ReportTemplateBO templateBO = new ReportTemplateBO(this);
            templateBO.setName(oldTemplate.getName());
            templateBO.setAlias(oldTemplate.getAlias());
            templateBO.setDesc(oldTemplate.getDesc());
            templateBO.setStart(oldTemplate.getStart());
            templateBO.setEnd(oldTemplate.getEnd());
            templateBO.setContentXML(oldTemplate.getContentXML());
            templateBO.reportTemplate.setInterval(oldTemplate.reportTemplate.getInterval());
            this.templateList.add(templateBO);
            // The copy is also appended to the report's own template list, created on first use.
            List<ReportTemplate> templates = this.manageReport.getTemplates();
            if (null == templates)
            {
                templates = new ArrayList<ReportTemplate>();
                this.manageReport.setTemplates(templates);
            }
            templates.add(templateBO.reportTemplate);

            // 将旧模板的规则复制到新模板
            List<Rule> ruleList = ManageDAOFactory.getRuleDAO().getTemplateRule(oldTemplate.getId());
            // Every rule of the old template is recreated on the copy with the same fields before
            // the copy is saved.
            for (Rule rule : ruleList)
            {
                templateBO.createRule(rule.getName(), rule.getDescribe(), rule.getMetric(), rule.getAttribute(), rule
                        .getContent(), rule.getType(), rule.getCatalog(), rule.getAllowError(), rule.getPriority());
            }

            // Saved at once and recorded as stored, so a later update on this object updates it.
            templateBO.save(manageReport);
            this.existingTemplates.add(templateBO.getId());

            // When the copied template was the old report's current one, the copy becomes current
            // and the report content is rebuilt and updated so the stored XML names the new id.
            if (oldTemplate.getId().equals(oldReport.currentTemplateId))
            {
                this.currentTemplateId = templateBO.getId();
                manageReport.setContent(buildXML());
                dao.update(manageReport);
            }

            MetricCellDAO mcDao = ManageDAOFactory.getMetricCellDAO();
            // Cells are fetched by the old report id, and each copied template receives only the
            // cells of its own source template.
            List<MetricCell> mcList = mcDao.findByReportId(oldReportId);
            if (mcList != null)
            {
                for (int i = 0; i < mcList.size(); i++)
                {
                    MetricCell mc = mcList.get(i);
                    if (mc.getTemplate() == null || !oldTemplate.getId().equals(mc.getTemplate().getId()))
                        continue;
    
                    // Each cell is copied under a new UUID with the new report id and the copied
                    // template; line, column, metric and attribute fields are kept.
                    MetricCell newMc = new MetricCell();
                    newMc.setId(UUIDGenerator.generate());
                    newMc.setReportId(this.manageReport.getId());
                    newMc.setTemplate(templateBO.getTemplate());
                    newMc.setAttribute(mc.getAttribute());
                    newMc.setAttributeAlias(mc.getAttributeAlias());
                    newMc.setAttributename(mc.getAttributename());
                    newMc.setColumnId(mc.getColumnId());
                    newMc.setLineId(mc.getLineId());
                    newMc.setMetric(mc.getMetric());
                    newMc.setMetricAlias(mc.getMetricAlias());
                    newMc.setMetricname(mc.getMetricname());
    
                    mcDao.save(newMc);
                }
            }
        }

        // 复制扩展数据
        List<ExtendMetric> extMetricList = ManageDAOFactory.getExtendMetricDAO().getReportExtMetric(oldReportId);
        // Copying starts from the old report's roots with a null parent, and the recursion brings
        // along every subtree.
        this.saveAsExtendMetric(null, extMetricList);
        List<ExtendAttribute> extAttributeList = ManageDAOFactory.getExtendAttributeDAO()
                .getReportExtAttribute(oldReportId);
        this.saveAsExtendAttribute(null, extAttributeList);

        // create resource
        createResourceNode(catalogId, this.manageReport, 0);
        return this.manageReport.getId();
    }

    // Copies a list of extension metrics under parent with new UUIDs and the new report, depth
    // first. Each copy is saved before its children are copied, so a child's parent row already
    // exists, and the parent is updated after each child so its stored sub-list includes it. A
    // root with children c1 and c2 saves root, then c1 and updates root, then c2 and updates root
    // again.
    private void saveAsExtendMetric(ExtendMetric parent, List<ExtendMetric> extList)
    {
        for (ExtendMetric ext : extList)
        {
            ExtendMetric extMetric = new ExtendMetric();
            extMetric.setId(UUIDGenerator.generate());
            extMetric.setReport(manageReport);
            extMetric.setAlias(ext.getAlias());
            extMetric.setDesc(ext.getDesc());
            extMetric.setName(ext.getName());
            if (parent != null)
            {
                extMetric.setParentMetric(parent);
                List<ExtendMetric> sub = parent.getSubExtMetrics();
                if (sub == null)
                {
                    sub = new ArrayList<ExtendMetric>();
                    parent.setSubExtMetrics(sub);
                }
                sub.add(extMetric);
            }
            else
            {
                extMetric.setParentMetric(null);
            }

            ManageDAOFactory.getExtendMetricDAO().save(extMetric);

            List<ExtendMetric> children = ext.getSubExtMetrics();

            this.saveAsExtendMetric(extMetric, children);

            if (parent != null)
            {
                ManageDAOFactory.getExtendMetricDAO().update(parent);
            }

        }
    }

    // Same depth-first copy for extension attributes, which also keeps each attribute's type.
    private void saveAsExtendAttribute(ExtendAttribute parent, List<ExtendAttribute> extList)
    {
        for (ExtendAttribute ext : extList)
        {
            ExtendAttribute attribute = new ExtendAttribute();
            attribute.setId(UUIDGenerator.generate());
            attribute.setReport(manageReport);
            attribute.setAlias(ext.getAlias());
            attribute.setDesc(ext.getDesc());
            attribute.setName(ext.getName());
            attribute.setType(ext.getType());
            if (parent != null)
            {
                attribute.setParentAttribute(parent);
                List<ExtendAttribute> sub = parent.getSubExtAttributes();
                if (sub == null)
                {
                    sub = new ArrayList<ExtendAttribute>();
                    parent.setSubExtAttributes(sub);
                }
                sub.add(attribute);
            }
            else
            {
                attribute.setParentAttribute(null);
            }

            ManageDAOFactory.getExtendAttributeDAO().save(attribute);

            List<ExtendAttribute> children = ext.getSubExtAttributes();
            this.saveAsExtendAttribute(attribute, children);
            if (parent != null)
            {
                ManageDAOFactory.getExtendAttributeDAO().update(parent);
            }
        }
    }

    // Returns the archive table mapped to reportId, creating a mapping when none exists. New names
    // are td_ plus a sequence number, raised until isTableExist finds no such table in the
    // library's archive data source and schema; the mapping row id is that number as text.
    public String dealWithReportMap(MetricLibraryInfo lib, String reportId)
    {
        List<ReportMap> reportMapList = ManageDAOFactory.getReportMapDAO().findAll();
        if (reportMapList == null || reportMapList.size() == 0)
        {
            // With no mappings at all numbering starts at 1001; if td_1001 and td_1002 already
            // exist in the archive schema, the loop settles on 1003 and returns td_1003.
            String tableId = "td_1001";
            int tableseq = 1001;

            while (ResourcesUtil.getInstance().isTableExist(lib.getArchiveDS(), lib.getArchiveSchema(), tableId))
            {
                tableseq++;
                tableId = "td_" + String.valueOf(tableseq);
            }
            ReportMap reportMap = new ReportMap();
            reportMap.setId(String.valueOf(tableseq));
            reportMap.setReportId(reportId);
            reportMap.setMapTable(tableId);
            ManageDAOFactory.getReportMapDAO().save(reportMap);
            return tableId;
        }

        // Every row id must parse as an int, because the maximum is taken numerically.
        int maxId = -1;
        // 如果存在reportid就返回
        for (ReportMap rm : reportMapList)
        {
            int id = Integer.parseInt(rm.getId());
            if (rm.getReportId().equals(reportId)) // 当前具有指定的maptable
            {
                return rm.getMapTable();
            }
            if (id > maxId)
                maxId = id;
        }
        // One above the largest id: rows 1001 and 1004 give 1005, so td_1005 is the first
        // candidate probed.
        maxId++; // 加一
        String tableId = "td_" + String.valueOf(maxId);
        // 检查是否存在。
        int tableseq = maxId;
        while (ResourcesUtil.getInstance().isTableExist(lib.getArchiveDS(), lib.getArchiveSchema(), tableId))
        {
            tableseq++;
            tableId = "td_" + String.valueOf(tableseq);
        }
        ReportMap reportMap = new ReportMap();
        reportMap.setId(String.valueOf(tableseq));
        reportMap.setReportId(reportId);
        reportMap.setMapTable(tableId);
        ManageDAOFactory.getReportMapDAO().save(reportMap);
        return tableId;
    }

    // Caches the first library from findAll; with none stored it returns null and queries again on
    // the next call.
    public MetricLibraryInfo getMetricLibraryInfo()
    {
        if (this.info == null)
        {
            List<MetricLibraryInfo> ml = ManageDAOFactory.getMetricLibraryInfoDAO().findAll();
            if (ml != null && ml.size() > 0)
            {
                this.info = (MetricLibraryInfo) ml.get(0);
                // The alias read is discarded; this line needs the library to have an archive data
                // source.
                this.info.getArchiveDS().getAlias();
            }
        }
        return this.info;
    }

    // Queues a new time for the next save or update. The name must be unused among queued and
    // stored times of this report, else USER_DEFINED_SUMMARY_IS_EXSIT is thrown, and an empty
    // alias falls back to the name.
    public UserDefinedTime createUserDefinedTime(String name, String alias, String desc)
    {
        if (isExistUserDefinedTimeByName(name))
            throw new BOFException(ManageReportErrorCode.USER_DEFINED_SUMMARY_IS_EXSIT);

        UserDefinedTime time = new UserDefinedTime();

        time.setId(UUIDGenerator.generate());
        time.setName(name);

        if (StringUtil.isNullOrEmpty(alias))
            alias = name;
        time.setAlias(alias);
        time.setDesc(desc);
        time.setReport(manageReport);
        addTimes.add(time);
        return time;
    }

    /**
     * 创建报表模板
     */
    public void createTemplate(String name, String alias, String desc, String start, String end)
    {
        // Builds an unsaved template, parses the optional yyyy-MM-dd start and end, adds it to
        // templateList and to the report's template list, and makes it current. It is not in
        // existingTemplates, so the next update or save inserts it. A date that fails to parse
        // throws UNKOWN_ERROR wrapping the cause before the template is added anywhere.
        ReportTemplateBO templateBO = new ReportTemplateBO(this);
        templateBO.setName(name);
        templateBO.setAlias(alias);
        templateBO.setDesc(desc);

        SimpleDateFormat simpFormat = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            if (start != null && !start.equals(""))
            {
                Date startDate = simpFormat.parse(start);
                templateBO.setStart(startDate);
            }
            if (end != null && !end.equals(""))
            {
                Date endDate = simpFormat.parse(end);
                templateBO.setEnd(endDate);
            }
        }
        catch (Exception e)
        {
            throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e);
        }
        this.templateList.add(templateBO);
        List<ReportTemplate> templates = this.manageReport.getTemplates();
        if (null == templates)
        {
            templates = new ArrayList<ReportTemplate>();
            this.manageReport.setTemplates(templates);
        }
        templates.add(templateBO.reportTemplate);

        setCurrentTemplateId(templateBO.getId());
    }


    // Works like createTemplate but also sets the given content and recreates every rule of
    // oldTemplateId on the new template; rules are copied field by field, so the old template's
    // rules stay as they are.
    public void createAsTemplate(String oldTemplateId, String name, String alias, String desc, String content,
            String start, String end)
    {
        ReportTemplateBO templateBO = new ReportTemplateBO(this);
        templateBO.setName(name);
        templateBO.setAlias(alias);
        templateBO.setDesc(desc);
        templateBO.setContentXML(content);
        SimpleDateFormat simpFormat = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            if (start != null && !start.equals(""))
            {
                Date startDate = simpFormat.parse(start);
                templateBO.setStart(startDate);
            }
            if (end != null && !end.equals(""))
            {
                Date endDate = simpFormat.parse(end);
                templateBO.setEnd(endDate);
            }
        }
        catch (Exception e)
        {
            throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e);
        }
        List<Rule> ruleList = ManageDAOFactory.getRuleDAO().getTemplateRule(oldTemplateId);
        for (Rule rule : ruleList)
        {
            templateBO.createRule(rule.getName(), rule.getDescribe(), rule.getMetric(), rule.getAttribute(), rule
                    .getContent(), rule.getType(), rule.getCatalog(), rule.getAllowError(), rule.getPriority());
        }
        this.templateList.add(templateBO);
        List<ReportTemplate> templates = this.manageReport.getTemplates();
        if (null == templates)
        {
            templates = new ArrayList<ReportTemplate>();
            this.manageReport.setTemplates(templates);
        }
        templates.add(templateBO.reportTemplate);

        setCurrentTemplateId(templateBO.getId());
    }

    // Replaces the content of the first template whose id matches exactly; an unknown id changes
    // nothing.
    public void setTemplateContent(String templateId, String content)
    {
        for (ReportTemplateBO templateBO : this.templateList)
        {
            if (templateBO.getId().equals(templateId))
            {
                templateBO.setContentXML(content);
                return;
            }
        }
    }





    // Registers the report as a METRIC_REPORT resource under the catalog node parentId with order
    // 0.
    private void createResourceNode(String parentId, IResource res, int order)
    {
        ICatalogTreeModule module = ManageReportModule.getInstance().getCatalogTreeModule();
        module.createResourceNode(parentId, res, "METRIC_REPORT", 0);
    }

    public String getClientId()
    {
        return this.clientId;
    }

    public String getId()
    {
        return this.manageReport.getId();
    }

    public String getName()
    {
        return this.manageReport.getName();
    }

    public String getAlias()
    {
        return this.manageReport.getAlias();
    }

    public String getDesc()
    {
        return this.manageReport.getDesc();
    }

    // Null for an unsaved report or one without a report-map row; dealWithReportMap is what
    // creates that row.
    public String getMapTable()
    {
        if (StringUtil.isNullOrEmpty(getId()))
            return null;

        ReportMap map = ManageDAOFactory.getReportMapDAO().getByReportId(getId());
        if (map == null)
            return null;
        return map.getMapTable();
    }

    // Returns the live list, so changes made by callers affect what update writes.
    public List<ReportTemplateBO> getTemplateList()
    {
        return templateList;
    }

    public String getCurrentTemplateId()
    {
        return currentTemplateId;
    }

    // Case-insensitive match against currentTemplateId, which must not be null here; null when no
    // template in the list matches.
    public ReportTemplateBO getCurrentTemplate()
    {
        for (ReportTemplateBO rtb : this.templateList)
        {
            if (this.currentTemplateId.equalsIgnoreCase(rtb.getId()))
                return rtb;
        }
        return null;
    }

    public void setCurrentTemplateId(String currentTemplateId)
    {
        this.currentTemplateId = currentTemplateId;
    }

    // Union of all templates' metrics keyed by id, so a metric in several templates appears once
    // and the last template's instance wins: A with m1, m2 and B with m2, m3 gives three metrics,
    // m2 taken from B. The order follows HashMap iteration.
    public Metric[] getAvailableMetrics()
    {
        HashMap<String, Metric> metricTable = new HashMap<String, Metric>();
        List<ReportTemplateBO> templates = this.getTemplateList();
        for (int i = 0; i < templates.size(); i++)
        {
            Metric[] templateMetrics = templates.get(i).getAvailableMetrics();
            for (int j = 0; j < templateMetrics.length; j++)
                metricTable.put(templateMetrics[j].getId(), templateMetrics[j]);
        }
        Metric[] metrics = new Metric[metricTable.size()];
        Iterator<Metric> it = metricTable.values().iterator();

        for (int i = 0; i < metricTable.size(); i++)
        {
            Metric tmp = it.next();
            metrics[i] = tmp;
        }
        return metrics;
    }

    // Same union by id as getAvailableMetrics, for attributes.
    public Attribute[] getAvailableAttributes()
    {
        HashMap<String, Attribute> attrTable = new HashMap<String, Attribute>();
        List<ReportTemplateBO> templates = this.getTemplateList();
        for (int i = 0; i < templates.size(); i++)
        {
            Attribute[] templateAttributes = templates.get(i).getAvailableAttributes();
            for (int j = 0; j < templateAttributes.length; j++)
                attrTable.put(templateAttributes[j].getId(), templateAttributes[j]);
        }
        Attribute[] attrs = new Attribute[attrTable.size()];
        attrTable.values().toArray(attrs);
        return attrs;
    }


    private void setDepartment(IDepartment depart)
    {
        this.depart = depart;
    }

    public IDepartment getDepartment()
    {
        return depart;
    }

    // The first ORGANIZATION param decides: a non-null value is returned as text, while a null
    // value stops the search and falls back to the report property department; null comes back
    // when that is empty too.
    public String getOrganizationParam()
    {
        if (this.paramList != null)
        {
            for (Iterator it = this.paramList.iterator(); it.hasNext();)
            {
                Param p = (Param) it.next();
                if (FixedParamName.ORGANIZATION.getParamName().equals(p.getName()))
                {
                    Object value = p.getValue();
                    if (value != null)
                    {
                        return value.toString();
                    }
                    break;
                }
            }
        }

        if (!StringUtil.isNullOrEmpty(this.reportProperty.getDepartment()))
        {
            return this.reportProperty.getDepartment();
        }
        return null;
    }

    // Sets the value of every ORGANIZATION param and clears the cached Parameter list so
    // getParameters rebuilds it; unlike setParamValue it does not resolve the department or
    // sub-departments.
    public void setOrganizationParam(String organizationParam)
    {
        parameters.clear();
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (FixedParamName.ORGANIZATION.getParamName().equals(p.getName()))
                {
                    p.setValue(organizationParam);
                }
            }
        }
    }

    // Reads the first TIME param: a STRING value is parsed as yyyy-MM-dd into a java.sql.Date,
    // giving null when it does not parse, and every other type is cast to java.sql.Date. Null when
    // no TIME param exists.
    public java.sql.Date getTimeParam()
    {
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (FixedParamName.TIME.getParamName().equals(p.getName()))
                {
                    if (p.getType() == ValueType.STRING)
                    {
                        try
                        {
                            Date newValue = new SimpleDateFormat("yyyy-MM-dd").parse((String) p.getValue());
                            return new java.sql.Date(newValue.getTime());
                        }
                        catch (ParseException pe)
                        {
                            return null;
                        }
                    }
                    else if (p.getType() == ValueType.DATE)
                    {
                        return (java.sql.Date) p.getValue();
                    }
                    else if (p.getType() == ValueType.DATETIME)
                    {
                        return (java.sql.Date)p.getValue();
                    }
                    else
                    {
                        return (java.sql.Date) p.getValue();
                    }
                }
            }
        }
        return null;
    }

    // Sets every TIME param to the given date and clears the cached Parameter list.
    public void setTimeParam(java.sql.Date time)
    {
        parameters.clear();
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (FixedParamName.TIME.getParamName().equals(p.getName()))
                {
                    p.setValue(time);
                }
            }
        }
    }

    // The first CURRENCY param's value is returned as soon as that param is found, even when null,
    // so the report property currency is used only when no param has that name.
    public String getCurrencyParam()
    {
        if(this.paramList!=null){
            for(Param p:paramList){
                if(p.getName().equals(FixedParamName.CURRENCY.getParamName())){
                    return (String)p.getValue();
                }
            }
        }
        
        if(!StringUtil.isNullOrEmpty(this.reportProperty.getCurrency())){
            return this.reportProperty.getCurrency();
        }
        
        return null;
    }

    // Sets every CURRENCY param and clears the cached Parameter list.
    public void setCurrencyParam(String currency)
    {
        parameters.clear();
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (FixedParamName.CURRENCY.getParamName().equals(p.getName()))
                {
                    p.setValue(currency);
                }
            }
        }
    }

    // Returns the first non-null INTERVAL value, which holds an interval code; otherwise the
    // report property's interval name is looked up and its code returned, so that name must exist
    // in the interval table.
    public String getIntervalParam()
    {
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (p.getName().equals(FixedParamName.INTERVAL.getParamName()))
                {
                    String value = (String) p.getValue();
                    if (value != null)
                    {
                        return value;
                    }
                }
            }
        }

        if (!StringUtil.isNullOrEmpty(this.reportProperty.getInterval()))
        {
            String interval = this.reportProperty.getInterval();
            return ManageDAOFactory.getIntervalDAO().getByName(interval).getCode();
        }
        
        return null;
    }

    // Takes an interval name and stores its code on every INTERVAL param, so the name must exist
    // in the interval table; setIntervalParamByCode stores a code as given.
    public void setIntervalParam(String interval)
    {
        parameters.clear();
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (FixedParamName.INTERVAL.getParamName().equals(p.getName()))
                {
                    p.setValue(ManageDAOFactory.getIntervalDAO().getByName(interval).getCode());
                }
            }
        }
    }

    /**
     * 按频度代码设置频度参数
     *
     * @param intervalCode
     *
     */
    public void setIntervalParamByCode(String intervalCode)
    {
        parameters.clear();
        if (this.paramList != null)
        {
            for (Param p : this.paramList)
            {
                if (FixedParamName.INTERVAL.getParamName().equals(p.getName()))
                {
                    p.setValue(intervalCode);
                }
            }
        }
    }

    /**
     * @return 频度参数对应的频度名称
     */
    public String getMapIntervalParam()
    {
        // Maps the current interval code back to its name, null when the code is unknown.
        Interval interval = ManageDAOFactory.getIntervalDAO().getByCode(this.getIntervalParam());
        if (interval != null)
        {
            return interval.getName();
        }
        return null;
    }

    // Builds expression values keyed by param name: DATE params become DateValue from the date's
    // text form, STRING params become StrValue, and params of other types are left out. A DATE
    // param needs a non-null value here, and duplicate names keep the last param.
    public Map<String, ParamValue> getAllParamValue()
    {
        Param param = null;
        Map<String, ParamValue> paramValues = new HashMap<String, ParamValue>();
        for (int i = 0; i < paramList.size(); i++)
        {
            param = paramList.get(i);
            ValueType vt = param.getType();
            if (vt == ValueType.DATE)
            {
                paramValues.put(param.getName(), new DateValue(((java.sql.Date) param.getValue()).toString(), param
                        .getType(), DBType.MYSQL));// 统一用mysql,不对参数类型做解析。
            }
            else if (vt == ValueType.STRING)
            {
                paramValues.put(param.getName(), new StrValue((String) param.getValue()));
            }
        }
        return paramValues;
    }

    /** *****************************************************************************************************************************************************************************************************************************扩展数据**************************************************************************************************************** */
    public ExtendMetric createExtendMetric(String name, String alias, String desc, String parentMetricId)
    {

        // Queues a new extension metric for the next save or update. The name is required and must
        // not match any queued metric's trimmed name or any stored metric of this report; an empty
        // alias takes the name.
        if (StringUtil.isNullOrEmpty(name))
        {
            throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_NAME_IS_NULL);
        }
        if (isExistExtMetricName(name))
            throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_NAME_EXIST);
        if (StringUtil.isNullOrEmpty(alias))
            alias = name;

        ExtendMetric extMetric = new ExtendMetric();
        extMetric.setId(UUIDGenerator.generate());
        extMetric.setName(name);
        extMetric.setAlias(alias);
        extMetric.setDesc(desc);
        extMetric.setReport((ManageReport) this.manageReport);

        // The parent is looked up in order among queued metrics by id, then as the parent of a
        // queued metric, then in the database; the middle step reuses a stored parent already in
        // memory, so siblings created in one session share one object and sub-list.
        if (parentMetricId != null)
        {
            // 可以在第一级和第二级之间建立父子关系
            ExtendMetric parentMetric = this.getExtendMetricFromList(parentMetricId);
            if (parentMetric == null)
            {
                parentMetric = this.getExtMetricHasChildFromListById(parentMetricId);
                if (parentMetric == null) // 2,3级
                    parentMetric = this.getExtendMetricById(parentMetricId);
            }

            if (parentMetric == null)
            {
                throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_IS_NULL);
            }

            // The link is made both ways: the child joins the parent's sub-list, created if null,
            // and records the parent.
            if (parentMetric.getSubExtMetrics() == null)
            {
                parentMetric.setSubExtMetrics(new ArrayList<ExtendMetric>());
            }
            parentMetric.getSubExtMetrics().add(extMetric);
            int tmp = parentMetric.getSubExtMetrics().size();
            extMetric.setParentMetric(parentMetric);
        }
        else
        {
            extMetric.setParentMetric(null);
        }
        this.extMetricList.add(extMetric);

        return extMetric;
    }

    // A queued metric is edited in place and saved with its insert; a stored one is loaded, edited
    // and queued for update; an id found in neither throws EXTEND_METRIC_IS_NULL.
    public void updateExtendMetric(String extMetricId, String alias, String desc)
    {
        ExtendMetric ext = this.getExtendMetricFromList(extMetricId);
        if (ext != null)
        {
            ext.setAlias(alias);
            ext.setDesc(desc);
            return;
        }
        ExtendMetric extMetric = (ExtendMetric) ManageDAOFactory.getExtendMetricDAO().load(extMetricId);
        if (extMetric != null)
        {
            extMetric.setAlias(alias);
            extMetric.setDesc(desc);
            this.updateMetricList.add(extMetric);
            return;
        }
        throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_IS_NULL);

    }

    // Deletes a metric only when it has no children; otherwise it throws with a detail listing
    // each child's alias, or name when the alias is empty, so children a and b give a newline,
    // ExtendMetric:, then a,b, and a trailing comma. A stored metric is detached in memory and
    // queued for deletion; a queued one is detached and dropped.
    public void deleteExtendMetric(String id)
    {
        ExtendMetric ext = this.getExtendMetricFromList(id);
        if (ext == null)
        {
            // Not queued, so the metric is looked up in the database; an unknown id throws.
            ext = this.getExtendMetricById(id);
            if (ext == null)
                throw new BOFException(ManageReportErrorCode.EXTEND_ATTRIBUTR_IS_NULL);
            List<ExtendMetric> subList = ext.getSubExtMetrics();
            if (subList != null && subList.size() > 0)
            {

                StringBuilder buff = new StringBuilder();
                buff.append("\nExtendMetric:");
                for (ExtendMetric g : subList)
                {
                    buff.append(StringUtil.isNullOrEmpty(g.getAlias()) ? g.getName() : g.getAlias()).append(',');
                }
                throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_CHILD_IS_NOT_NULL).setDetail(buff
                        .toString());
            }
            ExtendMetric parent = ext.getParentMetric();
            if (parent != null)
            {
                if (parent.getSubExtMetrics() != null && parent.getSubExtMetrics().size() > 0)
                {
                    parent.getSubExtMetrics().remove(ext);
                }
            }
            this.delMetricList.add(ext);
        }
        else
        {
            List<ExtendMetric> subList = ext.getSubExtMetrics();
            if (subList != null && subList.size() > 0)
            {
                StringBuilder buff = new StringBuilder();
                buff.append("\nExtendMetric:");
                for (ExtendMetric g : subList)
                {
                    buff.append(StringUtil.isNullOrEmpty(g.getAlias()) ? g.getName() : g.getAlias()).append(',');
                }
                throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_CHILD_IS_NOT_NULL).setDetail(buff
                        .toString());
            }
            // For a queued metric the parent comes from the queued object found by id.
            ExtendMetric parent = this.getParentMetricFromListById(id);
            if (parent != null)
            {
                if (parent.getSubExtMetrics() != null && parent.getSubExtMetrics().size() > 0)
                {
                    parent.getSubExtMetrics().remove(ext);
                }
            }
            this.extMetricList.remove(ext);
        }

    }

    // Queues a new extension attribute under the same rules as createExtendMetric; an empty type
    // becomes the DOUBLE value type name, and the parent is found by the same three-step lookup.
    public ExtendAttribute createExtendAttribute(String name, String alias, String desc, String type,
            String parentAttrId)
    {
        if (StringUtil.isNullOrEmpty(name))
            throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_NAME_IS_NULL);

        if (this.isExsitExtAttributeName(name))
            throw new BOFException(ManageReportErrorCode.EXTEND_ATTRIBUTR_NAME_EXIST);

        if (StringUtil.isNullOrEmpty(alias))
            alias = name;

        if (StringUtil.isNullOrEmpty(type))
            type = ValueType.DOUBLE.name();
        ExtendAttribute extAttr = new ExtendAttribute();
        extAttr.setId(UUIDGenerator.generate());
        extAttr.setName(name);
        extAttr.setAlias(alias);
        extAttr.setDesc(desc);
        extAttr.setType(type);
        extAttr.setReport((ManageReport) this.manageReport);

        if (parentAttrId != null)
        {
            // 可以在第一级和第二级之间建立父子关系
            ExtendAttribute parentAttribute = this.getExtendAttrFromList(parentAttrId);
            if (parentAttribute == null)
            {
                parentAttribute = this.getExtAttributeHasChildFromListById(parentAttrId);
                if (parentAttribute == null) // 2,3级
                    parentAttribute = this.getExtendAttributeById(parentAttrId);
            }
            if (parentAttribute == null)
            {
                throw new BOFException(ManageReportErrorCode.EXTEND_ATTRIBUTR_IS_NULL);
            }
            if (parentAttribute.getSubExtAttributes() == null)
            {
                parentAttribute.setSubExtAttributes(new ArrayList<ExtendAttribute>());
            }

            parentAttribute.getSubExtAttributes().add(extAttr);
            int tmp = parentAttribute.getSubExtAttributes().size();
            extAttr.setParentAttribute(parentAttribute);
        }
        else
        {
            extAttr.setParentAttribute(null);
        }
        this.extAttrList.add(extAttr);
        return extAttr;
    }

    // Same split as updateExtendMetric: a queued attribute is edited in place, a stored one is
    // loaded, edited and queued for update, and an unknown id throws.
    public void updateExtendAttribute(String extAttrId, String alias, String desc, String type)
    {
        ExtendAttribute ext = this.getExtendAttrFromList(extAttrId);
        if (ext != null)
        {
            ext.setAlias(alias);
            ext.setDesc(desc);
            ext.setType(type);
            return;
        }
        ExtendAttribute attr = (ExtendAttribute) ManageDAOFactory.getExtendAttributeDAO().load(extAttrId);
        if (attr != null)
        {
            attr.setAlias(alias);
            attr.setDesc(desc);
            attr.setType(type);
            this.updateAttrList.add(attr);
            return;
        }
        throw new BOFException(ManageReportErrorCode.EXTEND_ATTRIBUTR_IS_NULL);

    }

    // Same rules as deleteExtendMetric: attributes with children are refused with a detail listing
    // them, stored ones are detached and queued for deletion, and queued ones are detached and
    // dropped.
    public void deleteExtendAttribute(String id)
    {
        ExtendAttribute ext = this.getExtendAttrFromList(id);
        if (ext == null)
        {
            ext = this.getExtendAttributeById(id);
            if (ext == null)
                throw new BOFException(ManageReportErrorCode.EXTEND_ATTRIBUTR_IS_NULL);
            List<ExtendAttribute> subList = ext.getSubExtAttributes();
            if (subList != null && subList.size() > 0)
            {
                StringBuilder buff = new StringBuilder();
                buff.append("\nExtendMetric:");
                for (ExtendAttribute g : subList)
                {
                    buff.append(StringUtil.isNullOrEmpty(g.getAlias()) ? g.getName() : g.getAlias()).append(',');
                }
                throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_CHILD_IS_NOT_NULL).setDetail(buff
                        .toString());
            }
            ExtendAttribute parent = ext.getParentAttribute();
            if (parent != null)
            {
                if (parent.getSubExtAttributes() != null && parent.getSubExtAttributes().size() > 0)
                {
                    parent.getSubExtAttributes().remove(ext);
                }
            }
            this.delAttrList.add(ext);
        }
        else
        {
            List<ExtendAttribute> subList = ext.getSubExtAttributes();
            if (subList != null && subList.size() > 0)
            {
                StringBuilder buff = new StringBuilder();
                buff.append("\nExtendAttribute:");
                for (ExtendAttribute g : subList)
                {
                    buff.append(StringUtil.isNullOrEmpty(g.getAlias()) ? g.getName() : g.getAlias()).append(',');
                }
                throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_CHILD_IS_NOT_NULL).setDetail(buff
                        .toString());
            }
            ExtendAttribute parent = this.getParentAttributeFromListById(id);
            if (parent != null)
            {
                if (parent.getSubExtAttributes() != null && parent.getSubExtAttributes().size() > 0)
                {
                    parent.getSubExtAttributes().remove(ext);
                }
            }
            this.extAttrList.remove(ext);
        }

    }

    // A null id returns the report's stored root metrics; any other id returns that metric's
    // children, taken from the queue or the database.
    public List<ExtendMetric> getReportExtMetric(String id)
    {
        if (id == null)
            return this.getRootExtendMetric();
        else
            return this.getSubMetricsById(id);
    }

    // A null id returns the report's stored root attributes; any other id returns that attribute's
    // children.
    public List<ExtendAttribute> getReportExtAttribute(String id)
    {
        if (id == null)
        {
            return this.getRootExtendAttr();
        }
        else
            return this.getSubAttrsById(id);
    }

    /**
     * 根据id查询扩展指标
     *
     * @param id
     * @return
     */
    public ExtendMetric getExtendMetricById(String id)
    {
        return (ExtendMetric) ManageDAOFactory.getExtendMetricDAO().load(id);
    }

    /**
     * 从内存中获取指定id的父扩展指标
     *
     * @param parentId
     * @return
     */
    public ExtendMetric getExtMetricHasChildFromListById(String parentId)
    {
        // Looks through queued metrics for one whose parent has parentId and returns that parent
        // object, or null.
        for (ExtendMetric ext : this.extMetricList)
        {
            ExtendMetric parent = ext.getParentMetric();
            if (parent != null)
            {
                if (parent.getId().equals(parentId))
                {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * 从内存中获取信息
     *
     * @param id
     * @return
     */
    private ExtendMetric getParentMetricFromListById(String id)
    {
        // Parent of the queued metric with this id; null both when the id is not queued and when
        // the metric is a root.
        for (ExtendMetric ext : this.extMetricList)
        {
            if (ext.getId().equals(id))
            {
                return ext.getParentMetric();
            }
        }
        return null;
    }

    /**
     * 从数据库中获取数据
     *
     * @param id
     * @return
     */
    public ExtendAttribute getExtendAttributeById(String id)
    {
        return (ExtendAttribute) ManageDAOFactory.getExtendAttributeDAO().load(id);
    }

    /**
     * 从内存中获取数据
     *
     * @param parentId
     * @return
     */
    private ExtendAttribute getExtAttributeHasChildFromListById(String parentId)
    {
        // Attribute counterpart of getExtMetricHasChildFromListById.
        for (ExtendAttribute ext : extAttrList)
        {
            ExtendAttribute parent = (ExtendAttribute) ext.getParentAttribute();
            if (parent != null)
            {
                if (parent.getId().equals(parentId))
                {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * 从内存中获取数据
     *
     * @param id
     * @return
     */
    private ExtendAttribute getParentAttributeFromListById(String id)
    {
        for (ExtendAttribute ext : extAttrList)
        {
            if (ext.getId().equals(id))
            {
                return ext.getParentAttribute();
            }
        }
        return null;
    }

    // Finds a queued metric by exact id; stored metrics are not searched.
    private ExtendMetric getExtendMetricFromList(String id)
    {
        for (ExtendMetric ext : this.extMetricList)
        {
            if (ext.getId().equals(id))
                return ext;
        }
        return null;
    }

    private ExtendAttribute getExtendAttrFromList(String id)
    {
        for (ExtendAttribute ext : this.extAttrList)
        {
            if (ext.getId().equals(id))
                return ext;
        }
        return null;
    }

    // Removes the first queued attribute, or failing that the first queued metric, with this id
    // and detaches it from its parent's sub-list. Returning right after the remove keeps the
    // for-each loop from stepping over the changed list, which would throw
    // ConcurrentModificationException.
    private void deleteExtendById(String id)
    {
        for (ExtendAttribute attr : this.extAttrList)
        {
            if (attr.getId().equals(id))
            {
                this.extAttrList.remove(attr);
                if (attr.getParentAttribute() != null)
                {
                    if (attr.getParentAttribute().getSubExtAttributes() != null)
                    {
                        attr.getParentAttribute().getSubExtAttributes().remove(attr);
                    }
                }
                return;
            }
        }
        for (ExtendMetric met : this.extMetricList)
        {
            if (met.getId().equals(id))
            {
                this.extMetricList.remove(met);

                if (met.getParentMetric() != null)
                {
                    if (met.getParentMetric().getSubExtMetrics() != null)
                    {
                        met.getParentMetric().getSubExtMetrics().remove(met);
                    }
                }
                return;
            }
        }
    }

    // Edits alias and description of the first queued attribute with this id, else of the first
    // queued metric; stored items are not touched.
    private void updateExtendById(String id, String alias, String desc)
    {
        for (ExtendAttribute attr : this.extAttrList)
        {
            if (attr.getId().equals(id))
            {
                attr.setAlias(alias);
                attr.setDesc(desc);
                return;
            }
        }
        for (ExtendMetric met : this.extMetricList)
        {
            if (met.getId().equals(id))
            {
                met.setAlias(alias);
                met.setDesc(desc);
                return;
            }
        }
    }

    // Root attributes come from the database only, without queued ones, and an unsaved report gets
    // an empty list.
    public List<ExtendAttribute> getRootExtendAttr()
    {
        if (this.manageReport.getId() != null)
        {
            String id = this.manageReport.getId();
            List<ExtendAttribute> ret = ManageDAOFactory.getExtendAttributeDAO().getReportExtAttribute(id);
            return ret;
        }

        return new ArrayList<ExtendAttribute>();
    }

    // Root metrics come from the database only, without queued ones, and an unsaved report gets an
    // empty list.
    public List<ExtendMetric> getRootExtendMetric()
    {
        if (this.manageReport.getId() != null)
        {
            String id = this.manageReport.getId();
            List<ExtendMetric> ret = ManageDAOFactory.getExtendMetricDAO().getReportExtMetric(id);
            return ret;
        }

        return new ArrayList<ExtendMetric>();
    }

    // Children of a metric found first among queued metrics, then in the database; an empty list
    // stands in for a null or empty sub-list, and an unknown id throws EXTEND_METRIC_IS_NULL.
    public List<ExtendMetric> getSubMetricsById(String id)
    {
        ExtendMetric ext = this.getExtendMetricFromList(id);
        if (ext == null)
            ext = this.getExtendMetricById(id);
        if (ext == null)
            throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_IS_NULL);
        List<ExtendMetric> subList = ext.getSubExtMetrics();
        if (subList != null && subList.size() > 0)
            return subList;
        else
            return new ArrayList<ExtendMetric>();
    }

    // Same lookup as getSubMetricsById for attributes, including the error code thrown for an
    // unknown id.
    public List<ExtendAttribute> getSubAttrsById(String id)
    {
        ExtendAttribute ext = this.getExtendAttrFromList(id);
        if (ext == null)
            ext = this.getExtendAttributeById(id);
        if (ext == null)
            throw new BOFException(ManageReportErrorCode.EXTEND_METRIC_IS_NULL);
        List<ExtendAttribute> subList = ext.getSubExtAttributes();
        if (subList != null && subList.size() > 0)
            return subList;
        else
            return new ArrayList<ExtendAttribute>();
    }

    /**
     * 和缓存及数据库中的信息进行比较
     *
     * @param name
     * @return
     */
    private boolean isExsitExtAttributeName(String name)
    {
        // Queued names are trimmed before comparison while the argument is not, so a queued name
        // with padding still matches its trimmed form. The database check runs only once the
        // report has a non-empty id.
        for (ExtendAttribute attr : this.extAttrList)
        {
            if (attr.getName().trim().equals(name))
                return true;
        }
        if (this.manageReport.getId() != null && !this.manageReport.getId().equals(""))
        {
            ExtendAttribute ext = ManageDAOFactory.getExtendAttributeDAO().getByName(name, this.manageReport.getId());
            if (ext != null)
                return true;
        }
        return false;
    }

    /**
     * 和缓存及数据库中的信息进行比较
     *
     * @param name
     * @return
     */
    private boolean isExistExtMetricName(String name)
    {
        // Same two-step check for metric names.
        for (ExtendMetric met : this.extMetricList)
        {
            if (met.getName().trim().equals(name))
                return true;
        }
        if (this.manageReport.getId() != null && !this.manageReport.getId().equals(""))
        {
            ExtendMetric ext = ManageDAOFactory.getExtendMetricDAO().getByName(name, this.manageReport.getId());
            if (ext != null)
                return true;
        }
        return false;
    }

    /* 自定义机构 和 自定义时间 */
    private List<UserDefinedDepartment> addDeparts = new ArrayList<UserDefinedDepartment>();

    // This list and the others next to it queue inserts, updates and deletes of user-defined
    // departments and times until saveUserDefinedItems writes and clears them.
    private List<UserDefinedDepartment> updateDeparts = new ArrayList<UserDefinedDepartment>();

    private List<UserDefinedDepartment> deleteDeparts = new ArrayList<UserDefinedDepartment>();

    private List<UserDefinedTime> addTimes = new ArrayList<UserDefinedTime>();

    private List<UserDefinedTime> updateTimes = new ArrayList<UserDefinedTime>();

    private List<UserDefinedTime> deleteTimes = new ArrayList<UserDefinedTime>();

    /**
     * 获取自定义机构
     *
     * @return
     */
    public List<UserDefinedDepartment> getReportUserDefinedDepartments()
    {
        // Queries the database on each call; queued additions are not included.
        String id = this.manageReport.getId();
        return ManageDAOFactory.getUserDefinedDepartDao().getReportUserDefinedDepartments(id);
    }

    /**
     * 获取自定义时间
     *
     * @return
     */
    public List<UserDefinedTime> getReportUserDefinedTime()
    {
        String id = this.manageReport.getId();
        return ManageDAOFactory.getUserDefinedTimeDao().getReportUserDefinedDepartments(id);
    }

    /**
     * 创建自定义机构
     *
     * @param name
     * @param alias
     * @param desc
     * @return
     */
    public UserDefinedDepartment createUserDefinedDepartment(String name, String alias, String desc)
    {
        // Queues a new department under the same rules as createUserDefinedTime: a name unused
        // among queued and stored ones, and an alias defaulting to the name.
        if (isExistUserDefinedDepartByName(name))
            throw new BOFException(ManageReportErrorCode.USER_DEFINED_SUMMARY_IS_EXSIT);

        UserDefinedDepartment depart = new UserDefinedDepartment();

        depart.setId(UUIDGenerator.generate());
        depart.setName(name);

        if (StringUtil.isNullOrEmpty(alias))
            alias = name;
        depart.setAlias(alias);
        depart.setDesc(desc);
        depart.setReport(manageReport);
        addDeparts.add(depart);
        return depart;
    }



    // Checks queued additions first, then the report's stored departments.
    private boolean isExistUserDefinedDepartByName(String name)
    {
        for (UserDefinedDepartment depart : addDeparts)
        {
            if (depart.getName().equals(name))
                return true;
        }
        for (UserDefinedDepartment depart : this.getReportUserDefinedDepartments())
        {
            if (depart.getName().equals(name))
                return true;
        }
        return false;
    }

    private boolean isExistUserDefinedTimeByName(String name)
    {
        for (UserDefinedTime time : addTimes)
        {
            if (time.getName().equals(name))
                return true;
        }
        for (UserDefinedTime time : this.getReportUserDefinedTime())
        {
            if (time.getName().equals(name))
                return true;
        }
        return false;
    }

    // A queued department is edited in place; a stored one, read fresh from the DAO, is edited and
    // queued for update. An unknown id changes nothing.
    public void updateUserDefinedDepartment(String id, String alias, String desc)
    {
        for (UserDefinedDepartment depart : addDeparts)
        {
            if (depart.getId().equals(id))
            {
                depart.setAlias(alias);
                depart.setDesc(desc);
                return;
            }
        }
        for (UserDefinedDepartment depart : this.getReportUserDefinedDepartments())
        {
            if (depart.getId().equals(id))
            {
                depart.setAlias(alias);
                depart.setDesc(desc);
                updateDeparts.add(depart);
                return;
            }
        }
    }

    // Same as updateUserDefinedDepartment for user-defined times.
    public void updateUserDefinedTime(String id, String alias, String desc)
    {
        for (UserDefinedTime time : addTimes)
        {
            if (time.getId().equals(id))
            {
                time.setAlias(alias);
                time.setDesc(desc);
                return;
            }
        }
        for (UserDefinedTime time : this.getReportUserDefinedTime())
        {
            if (time.getId().equals(id))
            {
                time.setAlias(alias);
                time.setDesc(desc);
                updateTimes.add(time);
                return;
            }
        }
    }

    // A queued department is removed from the queue, returning at once so the for-each loop does
    // not go on over the changed list; a stored one is queued for deletion, and an unknown id
    // changes nothing.
    public void deleteUserDefinedDepartment(String id)
    {
        for (UserDefinedDepartment depart : addDeparts)
        {
            if (depart.getId().equals(id))
            {
                addDeparts.remove(depart);
                return;
            }
        }
        for (UserDefinedDepartment depart : this.getReportUserDefinedDepartments())
        {
            if (depart.getId().equals(id))
            {
                deleteDeparts.add(depart);
                return;
            }
        }
    }

    // Same as deleteUserDefinedDepartment for user-defined times.
    public void deleteUserDefinedTime(String id)
    {
        for (UserDefinedTime time : addTimes)
        {
            if (time.getId().equals(id))
            {
                addTimes.remove(time);
                return;
            }
        }
        for (UserDefinedTime time : this.getReportUserDefinedTime())
        {
            if (time.getId().equals(id))
            {
                deleteTimes.add(time);
                return;
            }
        }
    }

    public List<String> getSubOrganizations()
    {
        return subOrganizations;
    }

    public void setSubOrganizations(List<String> subOrganizations)
    {
        this.subOrganizations = subOrganizations;
    }

    // Adds separate copies to paramList and reportParamList, so a runtime value never reaches the
    // persisted list; only name, alias and id are copied.
    public void addParam(Param param)
    {
        Param p = new Param();
        p.setAlias(param.getAlias());
        p.setId(param.getId());
        p.setName(param.getName());
        this.paramList.add(p);
        Param p2 = new Param();
        p2.setAlias(param.getAlias());
        p2.setId(param.getId());
        p2.setName(param.getName());
        this.reportParamList.add(p2);
    }

    // Updates id, alias and path on every param with the same name in both lists.
    public void updateParam(Param param)
    {
        for (int i = 0; i < reportParamList.size(); i++)
        {
            Param temp = (Param) reportParamList.get(i);
            if (temp.getName().equals(param.getName()))
            {
                temp.setId(param.getId());
                temp.setAlias(param.getAlias());
                temp.setPath(param.getPath());
            }
        }
        for (int i = 0; i < paramList.size(); i++)
        {
            Param temp = (Param) paramList.get(i);
            if (temp.getName().equals(param.getName()))
            {
                temp.setId(param.getId());
                temp.setAlias(param.getAlias());
                temp.setPath(param.getPath());
            }
        }
    }

    // Switches a param to its global binding: the report param loses id and alias, so buildXML
    // writes it unbound and initParamList resolves it by name on the next load, while the runtime
    // param takes the link's refid and alias now. A global link with that name must exist.
    public void refGlobalParam(String paramName)
    {
        // 将报表参数中的对应参数取消。
        for (int i = 0; i < reportParamList.size(); i++)
        {
            Param temp = (Param) reportParamList.get(i);
            if (temp.getName().equals(paramName))
            {
                temp.setId(null);
                temp.setAlias(null);
            }
        }
        // 再关联全局参数
        for (int i = 0; i < paramList.size(); i++)
        {
            Param temp = (Param) paramList.get(i);
            if (temp.getName().equals(paramName))
            {
                ParamLink plink = getGlobalParamLink(paramName);
                temp.setId(plink.getRefid());
                temp.setAlias(plink.getAlias());
            }
        }
    }

    // Same live list as getParamList.
    public List<Param> getParams()
    {
        return this.paramList;
    }

    // Sets the first param with this id from text, converting by type, then clears the cached
    // Parameter list and notifies the current template. DATE expects yyyy-MM-dd and DATETIME
    // yyyy-MM-dd HH:mm:ss, both stored as java.sql.Date; unparsable text is logged and the old
    // value kept. Params of other types only get the display value.
    public void setParamValue(String paramId, String value, String displayValue)
    {
        for (int i = 0; i < this.paramList.size(); i++)
        {
            Param param = paramList.get(i);
            if (param.getId().equals(paramId))
            {
                if (param.getType() == ValueType.DATE)
                {
                    try
                    {
                        Date newValue = new SimpleDateFormat("yyyy-MM-dd").parse(value);
                        param.setValue(new java.sql.Date(newValue.getTime()));
                    }
                    catch (ParseException e1)
                    {
                        log.error(e1.getMessage(), e1);
                    }
                }
                else if (param.getType() == ValueType.DATETIME)
                {
                    try
                    {
                        Date newValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
                        param.setValue(new java.sql.Date(newValue.getTime()));
                    }
                    catch (ParseException e)
                    {
                        log.error(e.getMessage(),e);
                    }
                }
                else if (param.getType() == ValueType.STRING)
                {
                    // The interval param receives a name and stores its code, so the name must
                    // exist in the interval table.
                    if (param.getName().equals(FixedParamName.INTERVAL.getParamName()))
                    {
                        param.setValue(ManageDAOFactory.getIntervalDAO().getByName(value).getCode());
                    }
                    else
                    {
                        param.setValue(value);
                    }
                }
                
                param.setDisplayValue(displayValue);

                // 机构参数需要设置depart对象和subdepartments
                if (param.getName().equals(FixedParamName.ORGANIZATION.getParamName()))
                {
                    // An unknown department code throws DEPARTMENT_NOT_EXSIT; an empty code leaves
                    // depart and subOrganizations as they were.
                    String departCode =  (String)(String) param.getValue();
                    if(!StringUtil.isNullOrEmpty(departCode)) {
                        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule()
                            .getDepartmentByCode(departCode);
                        if(depart==null){
                            throw new BOFException(ManageReportErrorCode.DEPARTMENT_NOT_EXSIT);
                        }
                        this.setDepartment(depart);
                        this.setSubDepartment(depart);
                    }
                }
                break;
            }
        }
        // Cleared after the change so the next getParameters call rebuilds from the new values.
        parameters.clear();
        // getCurrentTemplate returns null when currentTemplateId names no template in
        // templateList, and no template is notified then.
        ReportTemplateBO currentTemplate = this.currentTemplateId == null ? null : getCurrentTemplate();
        if (currentTemplate != null)
            currentTemplate.notifyParamChange();
    }

    // Removes the first param with this name from each list, breaking right after the remove so
    // the iterator is not advanced over the changed list, then tells the current template, which
    // must exist.
    public void deleteParam(String paramName)
    {
        for (Iterator it = paramList.iterator(); it.hasNext();)
        {
            Param temp = (Param) it.next();
            if (temp.getName().equals(paramName))
            {
                paramList.remove(temp);
                break;
            }
        }
        for (Iterator it = reportParamList.iterator(); it.hasNext();)
        {
            Param temp = (Param) it.next();
            if (temp.getName().equals(paramName))
            {
                reportParamList.remove(temp);
                break;
            }
        }

        ReportTemplateBO templateBO = this.getCurrentTemplate();
        templateBO.removeParam(paramName);
    }

    // Takes the template out of templateList, queues it for deletion by update and forgets it as
    // stored, then drops it from today's valid templates. If it was current, the first remaining
    // valid template becomes current, or none.
    public void removeTemplate(String templateId)
    {
        for (int i = 0; i < this.templateList.size(); i++)
        {
            ReportTemplateBO templateBO = this.templateList.get(i);
            if (templateBO != null && templateBO.getId().equalsIgnoreCase(templateId))
            {
                this.templateList.remove(templateBO);
                this.deleteTemplates.add(templateBO);
                this.existingTemplates.remove(templateBO.getId());
            }
        }
        for (int i = 0; i < this.currentTemplates.size(); i++)
        {
            ReportTemplate template = this.currentTemplates.get(i);
            if (template.getId().equals(templateId))
                this.currentTemplates.remove(template);
        }
        // 当前模板应改为时间段内一致的模板，否则为空。
        if (templateId.equals(this.currentTemplateId))
        {
            if (this.currentTemplates.size() > 0)
                this.currentTemplateId = this.currentTemplates.get(0).getId();
            else
                this.currentTemplateId = null;
        }
    }

    // Edits alias, description and dates of templates matching the id ignoring case and queues
    // them for update. An empty start keeps the old start while an empty end clears it; a date
    // that fails to parse is only logged, leaving whatever was set before the failure.
    public void updateTemplate(String templateId, String alias, String desc, String start, String end)
    {
        for (ReportTemplateBO templateBO : this.templateList)
        {
            if (templateBO.getId().equalsIgnoreCase(templateId))
            {
                templateBO.setAlias(alias);
                templateBO.setDesc(desc);

                SimpleDateFormat simpFormat = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    if (!StringUtil.isNullOrEmpty(start))
                    {
                        Date startDate = simpFormat.parse(start);
                        templateBO.setStart(startDate);
                    }

                    if (!StringUtil.isNullOrEmpty(end))
                    {
                        Date endDate = simpFormat.parse(end);
                        templateBO.setEnd(endDate);
                    }
                    else
                    {
                        templateBO.setEnd(null);
                    }
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
                this.updateTemplates.add(templateBO);
            }
        }
    }

    public List<Param> getParamList()
    {
        return this.paramList;
    }

    // Replaces the list as given, without copying, and clears the cached Parameter list.
    public void setParamList(List<Param> paramList)
    {
        parameters.clear();
        this.paramList = paramList;
    }

    // Stores a summary for the department from getOrganizationParam: the name must not be used by
    // another summary of that department, the department list is joined with commas, and the new
    // UUID is returned.
    public String saveSummaryInfo(String name, String desc, List<String> departList)
    {
// 将自定义汇总信息保存到数据库中
        String departmentCode = this.getOrganizationParam();
        List<UserDefinedSummary> summaryList = ManageDAOFactory.getUserDefinedSummaryDao().getByName(name,
                departmentCode);
        if (summaryList.size() > 0)
            throw new BOFException(ManageReportErrorCode.USER_DEFINED_SUMMARY_IS_EXSIT);
        UserDefinedSummary summary = new UserDefinedSummary();
        summary.setId(UUIDGenerator.generate());
        summary.setName(name);
        summary.setDesc(desc);
        summary.setDepartmentCode(departmentCode);
        summary.setContent(ListToString(departList));
        ManageDAOFactory.getUserDefinedSummaryDao().save(summary);
        return summary.getId();
    }

    // Joins with commas and no trailing separator: a, b, c gives a,b,c and an empty list gives an
    // empty string.
    private String ListToString(List<String> list)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            if (i < list.size() - 1)
            {
                buf.append(list.get(i));
                buf.append(",");
            }
            else
            {
                buf.append(list.get(i));
            }
        }
        return buf.toString();
    }

    // Loads by id, throwing USER_DEFINED_SUMMARY_IS_NULL when missing, and rewrites description
    // and joined department list; the name stays as stored.
    public void updateSummaryInfo(String id, String desc, List<String> departList)
    {
        UserDefinedSummary summary = (UserDefinedSummary) ManageDAOFactory.getUserDefinedSummaryDao().load(id);
        if (summary == null)
            throw new BOFException(ManageReportErrorCode.USER_DEFINED_SUMMARY_IS_NULL);
        summary.setDesc(desc);
        summary.setContent(ListToString(departList));
        ManageDAOFactory.getUserDefinedSummaryDao().update(summary);
    }

    // Throws USER_DEFINED_SUMMARY_IS_NULL when no summary has this id.
    public void deleteSummaryInfo(String id)
    {
        UserDefinedSummary summary = (UserDefinedSummary) ManageDAOFactory.getUserDefinedSummaryDao().load(id);
        if (summary == null)
            throw new BOFException(ManageReportErrorCode.USER_DEFINED_SUMMARY_IS_NULL);
        ManageDAOFactory.getUserDefinedSummaryDao().delete(summary);
    }

    public UserDefinedSummary getSummaryInfo(String id)
    {
        UserDefinedSummary summary = (UserDefinedSummary) ManageDAOFactory.getUserDefinedSummaryDao().load(id);
        if (summary == null)
            throw new BOFException(ManageReportErrorCode.USER_DEFINED_SUMMARY_IS_NULL);
        return summary;
    }

    // Summaries of the department given by getOrganizationParam.
    public List<UserDefinedSummary> getAllSummary()
    {
        return ManageDAOFactory.getUserDefinedSummaryDao().getAll(this.getOrganizationParam());
    }

    public List<UserDefinedSummary> getAllSummary(String departmentCode)
    {
        return ManageDAOFactory.getUserDefinedSummaryDao().getAll(departmentCode);
    }

    // Replaces subOrganizations with the codes of the departments getSubDepartments returns for
    // parent; a null result leaves the old list.
    public void setSubDepartment(IDepartment parent)
    {
        List<? extends IDepartment> departList = ManageReportModule.getInstance().getUserManagerModule()
                .getSubDepartments(parent.getId());

        if (departList != null)
        {
            List<String> sub = new ArrayList<String>();

            for (int i = 0; i < departList.size(); i++)
            {
                IDepartment depart = departList.get(i);
                sub.add(depart.getDepartmentCode());
            }
            this.setSubOrganizations(sub);
        }
    }

    public String getSummaryFlag()
    {
        return summaryFlag;
    }

    public void setSummaryFlag(String summaryFlag)
    {
        this.summaryFlag = summaryFlag;
    }

    public String getSnapShotFlag()
    {
        return snapShotFlag;
    }

    public void setSnapShotFlag(String snapShotFlag)
    {
        this.snapShotFlag = snapShotFlag;
    }

    public String getSnapShotInVerifying()
    {
        return snapShotInVerifying;
    }

    public void setSnapShotInVerifying(String snapShotInVerifying)
    {
        this.snapShotInVerifying = snapShotInVerifying;
    }

    // Attributes available now that were missing from the last snapshot, compared by id; each
    // current attribute is checked against the whole snapshot.
    public List<Attribute> getAddedAttributes()
    {
        List<Attribute> result = new ArrayList<Attribute>();
        for (Attribute attr : this.getAvailableAttributes())
        {
            boolean found = false;
            for (Attribute prevAttr : previousAvailableAttributes)
            {
                if (prevAttr.getId().equals(attr.getId()))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                result.add(attr);
        }

        return result;
    }

    public void clearAddedAttributes()
    {
        previousAvailableAttributes = this.getAvailableAttributes();
    }

    // Returns the live queue, so changes made by callers affect what save and update insert.
    public List<ExtendAttribute> getExtAttrList()
    {
        return extAttrList;
    }

    public List<ExtendMetric> getExtMetricList()
    {
        return extMetricList;
    }

    public List<ExtendAttribute> getDelAttrList()
    {
        return delAttrList;
    }

    public List<ExtendMetric> getDelMetricList()
    {
        return delMetricList;
    }

    // Reads a global parameter's default through throwaway objects: a business view on the
    // parameter's data source with a one-line query that uses the parameter as a placeholder, then
    // a simple report built from that view with the view's output parameter added, whose panel
    // supplies the default. The report and view are removed before returning.
    public ArrayList<String> getParamDefaultValue(String paramId)
    {
        FreeQueryModule.getInstance().getStateModule().setRequestAttribute("BV_AUTO_GEN_PARAM", null);
        com.galtanor.repository.Parameter parameter = ParamService.getInstance().getParamById(paramId);

        // 获得默认值
        String dsId = parameter.getDataSource().getId();
        Object[] rtn = BusinessViewService.getInstance().createBusinessView(dsId, true);
        String bizViewClientId = (String) rtn[0];

        BusinessViewService.getInstance().setTextQueryValue(bizViewClientId, "select 1 from t where ^P_" + paramId + "^");

        String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(bizViewClientId);

        ClientReportView clientReportView = ClientReportService.getInstance().createSimpleReport();
        ClientReportService.getInstance().initFromBizView(clientReportView.getClientId(), bizViewBoId, false);

        // Output parameters of the temporary report are addressed as OutputParameter, the
        // business-view id and the parameter name joined by dots.
        String reportParamId = "OutputParameter." + bizViewBoId + "." + parameter.getName();
        ClientReportService.getInstance().addNewParam(clientReportView.getClientId(), reportParamId,
                parameter.getAlias());

        ArrayList<String> lst = ClientReportService.getInstance().getParameterPanelService().getParamDefaultValue(
                clientReportView.getParameterPanelId(), reportParamId);

        ClientReportService.getInstance().removeFromSession(clientReportView.getClientId());

        BusinessViewService.getInstance().closeBusinessView(rtn[0].toString());

        return lst;
    }

    /**
     * 根据参数id初始化参数面板
     *
     * @param paramId
     */
    public void initParameterPanelByParamId(String paramId)
    {
        // Builds the same temporary view and report as getParamDefaultValue, but copies the
        // report's parameters into this object's panel and maps paramId to them, the last one
        // winning when there are several. The temporary panel's session attribute, report and view
        // are then removed, while the added parameters stay in parameterPanel.
        FreeQueryModule.getInstance().getStateModule().setRequestAttribute("BV_AUTO_GEN_PARAM", null);
        com.galtanor.repository.Parameter parameter = ParamService.getInstance().getParamById(paramId);

        // 通过临时业务视图和报表生成输出参数
        String dsId = parameter.getDataSource().getId();
        Object[] rtn = BusinessViewService.getInstance().createBusinessView(dsId, true);
        String bizViewClientId = (String) rtn[0];

        BusinessViewService.getInstance().setTextQueryValue(bizViewClientId, "select 1 from t where ^P_" + paramId + "^");

        String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(bizViewClientId);

        ClientReportView clientReportView = ClientReportService.getInstance().createSimpleReport();
        ClientReportService.getInstance().initFromBizView(clientReportView.getClientId(), bizViewBoId, false);

        String reportParamId = "OutputParameter." + bizViewBoId + "." + parameter.getName();
        ClientReportService.getInstance().addNewParam(clientReportView.getClientId(), reportParamId,
                parameter.getAlias());

        for (ReportParameterBO param : ClientReportService.getInstance().getReportObject(clientReportView.getClientId())
                .getAllParams())
        {

            parameterPanel.addParameter(param);
            this.outputParameterMapping.put(paramId, param);

        }

        ManageReportModule.getInstance().getStateModule().removeSessionAttribute(
                clientReportView.getParameterPanelId());

        ClientReportService.getInstance().removeFromSession(clientReportView.getClientId());

        BusinessViewService.getInstance().closeBusinessView(rtn[0].toString());
    }

    // Maps a global parameter id to the output parameter added to parameterPanel for it;
    // adjustParamDefaultValue and initParamPanel read the output id from here.
    private Map<String, IParameter> outputParameterMapping = new HashMap<String, IParameter>();

    /**
     * 初始化参数面板并设置各参数的初始值
     */
    public void initParamPanel()
    {
        // Gives every runtime param its starting value and display text. A bound param gets a
        // panel entry, its type from the global parameter and the panel default pair, index 0 the
        // value and index 1 the display text, and is left as it is when the global parameter is
        // not found. Report properties override defaults for interval, currency and organization;
        // unbound params get a value only when they are the organization param.
        for (int i = 0; i < paramList.size(); i++)
        {
            Param param = paramList.get(i);
            if (!StringUtil.isNullOrEmpty(param.getId()))
            {
                // The panel is initialised only for params that have an id.
                this.initParameterPanelByParamId(param.getId());
                com.galtanor.repository.Parameter parameter = ParamService.getInstance().getParamById(param.getId());
                if (parameter != null)
                {
                    param.setType(parameter.getType());

                    // 获取对应输出参数的默认值
                    String outputParamId = this.outputParameterMapping.get(param.getId()).getId();
                    ArrayList<String> defaultValue = parameterPanel.getParamDefaultValue(outputParamId);

                    // An empty DATE default leaves the value null; otherwise the yyyy-MM-dd text
                    // becomes a java.sql.Date, and a parse failure is logged with the value
                    // unchanged.
                    if (param.getType() == ValueType.DATE)
                    {
                        try
                        {
                            if(StringUtil.isNullOrEmpty(defaultValue.get(0))){
                                param.setValue(null);
                            }
                            else{
                                Date value = new SimpleDateFormat("yyyy-MM-dd").parse(defaultValue.get(0));
                                param.setValue(new java.sql.Date(value.getTime()));
                            }
                        }
                        catch (ParseException e1)
                        {
                            log.error(e1.getMessage(), e1);
                        }
                    }
                    else if (param.getType() == ValueType.DATETIME)
                    {
                        try
                        {
                            Date value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(defaultValue.get(0));
                            param.setValue(new java.sql.Date(value.getTime()));
                        }
                        catch (ParseException e)
                        {
                            log.error(e.getMessage(), e);
                        }
                    }
                    else if (param.getType() == ValueType.STRING)
                    {
                        // Interval priority: the report property name mapped to its code and
                        // alias, then an empty default meaning DAY, then the default name when the
                        // interval table knows it, else DAY. Any failure here, such as an unknown
                        // property name, is rethrown as PARAM_DEFAULT_VALUE_SETTING_ERROR.
                        if (param.getName().equals(FixedParamName.INTERVAL.getParamName())) // 固定频度参数
                        {
                            try
                            {
                                if (!StringUtil.isNullOrEmpty(this.reportProperty.getInterval()))
                                {
                                    String interval = this.reportProperty.getInterval();
                                    String value = ManageDAOFactory.getIntervalDAO().getByName(interval).getCode();
                                    String alias = ManageDAOFactory.getIntervalDAO().getByName(interval).getAlias();
                                    param.setValue(value);
                                    param.setDisplayValue(alias);
                                    // continue skips the generic display text below, because the
                                    // alias was just set.
                                    continue;
                                }
                                else if (StringUtil.isNullOrEmpty(defaultValue.get(0)))
                                {
                                    param.setValue(ManageDAOFactory.getIntervalDAO().getByName("DAY").getCode());
                                }
                                else
                                {
                                    Interval interval = ManageDAOFactory.getIntervalDAO().getByName(defaultValue.get(0));
                                    if (interval != null)
                                        param.setValue(interval.getCode());
                                    else
                                        param.setValue(ManageDAOFactory.getIntervalDAO().getByName("DAY").getCode());
                                }
                            }
                            catch (Exception e)
                            {
                                throw new BOFException(ManageReportErrorCode.PARAM_DEFAULT_VALUE_SETTING_ERROR, e);
                            }
                        }
                        else if (param.getName().equals(FixedParamName.CURRENCY.getParamName())) // 固定币种参数
                        {
                            // A report property currency wins and skips the display text below;
                            // otherwise the default value is used.
                            String currency = this.getReportProperty().getCurrency();
                            if (!StringUtil.isNullOrEmpty(currency))
                            {
                                param.setValue(currency);
                                continue;
                            }
                            param.setValue(defaultValue.get(0));
                        }
                    }

                    // 固定机构参数
                    if (param.getName().equals(FixedParamName.ORGANIZATION.getParamName()))
                    {
                        // A report property department replaces the value. A non-empty value is
                        // resolved to a department, which then sets depart, the organization
                        // value, sub-organizations and the alias or name as display text; a code
                        // with no department falls through to the generic display text. An empty
                        // value takes the current user's department when there is one.
                        String reportPropertyDepartment = this.reportProperty.getDepartment();
                        if (!StringUtil.isNullOrEmpty(reportPropertyDepartment))
                        {
                            param.setValue(reportPropertyDepartment);
                        }

                        if (param.getValue() != null && !param.getValue().equals(""))
                        {
                            IDepartment depart = ManageReportModule.getInstance().getUserManagerModule()
                                    .getDepartmentByCode((String) param.getValue());
                            if (depart != null)
                            {
                                this.setDepartment(depart);
                                this.setOrganizationParam(depart.getDepartmentCode());
                                this.setSubDepartment(depart);
                                param.setDisplayValue(StringUtil.isNullOrEmpty(depart.getAlias()) ? depart.getName()
                                        : depart.getAlias());
                                continue;
                            }
                        }
                        else
                        {
                            IDepartment depart = ManageReportModule.getInstance().getStateModule()
                                    .getCurrentDepartment();
                            if (depart != null)
                            {
                                param.setValue(depart.getDepartmentCode());
                                param.setDisplayValue(StringUtil.isNullOrEmpty(depart.getAlias()) ? depart.getName()
                                        : depart.getAlias());
                                this.setOrganizationParam(depart.getDepartmentCode());
                                this.setDepartment(depart);
                                this.setSubDepartment(depart);
                                continue;
                            }
                        }
                    }
                    // Reached by every bound param not handled by a continue above, so its display
                    // text is the panel's second entry.
                    param.setDisplayValue(defaultValue.get(1));
                }
            }
            else
            {
                // Unbound organization params follow the same rules without a panel, and get
                // display text only when the current user's department is used.
                if (param.getName().equals(FixedParamName.ORGANIZATION.getParamName()))
                {
                    String reportPropertyDepartment = this.reportProperty.getDepartment();
                    if (!StringUtil.isNullOrEmpty(reportPropertyDepartment))
                    {
                        param.setValue(reportPropertyDepartment);
                    }

                    if (param.getValue() != null && !param.getValue().equals(""))
                    {
                        IDepartment depart = ManageReportModule.getInstance().getUserManagerModule().getDepartmentByCode(
                                (String) param.getValue());
                        if (depart != null)
                        {
                            this.setDepartment(depart);
                            this.setOrganizationParam(depart.getDepartmentCode());
                            this.setSubDepartment(depart);
                        }
                    }
                    else
                    {
                        IDepartment depart = ManageReportModule.getInstance().getStateModule().getCurrentDepartment();
                        if (depart != null)
                        {
                            param.setValue(depart.getDepartmentCode());
                            param.setDisplayValue(StringUtil.isNullOrEmpty(depart.getAlias()) ? depart.getName() : depart
                                    .getAlias());
                            this.setOrganizationParam(depart.getDepartmentCode());
                            this.setDepartment(depart);
                            this.setSubDepartment(depart);
                        }
                    }
                }
                else
                {
                    // Every other unbound param starts without a value.
                    param.setValue(null);
                }
            }
        }
    }

    public ReportProperty getReportProperty()
    {
        return reportProperty;
    }

    public void setReportProperty(ReportProperty reportProperty)
    {
        this.reportProperty = reportProperty;
    }

    public ManageReport getManageReport()
    {
        return this.manageReport;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    /**
     * 根据参数名获取全局参数链接
     *
     * @param paramName
     * @return
     */
    public ParamLink getGlobalParamLink(String paramName)
    {
        // Queries the DAO on each call; nothing is cached here.
        return ManageDAOFactory.getParamLinkDAO().getByName(paramName);
    }

    public ManageAudit getManageAudit()
    {
        return this.manageAudit;
    }

    public void setManageAudit(ManageAudit manageAudit)
    {
        this.manageAudit = manageAudit;
    }

    // Checks the four fixed params in the order time, organization, currency, interval and throws
    // PARAMETER_VALUE_IS_INVALID for the first that resolves to null, with a detail naming it.
    // Report property fallbacks inside the getters count as valid values.
    public void checkParamValueValid()
    {
        if (this.getTimeParam() == null)
            throw new BOFException(ManageReportErrorCode.PARAMETER_VALUE_IS_INVALID).setDetail("时间参数无效，值为空");
        if (this.getOrganizationParam() == null)
            throw new BOFException(ManageReportErrorCode.PARAMETER_VALUE_IS_INVALID).setDetail("机构参数无效，值为空");
        if (this.getCurrencyParam() == null)
            throw new BOFException(ManageReportErrorCode.PARAMETER_VALUE_IS_INVALID).setDetail("币种参数无效，值为空");
        if (this.getIntervalParam() == null)
            throw new BOFException(ManageReportErrorCode.PARAMETER_VALUE_IS_INVALID).setDetail("频度参数无效，值为空");
    }

    /**
     * @return the referenceSessionInfoList
     */
    public List<String> getReferenceSessionInfoList()
    {
        return this.referenceSessionInfoList;
    }
    
    /**
     * @return the parameterPanel
     */
    public IParameterPanel getParameterPanel()
    {
        return parameterPanel;
    }

    /**
     * @param parameterPanel the parameterPanel to set
     */
    public void setParameterPanel(IParameterPanel parameterPanel)
    {
        this.parameterPanel = parameterPanel;
    }

    /**
     * 根据参数id获取对应的输出参数
     * @param paramId
     * @return
     */
    public IParameter getOutputParameter(String paramId){
        // Null until initParameterPanelByParamId has run for this id.
        return this.outputParameterMapping.get(paramId);
    }
    
    // Set by setScaleData, which the constructor calls.
    private boolean isUseScaleData;

    public boolean isUseScaleData()
    {
        return isUseScaleData;
    }

    // Defaults to true when the system config has no USE_SCALE_DATA entry; otherwise only the
    // exact text true enables it, so TRUE or yes turn it off.
    public void setScaleData()
    {

        boolean flag = true;

        ISystemConfig systemConfig = ManageReportService.getInstance().getSystemConfig(SysParams.USE_SCALE_DATA.name());

        if (systemConfig != null)
        {
            flag = "true".equals(systemConfig.getValue());
        }

        isUseScaleData = flag;
    }
    
    
    // Cached Parameter objects for getParameters; every value setter clears it.
    private List<Parameter> parameters = new ArrayList<Parameter>();
    
    public List<Parameter> getParameters(){
        
        // The cached list is reused only while its size matches paramList. setParamValue and the
        // other value setters clear it, so the next call rebuilds it from the current values. Adding or removing a param
        // also changes the size and forces a rebuild here.
        if (parameters.size()==paramList.size())
        {
            return parameters;
        }
        
        parameters.clear();
        for (Param param : paramList)
        {
            // Each rebuilt entry carries only the param's name and current value.
            Parameter parameter = new DefaultParameter();
            parameter.setName(param.getName());
            parameter.setValue(param.getValue());
            parameters.add(parameter);
        }
        
        return parameters;
    }
}
