/*
 * Boots the platform once for the class and rolls back after every test, so unsaved work never
 * reaches the next one. The first test wraps the real DAO module in a proxy that records each
 * class passed to addPOJOClass, checks each class is mapped, runs every named query it declares,
 * and scans each class's DAO source for the query names it calls. The second test saves a report
 * with rows in every table keyed on it, then compares row counts read over plain JDBC before and
 * after deleteById. The third test stores four allow errors and filters them with sample objects.
 */
package bof.managereport.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.connectionpool.ConnectionPool;
import bof.managereport.ManageReportModule;
import bof.managereport.util.ManageAuditStatus;
import bof.managereport.util.MetricReportOperationType;
import bof.managereport.util.RuleCatalog;
import bof.repository.HibernateDAOModule;
import bof.repository.IDAOModule;

import com.galtanor.managereport.allowerror.AllowErrorType;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.hibernate.engine.query.ParameterMetadata;
import org.hibernate.impl.AbstractQueryImpl;
import org.hibernate.Session;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.TestPlatform;

/** The module's persistence on the booted platform (upgraded schema + Hibernate mapping). */
public class RepositoryTest {

	private static final IDAOModule dao = HibernateDAOModule.getInstance();

	@BeforeClass
	public static void boot() {
		TestPlatform.boot();
	}

	@After
	public void endUnitOfWork() {
		dao.doRollback();
	}

	/** The classes activate registers are mapped, and every named query a DAO runs is declared and runs. */
	@Test
	public void activatedClassesAreMappedAndEveryNamedQueryRuns() throws Exception {
		final List<Class<?>> added = new ArrayList<Class<?>>();
		ManageReportModule module = ManageReportModule.getInstance();
		// The proxy forwards every call to the real module, so activation still registers the
		// classes; only the classes passed to addPOJOClass are noted.
		module.setDaoModule((IDAOModule) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDAOModule.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("addPOJOClass")) {
							added.add((Class<?>) args[0]);
						}
						return m.invoke(dao, args);
					}
				}));
		// The finally block puts the real module back even if activate throws, since the module is
		// a singleton that other tests use.
		try {
			module.activate();
		} finally {
			module.setDaoModule(dao);
		}
		assertEquals(22, added.size());
		Session s = dao.getSession();
		Set<String> declared = new HashSet<String>();
		for (Class<?> c : added) {
			// The session factory returns null metadata for a class it does not map, so a null
			// here names the unmapped class.
			assertNotNull(c.getName(), s.getSessionFactory().getClassMetadata(c));
			NamedQueries all = c.getAnnotation(NamedQueries.class);
			for (NamedQuery nq : all == null ? new NamedQuery[0] : all.value()) {
				declared.add(nq.name());
				AbstractQueryImpl q = (AbstractQueryImpl) s.getNamedQuery(nq.name());
				ParameterMetadata pm = q.getParameterMetadata();
				// Each ordinal parameter is bound to null with the type the query expects; the
				// metadata counts positions from 1 and setParameter from 0, so a query with two
				// parameters binds index 0 with the type of position 1 and index 1 with that of
				// position 2.
				for (int i = 0; i < pm.getOrdinalParameterCount(); i++) {
					q.setParameter(i, null, pm.getOrdinalParameterExpectedType(i + 1));
				}
				// Delete queries can only run through executeUpdate; what they remove is undone by
				// the rollback after the test.
				if (nq.query().trim().toLowerCase().startsWith("delete")) {
					q.executeUpdate();
				} else {
					q.list();
				}
			}
		}
		// the names the DAOs of the activated classes pass to findByNamedQuery*/executeNamedQuery
		Pattern call = Pattern.compile("NamedQuery\\w*\\(\\s*\"([\\w.]+)\"");
		int daos = 0;
		for (Class<?> c : added) {
			for (String suffix : new String[] { "DAO.java", "Dao.java" }) {
				// The path is relative to the working directory, so the scan finds the sources
				// only when run from the project root.
				File src = new File("src/main/java/bof/managereport/repository/" + c.getSimpleName() + suffix);
				if (!src.isFile()) {
					continue;
				}
				daos++;
				Matcher m = call.matcher(new String(Files.readAllBytes(src.toPath()), "UTF-8"));
				while (m.find()) {
					assertTrue(src.getName() + " runs " + m.group(1), declared.contains(m.group(1)));
				}
			}
		}
		// Both suffixes are tried for every class, and together the files found must number 22, as
		// many as the classes.
		assertEquals(22, daos);
	}

	/** ManageReportDAO.deleteById removes the report with its templates and all rows keyed on it. */
	@Test
	public void deleteByIdRemovesReportEntirely() throws Exception {
		ManageReport report = new ManageReport();
		report.setId("R1");
		report.setName("r1");
		report.setContent("<x/>");
		ManageDAOFactory.getManageReportDAO().save(report);
		ReportTemplate t = new ReportTemplate();
		t.setId("T1");
		t.setReport(report);
		t.setName("t1");
		t.setContent("<WorkBook/>");
		ManageDAOFactory.getReportTemplateDAO().save(t);
		Rule rule = new Rule();
		rule.setId("RU1");
		rule.setName("rule");
		rule.setTemplate(t);
		rule.setCatalog(RuleCatalog.VerifyRule);
		ManageDAOFactory.getRuleDAO().save(rule);
		MetricCell cell = new MetricCell();
		cell.setId("MC1");
		cell.setReportId("R1");
		cell.setTemplate(t);
		ManageDAOFactory.getMetricCellDAO().save(cell);
		ReportStateHistory his = new ReportStateHistory();
		his.setId("H1");
		his.setReportId("R1");
		his.setTemplateId("T1");
		his.setOrganizationId("o");
		his.setTime(new Date());
		his.setCurrencyType("c");
		his.setOperator("u");
		his.setOperateType(MetricReportOperationType.REPORT_STATE_SAVE);
		his.setOperateTime(new Date());
		ManageDAOFactory.getReportStateHistoryDAO().save(his);
		ManageAudit audit = new ManageAudit();
		audit.setId("A1");
		audit.setReportId("R1");
		audit.setOrganizationId("o");
		audit.setTime(new Date());
		audit.setCurrencyCode("c");
		audit.setOperation(ManageAuditStatus.AUDIT);
		ManageDAOFactory.getManageAuditDAO().save(audit);
		ExtendAttribute parentAttr = new ExtendAttribute();
		parentAttr.setId("EA1");
		parentAttr.setName("ea1");
		parentAttr.setReport(report);
		ManageDAOFactory.getExtendAttributeDAO().save(parentAttr);
		ExtendAttribute subAttr = new ExtendAttribute();
		subAttr.setId("EA2");
		subAttr.setName("ea2");
		subAttr.setReport(report);
		subAttr.setParentAttribute(parentAttr);
		ManageDAOFactory.getExtendAttributeDAO().save(subAttr);
		ExtendMetric metric = new ExtendMetric();
		metric.setId("EM1");
		metric.setName("em1");
		metric.setReport(report);
		ManageDAOFactory.getExtendMetricDAO().save(metric);
		ReportMap map = new ReportMap();
		map.setId("M1");
		map.setReportId("R1");
		map.setMapTable("td_r1");
		ManageDAOFactory.getReportMapDAO().save(map);
		// Commit writes the rows, and the rollback ends the session so the counts below read the
		// database.
		dao.doCommit();
		dao.doRollback();
		// The counts follow the order of the table list in counts(); the 2 is the parent and child
		// extend attributes.
		assertEquals("1 1 1 1 1 1 2 1 1", counts());

		// A single deleteById must remove every row counted above, including the child attribute
		// whose parent is also deleted.
		ManageDAOFactory.getManageReportDAO().deleteById("R1");
		dao.doCommit();
		dao.doRollback();
		assertEquals("0 0 0 0 0 0 0 0 0", counts());
		assertNull(ManageDAOFactory.getManageReportDAO().load("R1"));
	}

	private static String counts() throws Exception {
		// Each entry is a table and its key column; the rule table is counted on the rule's own id
		// "RU1", all others on the report id "R1".
		String[] sql = { "tr_report where c_reportid", "tr_reporttemplate where c_reportid", "tr_rule where c_ruleid",
				"tr_metriccell where c_reportid", "tr_rptstatehis where c_reportid", "tr_audit where c_reportid",
				"tr_extattr where c_reportid", "tr_extmetric where c_reportid", "tr_reportmap where c_reportid" };
		StringBuilder sb = new StringBuilder();
		// The connection is closed in the finally block whatever the queries do.
		Connection c = ConnectionPool.getInstance().getConnection("res");
		try {
			for (String q : sql) {
				ResultSet rs = c.createStatement().executeQuery("select count(*) from " + q
						+ (q.endsWith("c_ruleid") ? " = 'RU1'" : " = 'R1'"));
				rs.next();
				// The counts are joined with single spaces, so nine tables give nine numbers.
				sb.append(sb.length() > 0 ? " " : "").append(rs.getInt(1));
			}
		} finally {
			c.close();
		}
		return sb.toString();
	}

	/** getAllowErrorListByObj matches on every field the sample sets and ignores the others. */
	@Test
	public void allowErrorListFiltersOnGivenFields() throws Exception {
		Date day = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31");
		AllowErrorDAO aeDao = ManageDAOFactory.getAllowErrorDAO();
		aeDao.save(allowError("1", "R1", "m1", "a1", "d1", "CNY", "M", day, AllowErrorType.REPORT, 0.5));
		aeDao.save(allowError("2", "R1", "m1", "a2", "d1", "CNY", "M", day, AllowErrorType.REPORT, 0.1));
		aeDao.save(allowError("3", "R1", "m2", "a1", "d2", "USD", "Y", new Date(), AllowErrorType.REPORT, 0.5));
		aeDao.save(allowError("4", "R2", "m1", "a1", "d1", "CNY", "M", day, AllowErrorType.GLOBAL, 0.5));

		// A sample with all fields null and an allow error of -1 sets no filter, so all four
		// records come back.
		assertEquals("[1, 2, 3, 4]", ids(aeDao.getAllowErrorListByObj(allowError(null, null, null, null, null, null,
				null, null, null, -1))));
		assertEquals("[1, 2, 3]", ids(aeDao.getAllowErrorListByObj(allowError(null, "R1", null, null, null, null,
				null, null, null, -1))));
		// Report and type are not set, so records 1 and 4 both match; record 2 differs on the
		// attribute and record 3 on several fields.
		assertEquals("[1, 4]", ids(aeDao.getAllowErrorListByObj(allowError(null, null, "m1", "a1", "d1", "CNY",
				"M", day, null, -1))));
		// Records 1 and 2 share report and metric, and only record 1 has 0.5; a time of 15:30 on
		// the stored day still yields record 1.
		assertEquals("[1]", ids(aeDao.getAllowErrorListByObj(allowError(null, "R1", "m1", null, null, null, null,
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-31 15:30"), AllowErrorType.REPORT,
				0.5))));
		// Only record 3 has the department, currency and interval given.
		assertEquals("[3]", ids(aeDao.getAllowErrorListByObj(allowError(null, null, null, null, "d2", "USD", "Y",
				null, null, -1))));
		assertEquals("[4]", ids(aeDao.getAllowErrorListByObj(allowError(null, null, null, null, null, null, null,
				null, AllowErrorType.GLOBAL, -1))));
		// A null sample yields null rather than an empty list.
		assertNull(aeDao.getAllowErrorListByObj(null));
	}

	/**
	 * Each argument sets the field of the same name; null and the -1 used above leave a field out
	 * of a sample's filter.
	 */
	private static AllowError allowError(String id, String report, String metric, String attr, String dept,
			String currency, String interval, Date time, AllowErrorType type, double allow) {
		AllowError e = new AllowError();
		e.setId(id);
		e.setReportid(report);
		e.setMetric(metric);
		e.setAttribute(attr);
		e.setDepartment(dept);
		e.setCurrency(currency);
		e.setInterval(interval);
		e.setTime(time);
		e.setType(type);
		e.setAllowerror(allow);
		return e;
	}

	/**
	 * The ids are sorted, so the checks do not depend on the order the DAO returns.
	 */
	private static String ids(List<AllowError> list) {
		List<String> ids = new ArrayList<String>();
		for (AllowError e : list) {
			ids.add(e.getId());
		}
		Collections.sort(ids);
		return ids.toString();
	}
}
