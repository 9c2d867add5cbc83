/*
 * Writes metric report cell values and report info entries to database tables, and moves a
 * report's audit state forward. Most entry points look up the session's report, build
 * parameterized SQL from the metric library's configured column names, and write each bound cell
 * with an update first, inserting only when no row matched (updateOrInsertCell). The changeState
 * overloads funnel into changeAuditState, which stores the audit record, logs the operation, adds
 * a history entry and, for saves and archives, records per-cell value changes through
 * saveModifiedValues. rewriteData instead writes into tables named by the template's write
 * configuration, one transaction per write target. The instance holds no mutable fields; all
 * shared state lives in the session's report objects.
 */
package com.galtanor.managereport.metricreport;

import bof.BOFException;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.UpdateInsertRow;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.ReportWriteAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.script.Primitive;
import bof.complexreport.report.write.WriteSQLAttr;
import bof.complexreport.web.core.SessionIDInfor;
import bof.connectionpool.ConnectionPool;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageAuditDAO;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ReportStateHistory;
import bof.managereport.repository.UserDefinedDepartment;
import bof.managereport.util.ManageAuditStatus;
import bof.managereport.util.MetricReportOperationType;
import bof.repository.IOperationLogModule;
import bof.user.IUser;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.ManageReportErrorCode;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.managereport.AttributeWithFieldName;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.ResourcesUtil;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Currency;
import com.galtanor.managereport.metric.Department;
import com.galtanor.managereport.metric.ExtendTime;
import com.galtanor.managereport.metric.ICellObject;
import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.managereport.statemanage.ReportStateManager;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 数据保存模块
 */

public class MetricReportDataSave {
	private static final Logger log = Logger.getLogger(MetricReportDataSave.class);
	/**
	 * Eagerly built single instance; since the class keeps only static fields, one instance can
	 * serve every session.
	 */
	private static MetricReportDataSave mrd = new MetricReportDataSave();
	private MetricReportDataSave() {}
	public static MetricReportDataSave getInstance() {
		return mrd;
	}

	/**
	 * 根据用户保存/归档/审核的状态，更新/插入数据库数据
	 * @param mas 用户的操作（保存/归档/审核）
	 * @param sessionId 操作报表的用户会话
	 * @param saveStatus 是否同时修改报表状态
	 */
	public void dataSave(ManageAuditStatus mas, String sessionId, boolean saveStatus) {
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
				ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		ReportTemplateBO template = report.getCurrentTemplate();
		MetricLibraryInfo mli = template.getMetricLibraryInfo();
		// Maps attribute code to storage column name; updateOrInsertCell uses it to pick the
		// column a binding writes into.
		Map<String, AttributeWithFieldName> attrCodeAndFieldName = ResourcesUtil.getInstance().getAllMetricLibAttrbute(mli.getId());
        String reportId = report.getId();
        // The storage table comes from the report's mapping and is prefixed with the archive
        // schema when one is set, so schema S and table T give "S.T".
        String storageTableName=ManageDAOFactory.getReportMapDAO().getByReportId(reportId).getMapTable();
        if(!StringUtil.isNullOrEmpty(mli.getArchiveSchema())) {
        	storageTableName = mli.getArchiveSchema()+"."+storageTableName;
        }
        List<ReportCell> datas = template.getCurrentDatas();
        // The where suffix holds eight key placeholders in a fixed order: report id, metric,
        // organization, time, currency, interval, flag, data status. updateOrInsertCell binds its
        // parameters in exactly this order after the cell value, so the two must change together.
        StringBuilder suffixBuff = new StringBuilder();
        suffixBuff.append(" where c_reportid = ? and ").append(mli.getMetricField()).append(" = ? and ");
        suffixBuff.append(mli.getOrganizationField()).append(" = ? and ").append(mli.getTimeField()).append(" = ? and ");
        suffixBuff.append(mli.getCurrencyField()).append(" = ? and c_interval = ? and c_flag = ? and data_status = ?");
        String updateSuffix = suffixBuff.toString();
        suffixBuff.setLength(0);
        // The insert suffix completes a column list that updateOrInsertCell opens with the
        // attribute column, giving nine columns and nine placeholders: the value first, then the
        // same eight keys in the same order as the where suffix.
        suffixBuff.append(",c_reportid,").append(mli.getMetricField()).append(',');
        suffixBuff.append(mli.getOrganizationField()).append(',').append(mli.getTimeField()).append(',');
        suffixBuff.append(mli.getCurrencyField()).append(",c_interval,c_flag,data_status) values(?,?,?,?,?,?,?,?,?)");
        String insertSuffix = suffixBuff.toString();

        // When the loaded data is original data and the user saves, earlier SAVES rows for every
        // organization, time and currency combination in the grid are deleted first. The loop
        // below then inserts a fresh set rather than updating stale rows.
        if(report.getCurrentTemplate().getMetricLibraryData().getDataStatus().equals(MetricLibraryData.DataStatus.ORIGINAL_DATA) && mas.equals(ManageAuditStatus.SAVES)){
        	deleteOldSavedCell(storageTableName,report);
        }
        for(ReportCell cell: datas) {
        	boolean isDouble = false;
        	// gridAttr is indexed by row and then column; a cell outside its bounds makes List.get
        	// throw and stops the save.
        	CellAttribute attr = template.gridAttr.get(cell.getRow()).get(cell.getColumn());
        	if(attr!=null && attr.isDataArea() && attr.getCellBinding()!=null) {
        		// On a save, cells whose modified value is null, or a number that is NaN, are
        		// skipped, so only cells carrying a modified value are written. Archives and
        		// audits write every bound data cell.
        		if(mas==ManageAuditStatus.SAVES){
        			CellValue cellValue = template.getMetricLibraryData().getCellValueAt(cell.getRow(), cell.getColumn());
            		Object modifiedValue = cellValue.getModifiedValue();
            		isDouble=modifiedValue instanceof Number;
					if (isDouble && Double.isNaN(((Number)modifiedValue).doubleValue())
							|| !isDouble && modifiedValue == null) {
						continue;
					}
				}
        		Object value = cell.getValue();
        		isDouble=value instanceof Number;
        		// Non-finite numbers are replaced by positive infinity. Finite numbers are divided
        		// by the display format's scale, so a shown 1500 with scale 1000 is stored as 1.5.
        		if(isDouble){
        			double doubleValue = ((Number)value).doubleValue();
					if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
						value = Double.POSITIVE_INFINITY;
					} else {
						if (attr != null && attr.getFormat() != null) {
		        			DataFormat format = attr.getFormat();
							double scale=format.getScale();
							doubleValue /= scale;
						}
						value = doubleValue;
					}
        		}
        		// The operation name is passed as data_status, and data_status is part of the
        		// where key, so a SAVES row and an ARCHIVE row for the same cell key exist side by
        		// side.
        		updateOrInsertCell(value, attr, attrCodeAndFieldName, storageTableName, updateSuffix, insertSuffix, report, mli, mas.name());
        	}
        }
        // An archive also writes bound static-area cells. These are read from the rendered
        // workbook stored in the reporting core's session map under the report's client id.
        if(mas==ManageAuditStatus.ARCHIVE){
        	Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
    		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(template.getReport().getClientId());
    		WorkBook book = (WorkBook) sessionIDInfor.getReport();
    		int cellCount = book.getCellElementCount();
            for(int i=0;i<cellCount;i++){
                CellElement element = book.getCellElement(i);
                CellAttribute attr = null;
                // Workbook cells whose row or column lies outside gridAttr have no attribute and
                // are skipped.
                if(element.getRow() < template.gridAttr.size()){
	                List<CellAttribute> rowAttr = template.gridAttr.get(element.getRow());
	    			if(element.getColumn() < rowAttr.size()){
	    				attr = rowAttr.get(element.getColumn());
                	}else continue;
                }else continue;
                if(attr!=null && attr.isStaticArea() && attr.getCellBinding()!=null) {
            		Object value = element.getValue();
            		boolean isDouble=true;

        			// The value type decides numeric or text. An extended attribute whose type is
        			// "STRING" is text, and one that is not found stays numeric. Any other
        			// attribute is numeric only when the library value type equals DOUBLE,
        			// ignoring case.
        			if(attr.getCellBinding().isExtendAttribute()) {
        				ExtendAttribute extAttr = ManageDAOFactory.getExtendAttributeDAO().getByName(attr.getCellBinding().getAttribute(),report.getId());
        				if(extAttr!=null&&extAttr.getType().equals("STRING")) isDouble=false;
        			} else {
        				String attribute = attr.getCellBinding().getAttribute();
        				String type = template.getMetricLibraryData().getValueType(attribute,false);
        				if(!type.equalsIgnoreCase(ValueType.DOUBLE.name())) isDouble=false;
        			}
            		if(isDouble){
            			// An empty string becomes positive infinity. Any other non-Double is
            			// parsed from its text, so Integer 12 becomes 12.0. Text that is not a
            			// number throws NumberFormatException out of dataSave, so the remaining
            			// cells and the state change are not reached.
            			if("".equals(value)){
		            		value = Double.POSITIVE_INFINITY;
	            		} else if (!(value instanceof Double)) {
	        				value = new Double(String.valueOf(value));
	        			}
	            	}else{
	            		// String.valueOf turns a null value into the text "null".
	            		value = String.valueOf(value);
	            	}
            		updateOrInsertCell(value, attr, attrCodeAndFieldName, storageTableName, updateSuffix, insertSuffix, report, mli, mas.name());
            	}
            }
        }
        // The state change runs only after every cell write has returned without throwing.
        if(saveStatus)
        	changeState(sessionId, mas);
	}
	/**
	 * 保存某个单元格的数据，先更新，没有更新到记录时插入
	 * @param value
	 * @param attr
	 * @param attrCodeAndFieldName
	 * @param storageTableName
	 * @param updateSuffix
	 * @param insertSuffix
	 * @param report
	 * @param mli
	 * @param data_status 写入data_status字段的保存方式（操作状态名或快照标志）
	 */
	private void updateOrInsertCell(Object value,CellAttribute attr,
				Map<String, AttributeWithFieldName> attrCodeAndFieldName,String storageTableName,
				String updateSuffix, String insertSuffix,ManageReportBO report,MetricLibraryInfo mli,String data_status) {
		CellBinding binding = attr.getCellBinding();
		// A missing map entry leaves attrWithField null, and the raw attribute code is then used
		// as the column name.
		AttributeWithFieldName attrWithField = attrCodeAndFieldName.get(binding.getAttribute());
		StringBuilder updateSqlBuff = new StringBuilder().append("update ").append(storageTableName).append(" set ");
		int updateCount = 0;
		String attrFieldName = binding.getAttribute();
		// A binding with no attribute code has no target column, so nothing is written for this
		// cell.
		if(StringUtil.isNullOrEmpty(attrFieldName))return;
		// The mapped field name wins. When the map has no entry, or the entry's field name is
		// null, the attribute code itself is used as the column.
		if(attrWithField!=null)attrFieldName = attrWithField.getFieldName();
		if(attrFieldName==null)
			attrFieldName = binding.getAttribute();
		updateSqlBuff.append(attrFieldName).append(" = ? ");
		updateSqlBuff.append(updateSuffix);
		// The time key defaults to the report's time parameter and the interval to the report's
		// interval parameter. A date binding overrides both below.
		Date currentDate = report.getTimeParam();
		ExtendTime date = binding.getDate();
		String interval=report.getIntervalParam();
		if(date!=null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(currentDate.getTime());

			switch(date.getExtendTimeType()) {
			// DAY sets the day of month from the binding id within the report's month. Calendar is
			// lenient by default, so day 31 in a 30-day month rolls over to the 1st of the next
			// month. The interval becomes the code stored for the DAY interval.
			case DAY: cal.set(Calendar.DATE, Integer.parseInt(date.getId()));
					  interval=ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.DAY.name()).getCode()
; break;
			// MONTH first sets day 1 so that changing the month cannot roll over from a late day
			// such as the 31st. It then sets the month from the 1-based id ("2" gives Calendar
			// index 1) and finally the last day of that month, keeping the report's year. For
			// example, id "2" yields the 28th, or the 29th in a leap year.
			case MONTH: cal.set(Calendar.DATE, 1);
							cal.set(Calendar.MONTH, Integer.parseInt(date.getId())-1);
							cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
							interval=ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.MONTH.name()).getCode();
							break;
			}
			// The new java.sql.Date keeps the original timestamp's time of day, since only date
			// fields were changed.
			currentDate = new Date(cal.getTimeInMillis());
		}
		// A binding without its own department or currency falls back to the report's organization
		// and currency parameters.
		String dept = binding.getDept();
		if(dept ==null){
			dept = report.getOrganizationParam();
		}
		String currency = binding.getCurrency();
		if(currency == null){
			currency = report.getCurrencyParam();
		}
		
		// The report's summary flag fills c_flag, which keeps final and non-final data apart.
		String summaryFlag=report.getSummaryFlag();

		// Parameters follow the column order built in the caller: the value, then report id,
		// metric, organization, time, currency, interval, flag and data status. The statement runs
		// against the metric library's archive data source.
		updateCount = SQLExecutor.executeUpdatePrepareStatement(mli.getArchiveDS().getId(),updateSqlBuff.toString(),new Object[]{value,report.getId(),binding.getMetric(),dept,currentDate,currency,interval,summaryFlag,data_status});
		// An update count below one means no row has these keys yet, so an insert follows.
		if(updateCount<1){
			StringBuilder insertSqlBuff = new StringBuilder().append("insert into ").append(storageTableName).append("(");
			insertSqlBuff.append(attrFieldName);
			insertSqlBuff.append(insertSuffix);
			String tmpMetric =binding.getMetric();
			// Without a metric the insert is skipped; the update above was still attempted with a
			// null metric key.
			if(tmpMetric==null) return;
			int retInsert=SQLExecutor.executeUpdatePrepareStatement(mli.getArchiveDS().getId(),insertSqlBuff.toString(),new Object[]{value,report.getId(),tmpMetric,dept,currentDate,currency,interval,summaryFlag,data_status});
			// An insert that affects no rows raises SQL_ERROR and stops the caller's loop.
			if(retInsert<1){
				throw new BOFException(GaltaNorErrorCode.SQL_ERROR);
			}
		}
	}

	/**
	 * 保存单指标
	 * @param sessionId
	 * @param itemKey
	 * @param value
	 * @param snapShotName
	 * @return
	 * 	true:保存成功
	 *  fale:保存失败
	 */
	public boolean saveMetricTabItemValue(String sessionId, String itemKey,
			String value, String snapShotName) {
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
				ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		String reportId = report.getId();
		String interval = report.getIntervalParam();
		String organization = report.getOrganizationParam();
		Date time = report.getTimeParam();
		String currency = report.getCurrencyParam();
		// A null or empty snapshot name falls back to the report's own snapshot flag.
		String flag = StringUtil.isNullOrEmpty(snapShotName)? report.getSnapShotFlag():snapShotName;

		// The report id is embedded as a quoted literal, so the update binds seven placeholders:
		// value, interval, organization, time, currency, key, flag.
		String updateSql = "update  " + "tr_reportinfo set c_value = ? where c_reportid = '" + reportId +
		    	"' and c_interval = ? and c_organization = ? " +
		    	"and c_time = ? and c_currency = ? and c_key = ? and c_flag = ?";

		// The insert likewise embeds the report id, and binds c_alias as an empty string.
		String insertSql = "insert into " + "tr_reportinfo " +
		    	" (c_reportid, c_interval, c_organization, c_time, c_currency, c_key, c_alias, c_value, c_flag) "+
		    	"values ('" + reportId + "', ?, ?, ?, ?, ?, ?, ?, ?)";

		int count;
		Connection conn = null;
		PreparedStatement psupdate = null;
		try {
			// Report info rows live on the pooled "res" connection, not on the metric library's
			// archive data source.
			conn = ConnectionPool.getInstance().getConnection("res");
            // An empty item key returns false before any SQL runs; the finally block still closes
            // the connection.
            if(StringUtil.isNullOrEmpty(itemKey)){
            	return false;
            }
            psupdate = conn.prepareStatement(updateSql);
            psupdate.setString(1, value);
            psupdate.setString(2, interval);
            psupdate.setString(3, organization);
            psupdate.setDate(4, time);
            psupdate.setString(5, currency);
            psupdate.setString(6, itemKey);
            psupdate.setString(7, flag);
            count = psupdate.executeUpdate();
            // No row matched, so the same key set is inserted on the same connection.
            if (count < 1) {
                psupdate = conn.prepareStatement(insertSql);
                psupdate.setString(1, interval);
                psupdate.setString(2, organization);
                psupdate.setDate(3, time);
                psupdate.setString(4, currency);
                psupdate.setString(5, itemKey);
                psupdate.setString(6, "");
                psupdate.setString(7, value);
                psupdate.setString(8, flag);
	                count = psupdate.executeUpdate();
            }
		} catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        } finally {
        	// Only the connection is handed over; closeDBObject commits it if auto-commit is off,
        	// restores auto-commit and closes it.
        	closeDBObject(null, null, conn);
        }
		// True is returned once the statements run without throwing; the insert's row count is not
		// checked.
		return true;
	}

	/**
	 * 保存单指标
	 * @param reportId
	 * @param itemKey
	 * @param value
	 * @param snapShotName
	 * @param departmentCode
	 * @param currency
	 * @param timeStr 时间，格式为yyyy-MM-dd
	 * @param interval
	 * @return
	 * 	true:保存成功
	 *  fale:保存失败
	 */
	public boolean saveMetricTabItemValueByParams(String reportId, String itemKey,
			String value, String snapShotName, String departmentCode, String currency,
			String timeStr, String interval) {
		// Unlike saveMetricTabItemValue, every key comes from the arguments, and the snapshot name
		// is used as the flag with no fallback.
		String organization = departmentCode;
		String flag = snapShotName;

		// All nine values are bound here, including the report id, so placeholder positions are
		// one higher than in saveMetricTabItemValue.
		String updateSql = "update  " + "tr_reportinfo set c_value = ? where c_reportid = ?" +
		    	" and c_interval = ? and c_organization = ? " +
		    	"and c_time = ? and c_currency = ? and c_key = ? and c_flag = ?";

		String insertSql = "insert into " + "tr_reportinfo " +
		    	" (c_reportid, c_interval, c_organization, c_time, c_currency, c_key, c_alias, c_value, c_flag) "+
		    	"values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		int count;
		Connection conn = null;
		PreparedStatement psupdate = null;
		try {
			Date dtTime = null;
			conn = ConnectionPool.getInstance().getConnection("res");
			try {
				// timeStr must parse as yyyy-MM-dd. A parse failure is logged and returns false; a
				// null timeStr makes parse throw, and the outer catch also returns false.
				java.util.Date date = new SimpleDateFormat("yyyy-MM-dd").parse(timeStr);
				dtTime = new Date(date.getTime());
			} catch(ParseException pe) {
				log.error(pe.getMessage(), pe);
				return false;
			}
            if(StringUtil.isNullOrEmpty(itemKey)){
            	return false;
            }
            psupdate = conn.prepareStatement(updateSql);
            psupdate.setString(1, value);
            psupdate.setString(2, reportId);
            psupdate.setString(3, interval);
            psupdate.setString(4, organization);
            psupdate.setDate(5, dtTime);
            psupdate.setString(6, currency);
            psupdate.setString(7, itemKey);
            psupdate.setString(8, flag);
            count = psupdate.executeUpdate();
            // The insert binds the report id first, then interval, organization, time, currency,
            // key, an empty alias, the value and the flag.
            if (count < 1) {
                psupdate = conn.prepareStatement(insertSql);
                psupdate.setString(1, reportId);
                psupdate.setString(2, interval);
                psupdate.setString(3, organization);
                psupdate.setDate(4, dtTime);
                psupdate.setString(5, currency);
                psupdate.setString(6, itemKey);
                psupdate.setString(7, "");
                psupdate.setString(8, value);
                psupdate.setString(9, flag);
	                count = psupdate.executeUpdate();
            }
		} catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        } finally {
        	closeDBObject(null, null, conn);
        }
		return true;
	}

	/**
	 * 保存日志信息
	 * @param sessionId
	 */
	public void saveRepInfo(String sessionId) {
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
				ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		ReportTemplateBO template = report.getCurrentTemplate();
		String reportId = report.getId();
		String interval = report.getIntervalParam();
		String organization = report.getOrganizationParam();
		Date time = report.getTimeParam();
		String currency = report.getCurrencyParam();
		// The flag always comes from the report's snapshot flag; there is no caller override here.
		String flag = report.getSnapShotFlag();

		String updateSql = "update  " + "tr_reportinfo set c_value = ? where c_reportid = '" + reportId +
		    	"' and c_interval = ? and c_organization = ? " +
		    	"and c_time = ? and c_currency = ? and c_key = ? and c_flag = ?";

		String insertSql = "insert into " + "tr_reportinfo " +
		    	" (c_reportid, c_interval, c_organization, c_time, c_currency, c_key, c_alias, c_value, c_flag) "+
		    	"values ('" + reportId + "', ?, ?, ?, ?, ?, ?, ?, ?)";

		int count;
		Connection conn = null;
		PreparedStatement psupdate = null;
		try {
			conn = ConnectionPool.getInstance().getConnection("res");
			// Every cell value of the loaded metric data is visited. Null cells and cells without
			// a report info key are skipped.
			for(List<CellValue> row: template.getMetricLibraryData().getCellValues()) {
				for(CellValue cell: row) {
		            if(cell==null) continue;
					String key = cell.getRepInfoKey();
					String value = cell.getRepInfoData();
					if(key==null) continue;

		            // The previous statement is closed before a new one is prepared, so at most
		            // one statement is open per iteration.
		            if(psupdate!=null) psupdate.close();
		            psupdate = conn.prepareStatement(updateSql);
		            psupdate.setString(1, value);
		            psupdate.setString(2, interval);
		            psupdate.setString(3, organization);
		            psupdate.setDate(4, time);
		            psupdate.setString(5, currency);
		            psupdate.setString(6, key);
		            psupdate.setString(7, flag);
		            count = psupdate.executeUpdate();
		            if (count < 1) {
		                psupdate.close();
		                psupdate = conn.prepareStatement(insertSql);
		                psupdate.setString(1, interval);
		                psupdate.setString(2, organization);
		                psupdate.setDate(3, time);
		                psupdate.setString(4, currency);
		                psupdate.setString(5, key);
		                psupdate.setString(6, "");
		                psupdate.setString(7, value);
		                psupdate.setString(8, flag);
			                count = psupdate.executeUpdate();
		            }
				}
			}
		} catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
        	// Passing the last statement lets closeDBObject close it together with the connection.
        	closeDBObject(psupdate, null, conn);
        }
	}
	/**
	 * 删除所有没有引用的日志信息
	 * @param getClientId
	 * @param reportId
	 * @param keyList
	 */
	public void deleteNoExistReportInfo(String getClientId, String reportId, List<String> keyList) {
		// An empty key list returns at once; "not in ()" with no placeholders would not be valid
		// SQL.
		if (keyList.size() < 1) {
            return;
        }
        // One placeholder per key, comma separated: three keys give "?, ?, ?".
        String keyStr = "";
        for (int i = 0; i < keyList.size(); i++) {
            if (i == 0) {
                keyStr += "?";
            } else {
                keyStr += ", ?";
            }
        }

		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
				ManageReportModule.getInstance().getStateModule().getSessionAttribute(getClientId);
		ManageReportBO report = mapping.getManageReportBO();
		report.getMetricLibraryInfo().getArchiveDS();
		String tablename = "tr_reportinfo";
		if(report.getMetricLibraryInfo().getArchiveSchema()!=null) {
			tablename = report.getMetricLibraryInfo().getArchiveSchema()+"."+tablename;
		}

		// Deletes the report's info rows whose key is absent from keyList. Parameter 1 is the
		// report id and the keys follow it.
		String deleteSql = "delete from tr_reportinfo where c_reportid = ? and c_key not in (" + keyStr + ")";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getInstance().getConnection("res");
			ps = conn.prepareStatement(deleteSql);
			ps.setString(1, reportId);
			// Keys are bound from index 2 onward, so three keys use indexes 2, 3 and 4.
			for (int i = 0; i < keyList.size(); i++) {
				ps.setString(i + 2, keyList.get(i));
			}
			ps.execute();
		} catch (Exception e) {
            // Any failure is rethrown as DELETE_REPORTINFODATA_ERROR.
            throw new BOFException(ManageReportErrorCode.DELETE_REPORTINFODATA_ERROR);
        } finally {
        	try {
				if(ps!=null) ps.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * 根据模板上配置的数据，重新写入数据库表中
	 * @param sessionId
	 * @return 0:成功，1:没有回写配置
	 */
	public int rewriteData(String sessionId) {
		// Return codes: 1 means no write configuration, and 0 means at least one write target
		// finished. The 2 set in the catch block is never returned, because the exception is
		// rethrown.
		int returnValue=1;
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
				ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		if(report==null) throw new BOFException(CommonErrorCode.SESSION_INVALID);
		ReportTemplateBO template = report.getCurrentTemplate();
		ReportWriteAttr rptWriteAttr = template.getReportWriteAttr();
		// Without a write configuration nothing is written, and 1 is returned.
		if(rptWriteAttr==null) return returnValue;
		int count = rptWriteAttr.getWriteSQLAttrCount();
		// Each write target gets its own connection and transaction, so a failure in a later
		// target does not undo earlier targets that were already committed in closeDBObject.
		for(int rwi = 0; rwi < count; rwi++){
			WriteSQLAttr sqlAttr = rptWriteAttr.getWriteSQLAttr(rwi);
			DataSource ds = (DataSource) GaltaNorDAOFactory.getDataSourceDAO().load(sqlAttr.getDSName());
			BasicTable table = (BasicTable)GaltaNorDAOFactory.getBasicTableDAO().load(sqlAttr.getTableName());
			List<BasicField> fields = new ArrayList<BasicField>();
			Map<String,String> map = new HashMap<String,String>();
			if(table==null)
				throw new BOFException(GaltaNorErrorCode.TABLE_NOT_EXIST).setDetail(sqlAttr.getTableName());
			// Builds a map from column name to data type name, read live from JDBC metadata. It
			// decides which SQL null type a Primitive value binds as; columns without a type are
			// left out and bind as a VARCHAR null.
			fields = DataSourceService.getInstance().getAllJDBCFields(ds.getId(),table.getSchema(),table.getName());
			for(BasicField field : fields){
				if(field.getDataType()!=null)
					map.put(field.getName(), field.getDataType().name());
			}
			UpdateInsertRow updateInsertRow = sqlAttr.getUpdateInsertRow();
			Connection conn = null;
			PreparedStatement updateStat = null;
			PreparedStatement insertStat = null;
			try {
				// Set columns are all configured columns minus the key columns; the key columns go
				// to the where clause instead.
				List<String> needUpdateColumns = new ArrayList<String>(updateInsertRow.getColumnNameList());
				needUpdateColumns.removeAll(updateInsertRow.getKeyColumnNameList());
				Map<String,Object> colNameToValueMap = new HashMap<String,Object>();
				// Column name to value definition: an Attribute, a DefaultParameter, a Primitive,
				// a number, or any other object written as text.
				int colCount = updateInsertRow.getColumnNameValueCount();
				for(int i=0;i<colCount;i++){
					String colName = updateInsertRow.getColumnName(i);
					Object colDefine = updateInsertRow.getColumnValue(i);
					colNameToValueMap.put(colName, colDefine);
				}
				conn = ConnectionPool.getInstance().getConnection(ds.getId());
				// Auto-commit is turned off when the driver supports transactions, so all cells of
				// this target commit together in closeDBObject or roll back in the catch block.
				if (conn.getMetaData().supportsTransactions()) {
					conn.setAutoCommit(false);
				}
				List<ReportCell> datas = template.getCurrentDatas();
				// Same cell filtering and scale division as dataSave, but every bound data cell is
				// written, whether or not it was modified.
				for(ReportCell cell : datas){
					boolean isDouble = false;
					CellAttribute cellAttr = template.gridAttr.get(cell.getRow()).get(cell.getColumn());
					if(cellAttr!=null && cellAttr.isDataArea() && cellAttr.getCellBinding()!=null) {
						CellBinding binding = cellAttr.getCellBinding();
						Object value = cell.getValue();
						isDouble=value instanceof Number;
		        		if(isDouble) {
		        			double doubleValue = ((Number)value).doubleValue();
		    				if(Double.isInfinite(doubleValue)||Double.isNaN(doubleValue)){
		    					value = Double.POSITIVE_INFINITY;
		    				} else {
		    					if(cellAttr!=null && cellAttr.getFormat() != null){
		    	        			DataFormat format = cellAttr.getFormat();
		    						double scale=format.getScale();
		    						doubleValue /= scale;
		    					}
		    					value = doubleValue;
		    				}
		        		}
						// Time, interval, department and currency are derived exactly as in
						// updateOrInsertCell, so a month binding "2" resolves to the last day of
						// month 2 of the report's year.
						Date currentDate = report.getTimeParam();
						ExtendTime date = binding.getDate();
						String interval = report.getIntervalParam();

						if(date!=null) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(currentDate.getTime());

							switch(date.getExtendTimeType()) {
								case DAY: interval = ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.DAY.name()).getCode();
										  cal.set(Calendar.DATE, Integer.parseInt(date.getId()));
										  break;
								case MONTH: interval = ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.MONTH.name()).getCode();
												cal.set(Calendar.DATE, 1);
												cal.set(Calendar.MONTH, Integer.parseInt(date.getId())-1);
												cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
												break;
							}
							currentDate = new Date(cal.getTimeInMillis());
						}
						String dept = binding.getDept();
						if(dept ==null){
							dept = report.getOrganizationParam();
						}
						String currency = binding.getCurrency();
						if(currency == null){
							currency = report.getCurrencyParam();
						}
						// Both statements are rebuilt for each cell, because which columns take
						// part depends on the cell's binding.
						StringBuilder updateStrBuff = new StringBuilder();
						StringBuilder insertStrBuff = new StringBuilder();
						updateStrBuff.append("update ");
						insertStrBuff.append("insert into ");
						if(table.getSchema()!=null){
							updateStrBuff.append(table.getSchema()).append('.');
							insertStrBuff.append(table.getSchema()).append('.');
						}
						updateStrBuff.append(table.getName());
						updateStrBuff.append(" set ");
						insertStrBuff.append(table.getName()).append('(');
						// found turns true once a set column contributes. isInsert turns true when
						// a METRIC parameter meets an empty binding metric, and such a cell is
						// then skipped altogether.
						boolean found = false;
						boolean isInsert = false;
						List<Object> param = new ArrayList<Object>();
						List<Object> insertParam = new ArrayList<Object>();
						List<String> types = new ArrayList<String>();
						for(String col : needUpdateColumns){
							Object colValue = colNameToValueMap.get(col);
							// An Attribute column takes part only when its id equals the cell's
							// bound attribute, so each cell writes only into its own attribute's
							// column.
							if(colValue instanceof Attribute){
								Attribute attrValue = (Attribute)colValue;
								if(attrValue.getId().equals(binding.getAttribute())){
									updateStrBuff.append(col).append("=?,");
									insertStrBuff.append(col).append(',');
									param.add(value);
									insertParam.add(value);
									found = true;
								}
							}else if(colValue instanceof DefaultParameter){
								updateStrBuff.append(col).append("=?,");
								insertStrBuff.append(col).append(',');
								DefaultParameter dp = (DefaultParameter)colValue;
								// The METRIC parameter binds the binding's metric; the fixed
								// parameter names bind the derived currency, interval, department
								// and time.
								if(dp.getName().equals("METRIC")){
									if(StringUtil.isNullOrEmpty(binding.getMetric())){
										isInsert = true;
									}
									param.add(binding.getMetric());
									insertParam.add(binding.getMetric());
								}else if(dp.getName().equals(FixedParamName.CURRENCY.getParamName())){
									param.add(currency);
									insertParam.add(currency);
								}else if(dp.getName().equals(FixedParamName.INTERVAL.getParamName())){
									param.add(interval);
									insertParam.add(interval);
								}else if(dp.getName().equals(FixedParamName.ORGANIZATION.getParamName())){
									param.add(dept);
									insertParam.add(dept);
								}else if(dp.getName().equals(FixedParamName.TIME.getParamName())){
									param.add(currentDate);
									insertParam.add(currentDate);
								}else{
									// Any other default parameter is bound as its string form.
									param.add(String.valueOf(colValue));
									insertParam.add(String.valueOf(colValue));
								}
								found = true;
							}else{
								updateStrBuff.append(col).append("=?,");
								insertStrBuff.append(col).append(',');
								// A Primitive is kept as an object and later bound as a typed SQL
								// null chosen from the column's JDBC type.
								if(colValue instanceof Primitive){
									param.add(colValue);
									insertParam.add(colValue);
								}else if (colValue instanceof Integer || colValue instanceof Double || colValue instanceof Float) {
									param.add(Double.valueOf(String.valueOf(colValue)));
									insertParam.add(Double.valueOf(String.valueOf(colValue)));
								}else{
									param.add(String.valueOf(colValue));
									insertParam.add(String.valueOf(colValue));
								}
								found = true;
							}
							types.add(map.get(col));
						}
						// A cell that contributes no set column is skipped, because an update with
						// an empty set list cannot be built.
						if(!found) continue;
						// Drops the trailing comma after the last "col=?".
						updateStrBuff.setLength(updateStrBuff.length()-1);
						List<String> keyNameList = updateInsertRow.getKeyColumnNameList();
						// A where clause is added only when key columns are configured.
						if(keyNameList.size()>0) updateStrBuff.append(" where ");
						// Key values are appended after the set values, matching placeholder
						// order: set placeholders first, then where placeholders. The insert lists
						// set columns and then key columns, and insertParam follows the same
						// order.
						for(int i=0;i<keyNameList.size();i++){
							String colName = keyNameList.get(i);
							Object colValue = colNameToValueMap.get(colName);
							updateStrBuff.append(colName).append("=? and ");
							insertStrBuff.append(colName).append(',');
							if(colValue instanceof DefaultParameter){
								DefaultParameter paramValue = (DefaultParameter)colValue;
								if(paramValue.getName().equals("METRIC")){
									if(StringUtil.isNullOrEmpty(binding.getMetric())){
										isInsert = true;
									}
									param.add(binding.getMetric());
									insertParam.add(binding.getMetric());
								}else if(paramValue.getName().equals(FixedParamName.CURRENCY.getParamName())){
									param.add(currency);
									insertParam.add(currency);
								}else if(paramValue.getName().equals(FixedParamName.INTERVAL.getParamName())){
									param.add(interval);
									insertParam.add(interval);
								}else if(paramValue.getName().equals(FixedParamName.ORGANIZATION.getParamName())){
									param.add(dept);
									insertParam.add(dept);
								}else if(paramValue.getName().equals(FixedParamName.TIME.getParamName())){
									param.add(currentDate);
									insertParam.add(currentDate);
								}else{
									param.add(String.valueOf(colValue));
									insertParam.add(String.valueOf(colValue));
								}
							}else{
								param.add(String.valueOf(colValue));
								insertParam.add(String.valueOf(colValue));
							}
							types.add(map.get(colName));
						}
						if(isInsert)continue;
						// Removes the trailing "and " (four characters), so "where a=? and b=? and
						// " becomes "where a=? and b=? ".
						if(updateStrBuff.length()>0 && keyNameList.size() > 0)updateStrBuff.setLength(updateStrBuff.length()-"and ".length());
						// Closes the column list and adds one placeholder per insert parameter;
						// three parameters give "values(?,?,?)".
						if(insertStrBuff.length()>0){
							insertStrBuff.setLength(insertStrBuff.length()-1);
							insertStrBuff.append(") values(");
							for(int i=0;i<insertParam.size();i++){
								insertStrBuff.append("?,");
							}
							insertStrBuff.setLength(insertStrBuff.length()-1);
							insertStrBuff.append(")");
						}
						// Values are bound by runtime type. A NaN or infinite Double, including
						// the positive infinity set for non-finite cells, is bound as a DOUBLE
						// null. A Primitive becomes a null whose SQL type comes from the column's
						// JDBC type name, defaulting to VARCHAR.
						updateStat = conn.prepareStatement(updateStrBuff.toString());
						for(int i=0;i<param.size();i++){
			                Object o=param.get(i);
			                if(o instanceof String) updateStat.setString(i+1, (String)o);
			                else if(o instanceof Date) updateStat.setDate(i+1, (Date)o);
			                else if(o instanceof Double) {
			                	if(((Double) o).isNaN() || ((Double) o).isInfinite()){
			                		updateStat.setNull(i+1,Types.DOUBLE);
			                	} else {
			                		updateStat.setDouble(i+1, (Double)o);
			                	}
			                } else if(o instanceof Integer) updateStat.setInt(i+1, (Integer)o);
			                else if(o instanceof Primitive) {
			                	String type=types.get(i);
			                	if(type==null) updateStat.setNull(i+1, Types.VARCHAR);
								else if(type.equals(ValueType.DOUBLE.name())) updateStat.setNull(i+1, Types.DOUBLE);
								else if(type.equals(ValueType.INTEGER.name())) updateStat.setNull(i+1, Types.INTEGER);
								else if(type.equals(ValueType.DATE.name())) updateStat.setNull(i+1, Types.DATE);
								else if(type.equals(ValueType.DATETIME.name())) updateStat.setNull(i+1, Types.TIMESTAMP);
								else if(type.equals(ValueType.TIME.name())) updateStat.setNull(i+1, Types.TIME);
								else updateStat.setNull(i+1, Types.VARCHAR);
			                } else {
			                	// Any other type is only printed to standard output, and its
			                	// placeholder gets no value.
			                	System.out.println("error:"+o);
			                }
			            }
						int updateCount = updateStat.executeUpdate();
						// The update statement is closed and cleared at once, so the finally block
						// does not close it a second time. The insert runs only when the update
						// matched no row.
						updateStat.close();
						updateStat = null;
						if(updateCount==0){
							insertStat = conn.prepareStatement(insertStrBuff.toString());
							for(int i=0;i<insertParam.size();i++){
				                Object o=insertParam.get(i);
				                if(o instanceof String) insertStat.setString(i+1, (String)o);
				                else if(o instanceof Date) insertStat.setDate(i+1, (Date)o);
				                else if(o instanceof Double) {
				                	if(((Double) o).isNaN() || ((Double) o).isInfinite()){
				                		insertStat.setNull(i+1,Types.DOUBLE);
				                	} else {
				                		insertStat.setDouble(i+1, (Double)o);
				                	}
				                }
				                else if(o instanceof Integer) insertStat.setInt(i+1, (Integer)o);
				                else if(o instanceof Primitive) {
				                	String type=types.get(i);
				                	if(type==null) insertStat.setNull(i+1, Types.VARCHAR);
									else if(type.equals(ValueType.DOUBLE.name())) insertStat.setNull(i+1, Types.DOUBLE);
									else if(type.equals(ValueType.INTEGER.name())) insertStat.setNull(i+1, Types.INTEGER);
									else if(type.equals(ValueType.DATE.name())) insertStat.setNull(i+1, Types.DATE);
									else if(type.equals(ValueType.DATETIME.name())) insertStat.setNull(i+1, Types.TIMESTAMP);
									else if(type.equals(ValueType.TIME.name())) insertStat.setNull(i+1, Types.TIME);
									else insertStat.setNull(i+1, Types.VARCHAR);
				                }
				            }
							insertStat.executeUpdate();
							insertStat.close();
							insertStat = null;
						}
					}
				}
				// Reached only after every cell of this target is written; one operation log entry
				// is added per write target.
				returnValue = 0;
				String userName = ManageReportModule.getInstance().getStateModule().
						getCurrentUser().getName();
				String userAlias = ManageReportModule.getInstance().getStateModule().
						getCurrentUser().getAlias();
				ManageReportModule.getInstance().getLogModule().addOperationLog(userName, userAlias,
						MetricReportOperationType.REPORT_REWRITE.getMsg(),
						MetricReportOperationType.REPORT_REWRITE.getMsg()+":"+report.getId(), sessionId);
			}catch (Exception e) {
				// Any failure rolls back the uncommitted writes and is rethrown as an insert error
				// after the finally block closes.
				returnValue = 2;
				try {
					// Rollback applies only when auto-commit was turned off above; otherwise each
					// statement has already been committed on its own.
					if (conn != null && !conn.getAutoCommit()) conn.rollback();
				} catch (SQLException re) {
					log.error(re.getMessage(), re);
				}
				throw new BOFException(ManageReportErrorCode.SQL_INSERT_FAILED,e);
			} finally {
				// On success this closes any leftover statements and commits the target's
				// transaction.
				closeDBObject(insertStat, updateStat, conn);
			}
		}
		return returnValue;
	}
	
	/**
	 * Each statement is closed in its own try block, so a failing close is logged and does not
	 * stop the connection handling below.
	 */
	protected void closeDBObject(Statement insertStat, Statement updateStat,
			Connection dbConn) {
		try {
			if(insertStat!=null) insertStat.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		} 
		try {
			if(updateStat!=null) updateStat.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		try {
			// When transactions are supported, pending work is committed if auto-commit is off,
			// and auto-commit is set back to true before closing. The finally block still attempts
			// the close if commit fails.
			if(dbConn!=null&&dbConn.getMetaData().supportsTransactions()){
				if(!dbConn.getAutoCommit()){
					dbConn.commit();
				}
				dbConn.setAutoCommit(true);
			}
		} catch (SQLException e) { 
			log.error(e.getMessage(), e);
		}
		finally{
			try {
			    if(dbConn!=null) dbConn.close();
			} catch (SQLException e) { 
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 根据用户的操作类型来改变报表状态
	 * @param sessionId 用户会话id
	 */
	public void changeState(String sessionId, ManageAuditStatus type) {
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
		ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		// Uses the report's own organization parameter as the organization code.
		ManageReportBO report = mapping.getManageReportBO(); //当前报表
		changeState(type,report.getOrganizationParam(),sessionId);
	}

	/**
	 * 根据用户的操作类型来改变报表状态
	 * @param type 用户的操作类型
	 * @param sessionId 用户会话id
	 */
	public void changeState(ManageAuditStatus type, String orgCode, String sessionId){
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
		ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO(); //当前报表
		// Adds the report's summary flag and passes everything on to the full overload.
		changeState(type, orgCode, sessionId, report.getSummaryFlag());
	}

	/**
	 * 根据用户的操作类型来改变报表状态
	 * @param type 用户的操作
	 * @param orgCode 机构代码
	 * @param sessionId 用户会话id
	 * @param summaryFlag 最终/非最终标志
	 */
	public void changeState(ManageAuditStatus type, String orgCode, String sessionId, String summaryFlag){
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
		ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO(); //当前报表
		// Archive rollback first deletes the archived rows and then moves the audit record back.
		if (type == ManageAuditStatus.ARCHIVE_BACK) {
			removeArchiveData(report, orgCode);
		}
		
		changeAuditState(report,report.getId(),orgCode,
                          report.getTimeParam(),report.getIntervalParam(),report.getCurrencyParam(),
                          ManageReportModule.getInstance().getStateModule().getCurrentUser().getId(),type,summaryFlag);
		
	}

	/**
	 * 删除归档数据
	 * @param report
	 */
	private void removeArchiveData(ManageReportBO report, String orgCode) {
		// Deletes ARCHIVE rows for every organization, time and currency combination found in the
		// grid, the same way deleteOldSavedCell deletes SAVES rows.
		ReportTemplateBO template = report.getCurrentTemplate();
		MetricLibraryInfo mli = template.getMetricLibraryInfo();
		String reportId = report.getId();
		String storageTableName = ManageDAOFactory.getReportMapDAO().getByReportId(reportId).getMapTable();
        if(!StringUtil.isNullOrEmpty(mli.getArchiveSchema())) {
        	storageTableName = mli.getArchiveSchema() + "." + storageTableName;
        }
        String orgId = report.getOrganizationParam();
        report.getTimeParam();
        report.getCurrencyParam();
        // The interval starts as the report's parameter. Each time header in the grid overwrites
        // it, so the last one seen sets the interval for every delete.
        String interval = report.getIntervalParam();
        String deleteSql = new StringBuilder().
        						append("delete from ").append(storageTableName).
        						append(" where c_reportid = ? and ").
        						append(mli.getOrganizationField()).append(" = ? ").
        						append(" and ").
        						append(mli.getTimeField()).append(" = ? and ").
        						append(mli.getCurrencyField()).append(" = ? and c_interval = ? and c_flag = ? ").
        						append(" and data_status = ? ").
        						toString();
     
        List<String> orgs = new ArrayList<String>();
        List<java.sql.Date> dates = new ArrayList<java.sql.Date>();
	    List<String> currencys = new ArrayList<String>();
	    
	    // Grid scan: time headers give derived dates, department and user-defined department cells
	    // give organization ids, and currency cells give currency ids.
	    for(List<ICellObject> row: template.grid) {
	    	for(ICellObject obj: row) {
	    		if(obj instanceof ExtendTime) {
	    			ExtendTime date1 = (ExtendTime)obj;
	    			if(date1!=null) {
	    				Calendar cal = Calendar.getInstance();
	    				cal.setTimeInMillis(report.getTimeParam().getTime());

	    				switch(date1.getExtendTimeType()) {
	    					case DAY: interval = ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.DAY.name()).getCode();
	    							  // Day and month dates are derived as in updateOrInsertCell.
	    							  cal.set(Calendar.DATE, Integer.parseInt(date1.getId()));
	    							  break;
	    					case MONTH: interval = ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.MONTH.name()).getCode();
	    									cal.set(Calendar.DATE, 1);
	    									cal.set(Calendar.MONTH, Integer.parseInt(date1.getId())-1);
	    									cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
	    									break;
	    				}
	    				dates.add(new java.sql.Date(cal.getTimeInMillis()));
	    			}
	    		} else if(obj instanceof Department){
	    			orgs.add(obj.getId());
	    		} else if(obj instanceof UserDefinedDepartment){
	                orgs.add(obj.getId());
	            } else if(obj instanceof Currency){
	            	currencys.add(obj.getId());
	            }
	    	}
	    }
		
		// Defaults apply only when the grid supplied none. orgCode is always added, so an
		// organization can appear twice; the repeated delete then matches no further rows.
		if(orgs.size()==0&&orgId!=null) orgs.add(orgId);
		if (orgCode != null) {
			orgs.add(orgCode);
		}
		if(dates.size()==0)
			dates.add(report.getTimeParam());
		if(currencys.size()==0)
			currencys.add(report.getCurrencyParam());
		// Every combination gets its own delete, so 2 organizations, 3 dates and 1 currency make 6
		// statements.
		for(String org:orgs) {
			for(java.sql.Date date1:dates) {
				for(String currncy:currencys) {
					SQLExecutor.executeUpdatePrepareStatement(mli.getArchiveDS().getId(),deleteSql,new Object[]{reportId,org,date1,currncy,interval,report.getSummaryFlag(),ManageAuditStatus.ARCHIVE.name()});
				}
			}
		}
	}
	
	/**
	 * 从单元格值列表中取指定行列的值，取不到时返回空的CellValue
	 * @param row 行
	 * @param column 列
	 * @param cellValues 单元格值列表
	 * @return
	 */
	private CellValue getValueAt(int row, int column, List<List<CellValue>> cellValues){
		// Returns the stored cell object, so changes the caller makes reach the list. A missing or
		// null row, an out-of-range column or a null cell yields a new empty CellValue instead,
		// and changes to that object are not stored anywhere.
		for(int i=0;i<cellValues.size();i++){
			if(i==row){
				List<CellValue> list = cellValues.get(i);
				if(list==null)break;
				for(int j=0;j<list.size();j++){
					if(j==column){
						CellValue cell = list.get(j);
						if(cell!=null)return cell;
					}
				}
			}
		}
		return new CellValue();
	}
	
	/**
	 * Compares each modified value with its earlier counterpart, writes one history line per
	 * change, and copies the new value into the earlier list so the next save compares against it.
	 */
	private void saveModifiedValues(ManageReportBO report,ReportStateHistory his){
		List<List<CellValue>> cellValues = report.getCurrentTemplate().getMetricLibraryData().getCellValues();
		List<List<CellValue>> pastCellValues = report.getCurrentTemplate().getMetricLibraryData().getPastCellValues();
		List<List<CellValue>> summaryCellValues = report.getCurrentTemplate().getMetricLibraryData().getSummaryCellValues();
		boolean isSummary = false;
		// Summary data is compared with the summary list's modified values; other data is compared
		// with the past list's plain values.
		if(report.getCurrentTemplate().getMetricLibraryData().getDataStatus().equals(MetricLibraryData.DataStatus.SUMMARY)){
			isSummary = true;
		}else{
			isSummary = false;
		}
		// When the operation status is original data or summary, a status label is logged once at
		// row 0, column 0 with no past value.
		String statusAlias = "存档数据";
		if(report.getCurrentTemplate().getOpStatus().equals(MetricLibraryData.DataStatus.ORIGINAL_DATA)){
			statusAlias = "获取原始数据";
		}else if(report.getCurrentTemplate().getOpStatus().equals(MetricLibraryData.DataStatus.SUMMARY)){
			statusAlias = "汇总数据";
		}
		if(report.getCurrentTemplate().getOpStatus().equals(MetricLibraryData.DataStatus.ORIGINAL_DATA) ||
				report.getCurrentTemplate().getOpStatus().equals(MetricLibraryData.DataStatus.SUMMARY))
			ReportStateManager.getInstance().addReportOperationLog(his,0,0,null,statusAlias);
		for(int i=0;i<cellValues.size();i++){
			List<CellValue> list = cellValues.get(i);
			if(list==null)continue;
			for(int j=0;j<list.size();j++){
				CellValue cell = list.get(j);
				if(cell!=null){
					Object modifiedValue = cell.getModifiedValue();
					boolean isDouble=modifiedValue instanceof Number;
					if(isDouble) {
						double cellModifiedValue = ((Number)modifiedValue).doubleValue();
						// A NaN modified value counts as absent, and the cell is skipped.
						if(!Double.isNaN(cellModifiedValue)){
							CellValue pastCell = null;
							if(isSummary){
								pastCell = getValueAt(i,j,summaryCellValues);
							}else{
								pastCell = getValueAt(i,j,pastCellValues);
							}
							double pastCellValue = Double.NaN; 
							if(isSummary){
								double pastCellModifiedValue = Double.NaN;
								if(pastCell.getModifiedValue() instanceof Number){
									pastCellModifiedValue = ((Number)pastCell.getModifiedValue()).doubleValue();
								}
								// NaN never equals anything, so a cell with no earlier number
								// always logs a change with a null past value.
								if(cellModifiedValue!=pastCellModifiedValue){
									String past=null,current=null;
									if(!Double.isNaN(pastCellModifiedValue)){
										// BigDecimal.valueOf(...).toPlainString() avoids exponent
										// notation, so 1.0E7 is logged as "10000000".
										past=String.valueOf(BigDecimal.valueOf(pastCellModifiedValue).toPlainString());
									}
									if(!Double.isNaN(cellModifiedValue)){
										current = String.valueOf(BigDecimal.valueOf(cellModifiedValue).toPlainString());
									}
									ReportStateManager.getInstance().addReportOperationLog(
											his, i, j, past, current);
									// Summary mode updates the earlier cell's modified value;
									// non-summary mode updates its plain value instead.
									pastCell.setModifiedValue(modifiedValue);
								}
							}else{
								if(pastCell.getValue() instanceof Number){
									pastCellValue = ((Number)pastCell.getValue()).doubleValue();
								}
								if(cellModifiedValue!=pastCellValue){
									String past=null,current=null;
									if(!Double.isNaN(pastCellValue)){
										past=String.valueOf(BigDecimal.valueOf(pastCellValue).toPlainString());
									}
									if(!Double.isNaN(cellModifiedValue)){
										current = String.valueOf(BigDecimal.valueOf(cellModifiedValue).toPlainString());
									}
									ReportStateManager.getInstance().addReportOperationLog(
											his, i, j, past, current);
									
									pastCell.setValue(modifiedValue);
								}
							}
						}
					} else {
						// Non-numeric values are compared with equals against the past list, even
						// in summary mode; an earlier null always counts as a change.
						if(modifiedValue==null) continue;
						CellValue pastCell = getValueAt(i,j,pastCellValues);
						
						if(!modifiedValue.equals(pastCell.getValue())) {
							ReportStateManager.getInstance().addReportOperationLog(
									his, i, j, pastCell.getValue()==null?null:pastCell.getValue().toString(),modifiedValue.toString());
							pastCell.setValue(modifiedValue);
						}
					}
				}
			}
		}
		// Resetting the status to DATA means the original or summary label is logged only on the
		// first save after loading.
		report.getCurrentTemplate().setOpStatus(MetricLibraryData.DataStatus.DATA);
	}
	
	/**
	 * 修改数据的审核状态
	 * @param report 当前报表
	 * @param reportId 报表ID
	 * @param orgId 机构
	 * @param date 时间
	 * @param interval 时期
	 * @param currencyCode 货币
	 * @param currentUserId 当前用户ID
	 * @param mas 存储状态
	 * @param p_summaryFlag 最终/非最终标志
	 */
	private void changeAuditState(ManageReportBO report,String reportId,String orgId, java.util.Date date,String interval,
            String currencyCode,String currentUserId, ManageAuditStatus mas, String p_summaryFlag){
		//保存相应的数据数据审核状态表
		ManageAuditDAO madao = ManageDAOFactory.getManageAuditDAO();
		// An audit record is identified by report, organization, currency, time, interval and
		// summary flag.
		ManageAudit ma = madao.getByInfo(reportId, orgId, currencyCode, date, interval,p_summaryFlag);
		if(ma==null)
		{
		    ma=new ManageAudit();
		    ma.setId(UUIDGenerator.generate());
		    // A new record needs an organization, a date and a currency; without them the save is
		    // refused with an error.
		    if(StringUtil.isNullOrEmpty(orgId) || date==null || StringUtil.isNullOrEmpty(currencyCode)){
				throw new BOFException(ManageReportErrorCode.CAN_NOT_SAVE_STATUS_BECAUSE_REPORT_PARAM_IS_NULL);
			}
		    ma.setReportId(reportId); 
		    ma.setOrganizationId(orgId);
		    ma.setTime(date);
		    ma.setInterval(interval);
		    ma.setCurrencyCode(currencyCode);
		    ma.setUserId(currentUserId);
		    
		    // A new record stores the operation as given, even for a rollback operation.
		    ma.setOperation(mas);
		    ma.setOprateDate(new java.util.Date());
		    ma.setComment("");
		    ma.setSummaryFlag(p_summaryFlag);
		    madao.save(ma);
		}else
		{
		    ma.setUserId(currentUserId);
		    ma.setOprateDate(new java.util.Date());
		    // An existing record moves back one step on rollback: archive rollback returns it to
		    // SAVES and audit rollback to ARCHIVE. Every other operation is stored as given.
		    switch(mas){
	    	case ARCHIVE_BACK:
	    		ma.setOperation(ManageAuditStatus.SAVES); 
		    	break;
		    case AUDIT_BACK:
		    	ma.setOperation(ManageAuditStatus.ARCHIVE);
		    	break;
	    	default: 
	    		ma.setOperation(mas);
		    }
		    madao.update(ma);
		}
		MetricReportOperationType oprt ;
		String op ;
		// Picks the operation type and log label; any status not listed is logged as a save.
		switch(mas)
		{
		case ARCHIVE_BACK:
			oprt =MetricReportOperationType.REPORT_STATE_ARCHIVE_BACK;
			op = "数据归档回退";
			break;
		case AUDIT_BACK:
			oprt =MetricReportOperationType.REPORT_STATE_AUDIT_BACK;
			op = "数据审核回退";
			break;
		case ARCHIVE:
			oprt =MetricReportOperationType.REPORT_STATE_ARCHIVE;
			op = "数据归档";
			break;
		case AUDIT:
			oprt =MetricReportOperationType.REPORT_STATE_AUDIT;
			op = "数据审核";
			break;
		case SAVES:
		default:
			oprt =MetricReportOperationType.REPORT_STATE_SAVE;
			op = "数据保存";
		}
		IUser us = ManageReportModule.getInstance().getStateModule().getCurrentUser();
		IOperationLogModule logModule = ManageReportModule.getInstance().getLogModule();
		// The log uses the state module's current session id rather than the caller's.
		String sessionId = ManageReportModule.getInstance().getStateModule().getSession().getId();
		logModule.addOperationLog(us.getName(), us.getAlias(), op, oprt.getMsg()+"："+reportId, sessionId);
		ReportStateHistory his = ReportStateManager.getInstance().addHistoryLog(report, oprt, oprt.getMsg(),orgId);
		// Cell-level change history is written only for saves and archives.
		if(mas.equals(ManageAuditStatus.SAVES) || mas.equals(ManageAuditStatus.ARCHIVE)){
			saveModifiedValues(report,his);
		}
	}
	
	/**
	 * 保存临时报表数据(不经过审核)
	 * @return
	 * 	true:成功
	 *  false:失败
	 */
	public boolean saveReportDataNoAudit(List<ReportCell> datas,ManageAuditStatus mas,ManageReportBO report){
		// Writes every bound data cell with the given status, with no skipping of unmodified cells
		// and no static-area cells. It then records the audit state directly as AUDIT, whatever
		// mas was. The method returns true unless something throws.
		boolean flag = false;
		ReportTemplateBO template = report.getCurrentTemplate();
		MetricLibraryInfo mli = template.getMetricLibraryInfo();
		Map<String, AttributeWithFieldName> attrCodeAndFieldName = ResourcesUtil.getInstance().getAllMetricLibAttrbute(mli.getId());
        String reportId = report.getId();
        String storageTableName=ManageDAOFactory.getReportMapDAO().getByReportId(reportId).getMapTable();
        if(!StringUtil.isNullOrEmpty(mli.getArchiveSchema())) {
        	storageTableName = mli.getArchiveSchema()+"."+storageTableName;
        }
        StringBuilder suffixBuff = new StringBuilder();
        suffixBuff.append(" where c_reportid = ? and ").append(mli.getMetricField()).append(" = ? and ");
        suffixBuff.append(mli.getOrganizationField()).append(" = ? and ").append(mli.getTimeField()).append(" = ? and ");
        suffixBuff.append(mli.getCurrencyField()).append(" = ? and c_interval = ? and c_flag = ? and data_status = ?");
        String updateSuffix = suffixBuff.toString();
        suffixBuff.setLength(0);
        suffixBuff.append(",c_reportid,").append(mli.getMetricField()).append(',');
        suffixBuff.append(mli.getOrganizationField()).append(',').append(mli.getTimeField()).append(',');
        suffixBuff.append(mli.getCurrencyField()).append(",c_interval,c_flag,data_status) values(?,?,?,?,?,?,?,?,?)");
        String insertSuffix = suffixBuff.toString();
        for(ReportCell cell: datas) {
        	CellAttribute attr = template.gridAttr.get(cell.getRow()).get(cell.getColumn());
        	if(attr!=null && attr.isDataArea() && attr.getCellBinding()!=null) {
        		Object value = cell.getValue();
        		if (value instanceof Number) {
        		double doubleValue = ((Number) value).doubleValue();
        		if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
					value = Double.POSITIVE_INFINITY;
				} else {
					if (attr != null && attr.getFormat() != null) {
	        			DataFormat format = attr.getFormat();
						double scale = format.getScale();
						doubleValue /= scale;
					}
					value = doubleValue;
				}
        		}
        		updateOrInsertCell(value, attr, attrCodeAndFieldName, storageTableName, updateSuffix, insertSuffix, report, mli, mas.name());
        	}
        }
        changeAuditState(report,report.getId(),report.getOrganizationParam(),report.getTimeParam(),report.getIntervalParam(),report.getCurrencyParam(),
	            ManageReportModule.getInstance().getStateModule().getCurrentUser().getId(), ManageAuditStatus.AUDIT,report.getSummaryFlag());
        flag = true;
        return flag;
	}

	/**
	 * 删除已保存的同一报表同一机构同一时间的数据，每次保存用户修改的数据，就先删除这个表中已有的记录
	 * @param storageTableName 存储表名
	 */
	public void deleteOldSavedCell(String storageTableName,ManageReportBO report){
		// The delete key combines organization, time, currency, interval, summary flag and the
		// SAVES status. Only rows that an earlier save wrote under the same report parameters are
		// removed.
		ReportTemplateBO template = report.getCurrentTemplate();
		MetricLibraryInfo mlib = template.getMetricLibraryInfo();
        String orgId = report.getOrganizationParam();
        String interval = report.getIntervalParam();
        String deleteSql = new StringBuilder().
        						append("delete from ").append(storageTableName).
        						append(" where c_reportid = ? and ").
        						append(mlib.getOrganizationField()).append(" = ? ").
        						append(" and ").
        						append(mlib.getTimeField()).append(" = ? and ").
        						append(mlib.getCurrencyField()).append(" = ? and c_interval = ? and c_flag = ? ").
        						append(" and data_status = ? ").
        						toString();

        List<String> orgs = new ArrayList<String>();
	    List<java.sql.Date> dates = new ArrayList<java.sql.Date>();
	    List<String> currencys = new ArrayList<String>();

	    // Time, department and currency headers are collected from the grid as in
	    // removeArchiveData, and the last time header sets the interval.
	    for(List<ICellObject> row: template.grid) {
	    	for(ICellObject obj: row) {
	    		if(obj instanceof ExtendTime) {
	    			ExtendTime date = (ExtendTime)obj;
	    			if(date!=null) {
	    				Calendar cal = Calendar.getInstance();
	    				cal.setTimeInMillis(report.getTimeParam().getTime());

	    				switch(date.getExtendTimeType()) {
	    					case DAY: interval = ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.DAY.name()).getCode();
	    							  cal.set(Calendar.DATE, Integer.parseInt(date.getId()));
	    							  break;
	    					case MONTH: interval = ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.MONTH.name()).getCode();
	    									cal.set(Calendar.DATE, 1);
	    									cal.set(Calendar.MONTH, Integer.parseInt(date.getId())-1);
	    									cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
	    									break;
	    				}
	    				dates.add(new java.sql.Date(cal.getTimeInMillis()));
	    			}
	    		} else if(obj instanceof Department){
	    			orgs.add(obj.getId());
	    		} else if(obj instanceof UserDefinedDepartment){
	                orgs.add(obj.getId());
	            } else if(obj instanceof Currency){
	            	currencys.add(obj.getId());
	            }
	    	}
	    }

		// Report parameters fill in any dimension the grid did not supply. Unlike
		// removeArchiveData, no extra organization code is added.
		if(orgs.size()==0&&orgId!=null) orgs.add(orgId);
		if(dates.size()==0)
			dates.add(report.getTimeParam());
		if(currencys.size()==0)
			currencys.add(report.getCurrencyParam());
	    // One delete runs per organization, date and currency combination, against the archive
	    // data source.
	    for(String org:orgs) {
			for(java.sql.Date date:dates) {
        		for(String currncy:currencys) {
				SQLExecutor.executeUpdatePrepareStatement(mlib.getArchiveDS().getId(),deleteSql,new Object[]{report.getId(),org,date,currncy,interval,report.getSummaryFlag(),ManageAuditStatus.SAVES.name()});
        		}
			}
		}
	}

	/**
	 * Writes a snapshot of the current report. The snapshot flag is stored as data_status, so
	 * snapshot rows stay apart from SAVES and ARCHIVE rows with the same keys. Nothing is deleted
	 * first, and the audit state is not changed.
	 */
	public void saveSnapShotData(String sessionId, String snapShotFlag){
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)
			ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		ReportTemplateBO template = report.getCurrentTemplate();
		MetricLibraryInfo mli = template.getMetricLibraryInfo();
		Map<String, AttributeWithFieldName> attrCodeAndFieldName = ResourcesUtil.getInstance().getAllMetricLibAttrbute(mli.getId());
        String reportId = report.getId();
        String storageTableName=ManageDAOFactory.getReportMapDAO().getByReportId(reportId).getMapTable();
        if(!StringUtil.isNullOrEmpty(mli.getArchiveSchema())) {
        	storageTableName = mli.getArchiveSchema()+"."+storageTableName;
        }
        StringBuilder suffixBuff = new StringBuilder();
        suffixBuff.append(" where c_reportid = ? and ").append(mli.getMetricField()).append(" = ? and ");
        suffixBuff.append(mli.getOrganizationField()).append(" = ? and ").append(mli.getTimeField()).append(" = ? and ");
        suffixBuff.append(mli.getCurrencyField()).append(" = ? and c_interval = ? and c_flag = ? and data_status = ?");
        String updateSuffix = suffixBuff.toString();
        suffixBuff.setLength(0);
        suffixBuff.append(",c_reportid,").append(mli.getMetricField()).append(',');
        suffixBuff.append(mli.getOrganizationField()).append(',').append(mli.getTimeField()).append(',');
        suffixBuff.append(mli.getCurrencyField()).append(",c_interval,c_flag,data_status) values(?,?,?,?,?,?,?,?,?)");
        String insertSuffix = suffixBuff.toString();

        List<ReportCell> datas = template.getCurrentDatas();
        // Data cells are written as in dataSave, but without skipping unmodified cells.
        for(ReportCell cell: datas) {
        	boolean isDouble = false;
        	CellAttribute attr = template.gridAttr.get(cell.getRow()).get(cell.getColumn());
        	if(attr!=null && attr.isDataArea() && attr.getCellBinding()!=null) {
        		Object value = cell.getValue();
        		isDouble=value instanceof Number;
        		if(isDouble){
        			double doubleValue = ((Number)value).doubleValue();
        			if(Double.isInfinite(doubleValue)||Double.isNaN(doubleValue)){
        				value = Double.POSITIVE_INFINITY;
        			} else {
	        			if(attr!=null&&attr.getFormat()!=null) {
		        			DataFormat format = attr.getFormat();
							double scale=format.getScale();
							doubleValue /= scale;
		        		}
						value = doubleValue;
	        		}
        		}
        		updateOrInsertCell(value, attr, attrCodeAndFieldName, storageTableName, updateSuffix, insertSuffix, report, mli, snapShotFlag);
        	}
        }
        // Static-area cells from the rendered workbook are always written here, whereas dataSave
        // writes them only on an archive.
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(template.getReport().getClientId());
		WorkBook book = (WorkBook) sessionIDInfor.getReport();
		int cellCount = book.getCellElementCount();
        for(int i=0;i<cellCount;i++){
            CellElement element = book.getCellElement(i);
            CellAttribute attr = null;
            if(element.getRow() < template.gridAttr.size()){
                List<CellAttribute> rowAttr = template.gridAttr.get(element.getRow());
    			if(element.getColumn() < rowAttr.size()){
    				attr = rowAttr.get(element.getColumn());
            	}else continue;
            }else continue;
            if(attr!=null && attr.isStaticArea() && attr.getCellBinding()!=null) {
        		Object value = element.getValue();
        		boolean isDouble=true;

    			if(attr.getCellBinding().isExtendAttribute()) {
    				ExtendAttribute extAttr = ManageDAOFactory.getExtendAttributeDAO().getByName(attr.getCellBinding().getAttribute(),report.getId());
    				if(extAttr!=null&&extAttr.getType().equals("STRING")) isDouble=false;
    			} else {
    				String attribute = attr.getCellBinding().getAttribute();
    				String type = template.getMetricLibraryData().getValueType(attribute,false);
    				if(!type.equalsIgnoreCase(ValueType.DOUBLE.name())) isDouble=false;
    			}
        		// Numeric and text handling matches dataSave: an empty string becomes positive
        		// infinity, other values are parsed to Double, and text attributes are stored as
        		// their string form.
        		if(isDouble){
        			if("".equals(value)){
	            		value = Double.POSITIVE_INFINITY;
            		} else if (!(value instanceof Double)) {
        				value = new Double(String.valueOf(value));
        			}
            	}else{
            		value = String.valueOf(value);
            	}
        		updateOrInsertCell(value, attr, attrCodeAndFieldName, storageTableName, updateSuffix, insertSuffix, report, mli, snapShotFlag);
        	}
        }
	}

}
