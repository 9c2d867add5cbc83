package com.galtanor.managereport;

import bof.BOFException;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.web.core.SessionIDInfor;
import bof.connectionpool.ConnectionPool;
import bof.managereport.IManageReportModule;
import bof.managereport.IReportCell;
import bof.managereport.ManageReportModule;
import bof.managereport.RuleBean;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.ReportStateHistory;
import bof.managereport.repository.ReportTemplate;
import bof.managereport.repository.UserDefinedDepartment;
import bof.managereport.repository.UserDefinedTime;
import bof.managereport.util.ManageAuditStatus;
import bof.repository.UpgradeHelper;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metricreport.CellAttribute;
import com.galtanor.managereport.metricreport.CellBinding;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricReportDataSave;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.statemanage.ReportStateManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ManageReportService implements IManageReportModule {
	private static final Logger log = Logger.getLogger(ManageReportService.class);

	/**
	 * Creates the archive table for the report, or, if it already exists, only adds columns for
	 * newly added attributes. The table has 8 fixed string key columns followed by one nullable
	 * column per available attribute; e.g. 3 attributes give 11 columns, of which the first 8 form
	 * the primary key.
	 */
	public void createOrUpdateArchiveTable(String clientId,
			MetricLibraryInfo lib, ManageReportBO bo) {
		String tableName = bo.dealWithReportMap(lib, bo.getId());
		if (ResourcesUtil.getInstance().isTableExist(lib.getArchiveDS(),
				lib.getArchiveSchema(), tableName)) {
			alterArchiveTable(clientId, lib, tableName);
			return;
		}
		String metric = lib.getMetricField();
		String currency = lib.getCurrencyField();
		String organization = lib.getOrganizationField();
		String time = lib.getTimeField();

		Attribute[] attributeArray = getAvailableAttributes(clientId);
		final int FIXED_COLUMN_LEN = 8;
		String[] columnName = new String[FIXED_COLUMN_LEN
				+ attributeArray.length];
		String[] primaryKeys;
		ValueType[] types = new ValueType[columnName.length];
		int[] fieldLength = new int[columnName.length];
		boolean[] nullable = new boolean[columnName.length];
		// Only the fixed key columns are set here, so i is always below 8 and every fixed column
		// is non-null.
		for (int i = 0; i < FIXED_COLUMN_LEN; i++) {
			types[i] = ValueType.STRING;
			if (i < 8) {
				nullable[i] = false;
			} else {
				nullable[i] = true;
			}
		}
		for (int i = FIXED_COLUMN_LEN; i < columnName.length; i++) {
			Attribute attr = attributeArray[i - FIXED_COLUMN_LEN];
			String type = attr.getType();
			types[i] = ValueType.valueOf(type);
			nullable[i] = true;
		}
		// Every fixed column is also part of the primary key, in the same order as columnName.
		primaryKeys = new String[FIXED_COLUMN_LEN];
		columnName[0] = "c_reportid";
		primaryKeys[0] = "c_reportid";
		fieldLength[0] = 50;
		columnName[1] = metric;
		primaryKeys[1] = metric;
		fieldLength[1] = 50;
		columnName[2] = time;
		primaryKeys[2] = time;
		fieldLength[2] = 50;
		columnName[3] = organization;
		primaryKeys[3] = organization;
		fieldLength[3] = 50;
		columnName[4] = currency;
		primaryKeys[4] = currency;
		fieldLength[4] = 50;
		columnName[5] = "c_interval";
		primaryKeys[5] = "c_interval";
		fieldLength[5] = 50;
		columnName[6] = "c_flag";
		primaryKeys[6] = "c_flag";
		fieldLength[6] = 50;
		columnName[7] = "data_status";
		primaryKeys[7] = "data_status";
		fieldLength[7] = 50;

		Map<String, AttributeWithFieldName> fields = ResourcesUtil
				.getInstance().getAllMetricLibAttrbute(lib.getId());
		// An attribute not mapped to a fact field uses its id as the column name and its own type;
		// a mapped one uses the mapped field name and, when given, the mapped type upper-cased. A
		// mapped attribute with an empty field name stops table creation.
		for (int i = 0; i < attributeArray.length; i++) {
			AttributeWithFieldName afn = fields.get(attributeArray[i].getId());
			if (afn == null) {
				columnName[i + FIXED_COLUMN_LEN] = attributeArray[i].getId();
				fieldLength[i + FIXED_COLUMN_LEN] = 255;
				String type = attributeArray[i].getType();
				types[i + FIXED_COLUMN_LEN] = ValueType.valueOf(type);

			} else {
				columnName[i + FIXED_COLUMN_LEN] = afn.getFieldName();
				fieldLength[i + FIXED_COLUMN_LEN] = 255;

				if (StringUtil.isNullOrEmpty(columnName[i
						+ FIXED_COLUMN_LEN])) {
					throw new BOFException(
							ManageReportErrorCode.ATTRIBUTE_IN_FACT_FIELD_NAME_IS_NULL);
				}
				String type = afn.getType();
				try {
					// An empty mapped type keeps the type already set from the attribute in the
					// loop above.
					if (!StringUtil.isNullOrEmpty(type))
						types[i + FIXED_COLUMN_LEN] = ValueType
								.valueOf(type.toUpperCase());
				} catch (Exception e) {
					throw new BOFException(
							ManageReportErrorCode.ATTRIBUTE_VALUETYPE_IN_TABLE_IS_ERROR);
				}

			}
		}
		Connection conn = null;
		Statement stat = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(
					lib.getArchiveDS());
			stat = conn.createStatement();
			String sql = UpgradeHelper
					.getCreateSQL(lib.getArchiveDS().getDriverType(),
							lib.getArchiveSchema(), tableName, columnName,
							types, nullable, primaryKeys, fieldLength);
			stat.executeUpdate(sql);
			stat.close();
			// The pending added attributes are cleared only after the create statement succeeds,
			// so a failed create leaves them for the next attempt.
			bo.clearAddedAttributes();
		} catch (Exception e) {
			throw new BOFException(
					ManageReportErrorCode.CREATE_ARCHIVETABLE_ERROR, e);
		} finally {
			closeDBObject(null, stat, conn);
		}
	}

	/**
	 * Adds a nullable column to the archive table for each attribute added in this session whose
	 * column does not exist yet. Returns at once when nothing was added.
	 */
	public void alterArchiveTable(String clientId, MetricLibraryInfo lib,
			String tableName) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		List<Attribute> toAdd = bo.getAddedAttributes();
		if (toAdd.size() == 0)
			return;

		String[] columnName = new String[toAdd.size()];
		ValueType[] columnType = new ValueType[toAdd.size()];

		Map<String, AttributeWithFieldName> fields = ResourcesUtil
				.getInstance().getAllMetricLibAttrbute(lib.getId());
		for (int i = 0; i < toAdd.size(); i++) {
			AttributeWithFieldName afn = fields.get(toAdd.get(i).getId());
			String colName = "";
			if (afn == null) {
				colName = toAdd.get(i).getId();
			} else {
				colName = afn.getFieldName();
				if (StringUtil.isNullOrEmpty(colName)) {
					throw new BOFException(
							ManageReportErrorCode.ATTRIBUTE_IN_FACT_FIELD_NAME_IS_NULL);
				}
			}
			// Columns already present are left as null entries in columnName and are skipped when
			// executing, so a repeated call never adds the same column twice.
			if (!ResourcesUtil.getInstance().isColumnExist(lib.getArchiveDS(),
					lib.getArchiveSchema(), tableName, colName)) {
				columnName[i] = colName;
				if (afn == null) {
					// With no type known for the column, DOUBLE is used.
					if (toAdd.get(i).getType() != null) {
						columnType[i] = ValueType.valueOf(toAdd.get(i).getType());
					} else {
						columnType[i] = ValueType.DOUBLE;
					}
				} else {
					String type = afn.getType();
					if (!StringUtil.isNullOrEmpty(type)) {
						try {
							columnType[i] = ValueType.valueOf(type.toUpperCase());
						} catch (Exception e) {
							throw new BOFException(
									ManageReportErrorCode.ATTRIBUTE_VALUETYPE_IN_TABLE_IS_ERROR);
						}
					} else {
						columnType[i] = ValueType.DOUBLE;
					}
				}
			}
		}

		Connection conn = null;
		Statement stat = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(
					lib.getArchiveDS());
			stat = conn.createStatement();
			// Columns are added one statement at a time; if one fails, earlier ones stay added and
			// the pending list is not cleared.
			for (int i = 0; i < columnName.length; i++) {
				if (!StringUtil.isNullOrEmpty(columnName[i])) {
					String sql = UpgradeHelper
							.getAddColumnSQL(lib.getArchiveDS()
									.getDriverType(), lib.getArchiveSchema(),
									tableName, columnName[i], columnType[i],
									true);
					stat.executeUpdate(sql);
				}
			}
			stat.close();
			bo.clearAddedAttributes();
		} catch (Exception e) {
			throw new BOFException(
					ManageReportErrorCode.CREATE_ARCHIVETABLE_ERROR, e);
		} finally {
			closeDBObject(null, stat, conn);
		}
	}

	/**
	 * Closes in order result set, statement, connection; each step swallows its own SQLException
	 * so a failure in one never stops the later closes. A connection left in manual-commit mode is
	 * committed and reset to auto-commit before close, so pending work is kept and the pooled
	 * connection returns in auto-commit mode.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {

		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {

		}
		try {
			try {
				if (dbConn != null && dbConn.getMetaData().supportsTransactions()) {
					if (!dbConn.getAutoCommit()) {
						dbConn.commit();
					}
					dbConn.setAutoCommit(true);
				}
			} catch (SQLException e) {

			}
		} finally {
			try {
				if (dbConn != null) {
					dbConn.close();
				}
			} catch (SQLException e) {

			}
		}
	}

	public List<UserDefinedDepartment> getReportUserDefinedDepartments(
			String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportUserDefinedDepartments();
	}

	public List<UserDefinedTime> getReportUserDefinedTime(String clientId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportUserDefinedTime();
	}

	public UserDefinedDepartment createUserDefinedDepartment(String clientId,
			String name, String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createUserDefinedDepartment(name, alias, desc);
	}

	public UserDefinedTime createUserDefinedTime(String clientId, String name,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createUserDefinedTime(name, alias, desc);
	}

	public void updateUserDefinedDepartment(String clientId, String id,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateUserDefinedDepartment(id, alias, desc);
	}

	public void updateUserDefinedTime(String clientId, String id,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateUserDefinedTime(id, alias, desc);
	}

	public void deleteUserDefinedDepartment(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteUserDefinedDepartment(id);
	}

	public void deleteUserDefinedTime(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteUserDefinedTime(id);
	}

	public List<ExtendMetric> getReportExtMetric(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportExtMetric(id);
	}

	public List<ExtendAttribute> getReportExtAttribute(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.getReportExtAttribute(id);
	}

	public ExtendMetric createExtendMetric(String clientId, String name,
			String alias, String desc, String parentMetricId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createExtendMetric(name, alias, desc, parentMetricId);
	}

	public void updateExtendMetric(String clientId, String extMetricId,
			String alias, String desc) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateExtendMetric(extMetricId, alias, desc);
	}

	public void deleteExtendMetric(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteExtendMetric(id);
	}

	public ExtendAttribute createExtendAttribute(String clientId, String name,
			String alias, String desc, String type, String parentAttrId) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		return bo.createExtendAttribute(name, alias, desc, type, parentAttrId);
	}

	public void updateExtendAttribute(String clientId, String extAttrId,
			String alias, String desc, String type) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.updateExtendAttribute(extAttrId, alias, desc, type);
	}

	public void deleteExtendAttribute(String clientId, String id) {
		ManageReportBO bo = getReportBOFromSessionByClientId(clientId);
		bo.deleteExtendAttribute(id);
	}

	public List<MetricLibraryInfo> findAllMetricLibrary() {
		return ManageDAOFactory.getMetricLibraryInfoDAO().findAll();
	}

	/**
	 * For ARCHIVE the data is first saved with SAVES status and the flag false, then saved again
	 * with the archive status; the order of these two calls is kept as is.
	 */
	public void saveReportData(String type, String sessionId) {
		if (ManageAuditStatus.valueOf(type) == ManageAuditStatus.ARCHIVE)
			MetricReportDataSave.getInstance().dataSave(
					ManageAuditStatus.SAVES, sessionId, false);
		MetricReportDataSave.getInstance().dataSave(
				ManageAuditStatus.valueOf(type), sessionId, true);
		// 保存填报信息
		MetricReportDataSave.getInstance().saveRepInfo(sessionId);
	}

	public int rewriteData(String sessionId) {
		return MetricReportDataSave.getInstance().rewriteData(sessionId);
	}

	public void changeReportState(String type, String sessionId) {
		MetricReportDataSave.getInstance().changeState(sessionId,
				ManageAuditStatus.valueOf(type));
	}

	public void changeReportStateByOrgcode(String type, String orgCode,
			String sessionId) {
		MetricReportDataSave.getInstance().changeState(
				ManageAuditStatus.valueOf(type), orgCode, sessionId);
	}

	/**
	 * Same as changeReportStateByOrgcode, but also passes summaryFlag through to the state change.
	 */
	public void changeReportStateByOrgcode2(String type, String orgCode,
			String sessionId, String summaryFlag) {
		MetricReportDataSave.getInstance().changeState(
				ManageAuditStatus.valueOf(type), orgCode, sessionId, summaryFlag);
	}

	public List<ReportStateHistory> getReportStateHistory(String sessionId) {
		return ReportStateManager.getInstance()
				.getCurrentReportStatesByReportId(sessionId);
	}

	/**
	 * Returns null when the report has no time parameter, since the audit record lookup needs that
	 * date.
	 */
	public ManageAudit getReportCurrentState(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		if (reportDateTime != null) {
			return ManageDAOFactory.getManageAuditDAO().getByInfo(
					report.getId(), report.getOrganizationParam(),
					report.getCurrencyParam(), reportDateTime,
					report.getIntervalParam(), report.getSummaryFlag());
		} else
			return null;
	}

	public ReportTemplate getReportTemplateByID(String templateId) {
		return ManageDAOFactory.getReportTemplateDAO()
				.getReportTemplateByID(templateId);
	}

	public List<ManageAudit> getReportAuditByOrgIds(List<String> orgIds,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		return ManageDAOFactory.getManageAuditDAO().getByOrgIds(orgIds,
				report.getCurrencyParam(), reportDateTime,
				report.getIntervalParam(), report.getId(),
				report.getSummaryFlag());
	}

	public List<ManageAudit> getDefaultReportAuditByOrgIds(List<String> orgIds,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		return ManageDAOFactory.getManageAuditDAO().getDefaultByOrgIds(orgIds,
				report.getCurrencyParam(), reportDateTime,
				report.getIntervalParam(), report.getId());
	}

	public List<ManageAudit> getCustomReportAuditByOrgIds(List<String> orgIds,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		Date reportDateTime = report.getTimeParam();
		return ManageDAOFactory.getManageAuditDAO().getCustomByOrgIds(orgIds,
				report.getCurrencyParam(), reportDateTime,
				report.getIntervalParam(), report.getId());
	}

	/**
	 * The current date is formatted and parsed again to drop the time of day, so templates are
	 * matched on the date alone. Any failure, including a missing session mapping, yields false.
	 */
	public boolean isTemplateValidate(String clientId) {

		Date date = new Date();
		try {
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
			String d = dataFormat.format(date);
			date = dataFormat.parse(d);

			MappingReportIdAndReportBO mrr = (MappingReportIdAndReportBO) ManageReportModule
					.getInstance().getStateModule()
					.getSessionAttribute(clientId);
			if (mrr == null)
				return false;
			String reportId = mrr.getReportId();
			List<ReportTemplate> currentTemplates = new ArrayList<ReportTemplate>();
			currentTemplates = ManageDAOFactory.getReportTemplateDAO()
					.getCurrentTemplates(reportId, date);
			if (currentTemplates.size() != 0) {

				return true;
			} else
				return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}

	}

	public List verifyReport(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		List list = report.getCurrentTemplate().verifyReport();
		RuleBOComparator comparator = new RuleBOComparator();
		Collections.sort(list, comparator);
		return list;
	}

	public List<RuleBean> getCalRule(List<List<Integer>> ruleCoordinates,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getCalcRules(ruleCoordinates);
	}

	/**
	 * Returns the formula text without its first character, or an empty string when the session is
	 * unknown or the cell holds no formula.
	 */
	public String getFormulaContent(int col, int row, String sessionId) {
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap
				.get(sessionId);
		if (sessionIDInfor != null) {
			WorkBook book = (WorkBook) sessionIDInfor.getExecutedReport();
			CellElement cellElement = book.getCellElement(col, row);
			if (cellElement.getValue() instanceof Formula) {
				return ((Formula) cellElement.getValue()).getContent()
						.substring(1);
			}
		}
		return "";
	}

	public ArrayList<ArrayList> getCellOriginalData(
			List<List<Integer>> ruleCoordinates, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getOriginalData(ruleCoordinates);
	}

	/**
	 * Temporarily switches the report to the given sub-organizations and the "default" summary
	 * flag; the finally block restores both even if fetching fails, so the session report is not
	 * left changed. Each coordinate is given as [col, row].
	 */
	public List<List<Object>> getSubOrganizationsDetailData(
			List<List<Integer>> coordinates, List<String> orgList,
			String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		List<String> oldList = report.getSubOrganizations();
		String oldSummaryFlag = report.getSummaryFlag();
		try {
			report.setSubOrganizations(orgList);
			report.setSummaryFlag("default");
			List<List<Object>> ret = new ArrayList<List<Object>>();

			for (int i = 0; i < coordinates.size(); i++) {
				List<Integer> cr = coordinates.get(i);
				int col = cr.get(0).intValue();
				int row = cr.get(1).intValue();

				List<Object> values = new ArrayList<Object>();
				for (ReportCell cell : template.getSubOrganizationsDetailData(
						row, col)) {
					values.add(cell.getDisplayValue());
				}
				ret.add(values);
			}
			return ret;
		} finally {
			report.setSubOrganizations(oldList);
			report.setSummaryFlag(oldSummaryFlag);
		}
	}

	/**
	 * For each [col, row] coordinate returns two strings, metric "id name" then attribute "id
	 * name"; either is empty when the cell has no binding or the id is not found.
	 */
	public List<List<String>> getCellAttributeInfo(
			List<List<Integer>> coordinates, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();

		List<List<String>> ret = new ArrayList<List<String>>();
		for (int i = 0; i < coordinates.size(); i++) {
			List<Integer> cr = coordinates.get(i);
			int col = cr.get(0).intValue();
			int row = cr.get(1).intValue();
			List<String> desc = new ArrayList<String>();
			String metricDesc = "";
			String attrDesc = "";

			// gridAttr is indexed row first, then column.
			CellAttribute attr = template.gridAttr.get(row).get(col);
			if (attr != null) {
				CellBinding binding = attr.getCellBinding();
				if (binding != null) {
					String metricId = binding.getMetric();
					Metric met = template.getMetricById(metricId);
					if (met != null) {
						metricDesc = metricId + " " + met.getName();
					}

					String attrId = binding.getAttribute();
					Attribute attribute = template.getAttributeById(attrId);
					if (attribute != null) {
						attrDesc = attrId + " " + attribute.getName();
					}
				}
			}
			desc.add(metricDesc);
			desc.add(attrDesc);
			ret.add(desc);
		}

		return ret;
	}

	public List<? extends IReportCell> getData(String sessionId) {
		return getDataReportCell(sessionId, false);
	}

	/**
	 * Data is always read with the "default" audit state and snapshot flag. The get-data flag and
	 * the audit are set only for this call and reset in finally, so they do not leak into later
	 * calls on the same session report. The isReportcell parameter is not used here.
	 */
	public List<ReportCell> getDataReportCell(String sessionId, boolean isReportcell) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();

		ManageAudit audit = ManageDAOFactory.getManageAuditDAO().getByInfo(
				report.getId(), report.getOrganizationParam(),
				report.getCurrencyParam(), report.getTimeParam(),
				report.getIntervalParam(), "default");
		report.setManageAudit(audit);
		template.getMetricLibraryData().setGetDatasFlag(true);
		report.setSnapShotFlag("default");
		try {
			return template.getData();
		} catch (BOFException e) {
			throw e;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
			report.setManageAudit(null);
		}
	}

}
