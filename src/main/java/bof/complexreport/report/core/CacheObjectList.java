package bof.complexreport.report.core;

import java.util.ArrayList;

/**
 * List that caches the generated report pages of a session, indexed by page index.
 */
public class CacheObjectList extends ArrayList {

	/**
	 * Fixed, so the serialized form of cached page lists stays stable.
	 */
	private static final long serialVersionUID = 1L;

	public CacheObjectList() {
		super();
	}
}
