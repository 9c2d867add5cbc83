/*
 * Keeps server-wide report settings in memory and converts them to and from XML. readXML walks the
 * root's child elements and routes each known name to the matching section reader, while writeXML
 * emits a ReportServerParameter document from the same fields. The sections are the basic
 * manager's charset, the session manager, web display attributes, printer groups (key to list of
 * printer names), printer aliases (alias to original printer name) and global parameters. Getters
 * return the live objects and setters replace them, so callers share and may change this state.
 */
package bof.complexreport.web.config;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLFileManager;
import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 本类是用来保存一些全局的东西
 * 比如parameterList,PrinterList等等。
 */
public class ServerConfigManager extends XMLFileManager {

    /**
     * Present after construction; readXML only updates its charset when the attribute exists, so a
     * missing attribute keeps the lazily derived default.
     */
    private BasicManager basicManager = new BasicManager();

    /**
     * Replaced by a fresh instance whenever a SessionManager element is read; if that element is
     * absent, the default instance stays.
     */
    private SessionManager sessionManager = new SessionManager();

    private ReportWebAttr reportWebAttr = new ReportWebAttr();

    //printer相关的定义
    private ListMap printerGroupListMap = new ListMap();
    /**
     * Maps each alias string to one printer name string, as filled by printerAliasReadXML.
     */
    private ListMap printerAliasListMap = new ListMap();

    //全局参数相关的定义
    private List globeParameters = new ArrayList();

    public void readXML(Element element) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only element children are considered; text, comments and unknown element names are
            // skipped without error.
            if (node instanceof Element) {
                Element tmpElem = (Element) node;
                String name = tmpElem.getNodeName();
                String tmpVal;
                if (name.equals("BasicManager")) {
                    if ((tmpVal = BaseUtils.getAttrValue(tmpElem, "serverCharacterEncoding")) != null) {
                        basicManager.setServerCharset(tmpVal);
                    }
                } else if (name.equals("SessionManager")) {
                    // A new SessionManager is built and swapped in, unlike the other sections,
                    // which fill existing objects. Attributes missing from the element therefore
                    // fall back to session manager defaults rather than to earlier values.
                    SessionManager sessionManager = new SessionManager();
                    sessionManager.readXML(tmpElem);
                    setSessionManager(sessionManager);
                } else if (name.equals("PrinterAlias")) {
                    printerAliasReadXML(printerAliasListMap, tmpElem);
                } else if (name.equals("PrinterGroups")) {
                    printerListMapReadXML(printerGroupListMap, tmpElem);
                } else if (name.equals("GlobeParameters")) {
                    globeParametersReadXML(globeParameters, tmpElem);
                } else if (name.equals("ReportWebAttr")) {
                    this.reportWebAttr.readXML(tmpElem);
                }
            }
        }
    }

    private void printerListMapReadXML(ListMap listMap, Element element) {
        // The map is cleared first, so each PrinterGroups element replaces all groups read before
        // it.
        listMap.clear();
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element tmpElem = (Element) node;
                String name = tmpElem.getNodeName();
                String tmpVal;
                if (name.equals("Group")) {
                    // Groups without a key attribute are ignored; a group with a key but no
                    // Printer children is stored with an empty list.
                    if ((tmpVal = BaseUtils.getAttrValue(tmpElem, "key")) != null) {
                        String key = (String) tmpVal;
                        List printerList = new ArrayList();
                        NodeList printerNodeList = tmpElem.getChildNodes();
                        int nodeLength = printerNodeList.getLength();
                        for (int j = 0; j < nodeLength; j++) {
                            Node printerNode = printerNodeList.item(j);
                            if (printerNode instanceof Element) {
                                Element printerElem = (Element) printerNode;
                                String printerNodeName = printerElem.getNodeName();
                                if (printerNodeName.equals("Printer")) {
                                    if ((tmpVal = BaseUtils.getElementValue(printerElem)) != null) {
                                        printerList.add(tmpVal);
                                    }
                                }
                            }
                        }
                        //将这列打印机保存进去
                        listMap.put(key, printerList);
                    }
                }
            }
        }
    }

    private void printerAliasReadXML(ListMap listMap, Element element) {
        listMap.clear();
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element tmpElem = (Element) node;
                String name = tmpElem.getNodeName();
                if (name.equals("Printer")) {
                    String alias = null;
                    String printerName = null;
                    String tmpVal;
                    if ((tmpVal = BaseUtils.getAttrValue(tmpElem, "alias")) != null) {
                        alias = tmpVal;
                    }
                    if ((tmpVal = BaseUtils.getAttrValue(tmpElem, "orgName")) != null) {
                        printerName = tmpVal;
                    }

                    // Both attributes are required, and an entry missing either one is skipped; an
                    // element with alias A and orgName P1 maps A to P1.
                    if (alias != null && printerName != null) {
                        listMap.put(alias, printerName);
                    }
                }
            }
        }
    }

    private void globeParametersReadXML(List globeParameters, Element element) {
        // Clears the list before reading; only Parameter children are parsed, each as a
        // DefaultParameter.
        globeParameters.clear();
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element tmpElem = (Element) node;
                String name = tmpElem.getNodeName();
                if (name.equals("Parameter")) {
                    //目前只有普通的参数
                    DefaultParameter parameter = new DefaultParameter();
                    parameter.readXML(tmpElem);
                    globeParameters.add(parameter);
                }
            }
        }
    }

    /**
     * Sections are written in a fixed order: basic manager, session manager, web attributes,
     * printer groups, printer aliases, then global parameters. The output order therefore does not
     * follow the input order.
     */
    public void writeXML(PrintWriter writer) {
        writer.println("<ReportServerParameter>");

        //BasicManager的定义
        writer.println("<BasicManager "
                + "serverCharacterEncoding=\"" +
                this.basicManager.getServerCharset() + "\" />");

        //SessionManager
        if (this.sessionManager != null) {
            // sessionManager is null only after setSessionManager(null), in which case the element
            // is omitted.
            this.sessionManager.writeXML(writer);
        }

        writer.println("<ReportWebAttr>");
        // Writing sets the specified-toolbar flag on the live ReportWebAttr, so this call changes
        // state that callers of getReportWebAttr see afterward.
        this.reportWebAttr.setSpecifiedToolbar(true);
        this.reportWebAttr.writeXML(writer);
        writer.println("</ReportWebAttr>");

        //printerListMap相关
        Set keySet = printerGroupListMap.keySet();
        // Each group becomes a Group element with its printers wrapped in CDATA; a section with no
        // entries is left out entirely.
        if (keySet != null) {
            Object[] keys = keySet.toArray();
            int length = keys.length;
            if (length > 0) {
                writer.println("<PrinterGroups>");
                for (int i = 0; i < keys.length; i++) {
                    Object key = keys[i];
                    writer.println("<Group key=\"" + key.toString() + "\">");
                    List printerList = (List) printerGroupListMap.get(key);
                    // Each value is cast to List, which holds for maps filled by
                    // printerListMapReadXML; a map supplied through setPrinterGroupListMap must
                    // keep that shape or the cast fails.
                    int printerListSize = printerList.size();
                    for (int j = 0; j < printerListSize; j++) {
                        writer.println("<Printer><![CDATA["
                                + printerList.get(j).toString() + "]]></Printer>");
                    }
                    writer.println("</Group>");
                }
                writer.println("</PrinterGroups>");
            }
        }

        //printerAliasList相关
        keySet = printerAliasListMap.keySet();
        if (keySet != null) {
            Object[] keys = keySet.toArray();
            int length = keys.length;
            if (length > 0) {
                writer.println("<PrinterAlias>");
                for (int i = 0; i < length; i++) {
                    Object alias = keys[i];
                    String printerName = (String) printerAliasListMap
                            .get(alias);
                    // Alias entries are printed without line breaks, so all Printer elements of
                    // this section share one output line before the closing tag.
                    writer.print("<Printer alias=\"" + alias.toString() + "\"");
                    writer.print(" orgName=\"" + printerName + "\"" + "/>");
                }
                writer.println("</PrinterAlias>");
            }
        }
        //全局参数相关
        if (this.globeParameters.size() > 0) {
            writer.println("<GlobeParameters>");
            for (int i = 0; i < this.globeParameters.size(); i++) {
                ((Parameter) this.globeParameters.get(i)).writeXML(writer);
            }
            writer.println("</GlobeParameters>");
        }
        writer.println("</ReportServerParameter>");
    }

    public BasicManager getBasicManager() {
        return basicManager;
    }

    public void setBasicManager(BasicManager basicManager) {
        this.basicManager = basicManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ReportWebAttr getReportWebAttr() {
        return reportWebAttr;
    }

    public void setReportWebAttr(ReportWebAttr reportWebAttr) {
        this.reportWebAttr = reportWebAttr;
    }

    public ListMap getPrinterGroupListMap() {
        return printerGroupListMap;
    }

    public void setPrinterGroupListMap(ListMap printerGroupListMap) {
        this.printerGroupListMap = printerGroupListMap;
    }

    public ListMap getPrinterAliasListMap() {
        return printerAliasListMap;
    }

    public void setPrinterAliasListMap(ListMap printerAliasListMap) {
        this.printerAliasListMap = printerAliasListMap;
    }

    public List getGlobeParameters() {
        return globeParameters;
    }

    public void setGlobeParameters(List globeParameters) {
        this.globeParameters = globeParameters;
    }
}
