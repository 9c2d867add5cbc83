/*
 * Declares only a private static instance field, initially null.
 */
package bof.complexreport.web;

/**
 * 报表上下文环境对象.
 */
public class ReportletContext {
    private static ReportletContext reportletContext = null;
}
