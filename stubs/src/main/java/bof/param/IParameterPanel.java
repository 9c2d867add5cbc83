/* Stand-in for the platform's parameter panel (bof.param.IParameterPanel, not part of this product). */
package bof.param;

import java.util.ArrayList;

/** A session-held panel of report parameters, known by its client id. */
public interface IParameterPanel {

	String getClientId();

	/** Closes the panel (it leaves the session). */
	void close();

	void addParameter(IParameter parameter);

	/** [0] = default value, [1] = its display text ("" when unknown). */
	ArrayList<String> getParamDefaultValue(String paramId);
}
