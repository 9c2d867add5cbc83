/* Stand-in for the platform's ParamComboBean (com.galtanor.client.parameter.ParamComboBean, not part of this product). */
package com.galtanor.client.parameter;

import java.util.ArrayList;

/**
 * Stand-in for the platform's parameter combo bean (not part of this product): what a combo box of a
 * query-report parameter shows: the parameter id, its current value and display text and the candidate
 * items ([value, display] rows from the parameter's value SQL). Sent to the web client as JSON.
 */
public class ParamComboBean {

	private String paramId;
	private String value;
	private String displayValue;
	private ArrayList<ArrayList<String>> items = new ArrayList<ArrayList<String>>();

	public ParamComboBean(String paramId, String value, String displayValue, ArrayList<ArrayList<String>> items) {
		this.paramId = paramId;
		this.value = value;
		this.displayValue = displayValue;
		if (items != null) {
			this.items = items;
		}
	}

	public String getParamId() {
		return paramId;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public ArrayList<ArrayList<String>> getItems() {
		return items;
	}
}
