/* Stand-in for the platform's data source exporter (bof.oltp.FreeQueryExporter, not part of this product). */
package bof.oltp;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.usermanager.IUserManagerModule;

import com.galtanor.repository.DataSource;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * Writes the resources that hang under a data source node (its child catalog nodes) into an export
 * package, inside the data source element the caller has opened.
 */
public class FreeQueryExporter {

	private final ICatalogTreeModule catalogTreeModule;

	/** The user manager is not needed: rights are exported by the catalog node exporters. */
	public FreeQueryExporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public void exportDataSourceResources(DataSource ds, ICatalogElement element, TransformerHandler handler)
			throws SAXException {
		CatalogTreeModule tree = catalogTreeModule instanceof CatalogTreeModule ? (CatalogTreeModule) catalogTreeModule
				: CatalogTreeModule.getInstance();
		tree.exportChildren(element, handler);
	}
}
