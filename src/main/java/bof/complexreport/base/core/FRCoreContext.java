package bof.complexreport.base.core;

import bof.complexreport.base.FRContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Core process-wide state: the global session map (sessionID / clientId to SessionIDInfor; a
 * synchronized HashMap, so get(null) is allowed) plus static logging, class-loading and unit
 * helpers.
 */
public class FRCoreContext {

    private static final FRCoreContext FR_CORE_CONTEXT = new FRCoreContext();

    private final Map sessionIDMap = Collections.synchronizedMap(new HashMap());

    private FRCoreContext() {
    }

    public static FRCoreContext getFRCoreContext() {
        return FR_CORE_CONTEXT;
    }

    public Map getSessionIDMap() {
        return sessionIDMap;
    }

    /** Logs an exception (SEVERE, with stack trace) through the FRContext logger. */
    public static void log(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        FRContext.getFRContext().getLogger().log(Level.SEVERE, String.valueOf(throwable.getMessage()),
                throwable);
    }

    /** Logs a message (INFO) through the FRContext logger. */
    public static void log(String message) {
        FRContext.getFRContext().getLogger().log(Level.INFO, message);
    }

    /** Millimetres to inches. */
    public static double convertChinaMillToInch(double mm) {
        return mm / 25.4;
    }

    /**
     * Loads a class through the thread's context class loader, then this class's loader.
     */
    public static Class classForNameWithClasses(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(className, true, loader);
            } catch (ClassNotFoundException exp) {
                // try the defining loader below
            }
        }
        return Class.forName(className);
    }
}
