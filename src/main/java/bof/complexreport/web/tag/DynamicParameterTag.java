/*
 * Copies every request parameter into the parameter map of the enclosing InitTag, keeping only the
 * first value of a repeated name. The tag must sit directly inside an InitTag, or the cast fails.
 */
package bof.complexreport.web.tag;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class DynamicParameterTag extends SimpleTagSupport {

    @SuppressWarnings("unchecked")
    public void doTag() {
        PageContext context = (PageContext) getJspContext();
        ServletRequest req = (ServletRequest)context.getRequest();
        Enumeration en = req.getParameterNames();
        Map map = ((InitTag) getParent()).getParameterMap();
        while (en.hasMoreElements()){
            Object key = en.nextElement();
            map.put(key, req.getParameter(key.toString()));
        }
       
    }
}
