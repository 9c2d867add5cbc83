/* Stand-in for the platform's parameter panel service (bof.param.IParameterPanelService, not part of this product). */
package bof.param;

import java.util.ArrayList;

/** Opens parameter panels and answers default and candidate values of the parameters on a panel. */
public interface IParameterPanelService {

	IParameterPanel openParameterPanel();

	/** [0] = default value, [1] = its display text ("" when the panel or parameter is unknown). */
	ArrayList<String> getParamDefaultValue(String panelId, String paramId);

	/** Candidate values [value, display] of a tree parameter without a parent. */
	ArrayList<ArrayList<String>> getParamRootValue(String panelId, String paramId);

	/** Candidate values [value, display] under the parent value parentId (parentField names the parent column). */
	ArrayList<ArrayList<String>> getParamChildValue(String panelId, String paramId, String parentField, String parentId);

	/** All candidate values [value, display] of the parameter. */
	ArrayList<ArrayList<String>> getParamStandbyValue(String panelId, String paramId);
}
