package com.galtanor.managereport.metricreport;

/**
 * Currency header cell (FreeReportCurrency id name text): id is the currency code.
 */
public class CurrencyBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class, or currency parts of a compo are
		// not recognised.
		return "FreeReportCurrency";
	}
}
