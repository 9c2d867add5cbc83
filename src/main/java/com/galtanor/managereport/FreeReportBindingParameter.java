/*
 * Pairs a repository Parameter with the id of the parameter panel it is bound to, as a plain
 * mutable holder with getters and setters.
 */
package com.galtanor.managereport;

import com.galtanor.repository.Parameter;

public class FreeReportBindingParameter {
	private String bindingParamPanelId;

	private Parameter parameter;

	public String getBindingParamPanelId() {
		return bindingParamPanelId;
	}

	public void setBindingParamPanelId(String bindingParamPanelId) {
		this.bindingParamPanelId = bindingParamPanelId;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

}
