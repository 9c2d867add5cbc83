package com.galtanor.managereport.metricreport;

import com.galtanor.managereport.metric.IntervalEnum;

/**
 * Fixed-period header cell (FreeReportExtendTime value text extendTimeType): value is a day of
 * month or a month, extendTimeType an IntervalEnum name.
 */
public class ExtendTimeBinding extends FreeReportBaseBinding {

	public String getTagName() {
		return "FreeReportExtendTime";
	}

	public String getId() {
		// The value attribute serves as the id; an id attribute on this element is ignored.
		return getValue();
	}

	public String getValue() {
		return getAttribute("value");
	}

	/** The interval type, or null when absent or unknown. */
	public IntervalEnum getExtendTimeType() {
		String type = getAttribute("extendTimeType");
		if (type == null || type.length() == 0)
			return null;
		try {
			return IntervalEnum.valueOf(type);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String toString() {
		String text = getText();
		if (text != null && text.length() > 0)
			return text;
		// Without text, the caption is the type and the value; with both absent it is "null[]",
		// and an unknown type also prints as null.
		return getExtendTimeType() + "[" + (getValue() == null ? "" : getValue()) + "]";
	}
}
