/* Stand-in for the platform's MetaDataServiceImpl (com.galtanor.basicdata.MetaDataServiceImpl, not part of this product). */
package com.galtanor.basicdata;

/**
 * Stand-in for the platform's metadata service (not part of this product): a plain singleton; the
 * metric-report reference analysis only makes sure it is initialised.
 */
public class MetaDataServiceImpl {

	private static final MetaDataServiceImpl INSTANCE = new MetaDataServiceImpl();

	private MetaDataServiceImpl() {
	}

	public static MetaDataServiceImpl getInstance() {
		return INSTANCE;
	}
}
