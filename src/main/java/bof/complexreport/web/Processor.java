package bof.complexreport.web;

import bof.complexreport.report.Report;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 *  Processor是一个view的servlet处理器接口(PreviewReportlet,PrintReportlet,ExcelReportlet...)
 */
public interface Processor {

    /**
     * 处理view servlet请求
     *
     * @param req 请求
     * @param res 响应
     */
    public void dealWithOperation(ServletRequest req, ServletResponse res, Report report, String op);
}
