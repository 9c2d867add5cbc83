/*
 * Builds one WorkBook from one or more template files named in the request: parameter reportlet,
 * then reportlet_1, reportlet_2 and so on, stopping at the first missing index. Each path is
 * normalized, checked for parent segments, loaded from the servlet context and parsed by
 * TemplateImporter. Each template's declared parameters are filled from request values before its
 * sheets are appended to the combined workbook.
 */
package bof.complexreport.web;

import bof.complexreport.base.FRContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.util.Utils;
import bof.complexreport.web.core.WebUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import javax.servlet.ServletContext;

/**
 * 利用模板来生成reportlet
 */
public class TemplateReportlet extends GenericReportlet {

    public TemplateReportlet() {
    }

    public void init(ReportletConfig reportletConfig) throws ReportletException {
        super.init(reportletConfig);

    }

    public Report createReport(ReportletRequest reportletRequest) throws ReportletException {
        WorkBook workbook = new WorkBook();

        int reportIdx = 0;
        // Example: with reportlet=a and reportlet_1=b but no reportlet_2, index 0 reads a, index 1
        // reads b, and index 2 ends the loop; only a missing value at index 0 is an error.
        while (true) {
            String reportletPName = "reportlet";
            if (reportIdx != 0) {
                reportletPName = reportletPName + "_" + reportIdx;
            }
            Object reportletPathObj = WebUtils.getRequestParameter(reportletRequest, reportletPName);
            if (reportletPathObj == null) {
                if (reportIdx == 0) {
                    throw new ReportletException("Need to specify \"reportlet\" parameter.");
                } else {
                    break;
                }
            }

            Report report = readReportFromTemplate("" + reportletPathObj);
            // A null report also ends the loop, leaving any templates with higher indexes unread.
            if (report == null) {
                break;
            }

            Parameter[] parameters = null;
            try {
                // A failure while listing parameters is only logged; the report is still added,
                // with its parameters left as the template set them.
                parameters = report.getParameters();
            } catch (Exception exp) {
                FRContext frContext = FRContext.getFRContext();
                frContext.getLogger().log(Level.WARNING, exp.getMessage());
            }
            //Asign the parameters defined in reportlet with the value got from the request.
            if (parameters != null && parameters.length > 0) {
                for (int i = 0; i < parameters.length; i++) {
                    Parameter parameter = parameters[i];
                    String parameterName = parameter.getName();
                    Object returnValue = null;
                    // Templates after the first prefer a suffixed value. For parameter area at
                    // index 2 the lookup tries area_2 before area, so one request can give each
                    // template its own value or share one.
                    if (reportIdx != 0) {
                        returnValue = WebUtils.getRequestParameter(reportletRequest, parameterName + "_" + reportIdx);
                    }
                    if (returnValue == null) {
                        returnValue = WebUtils.getRequestParameter(reportletRequest, parameterName);
                    }

                    if (returnValue != null) {
                        parameter.setValue(returnValue);
                    }
                }
            }

            // A template that is itself a workbook is flattened: its sheets are added one by one
            // rather than nesting the workbook.
            if(report instanceof WorkBook){
                WorkBook tmpWorkBook=(WorkBook) report;
                for(int i=0; i<tmpWorkBook.getReportCount();i++){
                    workbook.addReport(tmpWorkBook.getReport(i));
                }
            } else {
                workbook.addReport(report);
            }
            reportIdx++;
        }

        return workbook;
    }

    public Report readReportFromStream(InputStream is) throws Exception {
        TemplateImporter templateImporter = new TemplateImporter(is);
        return templateImporter.generateReport();
    }

    private Report readReportFromTemplate(String reportletPath) throws ReportletException {
        // Backslashes become slashes and a leading slash is ensured, so a\b and a/b both resolve
        // to /a/b.
        String newReportletPath = Utils.replaceAllString(reportletPath, "\\", "/");
        if (!newReportletPath.startsWith("/")) {
            newReportletPath = "/" + newReportletPath;
        }
        if (hasParentSegment(newReportletPath)) {
            throw new ReportletException("Invalid reportlet path: " + reportletPath);
        }
        ServletContext servletContext = FRContext.getFRContext().getServletContext();
        // WEB-INF/reportlets is tried first; the ../Reportlets path is tried only when that yields
        // no stream.
        InputStream templateInputStream = servletContext.getResourceAsStream("/WEB-INF/reportlets" + newReportletPath);
        if (templateInputStream == null) {
            templateInputStream = servletContext.getResourceAsStream("../Reportlets" + newReportletPath);
        }
        try {
            // A parse error is rethrown as a ReportletException carrying only its message; the
            // stream is closed in finally, and a close failure is just logged.
            return readReportFromStream(templateInputStream);
        } catch (Exception exp) {
            throw new ReportletException(exp.getMessage());
        } finally {
            try {
                if (templateInputStream != null) {
                    templateInputStream.close();
                }
            } catch (IOException exp) {
                FRContext frContext = FRContext.getFRContext();
                frContext.getLogger().log(Level.WARNING, exp.getMessage(), exp);
            }
        }

    }

    /**
     * Splits on slashes and trims each segment, so /a/ ../b is caught, while a segment such as ..b
     * is not treated as a parent segment.
     */
    private static boolean hasParentSegment(String path) {
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            if ("..".equals(segments[i].trim())) {
                return true;
            }
        }
        return false;
    }
}
