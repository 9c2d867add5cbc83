/* Stand-in for the platform's user manager implementation (not part of this product). */
package bof.usermanager;

import bof.complexreport.util.Consts;
import bof.config.PlatformSettings;
import bof.connectionpool.ConnectionPool;
import bof.user.Department;
import bof.user.GroupExp;
import bof.user.IDepartment;
import bof.user.IGroupExp;
import bof.user.User;
import bof.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Users and the department tree from the settings file platform-users.xml (shipped default on the
 * classpath, a file of that name in the env home wins; re-read when it changes):
 * &lt;Platform currentUser="id"&gt; nested &lt;Department id code name alias desc&gt; elements and
 * &lt;User id name alias department="code" purviews="READ,WRITE,REF"/&gt; elements. Data-limit grants come
 * from the platform table t_groupexp (type DATALIMIT); without a row a user is granted the
 * department subtree of his own department.
 */
public class UserManagerModule implements IUserManagerModule {

	private static final Logger log = Logger.getLogger(UserManagerModule.class);

	public static final String FILE = "platform-users.xml";

	private static final UserManagerModule INSTANCE = new UserManagerModule();

	private Map<String, Department> byId = new LinkedHashMap<String, Department>();
	private Map<String, Department> byCode = new LinkedHashMap<String, Department>();
	private Map<String, User> users = new LinkedHashMap<String, User>();
	private String currentUserId;
	private long stamp = -1;

	public static UserManagerModule getInstance() {
		return INSTANCE;
	}

	protected UserManagerModule() {
	}

	public IDepartment getDepartmentByCode(String code) {
		load();
		return code == null ? null : byCode.get(code);
	}

	public Department getDepartmentById(String id) {
		load();
		return id == null ? null : byId.get(id);
	}

	public List<? extends IDepartment> getSubDepartments(String deptId) {
		Department d = getDepartmentById(deptId);
		if (d == null) {
			return new ArrayList<Department>();
		}
		return new ArrayList<Department>(d.getChildren());
	}

	/** The user with that id (or, failing that, that name), or null. */
	public User getUser(String idOrName) {
		load();
		if (idOrName == null) {
			return null;
		}
		User u = users.get(idOrName);
		if (u == null) {
			for (User x : users.values()) {
				if (idOrName.equals(x.getName())) {
					return x;
				}
			}
		}
		return u;
	}

	/** All users of the settings. */
	public List<User> getUsers() {
		load();
		return new ArrayList<User>(users.values());
	}

	/** The id of the user the settings name as signed in. */
	public String getDefaultUserId() {
		load();
		return currentUserId;
	}

	/** The department of a user, or null. */
	public Department getDepartmentOfUser(User user) {
		if (user == null || user.getDepartmentCode() == null) {
			return null;
		}
		load();
		return byCode.get(user.getDepartmentCode());
	}

	public IGroupExp getDataLimitGroupExp(String userId, String deptId) {
		if (userId == null || deptId == null) {
			return null;
		}
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ConnectionPool.REPOSITORY);
			PreparedStatement ps = conn.prepareStatement("select c_id, c_operate from t_groupexp"
					+ " where c_userid = ? and c_groupid = ? and c_type = 'DATALIMIT'");
			ps.setString(1, userId);
			ps.setString(2, deptId);
			ResultSet rs = ps.executeQuery();
			GroupExp exp = rs.next() ? new GroupExp(rs.getString(1), userId, deptId, "DATALIMIT", rs.getString(2)) : null;
			rs.close();
			ps.close();
			if (exp != null) {
				return exp;
			}
		} catch (Exception e) {
			log.warn("Cannot read t_groupexp: " + e.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		Department own = getDepartmentOfUser(getUser(userId));
		for (Department d = getDepartmentById(deptId); d != null && own != null; d = d.getParent()) {
			if (d == own) {
				return new GroupExp(null, userId, deptId, "DATALIMIT", "true");
			}
		}
		return null;
	}

	private synchronized void load() {
		File f = new File(Consts.getEnvHome(), FILE);
		long s = f.isFile() ? f.lastModified() : 0;
		if (s == stamp) {
			return;
		}
		Map<String, Department> ids = new LinkedHashMap<String, Department>();
		Map<String, Department> codes = new LinkedHashMap<String, Department>();
		Map<String, User> us = new LinkedHashMap<String, User>();
		String current = null;
		try {
			InputStream in = PlatformSettings.open(FILE);
			if (in != null) {
				Document doc;
				try {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				} finally {
					in.close();
				}
				Element root = doc.getDocumentElement();
				current = attr(root, "currentUser");
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (!(n instanceof Element)) {
						continue;
					}
					Element e = (Element) n;
					if ("Department".equals(e.getTagName())) {
						readDepartment(e, ids, codes);
					} else if ("User".equals(e.getTagName())) {
						Set<String> purviews = new HashSet<String>();
						for (String p : StringUtil.split(attr(e, "purviews"), ",")) {
							if (p.trim().length() > 0) {
								purviews.add(p.trim().toUpperCase());
							}
						}
						User u = new User(attr(e, "id"), attr(e, "name"), attr(e, "alias"), attr(e, "department"), purviews);
						us.put(u.getId(), u);
					}
				}
			}
		} catch (Exception e) {
			log.error("Cannot read " + FILE + ": " + e.getMessage(), e);
		}
		byId = ids;
		byCode = codes;
		users = us;
		currentUserId = current;
		stamp = s;
	}

	private static Department readDepartment(Element e, Map<String, Department> ids, Map<String, Department> codes) {
		Department d = new Department(attr(e, "id"), attr(e, "code"), attr(e, "name"), attr(e, "alias"), attr(e, "desc"));
		ids.put(d.getId(), d);
		if (d.getDepartmentCode() != null) {
			codes.put(d.getDepartmentCode(), d);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Department".equals(((Element) n).getTagName())) {
				d.addChild(readDepartment((Element) n, ids, codes));
			}
		}
		return d;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
