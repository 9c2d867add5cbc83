package bof.complexreport.util;

import java.io.File;

/**
 * Environment constants. The env home is the directory of the server's settings, configuration
 * and database files: system property report.env.home, else environment variable
 * REPORT_ENV_HOME, else &lt;user.dir&gt;/env; created when missing.
 */
public final class Consts {

    public static final String ENV_HOME_PROPERTY = "report.env.home";
    public static final String ENV_HOME_VARIABLE = "REPORT_ENV_HOME";

    private Consts() {
    }

    public static String getEnvHome() {
        String home = System.getProperty(ENV_HOME_PROPERTY);
        // A blank property counts as unset, so the environment variable is tried next.
        if (home == null || home.trim().length() == 0) {
            home = System.getenv(ENV_HOME_VARIABLE);
        }
        if (home == null || home.trim().length() == 0) {
            home = System.getProperty("user.dir") + File.separator + "env";
        }
        // Trimmed here, so spaces around the property or variable value are ignored.
        File dir = new File(home.trim());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Absolute, so a relative setting is resolved against the working directory.
        return dir.getAbsolutePath();
    }
}
