package bof.complexreport.web.core.upload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The non-file form fields of a multipart request.
 */
public class SmartRequest {

    private final Map parameters = new LinkedHashMap();

    /**
     * Repeated fields keep every value in arrival order, and fields keep their first-seen order.
     */
    void addParameter(String name, String value) {
        List values = (List) parameters.get(name);
        if (values == null) {
            values = new ArrayList();
            parameters.put(name, values);
        }
        values.add(value);
    }

    /** First value of the field, null when absent. */
    public String getParameter(String name) {
        List values = (List) parameters.get(name);
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }
}
