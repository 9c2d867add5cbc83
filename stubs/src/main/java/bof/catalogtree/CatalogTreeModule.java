/* Stand-in for the platform's catalog tree module implementation (bof.catalogtree.CatalogTreeModule, not part of this product). */
package bof.catalogtree;

import bof.BOFException;
import bof.repository.AbstractDAO;
import bof.repository.HibernateDAOModule;
import bof.repository.IResource;
import bof.sdk.catalog.CatalogElement;
import bof.state.StateModule;
import bof.user.IUser;
import bof.user.User;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The catalog tree: nodes are stored in t_catalog (entity bof.sdk.catalog.CatalogElement, in the
 * thread's unit of work of the DAO module). Registered DAOs delete the resources of deleted nodes,
 * registered importers/exporters move nodes in and out of XML packages
 * (&lt;CatalogPackage&gt; with one element per node, named after its type; folder nodes (no exporter)
 * contain their children). Access: the signed-in user's purviews (user settings) decide. One
 * instance serves the platform (getInstance).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CatalogTreeModule implements ICatalogTreeModule {

	private static final Logger log = Logger.getLogger(CatalogTreeModule.class);

	/** Type of folder nodes. */
	public static final String FOLDER = "CATALOG";

	private static final CatalogTreeModule INSTANCE = new CatalogTreeModule();

	private final Map<String, List<AbstractDAO>> daos = new LinkedHashMap<String, List<AbstractDAO>>();
	private final Map<String, List<AbstractDAO>> cascadeDaos = new LinkedHashMap<String, List<AbstractDAO>>();
	private final List<Importer> importers = new ArrayList<Importer>();
	private final List<Exporter> exporters = new ArrayList<Exporter>();
	private final Set<String> nonChildTypes = new HashSet<String>();
	private final CatalogElementDAO dao;

	public static CatalogTreeModule getInstance() {
		return INSTANCE;
	}

	protected CatalogTreeModule() {
		HibernateDAOModule.getInstance().addPOJOClass(CatalogElement.class);
		dao = new CatalogElementDAO();
	}

	public synchronized void registerDAO(String type, AbstractDAO dao) {
		add(daos, type, dao);
	}

	public synchronized void registerCascadeDeleteDAO(String type, AbstractDAO dao) {
		add(cascadeDaos, type, dao);
	}

	private static void add(Map<String, List<AbstractDAO>> map, String type, AbstractDAO dao) {
		List<AbstractDAO> list = map.get(type);
		if (list == null) {
			list = new ArrayList<AbstractDAO>();
			map.put(type, list);
		}
		if (dao != null && !list.contains(dao)) {
			list.add(dao);
		}
	}

	public synchronized void registerExporter(Importer importer, Exporter exporter) {
		if (importer != null) {
			importers.add(importer);
		}
		if (exporter != null) {
			exporters.add(exporter);
		}
	}

	public synchronized void registerNonChildElementType(String type) {
		nonChildTypes.add(type);
	}

	/** Whether nodes of that type may have children. */
	public synchronized boolean canHaveChildren(String type) {
		return !nonChildTypes.contains(type);
	}

	public ICatalogElement createResourceNode(String parentId, IResource res, String type) {
		return createResourceNode(parentId, res, type, 0);
	}

	public ICatalogElement createResourceNode(String parentId, IResource res, String type, int order) {
		return createCatalogElement(parentId, res.getId(), res.getName(), res.getAlias(), res.getDesc(), order, type);
	}

	/** Creates the node, or refreshes the node that already has that id. */
	public ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc,
			int order, String type) {
		parentId = StringUtil.isNullOrEmpty(parentId) ? null : parentId;
		if (parentId != null) {
			CatalogElement parent = dao.load(parentId);
			if (parent == null) {
				throw new IllegalArgumentException("Catalog element '" + parentId + "' does not exist.");
			}
			if (!canHaveChildren(parent.getType())) {
				throw new IllegalArgumentException("Catalog element '" + parentId + "' of type " + parent.getType()
						+ " cannot have children.");
			}
		}
		CatalogElement e = StringUtil.isNullOrEmpty(id) ? null : dao.load(id);
		boolean exists = e != null;
		if (!exists) {
			e = new CatalogElement();
			e.setId(StringUtil.isNullOrEmpty(id) ? UUIDGenerator.generate() : id);
		}
		e.setParentId(parentId);
		e.setName(name);
		e.setAlias(StringUtil.isNullOrEmpty(alias) ? name : alias);
		e.setDesc(desc);
		e.setSortOrder(order);
		e.setType(type);
		if (exists) {
			dao.update(e);
		} else {
			dao.save(e);
		}
		return e;
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		CatalogElement e = dao.load(id);
		if (e == null) {
			log.warn("Catalog element '" + id + "' does not exist; not updated.");
			return;
		}
		e.setAlias(alias);
		e.setDesc(desc);
		dao.update(e);
	}

	public void updateCatalogElementImage(String id, String customImage) {
		CatalogElement e = dao.load(id);
		if (e != null) {
			e.setCustomImage(customImage);
			dao.update(e);
		}
	}

	public void changeCatalogElementType(String id, String type) {
		CatalogElement e = dao.load(id);
		if (e == null) {
			throw new IllegalArgumentException("Catalog element '" + id + "' does not exist.");
		}
		e.setType(type);
		dao.update(e);
	}

	public String getCatalogElementFullPath(String id) {
		CatalogElement e = dao.load(id);
		if (e == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Set<String> seen = new HashSet<String>();
		while (e != null && seen.add(e.getId())) {
			sb.insert(0, "/" + (StringUtil.isNullOrEmpty(e.getAlias()) ? e.getName() : e.getAlias()));
			e = e.getParentId() == null ? null : dao.load(e.getParentId());
		}
		return sb.toString();
	}

	public ICatalogElement getCatalogElementById(String id) {
		return dao.load(id);
	}

	/** The child nodes (top-level nodes for a null id), by order then name. */
	public List<ICatalogElement> getChildren(String parentId) {
		return new ArrayList<ICatalogElement>(dao.getChildren(StringUtil.isNullOrEmpty(parentId) ? null : parentId));
	}

	public void assertAccessible(String id, PurviewType purview) {
		if (!isCatalogElementAccessible(id, purview == null ? null : purview.name())) {
			throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(id);
		}
	}

	/**
	 * Whether the signed-in user holds the purview (READ, WRITE, REF) in the user settings; there is
	 * no per-node right list in this platform.
	 */
	public boolean isCatalogElementAccessible(String id, String purview) {
		IUser u = StateModule.getInstance().getCurrentUser();
		if (!(u instanceof User)) {
			return false;
		}
		return ((User) u).hasPurview(purview == null ? PurviewType.READ.name() : purview);
	}

	/**
	 * Deletes a node with its subtree; for each node, the resource is deleted through the DAOs
	 * registered for its type (registerDAO, registerCascadeDeleteDAO).
	 */
	public void deleteCatalogElement(String id) {
		assertAccessible(id, PurviewType.WRITE);
		CatalogElement e = dao.load(id);
		if (e != null) {
			delete(e);
		}
	}

	private void delete(CatalogElement e) {
		for (CatalogElement child : dao.getChildren(e.getId())) {
			delete(child);
		}
		List<AbstractDAO> list = new ArrayList<AbstractDAO>();
		synchronized (this) {
			if (cascadeDaos.get(e.getType()) != null) {
				list.addAll(cascadeDaos.get(e.getType()));
			}
			if (daos.get(e.getType()) != null) {
				list.addAll(daos.get(e.getType()));
			}
		}
		for (AbstractDAO d : list) {
			d.deleteById(e.getId());
		}
		dao.delete(e);
	}

	/** Writes the node (with its subtree) as an XML package (UTF-8). */
	public void exportCatalogElement(String id, OutputStream out) throws SAXException {
		assertAccessible(id, PurviewType.READ);
		CatalogElement e = dao.load(id);
		if (e == null) {
			throw new IllegalArgumentException("Catalog element '" + id + "' does not exist.");
		}
		try {
			SAXTransformerFactory f = (SAXTransformerFactory) TransformerFactory.newInstance();
			TransformerHandler h = f.newTransformerHandler();
			h.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			h.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
			h.setResult(new StreamResult(out));
			h.startDocument();
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "exportTime", "CDATA",
					new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			h.startElement("", "", "CatalogPackage", atts);
			exportElement(e, h);
			h.endElement("", "", "CatalogPackage");
			h.endDocument();
		} catch (javax.xml.transform.TransformerConfigurationException ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/**
	 * Writes one node: through the registered exporter that accepts it (the exporter writes its
	 * children, if any), otherwise as an element named after its type with its children inside.
	 */
	public void exportElement(ICatalogElement e, TransformerHandler h) throws SAXException {
		Exporter exporter = null;
		synchronized (this) {
			for (Exporter x : exporters) {
				if (x.accept(e)) {
					exporter = x;
					break;
				}
			}
		}
		if (exporter != null) {
			exporter.export(e, h);
			return;
		}
		h.startElement("", "", e.getType(), Exporter.nodeAttributes(e));
		exportChildren(e, h);
		h.endElement("", "", e.getType());
	}

	/** Writes the children of a node (used by exporters of resources that have children). */
	public void exportChildren(ICatalogElement e, TransformerHandler h) throws SAXException {
		for (CatalogElement child : dao.getChildren(e.getId())) {
			exportElement(child, h);
		}
	}

	/**
	 * Imports an XML package under the node parentId (null = top level): every node element is
	 * handed to the registered importer that accepts it (which stores the resource and its node);
	 * other nodes are created as plain nodes. Child elements whose tag is an upper-case type name
	 * and that carry an id are imported as child nodes.
	 */
	public void importPackage(InputStream in, String parentId) {
		// The top level is handed to the importers as a folder without an id.
		CatalogElement parent = new CatalogElement();
		parent.setType("CATALOG");
		if (!StringUtil.isNullOrEmpty(parentId)) {
			parent = dao.load(parentId);
			if (parent == null) {
				throw new IllegalArgumentException("Catalog element '" + parentId + "' does not exist.");
			}
		}
		assertAccessible(parentId, PurviewType.WRITE);
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			doc = f.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the import package: " + e.getMessage(), e);
		}
		for (Element child : nodeElements(doc.getDocumentElement())) {
			importElement(child, parent);
		}
	}

	private void importElement(Element element, ICatalogElement parent) {
		ImportResourceItem item = new ImportResourceItem(element);
		Importer importer = null;
		synchronized (this) {
			for (Importer x : importers) {
				if (x.accept(item)) {
					importer = x;
					break;
				}
			}
		}
		String parentId = parent.getId();
		if (importer != null) {
			importer.importResource(item, parent);
		}
		ICatalogElement node = dao.load(item.getId());
		if (node == null) {
			node = createCatalogElement(parentId, item.getId(), item.getName(), item.getAlias(),
					element.getAttribute("desc"), 0, item.getType());
		} else if (importer == null) {
			updateCatalogElement(node.getId(), item.getAlias(), element.getAttribute("desc"));
		}
		if (!StringUtil.isNullOrEmpty(item.getCustomImage())) {
			updateCatalogElementImage(node.getId(), item.getCustomImage());
		}
		if (canHaveChildren(node.getType())) {
			for (Element child : nodeElements(element)) {
				importElement(child, node);
			}
		}
	}

	private static List<Element> nodeElements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				String tag = e.getTagName();
				if (e.hasAttribute("id") && tag.matches("[A-Z][A-Z0-9_]*")) {
					list.add(e);
				}
			}
		}
		return list;
	}
}
