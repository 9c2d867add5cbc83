package com.galtanor.managereport.metricreport;

import com.galtanor.managereport.metric.DynamicDim;
import com.galtanor.managereport.metric.MetricTreePane;

import java.util.List;

/**
 * Dynamic dimension header cell (FreeReportDynamicDim text type direction). When the report is
 * filled the cell is expanded into one group per sub-department; aliasList (set by
 * MetricLibraryData, not stored in the template) holds their captions in order.
 */
public class DynamicDimBinding extends FreeReportBaseBinding {

	/**
	 * Not held in attributes, so writeXML never writes it; null until setAliasList is called.
	 */
	private List<String> aliasList;

	public String getTagName() {
		return "FreeReportDynamicDim";
	}

	/** The resource type, or null when absent or unknown. */
	public MetricTreePane.ResourceType getType() {
		String type = getAttribute("type");
		if (type == null || type.length() == 0)
			return null;
		try {
			return MetricTreePane.ResourceType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The expansion direction; VERTICAL when absent or unknown. */
	public DynamicDim.DynamicDirectionType getDirection() {
		String direction = getAttribute("direction");
		if (direction != null && direction.length() > 0) {
			try {
				return DynamicDim.DynamicDirectionType.valueOf(direction);
			} catch (IllegalArgumentException e) {
				// fall through to the default
			}
		}
		// valueOf is case-sensitive, so a differently cased or unknown direction also falls back
		// to VERTICAL.
		return DynamicDim.DynamicDirectionType.VERTICAL;
	}

	public List<String> getAliasList() {
		return aliasList;
	}

	public void setAliasList(List<String> aliasList) {
		this.aliasList = aliasList;
	}
}
