/* Stand-in for the platform's catalog import/export entry of its client (not part of this product). */
package bof.framework;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ICatalogElement;
import bof.managereport.ManageReportModule;
import bof.metadata.assist.RefResource;
import bof.repository.IDAOModule;
import bof.state.IStateModule;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The catalog tree over HTTP, as the platform's client moves packages:
 * <ul>
 * <li>{@code GET /catalog/export?id=<node>}: the node's package XML (registered exporters);</li>
 * <li>{@code POST /catalog/import[?parentId=<node>]} with a package XML as the body: imports it
 * (registered importers), answers the children of the parent as JSON;</li>
 * <li>{@code GET /catalog/children[?parentId=<node>]}: the child nodes as JSON (id, name, alias, type);</li>
 * <li>{@code GET /catalog/references?id=<node>}: the node's references from the metadata module's analyser
 * (refIds, refByIds, path, extResources) as JSON, null when no analyser accepts the node's type.</li>
 * </ul>
 * Runs inside the request (state module), commits the unit of work after, rolls back at the end.
 */
public class CatalogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(CatalogServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle(req, resp, false);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle(req, resp, true);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp, boolean post) throws IOException {
		String op = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		// the package is read before any parameter, so that a form content type does not consume it
		byte[] body = post ? IOUtils.toByteArray(req.getInputStream()) : null;
		IStateModule state = ManageReportModule.getInstance().getStateModule();
		IDAOModule dao = ManageReportModule.getInstance().getDaoModule();
		CatalogTreeModule catalog = CatalogTreeModule.getInstance();
		state.setSession(req.getSession());
		state.setRequest(req);
		try {
			if ("export".equals(op) && !post) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				catalog.exportCatalogElement(req.getParameter("id"), out);
				dao.doCommit();
				resp.setContentType("text/xml;charset=UTF-8");
				resp.getOutputStream().write(out.toByteArray());
				return;
			}
			if ("references".equals(op) && !post) {
				ICatalogElement node = catalog.getCatalogElementById(req.getParameter("id"));
				if (node == null) {
					throw new IllegalArgumentException("Catalog element '" + req.getParameter("id") + "' does not exist.");
				}
				RefResource ref = ManageReportModule.getInstance().getMetadataModule().getReference(node);
				resp.setContentType("application/json;charset=UTF-8");
				resp.getWriter().write(new Gson().toJson(ref));
				return;
			}
			String parentId = req.getParameter("parentId");
			if ("import".equals(op) && post) {
				catalog.importPackage(new ByteArrayInputStream(body), parentId);
				dao.doCommit();
			} else if (!"children".equals(op)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown catalog operation " + req.getMethod() + " " + op);
				return;
			}
			JsonArray list = new JsonArray();
			for (ICatalogElement e : catalog.getChildren(parentId == null || parentId.length() == 0 ? null : parentId)) {
				JsonObject o = new JsonObject();
				o.addProperty("id", e.getId());
				o.addProperty("name", e.getName());
				o.addProperty("alias", e.getAlias());
				o.addProperty("type", e.getType());
				list.add(o);
			}
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(list.toString());
		} catch (Exception e) {
			log.error("Catalog " + op + " failed: " + e, e);
			resp.setStatus(e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST
					: HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("application/json;charset=UTF-8");
			JsonObject o = new JsonObject();
			o.addProperty("error", e.getMessage() == null ? e.toString() : e.getMessage());
			o.addProperty("type", e.getClass().getName());
			resp.getWriter().write(o.toString());
		} finally {
			dao.doRollback();
			state.setRequest(null);
			state.setSession(null);
		}
	}
}
