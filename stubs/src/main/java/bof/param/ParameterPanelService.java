/* Stand-in for the platform's parameter panel service implementation (not part of this product). */
package bof.param;

import bof.state.StateModule;
import bof.util.UUIDGenerator;

import com.galtanor.client.parameter.ParamService;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.Parameter;

import java.util.ArrayList;

/**
 * Opens ParameterPanels as session attributes (state module) under a new client id and finds them
 * again by that id. One instance serves the whole platform (getInstance).
 */
public class ParameterPanelService implements IParameterPanelService {

	private static final ParameterPanelService INSTANCE = new ParameterPanelService();

	public static ParameterPanelService getInstance() {
		return INSTANCE;
	}

	protected ParameterPanelService() {
	}

	public IParameterPanel openParameterPanel() {
		ParameterPanel panel = new ParameterPanel(UUIDGenerator.generate());
		StateModule.getInstance().setSessionAttribute(panel.getClientId(), panel);
		return panel;
	}

	/** The open panel with that client id, or null. */
	public IParameterPanel getParameterPanel(String panelId) {
		Object o = StateModule.getInstance().getSessionAttribute(panelId);
		return o instanceof IParameterPanel ? (IParameterPanel) o : null;
	}

	public ArrayList<String> getParamDefaultValue(String panelId, String paramId) {
		IParameterPanel panel = getParameterPanel(panelId);
		if (panel == null) {
			ArrayList<String> list = new ArrayList<String>(2);
			list.add("");
			list.add("");
			return list;
		}
		return panel.getParamDefaultValue(paramId);
	}

	public ArrayList<ArrayList<String>> getParamRootValue(String panelId, String paramId) {
		Parameter p = definition(panelId, paramId);
		return p == null ? new ArrayList<ArrayList<String>>() : ParamService.getInstance().getRootValues(p);
	}

	public ArrayList<ArrayList<String>> getParamChildValue(String panelId, String paramId, String parentField,
			String parentId) {
		Parameter p = definition(panelId, paramId);
		return p == null ? new ArrayList<ArrayList<String>>() : ParamService.getInstance().getChildValues(p, parentId);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String panelId, String paramId) {
		Parameter p = definition(panelId, paramId);
		return p == null ? new ArrayList<ArrayList<String>>() : ParamService.getInstance().getStandbyValues(p);
	}

	/** The parameter definition behind a query parameter on the panel, or null. */
	private Parameter definition(String panelId, String paramId) {
		IParameterPanel panel = getParameterPanel(panelId);
		IParameter p = panel instanceof ParameterPanel ? ((ParameterPanel) panel).getParameter(paramId) : null;
		return p instanceof ReportParameterBO ? ((ReportParameterBO) p).getReferencedParameter() : null;
	}
}
