package bof.complexreport.web.tag;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean properties of {@link ButtonTag} for the JSP engine: plain introspection sees "class" as the
 * read-only property of getClass(), so the tag's "class" attribute would have no setter. Every
 * attribute is listed with its setter.
 */
public class ButtonTagBeanInfo extends SimpleBeanInfo {

    /**
     * Each row pairs a tag attribute with the name of its one-argument setter on ButtonTag. Only
     * attributes listed here reach the JSP engine, so a new tag attribute needs a row.
     */
    private static final String[][] ATTRIBUTES = {
        { "id", "setId" }, { "type", "setType" }, { "widget", "setWidget" }, { "caption", "setCaption" },
        { "class", "setClass" }, { "style", "setStyle" }, { "onclick", "setOnclick" },
        { "ondbclick", "setOndbclick" }, { "onmousedown", "setOnmousedown" }, { "onmouseout", "setOnmouseout" },
        { "onmouseover", "setOnmouseover" }, { "onmouseup", "setOnmouseup" }, { "onmousemove", "setOnmousemove" },
        { "onkeydown", "setOnkeydown" }, { "onkeypress", "setOnkeypress" }, { "onkeyup", "setOnkeyup" } };

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] descriptors = new PropertyDescriptor[ATTRIBUTES.length];
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                // A null read method makes the property write-only, which lets "class" bind to
                // setClass instead of getClass().
                descriptors[i] = new PropertyDescriptor(ATTRIBUTES[i][0], ButtonTag.class, null, ATTRIBUTES[i][1]);
            }
            return descriptors;
        } catch (IntrospectionException exp) {
            // Thrown only when a row names a setter ButtonTag lacks. It is rethrown unchecked
            // because this override declares no checked exception.
            throw new IllegalStateException(exp.getMessage(), exp);
        }
    }
}
