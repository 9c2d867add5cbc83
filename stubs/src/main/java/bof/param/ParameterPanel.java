/* Stand-in for the platform's parameter panel implementation (not part of this product). */
package bof.param;

import bof.state.StateModule;
import bof.util.StringUtil;

import com.galtanor.client.parameter.ParamService;
import com.galtanor.report.ReportParameterBO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parameter panel kept as a session attribute under its client id; it holds the parameters added
 * to it by id and answers their current value and display text as default values.
 */
public class ParameterPanel implements IParameterPanel, Serializable {

	private static final long serialVersionUID = 1L;

	private final String clientId;
	private final Map<String, IParameter> parameters = Collections.synchronizedMap(new LinkedHashMap<String, IParameter>());

	public ParameterPanel(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public void close() {
		if (StateModule.getInstance().getSessionAttribute(clientId) == this) {
			StateModule.getInstance().removeSessionAttribute(clientId);
		}
		parameters.clear();
	}

	public void addParameter(IParameter parameter) {
		if (parameter != null && parameter.getId() != null) {
			parameters.put(parameter.getId(), parameter);
		}
	}

	/** The parameter with that id, or null. */
	public IParameter getParameter(String paramId) {
		return paramId == null ? null : parameters.get(paramId);
	}

	/**
	 * The parameter's current value and display text; a query parameter without a value gives the
	 * default of the parameter definition it refers to (ParamService).
	 */
	public ArrayList<String> getParamDefaultValue(String paramId) {
		IParameter p = getParameter(paramId);
		if (p instanceof ReportParameterBO && p.getValue() == null
				&& ((ReportParameterBO) p).getReferencedParameter() != null) {
			ArrayList<String> def = ParamService.getInstance().getDefaultValue(((ReportParameterBO) p).getReferencedParameter());
			if (def != null && def.size() >= 2) {
				return def;
			}
		}
		ArrayList<String> list = new ArrayList<String>(2);
		list.add(p == null ? "" : StringUtil.nullToEmpty(p.getValue()));
		list.add(p == null ? "" : StringUtil.nullToEmpty(p.getDisplayValue()));
		return list;
	}
}
