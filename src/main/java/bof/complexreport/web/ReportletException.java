/*
 * Checked exception carrying only a message, without a cause.
 */
package bof.complexreport.web;

/**
 * 报表异常，接口中声明的异常.
 */
public class ReportletException extends Exception {
    public ReportletException(String msg) {
        super(msg);
    }
}
