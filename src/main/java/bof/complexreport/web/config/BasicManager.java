/*
 * Holds the server character set, which is either set explicitly or derived once from the
 * FRContext locale.
 */
package bof.complexreport.web.config;

import bof.complexreport.base.FRContext;

import java.util.Locale;

/**
 * 基本的管理对象.
 */
public class BasicManager {

    private String serverCharset = null;

    /**
     * 返回服务器的字符集.
     *
     * @return 服务器端字符集
     */
    public String getServerCharset() {
        // Fills the value on first read and caches it, so a later locale change has no effect
        // unless setServerCharset is called.
        if (this.serverCharset == null) {
            this.serverCharset = getDefaultBrowserCharset();
        }

        return this.serverCharset;
    }

    /**
     * 设定服务器端的字符集.
     *
     * @param serverCharset 服务器端字符
     */
    public void setServerCharset(String serverCharset) {
        this.serverCharset = serverCharset;
    }

    private String getDefaultBrowserCharset() {
        FRContext frContext = FRContext.getFRContext();
        // For example, a simplified Chinese locale gives GBK; any locale not listed here falls
        // back to UTF-8.
        if (Locale.SIMPLIFIED_CHINESE.equals(frContext.getLocale())) {
            return "GBK";
        } else if (Locale.TRADITIONAL_CHINESE.equals(frContext.getLocale())) {
            return "BIG5";
        } else if (Locale.JAPANESE.equals(frContext.getLocale())) {
            return "EUC_JP";
        } else if (Locale.KOREAN.equals(frContext.getLocale())) {
            return "EUC_KR";
        } else {
            return "UTF-8";
        }
    }
}
