/*
 * Holds one scheduled export job: a name, a period type, an anchor time, an export format and an
 * ordered list of ReportletInfo entries, and reads and writes itself as XML. run() resolves the
 * output directory from the ScheduleManager and handles each entry in turn. It builds a Report
 * either from a template path or through a Reportlet class, executes a clone of it and writes the
 * result as a PDF or Excel file named after the task, the template and one timestamp shared by the
 * run. A failing entry is logged and counted, and run throws only after every entry has been
 * tried.
 */
package bof.complexreport.web.schedule;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.Report;
import bof.complexreport.report.core.ReportHelper;
import bof.complexreport.report.io.ExcelExporter;
import bof.complexreport.report.io.Exporter;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.util.Consts;
import bof.complexreport.util.Utils;
import bof.complexreport.web.Reportlet;
import bof.complexreport.web.core.ReportDispatcher;
import bof.complexreport.web.core.ReportletRequestImp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A scheduled task: a name, a period type (2 = hourly, 3 = daily, 4 = weekly, 5 = monthly), an
 * anchor time whose lower fields give the run time within the period, an export format (excel
 * or pdf) and the reportlets to run. run() creates each reportlet's report with its parameters,
 * executes it and exports it into the ScheduleManager's saved directory (default
 * &lt;envHome&gt;/schedule) as &lt;task&gt;_&lt;reportlet&gt;_&lt;yyyyMMddHHmmss&gt;.xls|.pdf.
 * <p>
 * XML: &lt;ScheduleTask name=".." type="3" time="yyyy-MM-dd HH:mm:ss" format="excel"&gt;
 * &lt;ReportletInfo .../&gt;* &lt;/ScheduleTask&gt;. A template path (.cpt or containing a
 * slash) is looked up as ReportHelper.generateReportFromReportletPath does.
 */
public class ScheduleTask {

    /**
     * Default period type; also passed as the fallback when the XML type attribute is parsed.
     */
    public static final int TYPE_DAILY = 3;

    /**
     * Only a case-insensitive "pdf" selects PDF; every other value, including unknown ones,
     * exports Excel.
     */
    public static final String FORMAT_EXCEL = "excel";
    public static final String FORMAT_PDF = "pdf";

    /**
     * Used to write the time attribute and tried first when reading it.
     */
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private String name = "Task";
    private int type = TYPE_DAILY;
    /**
     * Anchor in epoch milliseconds; the constructor sets it to midnight of the current local day.
     */
    private long timeInMillis;
    private String format = FORMAT_EXCEL;
    private final List reportletInfoList = new ArrayList();

    /**
     * A task built at 14:35:12 gets 00:00:00.000 of that same day as its anchor.
     */
    public ScheduleTask() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        timeInMillis = calendar.getTimeInMillis();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Null falls back to Excel; other values are stored as given and decided on only at export
     * time.
     */
    public void setFormat(String format) {
        this.format = format == null ? FORMAT_EXCEL : format;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public ReportletInfo getReportletInfo(int index) {
        return (ReportletInfo) reportletInfoList.get(index);
    }

    public void addReportletInfo(ReportletInfo reportletInfo) {
        reportletInfoList.add(reportletInfo);
    }

    public void clearReportletInfos() {
        reportletInfoList.clear();
    }

    /**
     * A missing attribute keeps the current value, and an unparsable time keeps the previous
     * anchor.
     */
    public void readXML(Element element) {
        String tmpVal;
        if ((tmpVal = BaseUtils.getAttrValue(element, "name")) != null) {
            this.name = tmpVal;
        }
        if ((tmpVal = BaseUtils.getAttrValue(element, "type")) != null) {
            this.type = BaseXMLUtils.parseInt(tmpVal, TYPE_DAILY);
        }
        if ((tmpVal = BaseUtils.getAttrValue(element, "time")) != null) {
            this.timeInMillis = parseTime(tmpVal.trim(), this.timeInMillis);
        }
        if ((tmpVal = BaseUtils.getAttrValue(element, "format")) != null) {
            setFormat(tmpVal.trim());
        }
        // The entry list is replaced, so reading the same element twice does not duplicate
        // entries.
        clearReportletInfos();
        // Only direct child elements tagged ReportletInfo are read; text nodes and other tags are
        // ignored.
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element && "ReportletInfo".equals(((Element) node).getTagName())) {
                ReportletInfo reportletInfo = new ReportletInfo();
                reportletInfo.readXML((Element) node);
                addReportletInfo(reportletInfo);
            }
        }
    }

    /** "yyyy-MM-dd HH:mm:ss", "HH:mm:ss", "HH:mm" or milliseconds. */
    private static long parseTime(String text, long def) {
        // Date-time patterns come first and non-lenient parsing rejects values such as hour 25
        // instead of rolling them over, so each text ends up with the first pattern that fits.
        String[] patterns = { TIME_PATTERN, "yyyy-MM-dd HH:mm", "HH:mm:ss", "HH:mm" };
        for (int i = 0; i < patterns.length; i++) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(patterns[i]);
                dateFormat.setLenient(false);
                Date date = dateFormat.parse(text);
                // Indexes 2 and 3 are time-only patterns whose Date lies on the epoch day, so
                // hour, minute and second are copied onto today: "08:30" becomes today at
                // 08:30:00.000.
                if (i >= 2) {
                    // time of day only: anchor it on today
                    Calendar time = Calendar.getInstance();
                    time.setTime(date);
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                    today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                    today.set(Calendar.SECOND, time.get(Calendar.SECOND));
                    today.set(Calendar.MILLISECOND, 0);
                    return today.getTimeInMillis();
                }
                return date.getTime();
            } catch (ParseException exp) {
                // try the next pattern
            }
        }
        // Text that no pattern fits is taken as raw milliseconds; anything else returns def, the
        // previous anchor.
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException exp) {
            return def;
        }
    }

    /**
     * The time is written in local time to the second, so milliseconds are lost on a round trip
     * through readXML.
     */
    public void writeXML(PrintWriter writer) {
        writer.println("<ScheduleTask name=\"" + BaseXMLUtils.xmlAttrEncode(name) + "\" type=\""
                + type + "\" time=\"" + new SimpleDateFormat(TIME_PATTERN).format(new Date(timeInMillis))
                + "\" format=\"" + BaseXMLUtils.xmlAttrEncode(format) + "\">");
        for (int i = 0; i < reportletInfoList.size(); i++) {
            getReportletInfo(i).writeXML(writer);
        }
        writer.println("</ScheduleTask>");
    }

    /**
     * Runs every reportlet and exports it; a failing reportlet is logged and the others still
     * run; throws at the end when any failed.
     */
    public void run() throws Exception {
        FRContext frContext = FRContext.getFRContext();
        File directory = getSavedDirectory(frContext);
        Utils.mkdirs(directory);
        // One stamp for the whole run, at second resolution, so every file of a run carries the
        // same suffix.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        int failed = 0;
        for (int i = 0; i < reportletInfoList.size(); i++) {
            ReportletInfo reportletInfo = getReportletInfo(i);
            try {
                // The entry index is passed so that two entries with the same template still get
                // distinct file names.
                File file = exportReportlet(reportletInfo, directory, stamp, i);
                frContext.getLogger().info("Task \"" + name + "\" wrote " + file.getAbsolutePath());
            } catch (Exception exp) {
                failed++;
                frContext.getLogger().log(Level.SEVERE, "Task \"" + name + "\" reportlet \""
                        + reportletInfo.getReporletPath() + "\" failed: " + exp.getMessage(), exp);
            }
        }
        // Reached only after every entry was tried, for example "2 of 5 reportlets failed".
        if (failed > 0) {
            throw new Exception("Task \"" + name + "\": " + failed + " of "
                    + reportletInfoList.size() + " reportlets failed");
        }
    }

    /**
     * A blank path gives <envHome>/schedule; a relative one such as "out/daily" resolves to
     * <envHome>/out/daily, and an absolute one is used as is.
     */
    private File getSavedDirectory(FRContext frContext) {
        String path = frContext.getScheduleManager().getSavedDirectoryPath();
        if (path == null || path.trim().length() == 0) {
            return new File(Consts.getEnvHome(), "schedule");
        }
        File dir = new File(path.trim());
        if (!dir.isAbsolute()) {
            dir = new File(Consts.getEnvHome(), path.trim());
        }
        return dir;
    }

    private File exportReportlet(ReportletInfo reportletInfo, File directory, String stamp,
            int index) throws Exception {
        String path = reportletInfo.getReporletPath();
        // A blank path fails only this entry; run logs it and continues with the next.
        if (path == null || path.trim().length() == 0) {
            throw new Exception("No reportlet path");
        }
        path = path.trim();
        Report report = createReport(reportletInfo, path);
        if (report == null) {
            throw new Exception("Reportlet created no report: " + path);
        }
        // execute is called on a clone of the created report, and the returned report is the one
        // exported.
        Report executed = ((Report) report.clone()).execute();

        boolean pdf = FORMAT_PDF.equalsIgnoreCase(format);
        // Task "Daily" with path "/sales/month.cpt" gives "Daily_month_<stamp>.xls" for entry 0
        // and "Daily_month_<stamp>_2.xls" for entry 2.
        File file = new File(directory, fileName(name) + "_" + fileName(baseName(path)) + "_"
                + stamp + (index > 0 ? "_" + index : "") + (pdf ? ".pdf" : ".xls"));
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        // The stream is closed in finally even when export throws.
        try {
            Exporter exporter;
            // PDF export takes the executed report's page iterator; Excel export takes the
            // executed report itself.
            if (pdf) {
                exporter = new PDFExporter(output);
                exporter.exportReport(executed.generateReportPageIterator());
            } else {
                exporter = new ExcelExporter(output);
                exporter.exportReport(executed, null);
            }
            output.flush();
        } finally {
            output.close();
        }
        return file;
    }

    /**
     * The report of the reportlet with the task's parameter values: a template path (.cpt, .fwb or
     * containing a slash) is loaded by ReportHelper; a Reportlet class name goes through the
     * reportlet with the parameters as its request.
     */
    private Report createReport(ReportletInfo reportletInfo, String path) throws Exception {
        // A path separator or a .cpt/.fwb ending means a template path; any other text, such as
        // "SalesReportlet", is treated as a Reportlet class name.
        String lower = path.toLowerCase();
        if (path.indexOf('/') >= 0 || path.indexOf('\\') >= 0 || lower.endsWith(".cpt")
                || lower.endsWith(".fwb")) {
            Report report = ReportHelper.generateReportFromReportletPath(path);
            Parameter[] parameters = report == null ? null : report.getParameters();
            // Names match case-insensitively; a given parameter without a matching template
            // parameter is ignored, and when several given ones share a name the last one wins.
            for (int p = 0; parameters != null && p < parameters.length; p++) {
                for (int k = 0; k < reportletInfo.getParameterCount(); k++) {
                    Parameter given = reportletInfo.getParameter(k);
                    if (given.getName() != null
                            && given.getName().equalsIgnoreCase(parameters[p].getName())) {
                        parameters[p].setValue(given.getValue());
                    }
                }
            }
            return report;
        }

        // The path is also passed as the "reportlet" parameter; parameters with a null name or
        // value are left out of the request.
        ReportletRequestImp request = new ReportletRequestImp();
        request.setParameter("reportlet", path);
        for (int k = 0; k < reportletInfo.getParameterCount(); k++) {
            Parameter parameter = reportletInfo.getParameter(k);
            if (parameter.getName() != null && parameter.getValue() != null) {
                request.setParameter(parameter.getName(), parameter.getValue());
            }
        }
        // destroy runs in finally, so the reportlet is released even when createReport throws.
        Reportlet reportlet = new ReportDispatcher().initReportletFromPath(path);
        try {
            return reportlet.createReport(request);
        } finally {
            reportlet.destroy();
        }
    }

    /**
     * "C:\r\sales.cpt" gives "sales"; the dot must be past index 0, so ".hidden" stays ".hidden".
     */
    private static String baseName(String path) {
        String p = path.replace('\\', '/');
        String base = p.substring(p.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        return dot > 0 ? base.substring(0, dot) : base;
    }

    /**
     * Each character Utils reports as invalid in a file name becomes '_', and null or empty text
     * becomes "_", so the name part is never empty.
     */
    private static String fileName(String text) {
        StringBuffer buf = new StringBuffer();
        String s = text == null ? "" : text;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            buf.append(Utils.isFileNameInvalidChar(ch) ? '_' : ch);
        }
        return buf.length() == 0 ? "_" : buf.toString();
    }
}
