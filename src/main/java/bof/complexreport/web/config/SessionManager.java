/*
 * Holds the session timeout in milliseconds and reads or writes it as a SessionManager XML
 * element, which also carries the registration stored in FRContext.
 */
package bof.complexreport.web.config;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.Registration;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * session管理
 */
public class SessionManager {

    //Session Timeout设置，默认5分钟
    private long sessionTimeout = 300000L;

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void readXML(Element element) {
        String tmpVal;
        if ((tmpVal = BaseUtils.getAttrValue(element, "sessionTimeout")) != null) {
            // The attribute is parsed as an int, so a non-numeric value or one beyond int range
            // throws NumberFormatException out of readXML.
            this.sessionTimeout = Integer.parseInt(tmpVal);
            //1800000的超时值重置为默认的5分钟
            if (this.sessionTimeout == 1800000L) {
                this.sessionTimeout = 300000l;
            }
        }

        Node node;
        Element tmpElem;
        String name;
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node instanceof Element) {
                tmpElem = (Element) node;
                name = tmpElem.getTagName();
                if (("Registration").equals(name)) {
                    Registration registration = new Registration();
                    registration.readXML(tmpElem);
                    FRContext frContext = FRContext.getFRContext();
                    // The registration is stored in FRContext, not in this object, so reading a
                    // SessionManager element with a Registration child replaces the registration
                    // FRContext holds.
                    frContext.setRegistration(registration);
                }
            }
        }
    }

    public void writeXML(PrintWriter writer) {
        writer.println("<SessionManager " +
                "sessionTimeout=\"" + getSessionTimeout() + "\">");
        FRContext frContext = FRContext.getFRContext();
        // The registration written is whatever FRContext holds at write time, which need not be
        // the one read by this object.
        if (frContext.getRegistration() != null) {
            frContext.getRegistration().writeXML(writer);
        }
        writer.println("</SessionManager>");
    }
}
