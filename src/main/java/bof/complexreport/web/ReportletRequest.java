package bof.complexreport.web;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The request a Reportlet creates its report from: named parameters (copied from the HTTP
 * request, or set by the caller) and attributes (those of the wrapped HTTP request).
 */
public interface ReportletRequest {

    /**
     * Returns Object because setParameter accepts any value, not only request strings.
     */
    Object getParameter(String name);

    void setParameter(String name, Object value);

    void removeParameter(String name);

    Iterator getParameterNames();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    Iterator getAttributeNames();

    void removeAttribute(String name);

    HttpServletRequest getHttpServletRequest();
}
