package com.galtanor.managereport.extendmetric;

/**
 * Report-defined (extended) attribute as it appears inside a composite header cell. Same shape as
 * the stored entity; this subclass is never persisted and never placed directly in the grid.
 */
public class ExtendAttribute extends bof.managereport.repository.ExtendAttribute {
	private static final long serialVersionUID = 1L;

	public String toString() {
		// An empty alias falls back to the name; unlike Attribute, there is no further fallback to
		// the id.
		return getAlias() != null && getAlias().length() > 0 ? getAlias() : getName();
	}
}
