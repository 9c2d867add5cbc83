/* Stand-in for the platform's CatalogElementType (com.galtanor.util.CatalogElementType, not part of this product). */
package com.galtanor.util;

/**
 * Stand-in for the platform's catalog element types (not part of this product); the type string of a
 * catalog node is the constant's name().
 */
public enum CatalogElementType {
	METRIC_REPORT,
	FREE_REPORT,
	COMPLEX_REPORT,
	METRICDATASOURCE
}
