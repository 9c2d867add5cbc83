package bof.complexreport.base;

import bof.complexreport.util.Consts;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.schedule.ScheduleManager;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Process-wide context of the report server: servlet context, JUL logger ("bof.complexreport"),
 * locale (zh_CN unless the system property report.locale names another, e.g. "en_US"), default
 * values, cache directory (&lt;envHome&gt;/cache) and the configuration objects, loaded lazily
 * from the env home: ServerConfigManager from ReportServerParameter.xml and ScheduleManager from
 * ScheduleManager.xml (defaults when a file is absent or unreadable).
 */
public class FRContext {

    public static final String SERVER_CONFIG_FILE = "ReportServerParameter.xml";
    public static final String SCHEDULE_CONFIG_FILE = "ScheduleManager.xml";

    /**
     * Created when the class is initialised, so report.locale is read only once; later changes to
     * the property have no effect.
     */
    private static final FRContext FR_CONTEXT = new FRContext();

    private ServletContext servletContext;
    private final Logger logger = Logger.getLogger("bof.complexreport");
    private Locale locale;
    private final DefaultValues defaultValues = new DefaultValues();
    private ServerConfigManager serverConfigManager;
    private ScheduleManager scheduleManager;
    private Registration registration;

    private FRContext() {
        this.locale = parseLocale(System.getProperty("report.locale"));
    }

    public static FRContext getFRContext() {
        return FR_CONTEXT;
    }

    private static Locale parseLocale(String text) {
        if (text == null || text.trim().length() == 0) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        // Accepts '_' or '-' as the separator ("en_US", "en-US"). Parts after the third are
        // ignored.
        String[] parts = text.trim().split("[_-]");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public Logger getLogger() {
        return logger;
    }

    public Locale getLocale() {
        return locale;
    }

    public DefaultValues getDefaultValues() {
        return defaultValues;
    }

    /**
     * &lt;envHome&gt;/cache, created if missing.
     */
    public File getCacheDirectory() {
        // The cache directory is recomputed from the env home on each call.
        File dir = new File(Consts.getEnvHome(), "cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The server configuration, read on first use from &lt;envHome&gt;/ReportServerParameter.xml;
     * never null.
     */
    public synchronized ServerConfigManager getServerConfigManager() {
        if (serverConfigManager == null) {
            ServerConfigManager manager = new ServerConfigManager();
            // set first: reading may come back here (e.g. SessionManager sets the registration)
            serverConfigManager = manager;
            // A missing or unreadable file leaves the manager with its defaults. It is not read
            // again later, because the field is already set.
            load(manager, new File(Consts.getEnvHome(), SERVER_CONFIG_FILE));
        }
        return serverConfigManager;
    }

    public synchronized void setServerConfigManager(ServerConfigManager serverConfigManager) {
        this.serverConfigManager = serverConfigManager;
    }

    /**
     * The scheduled tasks, read on first use from &lt;envHome&gt;/ScheduleManager.xml; never null.
     */
    public synchronized ScheduleManager getScheduleManager() {
        // Same lazy pattern as getServerConfigManager: the field is assigned before reading so the
        // getter returns a non-null manager even during the load.
        if (scheduleManager == null) {
            ScheduleManager manager = new ScheduleManager();
            scheduleManager = manager;
            load(manager, new File(Consts.getEnvHome(), SCHEDULE_CONFIG_FILE));
        }
        return scheduleManager;
    }

    public synchronized void setScheduleManager(ScheduleManager scheduleManager) {
        this.scheduleManager = scheduleManager;
    }

    private void load(XMLFileManager manager, File file) {
        try {
            // Logs only when readFromFile reports that it read the file.
            if (manager.readFromFile(file)) {
                logger.info("Loaded " + file.getAbsolutePath());
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Cannot read " + file.getAbsolutePath() + ": " + exp.getMessage(),
                    exp);
        }
    }

    public Registration getRegistration() {
        return registration;
    }

    public void setRegistration(Registration registration) {
        this.registration = registration;
    }
}
