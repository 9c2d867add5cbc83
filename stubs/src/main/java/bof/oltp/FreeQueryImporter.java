/* Stand-in for the platform's data source importer (bof.oltp.FreeQueryImporter, not part of this product). */
package bof.oltp;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.ImportResourceItem;
import bof.util.DBType;
import bof.util.StringUtil;

import com.galtanor.repository.DataSource;
import com.galtanor.repository.DataSourceDAO;
import com.galtanor.repository.GaltaNorDAOFactory;

import org.w3c.dom.Element;

/**
 * Imports a data source node of an import package: the t_datasource row (connection attributes
 * driver, url, user, password, driverType, dbCharset, validationQuery, maxConnection) is created or
 * updated, and so is its catalog node (type DATASOURCE) under the parent.
 */
public class FreeQueryImporter {

	/** Catalog type of plain data source nodes. */
	public static final String DATASOURCE = "DATASOURCE";

	private final ICatalogTreeModule catalogTreeModule;

	public FreeQueryImporter(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public void importDataSource(ImportResourceItem item, ICatalogElement parent) {
		Element e = item.getElement();
		DataSourceDAO dao = GaltaNorDAOFactory.getDataSourceDAO();
		DataSource ds = dao.load(item.getId());
		boolean exists = ds != null;
		if (!exists) {
			ds = new DataSource();
			ds.setId(item.getId());
		}
		ds.setName(item.getName());
		ds.setAlias(item.getAlias());
		ds.setDesc(attr(e, "desc"));
		ds.setDriver(attr(e, "driver"));
		ds.setUrl(attr(e, "url"));
		ds.setUser(attr(e, "user"));
		ds.setPassword(attr(e, "password"));
		ds.setDbCharset(attr(e, "dbCharset"));
		ds.setValidationQuery(attr(e, "validationQuery"));
		String type = attr(e, "driverType");
		ds.setDriverType(StringUtil.isNullOrEmpty(type) ? DBType.fromUrl(ds.getUrl()) : DBType.valueOf(type));
		String max = attr(e, "maxConnection");
		if (!StringUtil.isNullOrEmpty(max)) {
			ds.setMaxConnection(Integer.parseInt(max.trim()));
		}
		if (exists) {
			dao.update(ds);
		} else {
			dao.save(ds);
		}
		if (catalogTreeModule.getCatalogElementById(item.getId()) == null) {
			catalogTreeModule.createCatalogElement(parent == null ? null : parent.getId(), item.getId(), item.getName(),
					item.getAlias(), attr(e, "desc"), 0, DATASOURCE);
		} else {
			catalogTreeModule.updateCatalogElement(item.getId(), item.getAlias(), attr(e, "desc"));
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
