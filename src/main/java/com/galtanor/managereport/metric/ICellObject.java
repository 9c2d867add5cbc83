package com.galtanor.managereport.metric;

/**
 * Common type of the header objects a metric-report template places in its grid (metrics,
 * attributes, parameters, departments, ...). The id is what the binding logic reads.
 */
public interface ICellObject {

	/**
	 * May be null: Compo never has one, and DynamicDim has none until its type is set.
	 */
	public String getId();

	public String getName();
}
