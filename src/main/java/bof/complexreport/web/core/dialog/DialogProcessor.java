/*
 * Handles the dialog requests of a web report viewer. It picks a handler by the case-insensitive
 * op string, after looking up the session's SessionIDInfor in the core context's session map. Read
 * handlers fill an HTML template from a map of values and stream it to the response. Submit
 * handlers change the session's report, settings, printer output, cells or parameters, then write
 * a short text reply. All handlers share the SessionIDInfor for the request: its report, its
 * executed report, its page images and its parameter map. The page-setup and parameter submits
 * call release and setCheckedPDFPrint before they change anything.
 */
package bof.complexreport.web.core.dialog;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.Inter;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ImageBackground;
import bof.complexreport.base.core.BaseCoreConstants;
import bof.complexreport.base.core.BaseCoreUtils;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.base.core.ComparatorUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.base.core.list.IntList;
import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Margin;
import bof.complexreport.report.PaperSize;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportSettings;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.ReportWriteAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.core.ReportHelper;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.core.UploadedImage;
import bof.complexreport.report.io.CSVExporter;
import bof.complexreport.report.io.ExcelExporter;
import bof.complexreport.report.io.Exporter;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.report.io.SVGExporter;
import bof.complexreport.report.io.TextExporter;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.write.WriteSQLAttr;
import bof.complexreport.util.Utils;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.core.HTMLWriterUtils;
import bof.complexreport.web.core.MailHelper;
import bof.complexreport.web.core.ReportSettingsManager;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.complexreport.web.core.upload.SmartFile;
import bof.complexreport.web.core.upload.SmartFiles;
import bof.complexreport.web.core.upload.SmartRequest;
import bof.complexreport.web.core.upload.SmartUpload;

import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.BasicField;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Static-only dispatcher; every handler is private, so callers enter through dealWithRequest.
 */
public class DialogProcessor {
    /**
     * Used by the print, page-setup and upload handlers to log printer and number-parse failures;
     * the other handlers log through FRCoreContext.log.
     */
    private static final Logger log = Logger.getLogger(DialogProcessor.class);

    /**
     * Private so no instance is ever created; all state lives in the session object passed to each
     * handler.
     */
    private DialogProcessor() {
    }

    /**
     * Resolves the session, builds the shared template map, then runs at most one handler. An op
     * matching none of the branches, including a null op since equalsIgnoreCase(null) is false,
     * writes nothing to the response. The shared map reaches only the print-server, export, email,
     * upload and Acrobat dialogs; readPageSetup builds its own map, so the opwrite entries never
     * reach the page-setup template.
     */
    public static void dealWithRequest(String op, String sessionID, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
        // An unknown or expired session id stops here with an error page that echoes the id,
        // before any handler runs.
        if (sessionIDInfor == null) {
            WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
            return;
        }

        // Starts from the request-derived template values; the sessionID entry lets templates
        // build follow-up URLs for the same session.
        Map map = WebUtils.createTemplateMap(req);
        map.put("sessionID", sessionID);
        String writeStr = WebUtils.getHTTPParameter(req, "opwrite");
        // Any non-empty opwrite value turns on write mode, not just "true". Templates then get a
        // ready-made query fragment and a hidden, empty reportXML input.
        if (writeStr != null && writeStr.length() > 0) {
            map.put("opwrite", "&opwrite=true");
            map.put("reportXMLInput", "<input type=\"hidden\" name=\"reportXML\" value=\"\">");
        }

        if ("dialog_saveContent".equalsIgnoreCase(op)) {
            saveContent(res);
        } else if ("dialog_writeContent".equalsIgnoreCase(op)) {
            writeContent(sessionIDInfor, res, sessionID);
        } else if ("dialog_readPageSetupDialog".equalsIgnoreCase(op)) {
            readPageSetup(sessionID, sessionIDInfor, req, res);
        } else if ("dialog_submitPageSetupDialog".equalsIgnoreCase(op)) {
            submitPageSetup(sessionIDInfor, req, res);
        } else if ("dialog_readPrintServerDialog".equalsIgnoreCase(op)) {
            readPrintServerDialog(map, sessionIDInfor, req, res);
        } else if ("dialog_submitPrintServerDialog".equalsIgnoreCase(op)) {
            submitPrintServerDialog(sessionIDInfor, req, res);
        } else if ("dialog_readExportDialog".equalsIgnoreCase(op)) {
            readExport(map, res);
        } else if ("dialog_readEmailDialog".equalsIgnoreCase(op)) {
            readEmailDialog(sessionIDInfor, map, res);
        } else if ("dialog_submitEmailDialog".equalsIgnoreCase(op)) {
            submitEmailDialog(sessionIDInfor, req, res, sessionID);
        } else if ("dialog_readUploadDialog".equalsIgnoreCase(op)) {
            readUploadDialog(map, req, res);
        } else if ("dialog_submitUploadDialog".equalsIgnoreCase(op)) {
            submitUpload(sessionID, sessionIDInfor, req, res);
        } else if ("dialog_acrobatReaderDialog".equalsIgnoreCase(op)) {
            readAcrobatReaderDialog(map, res);
        } else if ("dialog_submitParametersDialog".equalsIgnoreCase(op)) {
            submitParametersDailog(sessionIDInfor, req, res);
        }
    }
  
	/**
	 * Writes only the localized "saved" message plus "!" in the server charset; it reads no
	 * session data and changes nothing.
	 */
	private static void saveContent(HttpServletResponse res) throws Exception{
		FRContext frContext = FRContext.getFRContext();
	    PrintWriter writer = WebUtils.createPrintWriter(res, frContext.getServerConfigManager().getBasicManager().getServerCharset());
	    writer.print(Inter.getLocText("HTML-Write_Content_Save_Successfully") + "!");
	    writer.flush();
	    writer.close();
	}
	/**
	 * Writes edited report data back to the data sources. It first turns the session's stored
	 * parameter beans into typed Parameter objects. It then resolves the column types of each
	 * write target table, recalculates the workbook, and calls writeData with the parameters. Any
	 * exception in this sequence ends in the localized failure message instead of the success one.
	 */
	private static void writeContent(SessionIDInfor sessionIDInfor, HttpServletResponse res, String sessionID) throws Exception{
	    Report currentReport = sessionIDInfor.getExecutedReport();
	    try {
	    	// Parameters come from every report view registered for this session id, not only from
	    	// the current report, so equal ids from two views both land in the list.
	    	List<Parameter> paramsList = new ArrayList<Parameter>();
	    	List<ClientReportView> viewList = ManageReportService.getInstance().getReportViewList(sessionID);
	    	for(ClientReportView view : viewList){
	    		for (ReportParameterBO paramBO : view.getReportBean().getParams()) {
		    		// Starts as the raw value, so a type not named in the switch passes the value
		    		// through unconverted.
		    		Object paramValue = paramBO.getValue();
		    		try{
			    		// Each case parses the stored text into a typed value, e.g. INTEGER "12"
			    		// becomes Integer 12 and DOUBLE "1.5" becomes 1.5.
			    		switch(paramBO.getType()){
			    		case DATE: paramValue = new SimpleDateFormat("yyyy-MM-dd").parse(paramBO.getValue());break;
			    		case DATETIME: paramValue = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(paramBO.getValue());break;
			    		case TIME: paramValue = new SimpleDateFormat("HH:mm").parse(paramBO.getValue());break;
			    		case STRING: paramValue = paramBO.getValue();break;
			    		case INTEGER: paramValue = Integer.parseInt(paramBO.getValue());break;
			    		case DOUBLE: paramValue = Double.parseDouble(paramBO.getValue());break;
			    		}
		    		} catch(Exception e){
		    			// Any parse failure, such as INTEGER "abc", or a null type making the
		    			// switch throw, leaves the parameter with a null value instead of aborting
		    			// the save.
		    			paramValue = null;
		    		}
					Parameter reportParameter = new DefaultParameter(paramBO.getId(), paramValue);
					paramsList.add(reportParameter);
				}
	    	}
	    	
			// Builds one column-name-to-type map per write SQL attribute, in the same order as the
			// attributes, so list index rwi matches attribute index rwi.
			ReportWriteAttr reportWriteAttr = currentReport.getReportWriteAttr();
			List list = new ArrayList();
			int count = reportWriteAttr.getWriteSQLAttrCount();
			for(int rwi = 0; rwi < count; rwi++){
				WriteSQLAttr sqlAttr = reportWriteAttr.getWriteSQLAttr(rwi);
				String db = sqlAttr.getDSName();
				String schema = null;
				String table = sqlAttr.getTableName();
				// The search for a dot starts at index 4, past the "TAB." prefix. For "TAB.a.S.T"
				// the dot is found at 5, so table becomes "S.T". With no further dot, indexOf
				// gives -1 and substring(0) keeps the whole string.
				int strIndex = table.indexOf('.', "TAB.".length());
				table = table.substring(strIndex + 1);
				
				// A "null." segment marks a table without schema: "null.T" yields table "T" and
				// schema stays null. Otherwise "S.T" yields schema "S".
				if(table.startsWith("null.")) {
					table = table.substring("null.".length());
				} else {
					schema = table.substring(0, table.indexOf('.'));
				}
				String tableName = table;
				// Drops the schema part for the field lookup, so "S.T" is looked up as table "T"
				// under schema "S".
				if(tableName.indexOf(".") != -1){
					tableName = tableName.substring(tableName.indexOf(".") + 1);
				}
				// The empty list is replaced at once by the service result; only that result is
				// iterated.
				List<BasicField> fields = new ArrayList<BasicField>();
				fields = DataSourceService.getInstance().getAllJDBCFields(db, schema, tableName);
				Map<String, String> map = new HashMap<String, String>();
				// Fields with a null data type are left out. A repeated field name keeps the type
				// of the last field with that name.
				for(BasicField field : fields){
					if(field.getDataType() != null){
						map.put(field.getName(), field.getDataType().name());
					}
				}
				list.add(map);
			}
			
			// The column types must be set before recalculation and writeData so the write step
			// can read them.
			currentReport.setWriteTableFields(list);
	     	ReportHelper.recalculateAfterModify((WorkBook)currentReport);
	        currentReport.writeData(paramsList);
	        FRContext frContext = FRContext.getFRContext();
	        // Sets a GBK content type, while the writer on the next line uses the configured
	        // server charset.
	        res.setContentType("text/html; charset=GBK");
	    	PrintWriter writer = WebUtils.createPrintWriter(res, frContext.getServerConfigManager().getBasicManager().getServerCharset());
	        writer.print(Inter.getLocText("HTML-Write_Content_Save_Successfully") + "!");
			writer.flush();
			writer.close();
	    } catch (Exception exp) {
			FRCoreContext.log(exp);
				PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
				writer.print(Inter.getLocText("HTML-Write_Content_Save_Failed") + "!");
				writer.flush();
				writer.close();
		}
	}

    /**
     * Renders the server-print dialog. It fills a select box with the printer names found for this
     * report and echoes the requested page number, so the submit can print the current page.
     */
    private static void readPrintServerDialog(Map map, SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res) throws Exception {
        FRContext frContext = FRContext.getFRContext();
        Report report = sessionIDInfor.getReport();
        List printServerNameList = HTMLWriterUtils.createServerPrintNameList(report, frContext.getServerConfigManager());
        StringBuffer printServerBuf = new StringBuffer();
        printServerBuf.append("<select name='serverPrinter' style='width:360px'>");
        // The first printer is preselected; an empty name list yields an empty select element.
        for (int i = 0; i < printServerNameList.size(); i++) {
            String tmpPrinterName = (String) printServerNameList.get(i);
            String selected = "";
            if (i == 0) {
                selected = " selected ";
            }
            printServerBuf.append("<option value=\'");
            printServerBuf.append(tmpPrinterName);
            printServerBuf.append("\'");
            printServerBuf.append(selected);
            printServerBuf.append(">");
            printServerBuf.append(tmpPrinterName);
            printServerBuf.append("</option>");
        }
        printServerBuf.append("</select>");

        map.put("PrinterServerNameList", printServerBuf);
        // The page number is attribute-encoded because the template places it inside an HTML
        // attribute; when pn is absent, the entry is not set.
        String pageIndexStr = WebUtils.getHTTPParameter(req, "pn");
        if (pageIndexStr != null) {
            map.put("pageIndex", BaseXMLUtils.xmlAttrEncode(pageIndexStr));
        }

        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/printServer.html", writer, map);
        writer.flush();
        writer.close();
    }

    /**
     * Prints report pages on a server-side printer and answers "true" or "false". The range
     * parameter must be present, since equals is called on it directly. Values other than all,
     * current and specify leave the page iterator null.
     */
    private static void submitPrintServerDialog(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Iterator reportPageIterator = null;
        String range = WebUtils.getHTTPParameter(req, "range");
        if (range.equals("all")) {
            reportPageIterator = sessionIDInfor.toReportPageIterator();
        } else if (range.equals("current")) {
            // "current" takes the page index as sent, with no adjustment.
            int pageIndex = Integer.parseInt(WebUtils.getHTTPParameter(req, "pageIndex"));
            List reportPageList = new ArrayList();
            reportPageList.add(sessionIDInfor.getIndexAndReportPage(pageIndex).getReportPage());
            reportPageIterator = reportPageList.iterator();
        } else if (range.equals("specify")) {
            String specifiedString = WebUtils.getHTTPParameter(req, "specify");
            List reportPageList = new ArrayList();
            // "specify" takes a comma-separated list of 1-based page numbers. After sort and
            // removeEqual each number is shifted down by one, so "3" selects the page at index 2.
            IntList intList = IntList.toIntListDecimal(specifiedString, ',');
            intList.sort();
            intList.removeEqual();
            for (int i = 0; i < intList.size(); i++) {
                reportPageList.add(sessionIDInfor.getIndexAndReportPage(intList.get(i) - 1).getReportPage());
            }
            reportPageIterator = reportPageList.iterator();
        }
        FRContext frContext = FRContext.getFRContext();
        PrintWriter writer = WebUtils.createPrintWriter(res, frContext.getServerConfigManager().getBasicManager().getServerCharset());
        try {
            String tmpServerPrinter = WebUtils.getHTTPParameter(req, "serverPrinter");
            // A printer name that is a key in the alias map is replaced by the string form of its
            // mapped value before printing.
            ListMap printerAliasListMap = frContext.getServerConfigManager().getPrinterAliasListMap();
            if (printerAliasListMap != null && printerAliasListMap.get(tmpServerPrinter) != null) {
                tmpServerPrinter = printerAliasListMap.get(tmpServerPrinter).toString();
            }
            // A null or empty printer name falls back to the print overload that takes no printer
            // name.
            if (tmpServerPrinter != null && tmpServerPrinter.length() > 0) {
                GraphHelper.print(reportPageIterator, false, tmpServerPrinter);
            } else {
                GraphHelper.print(reportPageIterator, false);
            }
            // Only PrinterException is caught and answered with "false"; other exceptions
            // propagate after the writer has been opened.
            writer.print(true);
        } catch (PrinterException exp) {
            log.error(exp.getMessage(), exp);
            writer.print(false);
        }
        writer.flush();
        writer.close();
    }

    /**
     * Renders the page-setup dialog from the report's settings. It shows the orientation, a list
     * of predefined paper sizes with the current one selected, and custom width and height. The
     * margins appear in millimetres for the China locale and in inches for all others.
     */
    private static void readPageSetup(String sessionID, SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res) throws Exception {
        FRContext frContext = FRContext.getFRContext();
        Report report = sessionIDInfor.getReport();

        Locale locale = frContext.getLocale();

        // A fresh map is built here, so the opwrite entries from dealWithRequest do not reach this
        // template.
        Map map = WebUtils.createTemplateMap(req);
        map.put("sessionID", sessionID);

        ReportSettings reportSettings = report.getReportSettings();
        int orientation = reportSettings.getOrientation();

        PaperSize selectedPaperSize = reportSettings.getPaperSize();

        Margin margin = reportSettings.getMargin();
        double left = margin.getLeft();
        double top = margin.getTop();
        double right = margin.getRight();
        double bottom = margin.getBottom();

        // A report without a paper size is shown as A4, but the setting itself is not changed.
        if (selectedPaperSize == null) {
            selectedPaperSize = PaperSize.PAPERSIZE_A4;
        }
        boolean isPredefined = false;

        StringBuffer predefinedPaperSizeBuf = new StringBuffer();
        predefinedPaperSizeBuf.append("<select id=\"predefinedPaperSize\" name=\"predefinedPaperSize\">");
        // Each entry of PaperSizeNameSizeArray pairs a display name at index 0 with a PaperSize at
        // index 1. The predefined radio is checked at the first match, while the selected marker
        // is added to every matching option.
        for (int i = 0; i < BaseCoreConstants.PaperSizeNameSizeArray.length; i++) {
            Object[] tmpPaperSizeNameArray = BaseCoreConstants.PaperSizeNameSizeArray[i];
            if (!isPredefined && ComparatorUtils.equals(selectedPaperSize, tmpPaperSizeNameArray[1])) {
                map.put("predefined", "checked");
                isPredefined = true;
            }

            predefinedPaperSizeBuf.append("<option value=\"");
            predefinedPaperSizeBuf.append(tmpPaperSizeNameArray[0]);
            predefinedPaperSizeBuf.append("\" ");
            if (ComparatorUtils.equals(selectedPaperSize, tmpPaperSizeNameArray[1])) {
                predefinedPaperSizeBuf.append("selected");
            }
            predefinedPaperSizeBuf.append(">");
            predefinedPaperSizeBuf.append(tmpPaperSizeNameArray[0]);
            PaperSize paperSize = (PaperSize) tmpPaperSizeNameArray[1];
            predefinedPaperSizeBuf.append(" [");
            // For the China locale the sizes are converted from inches and labelled in
            // millimetres; otherwise the raw inch values are shown.
            if (ComparatorUtils.equals(Locale.CHINA, locale)) {
                predefinedPaperSizeBuf.append(Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(paperSize.getWidth())));
                predefinedPaperSizeBuf.append("x");
                predefinedPaperSizeBuf.append(Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(paperSize.getHeight())));
                predefinedPaperSizeBuf.append(" ");
                predefinedPaperSizeBuf.append(Inter.getLocText("PageSetup-mm"));
            } else {
                predefinedPaperSizeBuf.append(paperSize.getWidth());
                predefinedPaperSizeBuf.append("x");
                predefinedPaperSizeBuf.append(paperSize.getHeight());
                predefinedPaperSizeBuf.append(" ");
                predefinedPaperSizeBuf.append(Inter.getLocText("PageSetup-inches"));
            }
            predefinedPaperSizeBuf.append("]");
            predefinedPaperSizeBuf.append("</option>");
        }
        // When no predefined size matches, "disabled " is inserted at offset 8, just after
        // "<select ", giving "<select disabled id=...". This can only be done because the buffer
        // still starts with that opening tag.
        if (!isPredefined) {
            predefinedPaperSizeBuf.insert("<select ".length(), "disabled ");
        }
        predefinedPaperSizeBuf.append("</select>");
        map.put("predefinedPaperSize", predefinedPaperSizeBuf);
        // Orientation 0 checks portrait; any other value checks landscape.
        if (orientation == 0) {
            map.put("portrait", "checked");
        } else {
            map.put("landscape", "checked");
        }

        if (ComparatorUtils.equals(Locale.CHINA, locale)) {
            map.put("Unit", Inter.getLocText("PageSetup-mm"));
        } else {
            map.put("Unit", Inter.getLocText("PageSetup-inches"));
        }

        // Exactly one of custom-checked or custom-disabled is set, the opposite of whether a
        // predefined size matched.
        if (!isPredefined) {
            map.put("custom", "checked");
        } else {
            map.put("customDisabled", "disabled");
        }

        // Paper width and height are always converted to millimetres whatever the locale, matching
        // submitPageSetup, which always reads them as millimetres.
        map.put("paperwidth", Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(selectedPaperSize.getWidth())));
        map.put("paperheight", Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(selectedPaperSize.getHeight())));

        // Margins follow the locale rule, unlike the paper size, and submitPageSetup reverses them
        // with the same locale test.
        if (ComparatorUtils.equals(Locale.CHINA, locale)) {
            map.put("topmargin", Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(top)));
            map.put("leftmargin", Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(left)));
            map.put("bottommargin", Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(bottom)));
            map.put("rightmargin", Utils.doubleToString(BaseCoreUtils.convertInchesToMillimeters(right)));
        } else {
            map.put("topmargin", Utils.doubleToString(top));
            map.put("leftmargin", Utils.doubleToString(left));
            map.put("bottommargin", Utils.doubleToString(bottom));
            map.put("rightmargin", Utils.doubleToString(right));
        }

        // The save checkbox is offered only when the request carries a reportSettings value. It is
        // pre-checked, and submitPageSetup reads its field name "saving".
        Object reportSettingsObj = WebUtils.getHTTPRequestParameter(req, "reportSettings");
        if (reportSettingsObj != null) {
            map.put("saveReportSettings", "<input type =\"checkbox\" name=\"saving\"  checked>" + Inter.getLocText("PageSetup-Saving_current_settings_to_server") + ".<br>");
        }
        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/pageSetup.html", writer, map);
        writer.flush();
        writer.close();
    }

    /**
     * Applies the submitted page setup to the session report's settings and answers "ok". The
     * session is released and marked for PDF print checking first. An image background is then
     * re-registered as a page image, so it is added after the release.
     */
    private static void submitPageSetup(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res) throws Exception {
        sessionIDInfor.release();
        sessionIDInfor.setCheckedPDFPrint(true);
        Report report = sessionIDInfor.getReport();
        Background bg = report.getReportSettings().getBackground();
        if (bg != null && (bg instanceof ImageBackground)) {
            ImageBackground imageBackground = (ImageBackground) bg;
            sessionIDInfor.addReportPageImage(GraphHelper.createBufferedImageFromImage(imageBackground.getImage()));
        }

        ReportSettings reportSettings = report.getReportSettings();
        String orientationStr = WebUtils.getHTTPParameter(req, "orientation");
        // 1 = landscape, 0 = portrait
        if (ComparatorUtils.equals(orientationStr, "1")) {
            reportSettings.setOrientation(1);
        } else {
            reportSettings.setOrientation(0);
        }

        // A pagesize of "0" selects a predefined size by display name and "1" takes custom
        // millimetre dimensions. Any other or missing value keeps the current paper size.
        String pagesizeStr = WebUtils.getHTTPParameter(req, "pagesize");
        if (pagesizeStr != null) {
            if (ComparatorUtils.equals(pagesizeStr, "0")) {
                String predefinedPaperSizeStr = WebUtils.getHTTPParameter(req, "predefinedPaperSize");
                // A name matching no entry leaves the size unchanged; if several entries match,
                // the last one wins.
                for (int i = 0; i < BaseCoreConstants.PaperSizeNameSizeArray.length; i++) {
                    Object[] tmpPaperSizeNameArray = BaseCoreConstants.PaperSizeNameSizeArray[i];
                    if (ComparatorUtils.equals(predefinedPaperSizeStr, tmpPaperSizeNameArray[0])) {
                        reportSettings.setPaperSize((PaperSize) tmpPaperSizeNameArray[1]);
                    }
                }
            } else if (ComparatorUtils.equals(pagesizeStr, "1")) {
                // Custom dimensions default to A4. A width or height that is missing or not a
                // number keeps the A4 value for that side and is logged.
                double paperwidth = PaperSize.PAPERSIZE_A4.getWidth();
                double paperheight = PaperSize.PAPERSIZE_A4.getHeight();
                String paperwidthStr = WebUtils.getHTTPParameter(req, "paperwidth");
                if (paperwidthStr != null) {
                    try {
                        paperwidth = FRCoreContext.convertChinaMillToInch(Double.parseDouble(paperwidthStr));
                    } catch (NumberFormatException numberFormatException) {
                        log.error(numberFormatException.getMessage(), numberFormatException);
                    }
                }
                String paperheightStr = WebUtils.getHTTPParameter(req, "paperheight");
                if (paperheightStr != null) {
                    try {
                        paperheight = FRCoreContext.convertChinaMillToInch(Double.parseDouble(paperheightStr));
                    } catch (NumberFormatException numberFormatException) {
                        log.error(numberFormatException.getMessage(), numberFormatException);
                    }
                }

                reportSettings.setPaperSize(new PaperSize(paperwidth, paperheight));
            }
        }
        // the dialog shows the margins in millimetres only in the China locale, else in inches
        boolean millimeters = ComparatorUtils.equals(Locale.CHINA, FRContext.getFRContext().getLocale());
        // Each margin is handled on its own: a missing value leaves that margin unchanged, and an
        // unparsable one is logged and also leaves it unchanged.
        String topmarginStr = WebUtils.getHTTPParameter(req, "topmargin");
        if (topmarginStr != null) {
            try {
                double topmargin = millimeters ? FRCoreContext.convertChinaMillToInch(Double.parseDouble(topmarginStr))
                        : Double.parseDouble(topmarginStr);
                reportSettings.getMargin().setTop(topmargin);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }

        }

        String leftmarginStr = WebUtils.getHTTPParameter(req, "leftmargin");
        if (leftmarginStr != null) {
            try {
                double leftmargin = millimeters ? FRCoreContext.convertChinaMillToInch(Double.parseDouble(leftmarginStr))
                        : Double.parseDouble(leftmarginStr);
                reportSettings.getMargin().setLeft(leftmargin);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }
        }

        String bottommarginStr = WebUtils.getHTTPParameter(req, "bottommargin");
        if (bottommarginStr != null) {
            try {
                double bottommargin = millimeters ? FRCoreContext.convertChinaMillToInch(Double.parseDouble(bottommarginStr))
                        : Double.parseDouble(bottommarginStr);
                reportSettings.getMargin().setBottom(bottommargin);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }
        }

        String rightmarginStr = WebUtils.getHTTPParameter(req, "rightmargin");
        if (rightmarginStr != null) {
            try {
                double rightmargin = millimeters ? FRCoreContext.convertChinaMillToInch(Double.parseDouble(rightmarginStr))
                        : Double.parseDouble(rightmarginStr);

                reportSettings.getMargin().setRight(rightmargin);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }
        }

        // A checked HTML checkbox without a value attribute submits "on", so only a ticked save
        // box persists the settings. Persisting also needs the reportSettings request value that
        // caused readPageSetup to show the box.
        String whetherSave = WebUtils.getHTTPParameter(req, "saving");
        if ("on".equals(whetherSave)) {
            Object reportSettingsObj = WebUtils.getHTTPRequestParameter(req, "reportSettings");
            if (reportSettingsObj != null) {
                ReportSettingsManager.adjustXML("" + reportSettingsObj, sessionIDInfor.getReportletPath(), reportSettings);
            }
        }
        // The plain "ok" body is the success marker for the caller; parse failures above do not
        // change it.
        res.setContentType("text/html");
        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        writer.print("ok");
        writer.flush();
        writer.close();
    }


    /**
     * Renders the export dialog using only the shared template map, with no session data.
     */
    private static void readExport(Map map, HttpServletResponse res) throws Exception {
        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/export.html", writer, map);
        writer.flush();
        writer.close();
    }

    /**
     * Renders the email dialog and prefills the sender from the report's web attributes, falling
     * back to the server-wide ones. When both are null no fromAddress entry is set.
     */
    private static void readEmailDialog(SessionIDInfor sessionIDInfor, Map map, HttpServletResponse res) throws Exception {
        FRContext frContext = FRContext.getFRContext();
        ServerConfigManager reportServerManager = frContext.getServerConfigManager();
        Report report = sessionIDInfor.getReport();
        ReportWebAttr reportWebAttr = report.getReportWebAttr();
        if (reportWebAttr == null) {
            reportWebAttr = reportServerManager.getReportWebAttr();
        }
        if (reportWebAttr != null) {
            map.put("fromAddress", reportWebAttr.getFromEmailAddress());
        }

        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/email.html", writer, map);
        writer.flush();
        writer.close();
    }

    /**
     * Exports the report to a file in the chosen format, then mails it as an attachment. Each
     * phase answers "false" on failure, and "true" is written only after the mail is sent. The
     * format parameter must be present because equalsIgnoreCase is called on it directly.
     */
    private static void submitEmailDialog(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        FRContext frContext = FRContext.getFRContext();
        ServerConfigManager reportServerManager = frContext.getServerConfigManager();
        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");


        String reportletPath = sessionIDInfor.getReportletPath();
        String ext = "";
        String format = WebUtils.getHTTPParameter(req, "format");
        if (format.equalsIgnoreCase("PDF")) {
            ext = "pdf";
        } else if (format.equalsIgnoreCase("Excel")) {
            ext = "xls";
        } else if (format.equalsIgnoreCase("SVG")) {
            ext = "svg";
        } else if (format.equalsIgnoreCase("HTML")) {
            ext = "zip";
        } else if (format.equalsIgnoreCase("CSV")) {
            ext = "csv";
        } else if (format.equalsIgnoreCase("Text")) {
            ext = "txt";
        }

        // Each attempt uses a new directory named "_" plus the current milliseconds under the
        // cache directory. For reportletPath "a" and PDF this gives "_<millis>/a.pdf". On a clash
        // the loop retries with a fresh timestamp and a counter suffix, e.g. "a_0.pdf", then
        // "a_1.pdf".
        File attachFile = new File(frContext.getCacheDirectory(), "_" + System.currentTimeMillis() + File.separator + reportletPath + "." + ext);
        int i = 0;
        while (attachFile.exists()) {
            attachFile = new File(frContext.getCacheDirectory(), "_" + System.currentTimeMillis()
                    + File.separator + reportletPath + "_" + i + "." + ext);
            i++;
        }

        // The timestamped directory is new, so it must be created before the output stream can
        // open the file.
        Utils.mkdirs(attachFile.getParentFile());

        FileOutputStream attachFileOutput = new FileOutputStream(attachFile);

        // The exporter is picked by the same case-insensitive format names as the extension.
        Object o = null;
        if (format.equalsIgnoreCase("PDF")) {
            o = new PDFExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("Excel")) {
            o = new ExcelExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("SVG")) {
            o = new SVGExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("CSV")) {
            o = new CSVExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("Text")) {
            o = new TextExporter(attachFileOutput);
        }
        try {
            if (o != null) {
                // PDF export consumes the session's page iterator. Excel exports the executed
                // report, while SVG, CSV and text export the session report together with the
                // session id.
                if (o instanceof PDFExporter) {
                    ((Exporter) o).exportReport(sessionIDInfor.toReportPageIterator());
                } else	{
                    ((Exporter) o).exportReport(o instanceof ExcelExporter ? sessionIDInfor.getExecutedReport() : sessionIDInfor.getReport(), sessionID);
                }

            }
            // The attachment and its directory are only registered for deletion at JVM exit, so
            // they stay on disk after the mail is sent.
            attachFile.deleteOnExit();
            attachFile.getParentFile().deleteOnExit();
        } catch (Exception exp) {
            FRCoreContext.log(exp);
            writer.println("false");
            writer.flush();
            writer.close();
            return;
        }

        try {
            // The SMTP host and credentials come from the server-level web attributes. Recipients,
            // sender, subject and body are all taken from the request fields.
            ReportWebAttr reportWebAttr = reportServerManager.getReportWebAttr();
            MailHelper.setSMTPHost(reportWebAttr.getMailHost(), reportWebAttr.getUser(), reportWebAttr.getPassword());
            MailHelper.send(
			        WebUtils.getHTTPParameter(req, "to"),
			        WebUtils.getHTTPParameter(req, "cc"),
			        WebUtils.getHTTPParameter(req, "bcc"),
			        WebUtils.getHTTPParameter(req, "from"),
			        WebUtils.getHTTPParameter(req, "subject"),
			        WebUtils.getHTTPParameter(req, "message"),
                    attachFile
            );
            writer.println("true");
        } catch (Exception exp) {
            FRCoreContext.log(exp);
            writer.println("false");
        }
        writer.flush();
        writer.close();
    }

    /**
     * Renders the upload dialog and echoes the target report index, column and row,
     * attribute-encoded, so the upload form posts them back with the file.
     */
    private static void readUploadDialog(Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String reportIndexString = req.getParameter("reportIndex");
        map.put("reportIndex", BaseXMLUtils.xmlAttrEncode(reportIndexString));
        String columnIndexString = req.getParameter("column");
        map.put("column", BaseXMLUtils.xmlAttrEncode(columnIndexString));
        String rowIndexString = req.getParameter("row");
        map.put("row", BaseXMLUtils.xmlAttrEncode(rowIndexString));

        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/upload.html", writer, map);
        writer.flush();
        writer.close();
    }



    /**
     * Stores an uploaded image in a report cell and answers with the URL that serves it. The
     * request body is parsed by SmartUpload, so the form fields are read from its SmartRequest
     * rather than from req.
     */
    private static void submitUpload(String sessionID, SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res) throws Exception {
        SmartUpload smartUpload = new SmartUpload();
        smartUpload.initialize(FRContext.getFRContext().getServletContext(), req, res);

        smartUpload.upload();

        SmartFiles uploadFiles = smartUpload.getFiles();
        // With no uploaded file the reply is the URL of the error image, and the session is not
        // touched.
        if (uploadFiles.getCount() <= 0) {
            FRContext frContext = FRContext.getFRContext();
            PrintWriter writer = WebUtils.createPrintWriter(res, frContext.getServerConfigManager().getBasicManager().getServerCharset());
            writer.print(WebUtils.createHttpURL(req) + "?op=resource&resource=/bof/complexreport/web/images/error.png");
            writer.flush();
            writer.close();
            return;
        }
        WorkBook currentWorkBook = (WorkBook) sessionIDInfor.getExecutedReport();
        SmartRequest smartRequest = smartUpload.getRequest();
        // Report, column and row indexes default to 0; a value that is not a number is logged and
        // stays 0.
        int reportIndex = 0;
        String reportIndexString = smartRequest.getParameter("reportIndex");
        if (reportIndexString != null) {
            try {
                reportIndex = Integer.parseInt(reportIndexString);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }

        }
        int columnIndex = 0;
        String columnIndexString = smartRequest.getParameter("column");
        if (columnIndexString != null) {
            try {
                columnIndex = Integer.parseInt(columnIndexString);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }
        }
        int rowIndex = 0;
        String rowIndexString = smartRequest.getParameter("row");
        if (rowIndexString != null) {
            try {
                rowIndex = Integer.parseInt(rowIndexString);
            } catch (NumberFormatException numberFormatException) {
                log.error(numberFormatException.getMessage(), numberFormatException);
            }
        }
        // A reportIndex not below the workbook's report count skips the whole update and writes no
        // response body.
        if (currentWorkBook.getReportCount() > reportIndex) {
            Report report = currentWorkBook.getReport(reportIndex);
            CellElement cellElement = report.getCellElement(columnIndex, rowIndex);
            // An empty target cell is created and added first, so the image always has a cell to
            // hold it.
            if (cellElement == null) {
                cellElement = new CellElement(columnIndex, rowIndex);
                report.addCellElement(cellElement, false);
            }
            // Only the first uploaded file is used; any further files are ignored.
            SmartFile smartFile = uploadFiles.getFile(0);
            byte[] fileBytes = smartFile.getBytes();
            UploadedImage uploadedImage = new UploadedImage(fileBytes);
            cellElement.setValue(uploadedImage);
            StringBuffer outBuf = new StringBuffer();
            // The image is registered with the session, and its returned index is placed in the
            // URL. For index 2 this gives "<url>?op=image&sessionID=<id>&imageIndex=2&format=png".
            int imageIndex = sessionIDInfor.addReportPageImage(uploadedImage.getImage());
            outBuf.append(WebUtils.createHttpURL(req));
            outBuf.append("?op=image&sessionID=");
            outBuf.append(sessionID);
            outBuf.append("&imageIndex=");
            outBuf.append(imageIndex);
            outBuf.append("&format=png");
            if (outBuf.length() <= 0) {
                outBuf.append(WebUtils.createHttpURL(req));
                outBuf.append("?op=resource&resource=/bof/complexreport/web/images/error.png");
            }

            FRContext frContext = FRContext.getFRContext();
            PrintWriter writer = WebUtils.createPrintWriter(res, frContext.getServerConfigManager().getBasicManager().getServerCharset());
            writer.print(outBuf.toString());
            writer.flush();
            writer.close();
        }
    }

    /**
     * Renders the Acrobat Reader dialog from the shared template map alone.
     */
    private static void readAcrobatReaderDialog(Map map, HttpServletResponse res) throws Exception {
        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/loadAcrobatReader.html", writer, map);
        writer.flush();
        writer.close();
    }

    /**
     * Copies each report parameter's value from the request field with the same name, then records
     * what the parameter holds in the session's parameter map. The session is released and marked
     * for PDF print checking first, as in submitPageSetup.
     */
    private static void submitParametersDailog(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res) throws Exception {
        sessionIDInfor.release();
        sessionIDInfor.setCheckedPDFPrint(true);

        Report report = sessionIDInfor.getReport();
        Map parameterMap = sessionIDInfor.getParameterMap();

        Parameter[] reportParameters = report.getParameters();
        for (int i = 0; i < reportParameters.length; i++) {
            Parameter parameter = reportParameters[i];
            // Parameters absent from the request still get a value set, whatever getHTTPParameter
            // returns for a missing field, so earlier values are not kept.
            parameter.setValue(WebUtils.getHTTPParameter(req, parameter.getName()));
            parameterMap.put(parameter.getName(), parameter.getValue());
        }

        // The plain "ok" reply is the success marker; the dialog gets no other data back.
        res.setContentType("text/html");
        PrintWriter writer = WebUtils.createPrintWriter(res, "UTF8");
        writer.print("ok");
        writer.flush();
        writer.close();
    }

}
