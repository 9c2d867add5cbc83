package testsupport;

import bof.catalogtree.CatalogTreeModule;
import bof.framework.PlatformContextListener;
import bof.repository.HibernateDAOModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Boots the platform stand-ins and the module once per JVM over a private env home and a private
 * H2 repository database in a fresh temp directory (system properties report.env.home, report.db.url).
 */
public final class TestPlatform {

	/** Id of the metric library data source of {@link #metricLibrary()}. */
	public static final String LIBRARY_ID = "LIB1";

	private static File home;
	private static boolean library;

	private TestPlatform() {
	}

	/** Boots on the first call; returns the env home. */
	public static synchronized File boot() {
		// home stays null until the first boot. synchronized, so concurrent first calls boot only
		// once.
		if (home == null) {
			try {
				home = Files.createTempDirectory("report-test-env").toFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("report.env.home", home.getAbsolutePath());
			// Backslashes of a Windows path become slashes inside the JDBC URL.
			System.setProperty("report.db.url", "jdbc:h2:file:" + home.getAbsolutePath().replace('\\', '/')
					+ "/db/repository;MODE=MySQL");
			PlatformContextListener.boot();
		}
		return home;
	}

	/**
	 * Boots and imports (once per JVM) the catalog package testsupport/metric-library.xml through the
	 * platform catalog: data source LIB1 + its metric library (in-memory H2 filled by
	 * metric-library.sql: metrics M1 Revenue, M2 Cost, M3 Profit, M11 Sales revenue (child of M1);
	 * attributes A1 Amount (fact column AMOUNT), A2 Quantity (QTY); empty fact table LIB_FACT).
	 * It becomes the default library of the service. Returns its id.
	 */
	public static synchronized String metricLibrary() {
		boot();
		if (!library) {
			HibernateDAOModule dao = HibernateDAOModule.getInstance();
			try {
				// If importPackage or the commit throws, the rollback in finally undoes the
				// import.
				CatalogTreeModule.getInstance().importPackage(
						TestPlatform.class.getResourceAsStream("/testsupport/metric-library.xml"), null);
				dao.doCommit();
			} finally {
				dao.doRollback();
			}
			// Set only after a successful import, so a failed import is tried again on the next
			// call.
			library = true;
		}
		return LIBRARY_ID;
	}

	/** The text (UTF-8) of a classpath resource, e.g. "/testsupport/metric-template.xml". */
	public static String text(String resource) {
		java.util.Scanner s = new java.util.Scanner(TestPlatform.class.getResourceAsStream(resource), "UTF-8");
		// "\\A" makes the whole stream one token. An empty resource gives "".
		return s.useDelimiter("\\A").hasNext() ? s.next() : "";
	}

	/** The Base64 form of a text (UTF-8), as the service takes template contents. */
	public static String base64(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
