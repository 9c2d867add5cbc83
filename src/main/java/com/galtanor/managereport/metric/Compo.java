/*
 * Composite header cell holding up to ten optional parts: metric, attribute, extended metric and
 * attribute, parameter, currency, department, fixed period and user-defined department and time.
 * It has no identity of its own, so getId always returns null. Its name is the caption built by
 * toString from whichever parts are set, in a fixed order.
 */
package com.galtanor.managereport.metric;

import com.galtanor.managereport.extendmetric.ClientUserDefinedDepartment;
import com.galtanor.managereport.extendmetric.ClientUserDefinedTime;
import com.galtanor.managereport.extendmetric.ExtendAttribute;
import com.galtanor.managereport.extendmetric.ExtendMetric;

import java.io.Serializable;

/**
 * Composite header cell (FreeReportCompo): one cell that binds several dimensions at once (a
 * metric and/or attribute, department, currency, fixed period, ...). It has no id of its own.
 */
public class Compo implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	private Metric metric;
	private Attribute attribute;
	private ExtendMetric extendMetric;
	private ExtendAttribute extendAttribute;
	/**
	 * Only a setter exists; this part reaches the outside only through its name in toString.
	 */
	private ClientParam clientParam;
	private Currency currency;
	private Department department;
	private ExtendTime extendTime;
	private ClientUserDefinedDepartment userDefinedDepart;
	private ClientUserDefinedTime userDefinedTime;

	/** A composite has no id of its own. */
	public String getId() {
		return null;
	}

	/** The parts' captions joined with "/", e.g. "Sales/Amount". */
	public String getName() {
		return toString();
	}

	public Metric getMetric() {
		return metric;
	}

	public void setMetric(Metric metric) {
		this.metric = metric;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public ExtendMetric getExtendMetric() {
		return extendMetric;
	}

	public void setExtendMetric(ExtendMetric extendMetric) {
		this.extendMetric = extendMetric;
	}

	public ExtendAttribute getExtendAttribute() {
		return extendAttribute;
	}

	public void setExtendAttribute(ExtendAttribute extendAttribute) {
		this.extendAttribute = extendAttribute;
	}

	public void setClientParam(ClientParam clientParam) {
		this.clientParam = clientParam;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public ExtendTime getExtendTime() {
		return extendTime;
	}

	public void setExtendTime(ExtendTime extendTime) {
		this.extendTime = extendTime;
	}

	public void setUserDefinedDepart(ClientUserDefinedDepartment userDefinedDepart) {
		this.userDefinedDepart = userDefinedDepart;
	}

	public void setUserDefinedTime(ClientUserDefinedTime userDefinedTime) {
		this.userDefinedTime = userDefinedTime;
	}

	public String toString() {
		// Parts are appended in a fixed order: metric, extended metric, attribute, extended
		// attribute, department, currency, fixed period, user-defined department, user-defined
		// time, parameter.
		StringBuilder sb = new StringBuilder();
		append(sb, metric == null ? null : metric.toString());
		// Extended metric and attribute give only their alias, not the alias-or-name fallback of
		// their own toString. An extended part without an alias therefore adds nothing to the
		// caption.
		append(sb, extendMetric == null ? null : extendMetric.getAlias());
		append(sb, attribute == null ? null : attribute.toString());
		append(sb, extendAttribute == null ? null : extendAttribute.getAlias());
		append(sb, department == null ? null : department.toString());
		append(sb, currency == null ? null : currency.toString());
		append(sb, extendTime == null ? null : extendTime.toString());
		append(sb, userDefinedDepart == null ? null : userDefinedDepart.toString());
		append(sb, userDefinedTime == null ? null : userDefinedTime.toString());
		// The parameter part contributes its name, since ClientParam has no toString of its own.
		append(sb, clientParam == null ? null : clientParam.getName());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String part) {
		// Null or empty parts are skipped, so no doubled or leading slash can appear.
		if (part == null || part.length() == 0)
			return;
		// The slash goes only between parts. Metric "Sales" plus department text "North" gives
		// "Sales/North"; with no part set the result is the empty string.
		if (sb.length() > 0)
			sb.append('/');
		sb.append(part);
	}
}
