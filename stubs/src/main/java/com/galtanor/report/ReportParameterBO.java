/* Stand-in for the platform's ReportParameterBO (com.galtanor.report.ReportParameterBO, not part of this product). */
package com.galtanor.report;

import bof.param.IParameter;
import bof.util.ValueType;

import com.galtanor.repository.Parameter;

/**
 * Stand-in for the platform's runtime query-report parameter (not part of this product): a parameter
 * of an open query report. It references a global {@link Parameter} (type, component definition,
 * display flag come from it) and holds the current value and display text. Its id is
 * "OutputParameter.&lt;report or view id&gt;.&lt;parameter name&gt;".
 */
public class ReportParameterBO implements IParameter {

	private String id;
	private String name;
	private String alias;
	private String value;
	private String displayValue;
	private Parameter referencedParameter;

	public ReportParameterBO() {
	}

	public ReportParameterBO(String id, Parameter referencedParameter, String alias) {
		this.id = id;
		this.referencedParameter = referencedParameter;
		this.name = referencedParameter.getName();
		this.alias = alias != null ? alias : referencedParameter.getAlias();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/** The value type of the referenced parameter (STRING when none). */
	public ValueType getType() {
		if (referencedParameter == null || referencedParameter.getType() == null) {
			return ValueType.STRING;
		}
		return referencedParameter.getType();
	}

	/** The referenced parameter's component definition JSON, "{}" when it has none. */
	public String getComponentDefine() {
		String define = referencedParameter == null ? null : referencedParameter.getComponentDefine();
		return define == null || define.trim().length() == 0 ? "{}" : define;
	}

	public boolean isDisplay() {
		return referencedParameter == null || referencedParameter.isDisplay();
	}

	public Parameter getReferencedParameter() {
		return referencedParameter;
	}
}
