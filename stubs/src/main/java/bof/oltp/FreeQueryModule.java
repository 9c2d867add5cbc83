/* Stand-in for the platform's free query (OLTP) module (bof.oltp.FreeQueryModule, not part of this product). */
package bof.oltp;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ICatalogTreeModule;
import bof.state.IStateModule;
import bof.state.StateModule;

/**
 * The free query module as the report module sees it: its access to the platform's catalog tree and
 * state module (the same instances the platform injects into the report module).
 */
public class FreeQueryModule {

	private static final FreeQueryModule INSTANCE = new FreeQueryModule();

	public static FreeQueryModule getInstance() {
		return INSTANCE;
	}

	protected FreeQueryModule() {
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return CatalogTreeModule.getInstance();
	}

	public IStateModule getStateModule() {
		return StateModule.getInstance();
	}
}
