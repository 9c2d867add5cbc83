package com.galtanor.managereport.metric;

import bof.util.JSONFields;

import java.io.Serializable;
import java.util.List;

/**
 * Dynamic dimension header (FreeReportDynamicDim): when the report is filled it is expanded into
 * one row group per sub-department of the current organization; aliasList holds the captions of
 * the expanded groups in order.
 */
@JSONFields(fields = {"text", "type", "direction", "aliasList"})
public class DynamicDim implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	/** Direction in which the dimension is expanded. */
	public enum DynamicDirectionType {
		VERTICAL, HORIZONTAL
	}

	private String text;
	private MetricTreePane.ResourceType type;
	// Expansion is vertical unless the designer sets a direction; setDirection(null) clears even
	// this default.
	private DynamicDirectionType direction = DynamicDirectionType.VERTICAL;
	private List<String> aliasList;

	public String getId() {
		// The id is the resource kind, such as DEPARTMENT, not a specific resource; it is null
		// until a type is set.
		return type == null ? null : type.name();
	}

	public String getName() {
		return text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public MetricTreePane.ResourceType getType() {
		return type;
	}

	public void setType(MetricTreePane.ResourceType type) {
		this.type = type;
	}

	public DynamicDirectionType getDirection() {
		return direction;
	}

	public void setDirection(DynamicDirectionType direction) {
		this.direction = direction;
	}

	public List<String> getAliasList() {
		return aliasList;
	}

	public void setAliasList(List<String> aliasList) {
		this.aliasList = aliasList;
	}
}
