package bof.complexreport.web.tag;

import java.util.Map;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Nested tag that adds one name/value pair to the parameters of the enclosing InitTag.
 */
public class ParameterTag extends SimpleTagSupport {

    private String name;
    private String value;

    /**
     * Construct <code>ParameterTag</code>
     */
    public ParameterTag() {
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public void doTag() {
	try {
	    // A tag without a name adds nothing; a null value is still put into the map.
	    if (name != null) {
		// Adds the parameter to the parent tag's map
		Map parameterMap = ((InitTag) getParent()).getParameterMap();
        parameterMap.put(name, value);
	    }
	} catch (Exception e) {
	    // The tag doesn't output anything.
	}
    }
}
