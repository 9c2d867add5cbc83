/*
 * Resolves and caches the value of every cell in one report template, keeping a grid of CellValue
 * entries that each hold a computed value, a user-edited value and report-info text.
 * initGridBinding first gives each grid cell a binding (metric, attribute, department, currency,
 * date) found by scanning up its column and left along its row. The getDatas and getCurrentDatas
 * passes then read each data-area cell through getDataWithBinding and getDataInCurrentLibData.
 * Those try, in order, the edited value, the cached value, the archive table, and then a
 * calculation rule or the metric database; the results go to the report engine's sheet executer
 * for formulas and dynamic-dimension rows. Lookups for another department, currency or date switch
 * the shared report parameters, run on a fresh instance that shares the same cell grid, and
 * restore the parameters in a finally block. A per-instance map of running (metric, attribute)
 * pairs turns recursive rule evaluation into a circular-reference error.
 */
package com.galtanor.managereport.metricreport;

import bof.BOFException;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.AccountFormat;
import bof.complexreport.report.cellElement.CellExpandAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.DynamicDimObserver;
import bof.complexreport.report.core.ExWorkSheet;
import bof.complexreport.report.core.SheetExecuter;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.web.core.SessionIDInfor;
import bof.connectionpool.ConnectionPool;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ExtendMetric;
import bof.managereport.repository.ManageAudit;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.util.ManageAuditStatus;
import bof.user.IDepartment;
import bof.usermanager.IUserManagerModule;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.AttributeWithFieldName;
import com.galtanor.managereport.ReportCellData;
import com.galtanor.managereport.ResourcesUtil;
import com.galtanor.managereport.definedformat.AbstractDefinedFormat;
import com.galtanor.managereport.extendmetric.ClientUserDefinedDepartment;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Compo;
import com.galtanor.managereport.metric.Currency;
import com.galtanor.managereport.metric.Department;
import com.galtanor.managereport.metric.DynamicDim;
import com.galtanor.managereport.metric.ExtendTime;
import com.galtanor.managereport.metric.ICellObject;
import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.ReportProperty;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;
import com.galtanor.managereport.rule.RuleBO;
import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.RuleMatcher;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MetricLibraryData {
	/**
	 * Only stored by setDataStatus and returned by getDataStatus; no method here branches on it.
	 */
	public enum DataStatus {
		DATA, ORIGINAL_DATA, SUMMARY
	}

	/**
	 * Shared by all instances: each constructor call, including the throwaway instances built in
	 * getDataWithBinding and getDataInBinding, takes the current value and bumps it by one, so the
	 * first instance gets id 0.
	 */
	private static int				nextId				= 0;
	private int						id					= nextId++;

	//仅显示，未跟保存的数据打交道
	private DecimalFormat			defaultFormat		= new DecimalFormat("#,##0.00");
	/**
	 * Source of the binding grid (grid, gridAttr) and of the report whose organization, currency,
	 * time and interval parameters drive every lookup; those parameters are switched temporarily
	 * during cross-binding lookups.
	 */
	private ReportTemplateBO		template;
	public MetricLibraryInfo		info;
	private String					metricLibSchemaPrefix;
	/**
	 * Concatenated directly in front of the mapped table name in the archive SQL, so it must
	 * already end with whatever separator the schema name needs.
	 */
	private String					archiveLibSchema;
	private DataStatus				dataStatus;
	/**
	 * Reset to false by clearModified and clearAllData whenever they meet at least one non-null
	 * cell, so the next read reloads the report-info values.
	 */
	private boolean					repInfoInited;											// 延迟加载：首次读取报表信息时，cellValues中单元格的repInfoData和repInfoKey才会被赋值
	/**
	 * Indexed as [row][column] in template grid coordinates; getCellValueAt grows it on demand.
	 * Double.NaN marks "no value yet". Instances created for cross-binding lookups are handed this
	 * same list object, so values they compute are cached here too.
	 */
	private List<List<CellValue>>	cellValues			= new ArrayList<List<CellValue>>();

	/**
	 * Only exposed through its getter and setter; nothing in this class reads or fills it.
	 */
	private List<List<CellValue>>	pastCellValues		= new ArrayList<List<CellValue>>();

	public List<List<CellValue>> getSummaryCellValues() {
		return summaryCellValues;
	}

	public void setSummaryCellValues(List<List<CellValue>> summaryCellValues) {
		this.summaryCellValues = summaryCellValues;
	}

	public List<List<CellValue>> getPastCellValues() {
		return pastCellValues;
	}

	public void setPastCellValues(List<List<CellValue>> pastCellValues) {
		this.pastCellValues = pastCellValues;
	}

	/**
	 * Like pastCellValues, only held for callers through the accessors.
	 */
	private List<List<CellValue>>	summaryCellValues	= new ArrayList<List<CellValue>>();
	private final static Logger		log					= Logger.getLogger(MetricLibraryData.class);
	/**
	 * Created on first use by getMatcher, keyed by the template id.
	 */
	private RuleMatcher				matcher;
	/**
	 * Exposed through getExecutor; rule evaluation inside this class builds a new RuleExecutor per
	 * run instead of using this one.
	 */
	private RuleExecutor			executor;
	/**
	 * Collects every metric requested through getDataInCurrentLibData while isGetDatasFlag is
	 * true; it is never cleared here, so it grows across calls.
	 */
	private Set<String>				metrics				= new HashSet<String>();
	/**
	 * Filled on every getDataInCurrentLibData call and cleared at the start of getRuleMetric, so
	 * after that call it lists the metrics one rule touched.
	 */
	private Set<String>				ruleMetrics			= new HashSet<String>();

	// <metric, <attribute, index>>
	private Map<String, Map<String, Integer>>	executingMetricAttribute	= new HashMap<String, Map<String, Integer>>();
	/**
	 * Incremented each time a rule starts; the start value is stored in executingMetricAttribute.
	 * If a pair is requested again while its entry exists, a stored value equal to this counter
	 * means no other rule started since, so the rule is skipped (the pair falls back to DB or
	 * NaN); otherwise it is a cycle. Example: A starts as 1, A's rule asks for B which starts as
	 * 2, B's rule asks for A: 1 != 2, so CALCULATE_RULE_CIRCLE_REF is thrown. The counter is never
	 * decremented.
	 */
	private int									executingMetricAttributeCount = 0;
	/**
	 * Holds the format of the first data cell with a format that getDataInCurrentLibData reads by
	 * position; later cells do not replace it, only setDataFormat does.
	 */
	private DataFormat							dataFormat				= null;
	/**
	 * Rebuilt from scratch on each autoExtendGrid run, in the order the dynamic-dimension cells
	 * are met.
	 */
	private List<DynamicDim>					dynamicDims;
	/**
	 * When true, getDataInCurrentLibData records each requested metric in the metrics set.
	 */
	private boolean isGetDatasFlag=false;
	
	
	public boolean isGetDatasFlag() {
		return isGetDatasFlag;
	}

	public void setGetDatasFlag(boolean isGetDatasFlag) {
		this.isGetDatasFlag = isGetDatasFlag;
	}

	/**
	 * Takes the library info and both schema prefixes from the template once; no database work
	 * happens here.
	 */
	public MetricLibraryData(ReportTemplateBO template) {
		this.template = template;
		info = template.getMetricLibraryInfo();
		metricLibSchemaPrefix = info.getMetricLibSchemaPrefix();
		executor = new RuleExecutor(this, template);
		archiveLibSchema = info.getArchiveLibSchemaPrefix();
	}

	/**
	 * Loads the stored report-info key/value pairs for the report's current id, interval,
	 * organization, time, currency and snapshot flag, and attaches them to the cells whose
	 * template object is a ReportInfo. If several rows share a key, the last one read wins.
	 */
	private void initRepInfoData() {
		if (repInfoInited)
			return;

		String selectSql = "select c_key, c_alias, c_value from tr_reportinfo where c_reportid = ? and c_interval = ? and c_organization = ? and c_time = ? and c_currency = ? and c_flag = ?";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Report-info rows live in the connection pool named "res", not in the metric
			// library's data source.
			conn = ConnectionPool.getInstance().getConnection("res");

			ps = JdbcUtil.prepareStatement(conn, selectSql);

			ps.setString(1, template.getReport().getId());
			ps.setString(2, template.getReport().getIntervalParam());
			ps.setString(3, template.getReport().getOrganizationParam());
			// A report without a time parameter binds SQL NULL, which an equality comparison does
			// not match, so no rows come back.
			ps.setDate(4, (template.getReport().getTimeParam() == null ? null : new java.sql.Date(template.getReport().getTimeParam().getTime())));
			ps.setString(5, template.getReport().getCurrencyParam());
			ps.setString(6, template.getReport().getSnapShotFlag());

			rs = ps.executeQuery();

			Map<String, String> values = new HashMap<String, String>();
			while (rs.next())
				values.put(rs.getString("c_key"), rs.getString("c_value"));

			// getCellValueAt grows cellValues as needed; a ReportInfo cell with no stored row
			// still gets its key, with null data.
			for (int i = 0; i < template.grid.size(); i++) {
				List<ICellObject> row = template.grid.get(i);
				for (int j = 0; j < row.size(); j++) {
					ICellObject cell = row.get(j);
					if (cell instanceof ReportInfo) {
						CellValue value = getCellValueAt(i, j);
						value.setRepInfoKey(cell.getId());
						value.setRepInfoData(values.get(cell.getId()));
					}
				}

			}

			// Set only after every cell is filled; if anything throws, the flag stays false and
			// the next read retries the whole load.
			repInfoInited = true;
		}
		catch (Exception e) {
			// Any failure, SQL or otherwise, surfaces as GET_REPORT_INFO_ERROR with the cause
			// attached.
			throw new BOFException(ManageReportErrorCode.GET_REPORT_INFO_ERROR, e);
		}
		finally {
			// Resources close in reverse order of opening, and close failures are swallowed so
			// they cannot replace an exception already thrown.
			try {
				if (rs != null)
					rs.close();
			}
			catch (SQLException e) {
			}
			try {
				if (ps != null)
					ps.close();
			}
			catch (SQLException e) {
			}
			try {
				if (conn != null)
					conn.close();
			}
			catch (SQLException e) {
			}
		}
	}

	/**
	 * Triggers the lazy load first. getCellValueAt creates a missing cell, so a position without
	 * report info yields null data rather than an error.
	 */
	public String getRepInfoData(int row, int column) {
		initRepInfoData();
		CellValue val = getCellValueAt(row, column);
		if (val != null)
			return val.getRepInfoData();
		else
			return null;
	}

	/**
	 * Returns every cell with a report-info key in row-major order, including keys written by
	 * updateRepInfopositionValue; cells with a key but no stored value are included with a null
	 * value.
	 */
	public List<ReportInfoCell> getRepInfoDatas() {
		initRepInfoData();
		List<ReportInfoCell> result = new ArrayList<ReportInfoCell>();
		for (int i = 0; i < cellValues.size(); i++) {
			List<CellValue> row = cellValues.get(i);
			if (row != null) {
				for (int j = 0; j < row.size(); j++) {
					CellValue value = row.get(j);
					if (value != null) {
						if (value.getRepInfoKey() != null) {
							ReportInfoCell cell = new ReportInfoCell();
							cell.setRow(i);
							cell.setColumn(j);
							cell.setKey(value.getRepInfoKey());
							cell.setValue(value.getRepInfoData());
							result.add(cell);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * 设置每一个单元格的绑定，其中包括： 指标、属性、机构、时间、货币。其中货币的默认值为：空，除非明确设定货币绑定。
	 */
	public void initGridBinding() {

		// The flag lives on the template, so bindings are computed once per template and shared by
		// every instance built on it, including the temporary ones.
		if (template.bindingInited)
			return;

		// For each cell, each dimension takes the first matching object met, first walking up the
		// same column from the cell itself, then left along its own row. Column hits therefore win
		// over row hits. Example: cell (3,2) with a Metric at (0,2) and an Attribute at (3,0) is
		// bound to that metric and attribute.
		for (int i = 0; i < template.grid.size(); i++) {
			List<ICellObject> row = template.grid.get(i);
			for (int j = 0; j < row.size(); j++) {
				String metric = null;
				String attribute = null;
				boolean extendMetric = false;
				boolean extendAttribute = false;
				String dept = null;
				String currency = null;
				ExtendTime date = null;

				// Rows shorter than column j are skipped, so ragged rows above do not stop the
				// upward search.
				for (int z = i; z >= 0; z--) {
					List<ICellObject> tmpRow = template.grid.get(z);
					if (tmpRow.size() > j) {
						ICellObject tmpObj = tmpRow.get(j);
						if (tmpObj != null) {
							// A Compo can fill several dimensions at once; its plain metric is
							// checked before its extended metric, and the extend flag follows
							// whichever one was used.
							if (metric == null) {
								if (tmpObj instanceof Metric) {
									metric = tmpObj.getId();
								} else if (tmpObj instanceof ExtendMetric) {
									metric = tmpObj.getId();
									extendMetric = true;
								} else if (tmpObj instanceof Compo) {
									Compo compo = (Compo) tmpObj;
									if (compo.getMetric() != null) {
										metric = compo.getMetric().getId();
										extendMetric = false;
									} else if (compo.getExtendMetric() != null) {
										metric = compo.getExtendMetric().getId();
										extendMetric = true;
									}
								}
							}

							if (attribute == null) {
								if (tmpObj instanceof Attribute) {
									attribute = tmpObj.getId();
								} else if (tmpObj instanceof ExtendAttribute) {
									attribute = tmpObj.getId();
									extendAttribute = true;
								} else if (tmpObj instanceof Compo) {
									Compo compo = (Compo) tmpObj;
									if (compo.getAttribute() != null) {
										attribute = compo.getAttribute().getId();
										extendAttribute = false;
									} else if (compo.getExtendAttribute() != null) {
										attribute = compo.getExtendAttribute().getId();
										extendAttribute = true;
									}
								}
							}

							// ClientUserDefinedDepartment counts as a department just like
							// Department; the binding keeps only its id.
							if (dept == null) {
								if (tmpObj instanceof Department) {
									dept = tmpObj.getId();
								} else if (tmpObj instanceof ClientUserDefinedDepartment) {
									dept = tmpObj.getId();
								} else if (tmpObj instanceof Compo && ((Compo) tmpObj).getDepartment() != null) {
									dept = ((Compo) tmpObj).getDepartment().getId();
								}
							}

							if (currency == null) {
								if (tmpObj instanceof Currency) {
									currency = tmpObj.getId();
								} else if (tmpObj instanceof Compo && ((Compo) tmpObj).getCurrency() != null) {
									currency = ((Compo) tmpObj).getCurrency().getId();
								}
							}

							if (date == null) {
								if (tmpObj instanceof ExtendTime) {
									date = (ExtendTime) tmpObj;
								} else if (tmpObj instanceof Compo && ((Compo) tmpObj).getExtendTime() != null) {
									date = ((Compo) tmpObj).getExtendTime();
								}
							}
						}
					}
				}

				// The same rules applied along the row; the cell itself is checked again here but
				// cannot change anything already filled.
				for (int z = j; z >= 0; z--) {
					ICellObject tmpObj = row.get(z);
					if (tmpObj != null) {
						if (metric == null) {
							if (tmpObj instanceof Metric) {
								metric = tmpObj.getId();
							} else if (tmpObj instanceof ExtendMetric) {
								metric = tmpObj.getId();
								extendMetric = true;
							} else if (tmpObj instanceof Compo) {
								Compo compo = (Compo) tmpObj;
								if (compo.getMetric() != null) {
									metric = compo.getMetric().getId();
									extendMetric = false;
								} else if (compo.getExtendMetric() != null) {
									metric = compo.getExtendMetric().getId();
									extendMetric = true;
								}
							}
						}

						if (attribute == null) {
							if (tmpObj instanceof Attribute) {
								attribute = tmpObj.getId();
							} else if (tmpObj instanceof ExtendAttribute) {
								attribute = tmpObj.getId();
								extendAttribute = true;
							} else if (tmpObj instanceof Compo) {
								Compo compo = (Compo) tmpObj;
								if (compo.getAttribute() != null) {
									attribute = compo.getAttribute().getId();
									extendAttribute = false;
								} else if (compo.getExtendAttribute() != null) {
									attribute = compo.getExtendAttribute().getId();
									extendAttribute = true;
								}
							}
						}

						if (dept == null) {
							if (tmpObj instanceof Department) {
								dept = tmpObj.getId();
							} else if (tmpObj instanceof ClientUserDefinedDepartment) {
								dept = tmpObj.getId();
							} else if (tmpObj instanceof Compo && ((Compo) tmpObj).getDepartment() != null) {
								dept = ((Compo) tmpObj).getDepartment().getId();
							}
						}

						if (currency == null) {
							if (tmpObj instanceof Currency) {
								currency = tmpObj.getId();
							} else if (tmpObj instanceof Compo && ((Compo) tmpObj).getCurrency() != null) {
								currency = ((Compo) tmpObj).getCurrency().getId();
							}
						}

						if (date == null) {
							if (tmpObj instanceof ExtendTime) {
								date = (ExtendTime) tmpObj;
							} else if (tmpObj instanceof Compo && ((Compo) tmpObj).getExtendTime() != null) {
								date = ((Compo) tmpObj).getExtendTime();
							}
						}
					}
				}

				// The report-wide property supplies defaults for metric, attribute, department and
				// currency only; a cell with no ExtendTime in its column or row keeps a null date.
				ReportProperty prop = template.getReport().getReportProperty();
				if (prop != null) {
					if (metric == null) {
						metric = prop.getMetric();
					}

					if (attribute == null) {
						attribute = prop.getAttribute();
					}

					if (dept == null) {
						dept = prop.getDepartment();
					}

					if (currency == null) {
						currency = prop.getCurrency();
					}
				}

				// gridAttr must have the same shape as grid. A missing attribute is created here,
				// so after this loop every grid cell has a binding, even one whose fields are all
				// null.
				CellAttribute attr = template.gridAttr.get(i).get(j);
				if (attr == null) {
					attr = new CellAttribute();
					template.gridAttr.get(i).set(j, attr);
				}

				attr.setCellBinding(new CellBinding(metric, attribute, extendMetric, extendAttribute, dept, currency, date));
			}
		}

		template.bindingInited = true;
	}

	/**
	 * Same as the four-argument form with no external value grid, so matches are resolved through
	 * the library data.
	 */
	public Object getData(String metricValue, String attributeValue, boolean useOriginalData) {
		return getData(metricValue, attributeValue, useOriginalData, null);
	}

	/**
	 * Finds a cell bound to the given metric and attribute under the report's current parameters.
	 * metricValue and attributeValue must be non-null, since equals is called on them.
	 */
	public Object getData(String metricValue, String attributeValue, boolean useOriginalData, List<List<CellValue>> cellDatas) {
		initGridBinding();

		// Without a report time parameter the calendar keeps the current clock time, which DAY and
		// MONTH cells are then compared against.
		Calendar cal = Calendar.getInstance();
		if (template.getReport().getTimeParam() != null)
			cal.setTimeInMillis(template.getReport().getTimeParam().getTime());

		// 找到了匹配的绑定，但不在数据区域内
		boolean foundAllMatch = false;

		for (int i = 0; i < template.gridAttr.size(); i++) {
			List<CellAttribute> row = template.gridAttr.get(i);
			for (int j = 0; j < row.size(); j++) {
				CellAttribute attr = row.get(j);
				if (attr != null) {
					CellBinding binding = attr.getCellBinding();
					if (binding != null) {
						String metric = binding.getMetric();
						String attribute = binding.getAttribute();
						String dept = binding.getDept();
						String currency = binding.getCurrency();
						ExtendTime date = binding.getDate();

						boolean extendMetric = binding.isExtendMetric();
						boolean extendAttribute = binding.isExtendAttribute();

						if (metricValue.equals(metric) && attributeValue.equals(attribute)) {
							// A cell with no department matches only while the department
							// parameter has not been switched by a cross-binding lookup; a cell
							// with a department matches only the current organization parameter.
							// Currency follows the same rule on the next line.
							if ((!template.getReport().tempChangeDeptParam && dept == null) || (dept != null && dept.equals(template.getReport().getOrganizationParam()))) {

								if ((!template.getReport().tempChangeCurrencyParam && currency == null) || (currency != null && currency.equals(template.getReport().getCurrencyParam()))) {
									// A cell without a date matches only while the date parameter
									// is unswitched. DAY compares the report's day of month with
									// the id; MONTH compares the zero-based calendar month with id
									// minus one, so id "3" matches March (Calendar.MONTH 2). Other
									// types keep false, so YEAR cells never match here.
									boolean dateMatched = !template.getReport().tempChangeDateParam && date == null;
									if (date != null) {
										switch (date.getExtendTimeType()) {
										case DAY:
											dateMatched = cal.get(Calendar.DAY_OF_MONTH) == Integer.parseInt(date.getId());
											break;

										case MONTH:
											dateMatched = cal.get(Calendar.MONTH) == Integer.parseInt(date.getId()) - 1;
											break;

										default:
											break;
										}
									}

									if (dateMatched) {
										if (attr.isDataArea()) {
											// With an external grid, its edited value wins unless
											// it is NaN or null, in which case its computed value
											// is returned; that grid must contain a non-null entry
											// at this position.
											if (cellDatas != null) {
												CellValue cellValue = cellDatas.get(i).get(j);
												Object modifiedValue = cellValue.getModifiedValue();
												if (modifiedValue instanceof Number) {
													if (!Double.isNaN(((Number) modifiedValue).doubleValue()))
														return modifiedValue;
													else
														return cellValue.getValue();
												} else {
													if (modifiedValue != null)
														return modifiedValue;
													else
														return cellValue.getValue();
												}
											}

											return getDataWithBinding(useOriginalData, i, j, metric, attribute, extendMetric, extendAttribute, dept, currency, date);
										}

										// A matching cell outside the data area only marks the
										// flag; scanning goes on, so a later data-area match is
										// still returned.
										foundAllMatch = true;
									}
								}
							}
						}
					}
				}
			}
		}

		// A match that exists only outside the data area yields NaN instead of a plain library
		// lookup.
		if (foundAllMatch)
			return Double.NaN;

		// No bound cell matched, so the pair is read by metric and attribute alone, not tied to a
		// position and treated as non-extended.
		return getDataInCurrentLibData(-1, -1, metricValue, attributeValue, false, false, useOriginalData);
	}

	/**
	 * Resolves one value. With a position, a usable edited value is returned as is; otherwise the
	 * cached value is used if it is not NaN. A NaN falls through to the archive (unless
	 * useOriginalData), then, for non-snapshot and non-audited reports, to a calculation rule or
	 * the metric database. Positional results are rounded and cached back into the cell.
	 */
	public Object getDataInCurrentLibData(int row, int column, String metric, String attribute, boolean extendMetric, boolean extendAttribute, boolean useOriginalData) {

		// Without a position the value starts as NaN, so the lookup goes straight to the archive
		// and rule path and nothing is cached.
		Object value = Double.NaN;

		CellValue cell = null;
		
		if(isGetDatasFlag())
		{
			metrics.add(metric);
		}
		
		// 记录所有规则中使用的指标
		ruleMetrics.add(metric);
		
		// Both indexes must then be valid: the test uses or, so one of them being -1 is not enough
		// to skip the positional branch.
		if (row != -1 || column != -1) {

			CellAttribute cellAttr = template.gridAttr.get(row).get(column);
			// Cells outside the data area give NaN without creating or touching a CellValue.
			if (cellAttr == null || !cellAttr.isDataArea())
				return Double.NaN;

			cell = getCellValueAt(row, column);

			CellAttribute attr = template.gridAttr.get(row).get(column);
			if (attr != null) {
				DataFormat format = attr.getFormat();
				if (format != null) {
					if (dataFormat == null) {
						dataFormat = format;
					}
				}
			}

			// An edited value wins when it is a non-NaN Double or any other non-null object; it is
			// returned without rounding and without being cached.
			Object modifiedValue = cell.getModifiedValue();
			// 如果值为双精度类型。
			if (modifiedValue instanceof Double) {

				// 如果值不为NaN，直接返回结果值；
				if (!Double.isNaN(((Double) modifiedValue).doubleValue()))

					return modifiedValue;
			} else if (modifiedValue != null)

				// 如果值不为null，并且不是双精度类型，直接返回结果值；
				return modifiedValue;

			// If the cached value is already a non-NaN number or any non-Double object, the block
			// below is skipped and that value is returned unchanged.
			value = cell.getValue();
		}

		// 如果值为双精度类型，并且为NaN，
		if (value instanceof Double && Double.isNaN(((Double) value).doubleValue())) {
			// useOriginalData skips the archive, so the value comes from a rule or the database
			// instead.
			if (!useOriginalData) {

				// 获取存档数据
				value = getDataFromArchive(metric, attribute, extendMetric, extendAttribute);
			}

			// 非快照数据
			if (template.getReport().getSnapShotFlag().equals("default")) {

				// 如果过去值为双精度类型，并且为NaN；
				if (value instanceof Double && Double.isNaN(((Double) value).doubleValue())) {

					// Reports whose audit record says AUDIT or ARCHIVE are answered from the
					// archive alone; a missing archive value then stays NaN.
					ManageAudit audit = getTemplate().getReport().getManageAudit();
					if (audit == null || (audit.getOperation() != ManageAuditStatus.AUDIT && audit.getOperation() != ManageAuditStatus.ARCHIVE)) {
						RuleBO rule = null;
						boolean executeRule = true;

						Map<String, Integer> attrMap = executingMetricAttribute.get(metric);
						if (attrMap != null) {
							Integer executingIndex = attrMap.get(attribute);
							if (executingIndex != null) {

								// A re-request with the same index means this pair's own rule is
								// asking for itself, so the rule is skipped and the pair falls
								// through to the extended check or the database.
								if (executingIndex != executingMetricAttributeCount) {
									rule = getMatcher().getCalculateRule(metric, attribute);
									throw new BOFException(ManageReportErrorCode.CALCULATE_RULE_CIRCLE_REF).setDetail("\n(" + metric + "," + attribute + ")" + "\n公式名称："
											+ rule.getName() + "，表达式：" + rule.getContent());
								} else
									executeRule = false;
							}
						}

						if (executeRule)
							rule = getMatcher().getCalculateRule(metric, attribute);

						// 如果没有计算规则，那么就直接从数据库获取值；
						if (rule != null) {
							if (attrMap == null) {
								attrMap = new HashMap<String, Integer>();
								executingMetricAttribute.put(metric, attrMap);
							}

							// Registers the pair with a fresh index before running, so any nested
							// request for it during the rule is detected.
							attrMap.put(attribute, ++executingMetricAttributeCount);

							try {
								// The executor receives this instance, so nested lookups re-enter
								// this object and share its guard map and cell cache.
								value = new RuleExecutor(this, template).executeCalculateRule(rule, metric, attribute, null, useOriginalData);
							} catch (BOFException e) {
								throw e;
							}

							finally {
								// Removing the entry even on failure keeps a later, unrelated
								// request for the pair from being reported as a cycle.
								attrMap.remove(attribute);
							}
						} else if (extendMetric || extendAttribute) {
							value = Double.NaN;
						} else {
							// Numeric database values become double; strings and other types are
							// passed through unchanged.
							Object DBValue = getDataFromDB(metric, attribute);
							if (DBValue instanceof Number) {
								value = ((Number) DBValue).doubleValue();
							} else {
								value = DBValue;
							}

						}
					}
				}
			}

			// Only positional lookups write to the cache; position-less lookups just return the
			// value.
			if (cell != null) {

				if (value instanceof Number) {

					double tempValue = ((Number) value).doubleValue();
					// With scale data on, rounding follows the cell's format (see formatValue);
					// otherwise finite values are rounded half-up to six decimals, for example
					// 1.23456789 becomes 1.234568.
					if (template.getReport().isUseScaleData()) {
						value = formatValue(row, column, tempValue);
					} else if (!Double.isNaN(tempValue) && !Double.isInfinite(tempValue)) {

						BigDecimal result = BigDecimal.valueOf(tempValue);
						result = result.setScale(6, BigDecimal.ROUND_HALF_UP);
						value = result.doubleValue();
					}

					cell.setValue(value);
				} else {
					cell.setValue(value);
				}
			}
		}

		return value;
	}

	/**
	 * Copies the grid shape and each cell's value, edited value, report-info data and key into new
	 * CellValue objects; null rows and null cells stay null. The values themselves are the same
	 * object references.
	 */
	public List<List<CellValue>> copyCellValue(List<List<CellValue>> cellValues) {

		List<List<CellValue>> tempCellValues = new ArrayList<List<CellValue>>();
		List<CellValue> tempRow;
		CellValue tempValue;
		for (List<CellValue> row : cellValues) {

			if (row == null)
				tempCellValues.add(null);

			else if (row != null) {
				tempRow = new ArrayList<CellValue>();
				tempCellValues.add(tempRow);
				for (CellValue value : row) {
					if (value == null)
						tempRow.add(null);
					else if (value != null) {
						tempValue = new CellValue();
						tempRow.add(tempValue);
						tempValue.setValue(value.getValue());
						tempValue.setModifiedValue(value.getModifiedValue());
						tempValue.setRepInfoData(value.getRepInfoData());
						tempValue.setRepInfoKey(value.getRepInfoKey());
					}
				}
			}
		}

		return tempCellValues;
	}

	/**
	 * 执行指标对应的计算规则，返回规则中使用的指标；执行期间清空单元格的值，执行后恢复。
	 */
	public Set<String> getRuleMetric(String metric, String attribute) {

		// The snapshot is taken before the wipe so the grid can be put back afterwards.
		List<List<CellValue>> tempCellValues = copyCellValue(cellValues);

		// 将编辑后的报表数据去除
		for (List<CellValue> row : cellValues) {
			if (row != null) {
				for (CellValue value : row) {
					if (value != null) {
						value.setValue(Double.NaN);
					}
				}
			}
		}

		// Starts an empty set so the result lists only the metrics this rule and its nested rules
		// request.
		ruleMetrics.clear();
		RuleBO rule = null;
		boolean executeRule = true;

		// Same cycle guard as in getDataInCurrentLibData, sharing the same map and counter.
		Map<String, Integer> attrMap = executingMetricAttribute.get(metric);
		if (attrMap != null) {
			Integer executingIndex = attrMap.get(attribute);
			if (executingIndex != null) {

				if (executingIndex != executingMetricAttributeCount) {
					rule = getMatcher().getCalculateRule(metric, attribute);
					throw new BOFException(ManageReportErrorCode.CALCULATE_RULE_CIRCLE_REF).setDetail("\n(" + metric + "," + attribute + ")" + "\n公式名称：" + rule.getName() + "，表达式："
							+ rule.getContent());
				} else
					executeRule = false;
			}
		}

		if (executeRule)
			rule = getMatcher().getCalculateRule(metric, attribute);

		if (rule != null) {
			if (attrMap == null) {
				attrMap = new HashMap<String, Integer>();
				executingMetricAttribute.put(metric, attrMap);
			}

			attrMap.put(attribute, ++executingMetricAttributeCount);

			try {
				// Runs with useOriginalData true, so the archive is skipped and nested values come
				// from rules or the database; the result is discarded, because only the recorded
				// metrics matter.
				new RuleExecutor(this, template).executeCalculateRule(rule, metric, attribute, null, true);
			} finally {
				attrMap.remove(attribute);
				// Restoring in finally replaces the field with the copy, so grid references
				// obtained earlier through getCellValues, or shared with other instances, no
				// longer point at the live grid.
				cellValues = tempCellValues;
			}
		}

		// Also reached when no rule exists, so the grid is swapped for its copy in every case.
		cellValues = tempCellValues;

		// Returns the live set, which the next getDataInCurrentLibData or getRuleMetric call
		// changes.
		return this.ruleMetrics;
	}

	/**
	 * Rounds a value to the cell format's decimals in display units, the units getDatas shows
	 * after multiplying by the scale. NaN and infinity pass through.
	 */
	public double formatValue(int row, int column, double value) {
		DataFormat format = null;

		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		CellAttribute attr = template.gridAttr.get(row).get(column);
		if (attr != null && (format = attr.getFormat()) != null) {
			BigDecimal result = null;
			result = BigDecimal.valueOf(value);

			// The exponent comes from log10 of the scale, cut toward zero. Example: scale 100,
			// decimal 0, value 12.345 gives 1234.5, rounded half-up to 1235, moved back to 12.35,
			// which getDatas shows as 1235.
			int num = (int) Math.log10(format.getScale());
			result = result.movePointRight(num);
			result = result.setScale(format.getDecimal(), BigDecimal.ROUND_HALF_UP);
			result = result.movePointLeft(num);

			value = result.doubleValue();
		} else {
			// Cells without a format get the same six-decimal half-up rounding used elsewhere.
			BigDecimal result = BigDecimal.valueOf(value);

			value = result.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		}

		return value;
	}

	/**
	 * Builds the request-attribute key for the archive cache by plain concatenation of library id,
	 * mapped table, time, department, currency and interval; null parts appear as "null". Requests
	 * that differ in any parameter get separate caches.
	 */
	private String getKey() {
		String department = template.getReport().getOrganizationParam();
		Date d = template.getReport().getTimeParam();
		String date = (d == null ? null : d.toString());
		String currency = template.getReport().getCurrencyParam();
		String interval = template.getReport().getIntervalParam();

		String tableName = template.getReport().getMapTable();
		String key = "MANAGE_REPORT_ARCHIVE_DATA_" + info.getId() + tableName + date + department + currency + interval;
		return key;
	}

	// 获取存档数据集合
	public Object getDataFromArchive(String metric, String attribute, boolean extendMetric, boolean extendAttribute) {

		String key = getKey();
		Map<String, Map<String, Object>> dataList = (Map<String, Map<String, Object>>) ManageReportModule.getInstance().getStateModule().getRequestAttribute(key);

		if (dataList == null)
			dataList = initArchiveDataList(extendMetric, extendAttribute);

		// initArchiveDataList returns null only when the report has no mapped table; it has
		// already cached an empty map by then, so later calls also end in NaN.
		if (dataList == null)
			return Double.NaN;

		Object value = null;
		Map<String, Object> attributeMap = dataList.get(metric);
		if (attributeMap != null) {
			value = attributeMap.get(attribute.toUpperCase());
			if (value != null)
				return value;
		}

		return Double.NaN;
	}

	/**
	 * Unlike the archive lookup, the attribute is matched exactly, not upper-cased; a missing map,
	 * metric, attribute or null value gives NaN.
	 */
	public Object getDataFromDB(String metric, String attribute) {

		Map<String, Map<String, Object>> dataList = initDBDataList();

		if (dataList == null)
			return Double.NaN;

		Object value = null;
		Map<String, Object> attributeMap = dataList.get(metric);
		if (attributeMap != null) {
			value = attributeMap.get(attribute);
			if (value != null)
				return value;
		}

		return Double.NaN;
	}

	/**
	 * The map is fetched through MetricLibraryDataManager for the report id, library and the
	 * current organization, time, currency and interval, so switched parameters give another
	 * result.
	 */
	private Map<String, Map<String, Object>> initDBDataList() {
		Map<String, Map<String, Object>> dataList = MetricLibraryDataManager.getInstance().getDBDataList(template.getReport().getId(), info, template.getReport().getOrganizationParam(),
				template.getReport().getTimeParam(), template.getReport().getCurrencyParam(), template.getReport().getIntervalParam());
		return dataList;
	}

	/**
	 * Builds a metric-to-attribute map from the archive table for the current parameters and
	 * stores it in the request under getKey.
	 */
	private Map<String, Map<String, Object>> initArchiveDataList(boolean extendMetric, boolean extendAttribute) {
		if (ManageReportModule.getInstance().getStateModule().getRequestAttribute(getKey()) != null) {
			return (Map<String, Map<String, Object>>) ManageReportModule.getInstance().getStateModule().getRequestAttribute(getKey());
		}

		Map<String, Map<String, Object>> dataList = new HashMap<String, Map<String, Object>>();
		// The empty map is stored before querying, so a second call in the same request reuses it
		// even when the table name is missing or the query returns nothing.
		ManageReportModule.getInstance().getStateModule().setRequestAttribute(getKey(), dataList);
		ManageReportBO report = template.getReport();
		String tableName = report.getMapTable();
		if (tableName == null)
			return null;

		Map<String, String> attrFields = MetricLibraryDataManager.getInstance().getAttributeFields(info);

		// Column names from the library info are concatenated into the SQL text; all filter values
		// are bound as parameters.
		StringBuilder buff = new StringBuilder();
		buff.append("select * ");
		buff.append(" from ");
		buff.append(archiveLibSchema);
		buff.append(tableName);
		buff.append(" where ");
		buff.append(info.getOrganizationField()).append(" = ? and ");
		buff.append(info.getTimeField()).append(" = ? and ");
		buff.append(info.getCurrencyField()).append(" = ? and ");
		buff.append("c_interval = ? and ");
		buff.append("c_flag = ? and data_status = ?");

		String sql = buff.toString();
		// The status filter is SAVES by default, ARCHIVE when the audit record is AUDIT or
		// ARCHIVE, and the snapshot flag itself for snapshot reports; the snapshot case overrides
		// the audit case.
		String auditStatus = ManageAuditStatus.SAVES.name();
		ManageAudit audit = report.getManageAudit();
		if (audit == null) {
			// When the report carries no audit record, one is looked up by report id,
			// organization, currency, time, interval and summary flag.
			audit = ManageDAOFactory.getManageAuditDAO().getByInfo(report.getId(), report.getOrganizationParam(), report.getCurrencyParam(), report.getTimeParam(), report.getIntervalParam(),
					report.getSummaryFlag());

		}
		if (audit != null) {
			if (audit.getOperation() == ManageAuditStatus.AUDIT || audit.getOperation() == ManageAuditStatus.ARCHIVE) {
				auditStatus = ManageAuditStatus.ARCHIVE.name();
			}
		}
		if (!report.getSnapShotFlag().equals("default")) {
			auditStatus = report.getSnapShotFlag();
		}

		// Parameter order follows the placeholders: organization, time, currency, interval, then
		// the summary flag for c_flag and the chosen status for data_status.
		GridData data = SQLExecutor.executePrepareStatement(info.getArchiveDS().getId(), sql, new Object[] { template.getReport().getOrganizationParam(), template.getReport().getTimeParam(),
				template.getReport().getCurrencyParam(), template.getReport().getIntervalParam(), template.getReport().getSummaryFlag(), auditStatus });

		if (data.getRowsCount() <= 0 || data.getColumnsCount() <= 0)
			return dataList;

		// The metric column is found by a case-insensitive header match; the first match wins.
		int metricColumnIndex = -1;

		int columnCount = data.getStringHeaders().size();
		for (int i = 0; i < columnCount; i++) {
			String header = (String) data.getStringHeaders().get(i);

			if (header.equalsIgnoreCase(info.getMetricField())) {
				metricColumnIndex = i;
				break;
			}
		}

		// Headers are upper-cased in place, so the attribute-field lookups below and the stored
		// attribute keys use upper-case column names unless a mapping supplies another code.
		for (int i = 0; i < columnCount; i++) {
			String header = (String) data.getStringHeaders().get(i);

			data.getStringHeaders().set(i, header.toUpperCase());
		}

		int rowCount = data.getData().size();
		for (int z = 0; z < rowCount; z++) {
			List<CellData> row = (List<CellData>) data.getData().get(z);

			String metricName = row.get(metricColumnIndex).getStringValue();
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			// Each row replaces any earlier row with the same metric value, so duplicate metrics
			// keep the last row read.
			dataList.put(metricName, attributeMap);

			for (int i = 0; i < columnCount; i++) {
				String header = (String) data.getStringHeaders().get(i);

				String attrCode = null;
				// 根据字段映射关系，将字段映射成它对应的指标编码
				attrCode = attrFields.get(header);
				// Columns with no mapping are stored under their upper-case header, so the metric,
				// organization and other key columns also appear as attributes.
				if (attrCode == null)
					attrCode = header;

				CellData cellData = row.get(i);
				// Null strings and integers are stored as null, which the archive lookup turns
				// into NaN; DOUBLE and all other types are stored through getDoubleValue.
				if (cellData.getType().equals(ValueType.STRING)) {
					if (cellData.isNull()) {
						attributeMap.put(attrCode, null);
					} else {

						String value = cellData.getStringValue();
						attributeMap.put(attrCode, value);
					}
				} else if (cellData.getType().equals(ValueType.DOUBLE)) {
					Double value = cellData.getDoubleValue();
					attributeMap.put(attrCode, value);
				} else if (cellData.getType().equals(ValueType.INTEGER)) {
					if (cellData.isNull()) {
						attributeMap.put(attrCode, null);
					} else {

						Integer value = cellData.getIntValue();
						attributeMap.put(attrCode, value);
					}
				} else {
					Double value = cellData.getDoubleValue();
					attributeMap.put(attrCode, value);
				}
			}

		}

		return dataList;
	}

	/**
	 * Of the given department ids, returns those with archive rows for the report's time,
	 * currency, interval and summary flag and a data_status equal to the snapshot flag; each key
	 * maps to itself.
	 */
	public Map<String, String> getSubDepartmentsWithSnapShot(List<String> subDeparts) {

		Map<String, String> subdepartments = new HashMap<String, String>();
		ManageReportBO report = template.getReport();

		String tableName = report.getMapTable();
		if (tableName == null)
			return subdepartments;

		StringBuilder subBuff = new StringBuilder();
		// One placeholder per id, for example three ids give "?,?,?" after the trailing comma is
		// cut.
		for (String departmentId : subDeparts) {
			subBuff.append("?").append(",");
		}
		String subCondition = subBuff.toString();
		// A single id leaves "?," of length two, which is cut to "?".
		if (subBuff.length() >= 2)
			subCondition = subBuff.substring(0, subBuff.length() - 1);

		Date date = report.getTimeParam();
		String Interval = report.getIntervalParam();
		String currency = report.getCurrencyParam();
		String summaryFlag = report.getSummaryFlag();
		String snapShotFlag = report.getSnapShotFlag();

		StringBuilder buff = new StringBuilder();
		buff.append("select distinct ");
		buff.append(info.getOrganizationField());
		buff.append(" from ");
		buff.append(archiveLibSchema);
		buff.append(tableName);
		buff.append(" where ");

		buff.append(info.getTimeField()).append(" = ?").append(" and ");
		buff.append(info.getCurrencyField()).append(" = ?").append(" and ");
		buff.append("c_interval = ?").append(" and ");
		buff.append("c_flag = ?").append(" and ");
		buff.append("data_status = ?").append(" and ");
		buff.append(info.getOrganizationField()).append(" in (").append(subCondition).append(")");

		// Parameters follow the placeholder order: time, currency, interval, summary flag,
		// snapshot flag, then the ids in list order.
		List<Object> params = new ArrayList<Object>();
		params.add(date);
		params.add(currency);
		params.add(Interval);
		params.add(summaryFlag);
		params.add(snapShotFlag);
		params.addAll(subDeparts);

		String sql = buff.toString();
		GridData data = SQLExecutor.executePrepareStatement(info.getArchiveDS().getId(), sql, params.toArray());

		if (data.getRowsCount() <= 0 || data.getColumnsCount() <= 0)
			return subdepartments;

		int rowCount = data.getData().size();
		for (int i = 0; i < rowCount; i++) {
			List<CellData> row = (List<CellData>) data.getData().get(i);

			// Only the first column is read, which is the distinct organization column selected
			// above.
			CellData cell = row.get(0);
			subdepartments.put(cell.getStringValue(), cell.getStringValue());
		}

		return subdepartments;
	}

	/**
	 * Created lazily so instances that never resolve a rule do not build a matcher.
	 */
	RuleMatcher getMatcher() {
		if (matcher == null)
			matcher = new RuleMatcher(template.getId());

		return matcher;
	}

	public RuleExecutor getExecutor() {
		return executor;
	}

	/**
	 * Never returns null: missing rows are added as empty lists, short rows are padded with nulls,
	 * and an empty slot gets a new CellValue. Example: on an empty grid, (2,1) adds three rows,
	 * pads row 2 with two nulls and stores the new cell at index 1.
	 */
	public CellValue getCellValueAt(int row, int column) {

		for (int i = cellValues.size(); i <= row; i++)
			cellValues.add(new ArrayList<CellValue>());

		List<CellValue> rowData = cellValues.get(row);
		for (int j = rowData.size(); j <= column; j++)
			rowData.add(null);

		CellValue value = rowData.get(column);
		if (value == null) {
			value = new CellValue();
			rowData.set(column, value);
		}

		return value;
	}

	/** 如果你没有找到有效数据，那么返回null */
	public CellValue getCellValueAt(int row, int column, List<List<CellValue>> cellValues) {

		for (int i = 0; i < cellValues.size(); i++) {
			if (i == row) {
				List<CellValue> list = cellValues.get(i);

				if (list == null)
					return null;

				for (int j = 0; j < list.size(); j++) {
					if (j == column) {
						CellValue cell = list.get(j);
						return cell;
					}
				}
			}
		}

		return null;
	}

	/** 如果你没有找到有效数据，那么返回null */
	public List<CellValue> getListCellValueAt(int row, List<List<CellValue>> cellValues) {

		for (int i = 0; i < cellValues.size(); i++) {
			if (i == row) {
				List<CellValue> list = cellValues.get(i);
				return list;
			}
		}
		return null;
	}

	/**
	 * Stores a user edit. First every cell's computed value is reset based on its own edited
	 * value: NaN-edited cells go back to NaN, cells with a non-Double edit (null included) go to
	 * null, and cells with a real Double edit keep their value.
	 */
	public void updateCellValue(int row, int column, Object value) {

		boolean isDouble = false;

		for (List<CellValue> rowObj : cellValues) {
			for (CellValue cellValue : rowObj) {
				if (cellValue != null) {
					Object modifiedValue = cellValue.getModifiedValue();

					isDouble = modifiedValue instanceof Double;

					if (isDouble && Double.isNaN(((Double) modifiedValue).doubleValue()))
						cellValue.setValue(Double.NaN);

					if (!isDouble)
						cellValue.setValue(null);
				}
			}
		}

		// Any Number counts as numeric here, while the reset pass above tested for Double only.
		isDouble = value instanceof Number;

		CellValue cellValue = getCellValueAt(row, column);

		if (isDouble) {
			double tempValue = ((Number) value).doubleValue();

			// The position must exist in gridAttr; the formatted path rounds to the format's
			// decimals before storing.
			CellAttribute attr = template.gridAttr.get(row).get(column);
			if (attr != null && attr.getFormat() != null) {
				double scale = 1d;
				DataFormat format = attr.getFormat();
				// NaN and infinity are stored as given, because BigDecimal cannot represent them.
				if (Double.isNaN(tempValue) || Double.isInfinite(tempValue)) {
					cellValue.setModifiedValue(tempValue);
					return;
				}

				BigDecimal decimal = BigDecimal.valueOf(tempValue);
				decimal = decimal.setScale(format.getDecimal(), BigDecimal.ROUND_HALF_UP);

				// Without scale data the rounded input is stored directly.
				if (!template.getReport().isUseScaleData()) {
					cellValue.setModifiedValue(decimal.doubleValue());
					return;
				}
				scale = format.getScale();
				// With scale data the input is read in display units and divided by the scale.
				// Example: scale 100, decimal 0, input 1234.5 rounds to 1235 and is stored as
				// 12.35.
				value = decimal.doubleValue() / scale;
			}

			else {
				// Cells without a format round finite input to two decimals, for example 3.14159
				// becomes 3.14; non-numeric input is stored unchanged.
				if (!Double.isNaN(tempValue)) {
					BigDecimal decimal = BigDecimal.valueOf(tempValue);
					decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
					value = decimal.doubleValue();
				}
			}
		}

		cellValue.setModifiedValue(value);
	}

	/**
	 * Loads first so the lazy load, which would overwrite report-info fields, has already run
	 * before this edit.
	 */
	public void updateRepInfopositionValue(int row, int column, String value, String key) {

		initRepInfoData();
		CellValue val = getCellValueAt(row, column);
		val.setRepInfoData(value);
		val.setRepInfoKey(key);
	}

	public void setDataStatus(DataStatus dataStatus) {
		this.dataStatus = dataStatus;
	}

	public DataStatus getDataStatus() {
		return this.dataStatus;
	}

	/**
	 * Resets edited and computed values to NaN and clears report info; every row must be non-null.
	 */
	public void clearModified() {
		for (List<CellValue> row : cellValues) {
			for (CellValue value : row) {
				if (value != null) {
					value.setModifiedValue(Double.NaN);
					value.setValue(Double.NaN);
					value.setRepInfoData(null);
					value.setRepInfoKey(null);
					repInfoInited = false;
				}
			}
		}
	}

	/**
	 * Unlike clearModified, edited values are kept, so they still win on the next read.
	 */
	public void clearAllData() {
		for (List<CellValue> row : cellValues) {
			for (CellValue value : row) {
				if (value != null) {
					value.setValue(Double.NaN);
					value.setRepInfoData(null);
					value.setRepInfoKey(null);
					repInfoInited = false;
				}
			}
		}
	}

	public Set<String> getMetrics() {
		return metrics;
	}

	/**
	 * Returns the calculation rule for a data cell's binding, or null when the cell has no
	 * attribute, no binding, lies outside the data area or lacks a metric or attribute.
	 */
	public RuleBO getRule(int rowIndex, int colIndex) {
		initGridBinding();

		CellAttribute attr = template.gridAttr.get(rowIndex).get(colIndex);

		if (attr == null)
			return null;

		CellBinding binding = attr.getCellBinding();
		if (binding == null || !attr.isDataArea())
			return null;

		String metric = binding.getMetric();
		String attribute = binding.getAttribute();

		if (metric == null || attribute == null)
			return null;

		return getMatcher().getCalculateRule(metric, attribute);
	}

	/**
	 * Same checks as getRule, but the cell's value is resolved and NaN is returned in the rejected
	 * cases.
	 */
	public Object getDataAt(int rowIndex, int colIndex, boolean useOriginalData) {
		initGridBinding();

		CellAttribute attr = template.gridAttr.get(rowIndex).get(colIndex);

		if (attr == null)
			return Double.NaN;

		CellBinding binding = attr.getCellBinding();
		if (binding == null || !attr.isDataArea())
			return Double.NaN;

		String metric = binding.getMetric();
		String attribute = binding.getAttribute();
		String dept = binding.getDept();
		String currency = binding.getCurrency();
		ExtendTime date = binding.getDate();

		boolean extendMetric = binding.isExtendMetric();
		boolean extendAttribute = binding.isExtendAttribute();

		if (metric == null || attribute == null)
			return Double.NaN;

		return getDataWithBinding(useOriginalData, rowIndex, colIndex, metric, attribute, extendMetric, extendAttribute, dept, currency, date);
	}

	/**
	 * Resolves every data cell, runs the report engine over the results, and merges formula
	 * results and user-defined formats into one ReportCell list.
	 */
	public List<ReportCell> getDatas(boolean useOriginalData, boolean formatData) {

		// Makes this instance available to other code in the same request under the
		// LIB_DATA_STATUS attribute.
		ManageReportModule.getInstance().getStateModule().setRequestAttribute("LIB_DATA_STATUS", this);
		initGridBinding();
		// Must follow initGridBinding: it inserts gridAttr rows for each sub-department and
		// rewrites their department binding, so the loop below reads the expanded layout.
		autoExtendGrid();

		List<ReportCell> result = new ArrayList<ReportCell>();
		// Numeric results go into this grid for DynamicDimObserver; it is sized by the expanded
		// row count and the first row's width.
		Object[][] dataGrid = new Object[template.gridAttr.size()][template.gridAttr.size() == 0 ? 0 : template.gridAttr.get(0).size()];

		for (int rowIndex = 0; rowIndex < template.gridAttr.size(); rowIndex++) {
			List<CellAttribute> row = template.gridAttr.get(rowIndex);
			for (int colIndex = 0; colIndex < row.size(); colIndex++) {
				CellAttribute attr = row.get(colIndex);
				if (attr != null) {
					CellBinding binding = attr.getCellBinding();
					if (attr.isDataArea() && binding != null) {
						String metric = binding.getMetric();
						String attribute = binding.getAttribute();
						String dept = binding.getDept();
						String currency = binding.getCurrency();
						ExtendTime date = binding.getDate();
						boolean extendMetric = binding.isExtendMetric();
						boolean extendAttribute = binding.isExtendAttribute();

						if (metric == null || attribute == null)
							continue;

						// Reuses a ReportCell already in the list for this position, so each
						// position appears once.
						ReportCell cell = template.getReportCell(result, colIndex, rowIndex);
						if (cell == null) {
							cell = new ReportCell();
							cell.setRow(rowIndex);
							cell.setColumn(colIndex);
							result.add(cell);
						}
						Object objectValue = Double.NaN;
						objectValue = getDataWithBinding(useOriginalData, rowIndex, colIndex, metric, attribute, extendMetric, extendAttribute, dept, currency, date);

						Format format = null;

						boolean isDouble = objectValue instanceof Number;

						double formatValue = Double.NaN;

						String displayValue = objectValue.toString();

						// For display, numbers are multiplied by the format scale; with scale data
						// on, the returned value is the scaled one as well. Example: scale 100
						// turns 12.35 into 1235 before the pattern is applied.
						if (formatData && isDouble) {
							formatValue = ((Number) objectValue).doubleValue();
							double scale = 1d;
							if (attr != null && attr.getFormat() != null) {
								format = getFormat(attr.getFormat());
								scale = attr.getFormat().getScale();
							}
							// NaN is shown as an empty string but still passed to the observer as
							// NaN.
							if (Double.isNaN(formatValue)) {
								dataGrid[rowIndex][colIndex] = Double.NaN;
								displayValue = "";
							} else {

								dataGrid[rowIndex][colIndex] = formatValue;
								displayValue = String.valueOf(BigDecimal.valueOf(formatValue).toPlainString());
							}

							if (!Double.isNaN(formatValue) && !Double.isInfinite(formatValue)) {
								if (format != null && format instanceof DecimalFormat) {
									DecimalFormat decimalFormat = (DecimalFormat) format;
									BigDecimal d = BigDecimal.valueOf(formatValue);
									d = d.multiply(BigDecimal.valueOf(scale));
									formatValue = d.doubleValue();
									if (template.getReport().isUseScaleData()) {
										objectValue = formatValue;
									}
									displayValue = decimalFormat.format(formatValue);

									// AccountFormat shows zero as the positive prefix followed by
									// " - " instead of a formatted number.
									if (attr != null && attr.getFormat() != null && attr.getFormat().getClassName().equals(AccountFormat.class.getName()) && Double.compare(formatValue, 0) == 0) {
										displayValue = decimalFormat.getPositivePrefix() + " - ";
									}

								}
							}

						} else {
							// Without formatData, or for non-numbers, the raw value goes to the
							// grid and PaintUtil renders it when the cell has a format.
							dataGrid[rowIndex][colIndex] = objectValue;
							if (attr != null && attr.getFormat() != null) {

								format = getFormat(attr.getFormat());
								if (format != null)
									displayValue = PaintUtil.valueToText(objectValue, format);
							}
						}

						cell.setValue(objectValue);

						displayValue = StringUtil.replaceHTML(displayValue);
						cell.setDisplayValue(displayValue);
					}
				}
			}
		}

		// The client's session entry and its executed report must exist; the engine's workbook
		// comes from there.
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(template.getReport().getClientId());
		WorkBook book = (WorkBook) sessionIDInfor.getExecutedReport();
		int cellCount = book.getCellElementCount();
		// Cells in column 0 get an empty expand attribute if they have none. Cells in other
		// columns on a row whose first template object is a DynamicDim get column 0 of the first
		// row of that run of dynamic rows as left parent.
		for (int i = 0; i < cellCount; i++) {
			CellElement element = book.getCellElement(i);
			if (element.getRow() < template.grid.size()) {
				if (element.getColumn() == 0) {
					CellExpandAttr expandAttr = element.getCellExpandAttr();
					if (expandAttr == null) {
						expandAttr = new CellExpandAttr();
						element.setCellExpandAttr(expandAttr);
					}
				} else {
					int dynamicDimIndex = element.getRow();
					if (template.grid.get(dynamicDimIndex).size() > 0 && template.grid.get(dynamicDimIndex).get(0) instanceof DynamicDim) {
						CellExpandAttr expandAttr = element.getCellExpandAttr();
						if (expandAttr == null) {
							expandAttr = new CellExpandAttr();
							element.setCellExpandAttr(expandAttr);
						}
						// 向上查找连续动态维度行的起始位置
						while (dynamicDimIndex >= 0) {
							if (!(template.grid.get(dynamicDimIndex--).get(0) instanceof DynamicDim))
								break;
						}
						expandAttr.setLeftParentColumnRow(new ColumnRow(0, dynamicDimIndex + 2));
					}
				}
			}
		}

		// Only the first sheet of the first report is executed, with an empty parameter map; its
		// result replaces that sheet.
		WorkBook b = (WorkBook) book.getReport(0);
		WorkSheet s = (WorkSheet) b.getReport(0);

		Calculator calculator = new Calculator(s, s.getWorkBook());
		SheetExecuter linearExecuter = new SheetExecuter(s, new HashMap<>(), calculator);
		linearExecuter.setObserver(new DynamicDimObserver(book, dataGrid));
		b.setReport(0, linearExecuter.execute());

		// An unmodified template asks the session to copy its previous report cell list; a
		// modified one only has its flag cleared, so the next call copies again.
		if (!template.isModify()) {
			sessionIDInfor.copyPreviousReportCellList();
		} else {
			template.setModify(false);
		}

		// Merges formula cells back into the result. Only formulas inside the data area of
		// gridAttr are kept, and new ReportCells are added only there.
		int cellCount1 = book.getCellElementCount();
		for (int i = 0; i < cellCount1; i++) {
			CellElement element = book.getCellElement(i);
			Object value = element.getValue();

			if (value instanceof Formula) {
				Formula f = (Formula) value;
				ReportCell cell = template.getReportCell(result, element.getColumn(), element.getRow());
				boolean addFlag = false;
				if (cell == null) {
					cell = new ReportCell();
					addFlag = true;
				}
				cell.setRow(element.getRow());
				cell.setColumn(element.getColumn());

				cell.setFormulaContent(f.getContent());

				Object doubleValue = Double.NaN;
				boolean isDouble = false;
				if (f.getResult() instanceof Number) {
					doubleValue = ((Number) f.getResult()).doubleValue();

					isDouble = true;
				} else {
					doubleValue = f.getResult();
				}
				Format format = null;
				double scale = 1d;
				CellAttribute attr = null;
				if (element.getRow() < template.gridAttr.size()) {
					List<CellAttribute> rowAttr = template.gridAttr.get(element.getRow());
					if (element.getColumn() < rowAttr.size()) {
						attr = rowAttr.get(element.getColumn());
						if (attr != null && attr.isDataArea()) {
							if (isDouble) {
								double cellValue = ((Number) doubleValue).doubleValue();
								String displayValue;
								if (Double.isNaN(cellValue)) {
									displayValue = "";
								} else {

									displayValue = String.valueOf(BigDecimal.valueOf(cellValue).toPlainString());
								}
								if (attr != null && attr.getFormat() != null) {
									if (formatData) {
										format = getFormat(attr.getFormat());
										scale = attr.getFormat().getScale();
									}
								}

								if (!Double.isNaN(cellValue) && !Double.isInfinite(cellValue)) {
									if (format != null && format instanceof DecimalFormat) {
										BigDecimal decimal;
										DecimalFormat decimalFormat = (DecimalFormat) format;
										scale = attr.getFormat().getScale();
										// With scale data on, rounding happens in display units
										// and the value is scaled back. Example: scale 100,
										// decimal 0, 12.345 becomes 1234.5, then 1235, then 12.35,
										// shown as 1235.
										if (template.getReport().isUseScaleData()) {
											cellValue = scale * cellValue;
											decimal = BigDecimal.valueOf(cellValue);
											decimal = decimal.setScale(attr.getFormat().getDecimal(), BigDecimal.ROUND_HALF_UP);
											cellValue = decimal.doubleValue() / scale;
										}
										double obj = cellValue * scale;
										displayValue = decimalFormat.format(obj);

										if (attr != null && attr.getFormat() != null && attr.getFormat().getClassName().equals(AccountFormat.class.getName()) && Double.compare(cellValue, 0) == 0) {
											displayValue = decimalFormat.getPositivePrefix() + " - ";
										}

									}
								}
								cell.setValue(cellValue);
								cell.setDisplayValue(displayValue);
							} else {
								cell.setValue(doubleValue);
								// set the display value
								String displayValue = StringUtil.replaceHTML(doubleValue.toString());
								cell.setDisplayValue(displayValue);
							}
							if (addFlag)
								result.add(cell);
							// Formula results are cached in the cell grid so later lookups by
							// binding see them.
							getCellValueAt(element.getRow(), element.getColumn()).setValue(cell.getValue());
						}
					}
				}
			}
		}

		// User-defined formats run last, with the workbook and report parameters; judgeValue may
		// replace the value, and cells whose value is NaN keep their earlier display.
		for (ReportCell cell : result) {
			CellAttribute attr = null;
			if (cell.getRow() < template.gridAttr.size()) {
				List<CellAttribute> rowAttr = template.gridAttr.get(cell.getRow());
				if (cell.getColumn() < rowAttr.size()) {
					attr = rowAttr.get(cell.getColumn());
					if (attr != null && attr.isDataArea()) {
						Object value = cell.getValue();
						Format format = null;
						if (attr.getFormat() != null) {
							if (formatData) {
								format = getFormat(attr.getFormat());
							}
						}
						if (format != null && format instanceof AbstractDefinedFormat) {
							ReportCellData cellData = new ReportCellData();
							cellData.setColumn(cell.getColumn());
							cellData.setRow(cell.getRow());
							cellData.setValue(value);
							if (value instanceof Number && Double.isNaN(((Number) value).doubleValue())) {
								continue;
							}

							AbstractDefinedFormat absFormat = (AbstractDefinedFormat) format;
							Object obj = absFormat.judgeValue(cellData, book, template.getReport().getParameters());
							String displayValue = absFormat.format(cellData, book, template.getReport().getParameters());
							if (obj != null) {
								value = obj;
							}
							cell.setValue(value);
							cell.setDisplayValue(displayValue);
						}
					}
				}
			}
		}

		return (result);
	}

	/**
	 * Lighter pass with no grid expansion, no sheet execution and no custom formats. Doubles are
	 * shown with the default pattern, for example 1234.5 as "1,234.50", NaN as empty, and other
	 * values through toString.
	 */
	public List<ReportCell> getDatas(boolean useOriginalData) {
		ManageReportModule.getInstance().getStateModule().setRequestAttribute("LIB_DATA_STATUS", this);
		initGridBinding();

		List<ReportCell> result = new ArrayList<ReportCell>();

		Double[][] dataGrid = new Double[template.gridAttr.size()][template.gridAttr.size() == 0 ? 0 : template.gridAttr.get(0).size()];

		for (int rowIndex = 0; rowIndex < template.gridAttr.size(); rowIndex++) {
			List<CellAttribute> row = template.gridAttr.get(rowIndex);

			for (int colIndex = 0; colIndex < row.size(); colIndex++) {
				CellAttribute attr = row.get(colIndex);
				if (attr != null) {
					CellBinding binding = attr.getCellBinding();
					if (attr.isDataArea() && binding != null) {
						String metric = binding.getMetric();
						String attribute = binding.getAttribute();
						String dept = binding.getDept();
						String currency = binding.getCurrency();
						ExtendTime date = binding.getDate();
						boolean extendMetric = binding.isExtendMetric();
						boolean extendAttribute = binding.isExtendAttribute();

						if (metric == null || attribute == null)
							continue;

						ReportCell cell = new ReportCell();
						cell.setRow(rowIndex);
						cell.setColumn(colIndex);

						Object doubleValue = Double.NaN;
						doubleValue = getDataWithBinding(useOriginalData, rowIndex, colIndex, metric, attribute, extendMetric, extendAttribute, dept, currency, date);

						DecimalFormat format = defaultFormat;
						boolean isDouble = doubleValue instanceof Double;

						cell.setValue(doubleValue);
						if (isDouble) {
							double cellValue = (Double) cell.getValue();
							if (Double.isNaN(cellValue)) {
								cell.setDisplayValue("");
							} else {
								cell.setDisplayValue(format.format(cell.getValue()));
							}
						} else {
							cell.setDisplayValue(doubleValue.toString());
						}
						result.add(cell);

						// Each resolved value is cached in the cell grid, like formula results in
						// the full pass.
						getCellValueAt(cell.getRow(), cell.getColumn()).setValue(cell.getValue());
					}
				}
			}
		}

		return result;
	}

	/**
	 * True when any template object is a DynamicDim; the scan does not stop at the first one.
	 */
	public boolean hasDynamicDims() {
		boolean flag = false;
		for (int rowIndex = 0; rowIndex < template.grid.size(); rowIndex++) {
			List<ICellObject> row = template.grid.get(rowIndex);

			for (int colIndex = 0; colIndex < row.size(); colIndex++) {
				ICellObject obj = row.get(colIndex);

				if (obj instanceof DynamicDim) {
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * Expands each DynamicDim cell found in the executed report into one block of attribute rows
	 * per sub-department of the report's organization. Only gridAttr gains rows; template.grid
	 * keeps its shape.
	 */
	private void autoExtendGrid() {

		dynamicDims = new ArrayList<DynamicDim>();

		IUserManagerModule userManagerModule = ManageReportModule.getInstance().getUserManagerModule();

		String clientId = template.getReport().getClientId();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) FRCoreContext.getFRCoreContext().getSessionIDMap().get(clientId);

		// The session's executed report is cleared before it is read below.
		sessionIDInfor.clearExecutedReport();
		
		Report report = sessionIDInfor.getExecutedReport();

		List<List<CellElement>> grid = null;

		for (int rowIndex = 0; rowIndex < template.grid.size(); rowIndex++) {
			List<ICellObject> row = template.grid.get(rowIndex);

			for (int colIndex = 0; colIndex < row.size(); colIndex++) {
				ICellObject obj = row.get(colIndex);

				if (obj instanceof DynamicDim) {

					// The engine's cell elements are indexed by row and column once, on the first
					// DynamicDim met.
					if (grid == null) {
						grid = new ArrayList<List<CellElement>>();
						int count = report.getCellElementCount();
						for (int z = 0; z < count; z++) {
							CellElement element = report.getCellElement(z);

							while (grid.size() <= element.getRow()) {
								grid.add(new ArrayList<CellElement>());
							}

							List<CellElement> rowCellElements = grid.get(element.getRow());

							while (rowCellElements.size() <= element.getColumn()) {
								rowCellElements.add(null);
							}

							rowCellElements.set(element.getColumn(), element);
						}
					}

					List<CellElement> rowElement = grid.size() > rowIndex ? grid.get(rowIndex) : null;
					CellElement element = rowElement != null && rowElement.size() > colIndex ? rowElement.get(colIndex) : null;

					if (element != null) {
						IDepartment idept = userManagerModule.getDepartmentByCode(template.getReport().getOrganizationParam());

						DynamicDim dim = (DynamicDim) obj;
						dynamicDims.add(dim);

						if (dim.getAliasList() != null) {
							// Removes the rows a previous expansion added, from the bottom up so
							// indexes stay valid. Example: rowSpan 2 and three earlier aliases
							// remove rows r+5 down to r+2, leaving the base block r and r+1.
							for (int z = rowIndex + element.getRowSpan() * dim.getAliasList().size() - 1; z >= rowIndex + element.getRowSpan(); z--) {
								template.gridAttr.remove(z);
							}
						}

						List<? extends IDepartment> subDepts = userManagerModule.getSubDepartments(idept.getId());

						// A new alias list is shared with the element's DynamicDimBinding, so the
						// engine sees the aliases added below. With no sub-departments it stays
						// empty and the base rows keep their earlier department binding.
						dim.setAliasList(new ArrayList<String>(subDepts.size()));
						DynamicDimBinding dynamicDimBinding = (DynamicDimBinding) element.getValue();
						dynamicDimBinding.setAliasList(dim.getAliasList());

						for (int deptIndex = 0; deptIndex < subDepts.size(); deptIndex++) {
							if (deptIndex != 0) {

								for (int z = 0; z < element.getRowSpan(); z++) {

									List<CellAttribute> attrs = template.gridAttr.get(rowIndex + z);
									List<CellAttribute> newAttrs = new ArrayList<CellAttribute>(attrs.size());

									for (int zz = 0; zz < attrs.size(); zz++) {
										newAttrs.add(attrs.get(zz).clone());
									}

									// Every block after the first is cloned from the base rows and
									// inserted at rowIndex + z + deptIndex*rowSpan. Example:
									// rowSpan 2, department 1 puts clones of r and r+1 at r+2 and
									// r+3.
									template.gridAttr.add(rowIndex + z + deptIndex * element.getRowSpan(), newAttrs);
								}
							}

							IDepartment subdept = subDepts.get(deptIndex);

							String alias = subdept.getAlias();

							// The department's name is used when its alias is empty.
							if (StringUtil.isNullOrEmpty(alias))
								alias = subdept.getName();

							dim.getAliasList().add(alias);

							for (int z = 0; z < element.getRowSpan(); z++) {
								List<CellAttribute> rowAttrs = template.gridAttr.get(rowIndex + z + deptIndex * element.getRowSpan());

								// Data cells from the dimension's column rightward in this block
								// are rebound to the sub-department code.
								for (int zz = colIndex; zz < rowAttrs.size(); zz++) {
									CellAttribute attr = rowAttrs.get(zz);

									if (attr != null && attr.isDataArea()) {
										CellBinding binding = attr.getCellBinding();

										if (binding != null)
											binding.setDept(subdept.getDepartmentCode());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up a value for explicit dimension values, where null means the report's current
	 * parameter. It first looks for a bound cell with exactly those values; otherwise it reads the
	 * library with the report parameters switched.
	 */
	public Object getDataInBinding(boolean useOriginalData, String metricValue, String attributeValue, String deptValue, String currencyValue, String intervalValue, Date dateValue) {
		initGridBinding();

		ManageReportBO report = template.getReport();
		String deptParam = report.getOrganizationParam();
		String currenctyParam = report.getCurrencyParam();
		String intervalParam = report.getIntervalParam();
		Date dateParam = report.getTimeParam();
		Calendar cal = Calendar.getInstance();

		if (dateParam != null)
			cal.setTimeInMillis(dateParam.getTime());
		// Each cell's date is computed from this base, so the calendar is reset to it before every
		// date-bound cell.
		long baseMillis = cal.getTimeInMillis();

		if (deptValue == null) {
			deptValue = deptParam;
		}

		if (currencyValue == null) {
			currencyValue = currenctyParam;
		}

		if (intervalValue == null) {
			intervalValue = intervalParam;
		}

		if (dateValue == null) {
			dateValue = dateParam;
		}

		for (int i = 0; i < template.grid.size(); i++) {
			List<ICellObject> row = template.grid.get(i);
			for (int j = 0; j < row.size(); j++) {
				CellAttribute attr = template.gridAttr.get(i).get(j);
				if (attr != null) {
					CellBinding binding = attr.getCellBinding();
					if (binding != null) {
						String metric = binding.getMetric();
						String attribute = binding.getAttribute();
						String dept = binding.getDept();
						String currency = binding.getCurrency();
						// The cell's interval is always the report's current interval, so a cell
						// only matches when intervalValue equals it.
						String interval = intervalParam;
						ExtendTime date = binding.getDate();

						Date setDate = null;
						if (date == null) {
							setDate = dateParam;
						} else {
							cal.setTimeInMillis(baseMillis);
							switch (date.getExtendTimeType()) {
							case DAY:
								int tmpDate = Integer.parseInt(date.getId());
								// A day number beyond the month's last day, for example 31 in a
								// 30-day month, skips this cell instead of rolling into the next month.
								if (tmpDate > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
									continue;
								cal.set(Calendar.DAY_OF_MONTH, tmpDate);
								break;

							// MONTH means the last day of that month in the report's year, for
							// example id 2 gives February's last day.
							case MONTH:
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.set(Calendar.MONTH, Integer.parseInt(date.getId()) - 1);
								cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
								break;

							default:
								break;
							}

							setDate = new Date(cal.getTimeInMillis());
						}

						boolean extendMetric = binding.isExtendMetric();
						boolean extendAttribute = binding.isExtendAttribute();

						if (metricValue.equals(metric) && attributeValue.equals(attribute)) {
							if (StringUtil.equals(deptValue, dept)) {
								if (StringUtil.equals(currency, currencyValue) && (setDate == null ? dateValue == null : setDate.equals(dateValue)) && StringUtil.equals(interval, intervalValue)) {
									CellValue cellValue = getCellValueAt(i, j);
									Object modifiedValue = cellValue.getModifiedValue();
									boolean isDouble = modifiedValue instanceof Double;
									// Edited values are returned first unless useOriginalData asks
									// for underlying data.
									if (!useOriginalData) {

										if (isDouble && !Double.isNaN(((Double) modifiedValue).doubleValue()))
											return modifiedValue;

										if (!isDouble && modifiedValue != null)
											return modifiedValue;
									}

									return getDataWithBinding(useOriginalData, i, j, metric, attribute, extendMetric, extendAttribute, dept, currency, date);
								}
							}
						}
					}
				}
			}
		}

		// The fresh instance shares cellValues but has its own cycle guard, rule matcher and
		// format cache.
		MetricLibraryData libData = new MetricLibraryData(template);
		libData.cellValues = cellValues;

		try {
			// Switched parameters set the tempChange flags, so cells without a department,
			// currency or date stop matching in getData during the nested lookup.
			if (deptValue != null)
				if (!deptValue.equals(report.getOrganizationParam())) {
					report.setOrganizationParam(deptValue);
					report.tempChangeDeptParam = true;
				}

			if (currencyValue != null)
				if (!currencyValue.equals(report.getCurrencyParam())) {
					report.setCurrencyParam(currencyValue);
					report.tempChangeCurrencyParam = true;
				}

			if (dateValue != null)
				if (!dateValue.equals(report.getTimeParam())) {
					report.setTimeParam(dateValue);
					report.tempChangeDateParam = true;
				}

			if (intervalValue != null)
				if (!intervalValue.equals(report.getIntervalParam())) {
					report.setIntervalParamByCode(intervalValue);
					report.tempChangeIntervalParam = true;
				}

			return libData.getDataInCurrentLibData(-1, -1, metricValue, attributeValue, false, false, useOriginalData);
		}

		finally {
			// Restores all four parameters and clears every flag, even when the lookup throws.
			report.setOrganizationParam(deptParam);
			report.setCurrencyParam(currenctyParam);
			report.setTimeParam(dateParam);
			report.setIntervalParamByCode(intervalParam);
			report.tempChangeDeptParam = false;
			report.tempChangeCurrencyParam = false;
			report.tempChangeDateParam = false;
			report.tempChangeIntervalParam = false;
		}

	}

	/**
	 * Resolves one bound cell. It uses this instance directly when the binding matches the current
	 * parameters, and otherwise runs on a fresh instance with the parameters switched; both paths
	 * cache into the shared grid.
	 */
	private Object getDataWithBinding(boolean useOriginalData, int rowIndex, int colIndex, String metric, String attribute, boolean extendMetric, boolean extendAttribute, String dept, String currency, ExtendTime date) {
		Object doubleValue = Double.NaN;
		ManageReportBO report = template.getReport();
		String currentDept = report.getOrganizationParam();
		String currentCurrency = report.getCurrencyParam();
		Date currentDate = report.getTimeParam();
		String interval = report.getIntervalParam();
		Calendar cal = Calendar.getInstance();

		// Without a report time parameter no binding can be resolved, so the cell is NaN.
		if (currentDate == null)
			return Double.NaN;

		cal.setTimeInMillis(currentDate.getTime());

		Date setDate = null;
		if (date != null) {
			switch (date.getExtendTimeType()) {
			case DAY:
				int tmpDate = Integer.parseInt(date.getId());
				// A day beyond the month's last day, for example 31 in a 30-day month, gives NaN.
				if (tmpDate > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
					return Double.NaN;
				cal.set(Calendar.DAY_OF_MONTH, tmpDate);
				break;

			case MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Integer.parseInt(date.getId()) - 1);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;

			// Types other than DAY and MONTH leave the calendar at the report time, so setDate
			// equals it and YEAR cells count as matching the current date.
			default:
				break;
			}

			setDate = new Date(cal.getTimeInMillis());
		}

		// A null department or currency in the binding means the current parameter.
		boolean match = (dept == null || dept.equals(currentDept)) && (currency == null || currency.equals(currentCurrency));
		if (match && date != null) {
			match = setDate.equals(currentDate);
		}

		if (match) {
			doubleValue = getDataInCurrentLibData(rowIndex, colIndex, metric, attribute, extendMetric, extendAttribute, useOriginalData);
		} else {
			// Sharing cellValues means the nested positional lookup caches into the same grid cell
			// as a direct lookup would.
			MetricLibraryData libData = new MetricLibraryData(template);
			libData.cellValues = cellValues;

			try {
				if (dept != null)
					if (!dept.equals(report.getOrganizationParam())) {
						report.setOrganizationParam(dept);
						report.tempChangeDeptParam = true;
					}

				if (currency != null)
					if (!currency.equals(report.getCurrencyParam())) {
						report.setCurrencyParam(currency);
						report.tempChangeCurrencyParam = true;
					}

				if (setDate != null)
					if (!setDate.equals(report.getTimeParam())) {
						report.tempChangeDateParam = true;
						report.setTimeParam(setDate);

						// When the date changes, the interval follows the binding's time type,
						// looked up by enum name through the interval DAO.
						if (date != null)
							switch (date.getExtendTimeType()) {
							case DAY:
								report.setIntervalParamByCode(ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.DAY.name()).getCode());
								break;

							case MONTH:
								report.setIntervalParamByCode(ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.MONTH.name()).getCode());
								break;

							case YEAR:
								report.setIntervalParamByCode(ManageDAOFactory.getIntervalDAO().getByName(IntervalEnum.YEAR.name()).getCode());
								break;

							default:
								break;
							}
					}

				doubleValue = libData.getDataInCurrentLibData(rowIndex, colIndex, metric, attribute, extendMetric, extendAttribute, useOriginalData);
			} finally {
				// tempChangeIntervalParam is neither set nor cleared here; the interval value
				// itself is restored.
				report.setOrganizationParam(currentDept);
				report.setCurrencyParam(currentCurrency);
				report.setTimeParam(currentDate);
				report.setIntervalParamByCode(interval);
				report.tempChangeDeptParam = false;
				report.tempChangeCurrencyParam = false;
				report.tempChangeDateParam = false;
			}
		}

		return doubleValue;
	}

	/**
	 * Builds the result from values already held (edited value, else cached value) without any
	 * library lookups, then expands the grid, runs the sheet and applies formula results and
	 * custom formats.
	 */
	public List<ReportCell> getCurrentDatas() {
		initGridBinding();

		List<ReportCell> result = new ArrayList<ReportCell>();

		// Backed by a Double array; only Double values are stored into it below, which that array
		// type requires.
		Object[][] dataGrid = new Double[template.gridAttr.size()][template.gridAttr.size() == 0 ? 0 : template.gridAttr.get(0).size()];

		for (int rowIndex = 0; rowIndex < template.gridAttr.size(); rowIndex++) {
			List<CellAttribute> row = template.gridAttr.get(rowIndex);

			for (int colIndex = 0; colIndex < row.size(); colIndex++) {
				CellAttribute attr = row.get(colIndex);
				if (attr != null) {
					CellBinding binding = attr.getCellBinding();
					if (attr.isDataArea() && binding != null) {
						String metric = binding.getMetric();
						String attribute = binding.getAttribute();

						if (metric == null || attribute == null)
							continue;

						ReportCell cell = template.getReportCell(result, colIndex, rowIndex);
						if (cell == null) {
							cell = new ReportCell();
							cell.setRow(rowIndex);
							cell.setColumn(colIndex);
							result.add(cell);
						}
						Object doubleValue = Double.NaN;
						CellValue cellValue = getCellValueAt(rowIndex, colIndex);
						Object modifiedValue = cellValue.getModifiedValue();
						boolean isDouble = modifiedValue instanceof Double;

						if (isDouble) {
							if (!Double.isNaN(((Double) modifiedValue).doubleValue()))
								doubleValue = modifiedValue;
							if (Double.isNaN(((Double) modifiedValue).doubleValue()))
								doubleValue = cellValue.getValue();
						} else {
							if (modifiedValue != null)
								doubleValue = modifiedValue;
							else
								doubleValue = cellValue.getValue();
						}
						Format format = null;
						double scale = 1d;
						if (attr != null && attr.getFormat() != null) {
							format = getFormat(attr.getFormat());
							scale = attr.getFormat().getScale();
						}
						isDouble = doubleValue instanceof Double;

						// The value must be non-null here, since toString is called on it.
						String displayValue = doubleValue.toString();
						if (isDouble) {
							if (Double.isNaN((Double) doubleValue)) {
								dataGrid[rowIndex][colIndex] = Double.NaN;
								displayValue = "";
							} else {

								dataGrid[rowIndex][colIndex] = doubleValue;
							}

							if (!Double.isNaN(((Double) doubleValue))) {
								displayValue = String.valueOf(BigDecimal.valueOf(((Double) doubleValue).doubleValue()).toPlainString());

								if (format != null && format instanceof DecimalFormat) {
									BigDecimal d = BigDecimal.valueOf(((Double) doubleValue).doubleValue());
									d = d.multiply(BigDecimal.valueOf(scale));
									double formatValue = d.doubleValue();
									DecimalFormat decimalFormat = (DecimalFormat) format;
									displayValue = decimalFormat.format(formatValue);

									if (attr != null && attr.getFormat() != null && attr.getFormat().getClassName().equals(AccountFormat.class.getName()) && Double.compare(formatValue, 0) == 0) {
										displayValue = decimalFormat.getPositivePrefix() + " - ";
									}

									// Unlike getDatas, the returned value becomes the scaled
									// display number whenever a DecimalFormat applies, whatever
									// the scale-data setting.
									doubleValue = formatValue;
								}

							}

							cell.setValue(doubleValue);

							cell.setDisplayValue(displayValue);
						} else {
							cell.setValue(doubleValue);
							cell.setDisplayValue(doubleValue.toString());
						}
					}
				}
			}
		}

		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(template.getReport().getClientId());
		// Grid expansion runs after the cell pass here, so that pass reads gridAttr as left by any
		// earlier expansion.
		sessionIDInfor.clearExecutedReport();
		autoExtendGrid();

		WorkBook book = (WorkBook) sessionIDInfor.getExecutedReport();
		
		int cellCount = book.getCellElementCount();
		for (int i = 0; i < cellCount; i++) {
			CellElement element = book.getCellElement(i);
			if (element.getRow() < template.grid.size()) {
				if (element.getColumn() == 0) {
					CellExpandAttr expandAttr = element.getCellExpandAttr();
					if (expandAttr == null) {
						expandAttr = new CellExpandAttr();
						element.setCellExpandAttr(expandAttr);
					}
				} else {
					int dynamicDimIndex = element.getRow();
					if (template.grid.get(dynamicDimIndex).size() > 0 && template.grid.get(dynamicDimIndex).get(0) instanceof DynamicDim) {
						CellExpandAttr expandAttr = element.getCellExpandAttr();
						if (expandAttr == null) {
							expandAttr = new CellExpandAttr();
							element.setCellExpandAttr(expandAttr);
						}
						// 向上查找连续动态维度行的起始位置
						while (dynamicDimIndex >= 0) {
							if (!(template.grid.get(dynamicDimIndex--).get(0) instanceof DynamicDim))
								break;
						}
						expandAttr.setLeftParentColumnRow(new ColumnRow(0, dynamicDimIndex + 2));
					}
				}
			}
		}

		WorkBook b = (WorkBook) book.getReport(0);
		WorkSheet s =null;
		// The first sheet may be wrapped in an ExWorkSheet, which is unwrapped before execution.
		if(b.getReport(0)instanceof WorkSheet)
		{
			s  = (WorkSheet) b.getReport(0);
		}else{
			s = ((ExWorkSheet)b.getReport(0)).getWorkSheet();
		}

		Calculator calculator = new Calculator(s, s.getWorkBook());
		SheetExecuter linearExecuter = new SheetExecuter(s, new HashMap<>(), calculator);
		linearExecuter.setObserver(new DynamicDimObserver(book, dataGrid));
		b.setReport(0, linearExecuter.execute());

		int cellCount1 = book.getCellElementCount();
		for (int i = 0; i < cellCount1; i++) {
			CellElement element = book.getCellElement(i);
			Object value = element.getValue();

			if (value instanceof Formula) {
				Formula f = (Formula) value;
				ReportCell cell = template.getReportCell(result, element.getColumn(), element.getRow());
				boolean addFlag = false;
				if (cell == null) {
					cell = new ReportCell();
					addFlag = true;
				}
				cell.setRow(element.getRow());
				cell.setColumn(element.getColumn());

				cell.setFormulaContent(f.getContent());

				Object doubleValue = Double.NaN;
				boolean isDouble = false;
				if (f.getResult() instanceof Number) {
					doubleValue = ((Number) f.getResult()).doubleValue();
					// Numeric formula results are cached unscaled, before any display scaling.
					getCellValueAt(element.getRow(), element.getColumn()).setValue(doubleValue);
					isDouble = true;
				} else {
					doubleValue = f.getResult();
				}
				Format format = null;
				double scale = 1d;
				CellAttribute attr = null;
				if (element.getRow() < template.gridAttr.size()) {
					List<CellAttribute> rowAttr = template.gridAttr.get(element.getRow());
					if (element.getColumn() < rowAttr.size()) {
						attr = rowAttr.get(element.getColumn());
						if (attr != null && attr.isDataArea()) {
							if (isDouble) {

								String displayValue = doubleValue.toString();
								if (attr != null && attr.getFormat() != null) {
									format = getFormat(attr.getFormat());
									scale = attr.getFormat().getScale();
								}
								double cellValue = (Double) doubleValue;
								if (!Double.isNaN(cellValue)) {
									displayValue = String.valueOf(BigDecimal.valueOf(cellValue).toPlainString());
									if (format != null && format instanceof DecimalFormat) {
										BigDecimal d = BigDecimal.valueOf(cellValue);
										d = d.multiply(BigDecimal.valueOf(scale));
										double formatValue = d.doubleValue();
										DecimalFormat decimalFormat = (DecimalFormat) format;
										displayValue = decimalFormat.format(formatValue);

										if (attr != null && attr.getFormat() != null && attr.getFormat().getClassName().equals(AccountFormat.class.getName()) && Double.compare(formatValue, 0) == 0) {
											displayValue = decimalFormat.getPositivePrefix() + " - ";
										}

										doubleValue = formatValue;
									}
								} else {
									displayValue = "";
								}

								cell.setValue(doubleValue);
								cell.setDisplayValue(displayValue);
							} else {
								cell.setValue(doubleValue);

								cell.setDisplayValue(doubleValue.toString());
							}
							if (addFlag)
								result.add(cell);
						}
					}
				}
			}
		}

		// Custom formats apply here without a formatData switch, since this pass always formats.
		for (ReportCell cell : result) {
			CellAttribute attr = null;
			if (cell.getRow() < template.gridAttr.size()) {
				List<CellAttribute> rowAttr = template.gridAttr.get(cell.getRow());
				if (cell.getColumn() < rowAttr.size()) {
					attr = rowAttr.get(cell.getColumn());
					if (attr != null && attr.isDataArea()) {
						Object value = cell.getValue();
						Format format = null;
						if (attr.getFormat() != null) {
							format = getFormat(attr.getFormat());
						}
						if (format != null && format instanceof AbstractDefinedFormat) {
							ReportCellData cellData = new ReportCellData();
							cellData.setColumn(cell.getColumn());
							cellData.setRow(cell.getRow());
							cellData.setValue(value);
							if (value instanceof Number && Double.isNaN(((Number) value).doubleValue())) {
								continue;
							}

							AbstractDefinedFormat absFormat = (AbstractDefinedFormat) format;
							Object obj = absFormat.judgeValue(cellData, book, template.getReport().getParameters());
							String displayValue = absFormat.format(cellData, book, template.getReport().getParameters());
							if (obj != null) {
								value = obj;
							}
							cell.setValue(value);
							cell.setDisplayValue(displayValue);
						}
					}
				}
			}
		}

		return (result);
	}

	/**
	 * Returns the live grid; setCellValues replaces it outright.
	 */
	public List<List<CellValue>> getCellValues() {
		return cellValues;
	}

	public ReportTemplateBO getTemplate() {
		return template;
	}

	public List<DynamicDim> getDynamicDims() {
		return dynamicDims;
	}

	public DataFormat getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(DataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}

	public void setCellValues(List<List<CellValue>> cellValues) {
		this.cellValues = cellValues;
	}

	/**
	 * Extended attributes take their type from the extended-attribute record found by name and
	 * report id; others come from the library's attribute field map. The fallback is the DOUBLE
	 * type name.
	 */
	public String getValueType(String attribute, boolean extendAttribute) {
		if (extendAttribute) {
			ExtendAttribute extAttr = ManageDAOFactory.getExtendAttributeDAO().getByName(attribute, template.getReport().getId());
			if (extAttr != null && !StringUtil.isNullOrEmpty(extAttr.getType()))
				return extAttr.getType();
		} else {
			MetricLibraryInfo lib = template.getReport().getMetricLibraryInfo();

			if (lib != null) {
				Map<String, AttributeWithFieldName> fields = ResourcesUtil.getInstance().getAllMetricLibAttrbute(lib.getId());
				AttributeWithFieldName field = fields.get(attribute);
				if (field != null && !StringUtil.isNullOrEmpty(field.getType()))
					return field.getType();
			}
		}

		return ValueType.DOUBLE.name();
	}

	public Format getFormat(DataFormat dataFormat) {
		if (dataFormat == null)
			return null;
		Format newFormat = null;
		String className = dataFormat.getClassName();
		// DecimalFormat and AccountFormat both become a new DecimalFormat from the stored pattern
		// on every call; AccountFormat differs only in the zero display handled by callers.
		if (dataFormat.getClassName().equals("java.text.DecimalFormat")) {
			newFormat = new DecimalFormat(dataFormat.getPattern());
			return newFormat;
		}

		if (dataFormat.getClassName().equals(AccountFormat.class.getName())) {
			newFormat = new DecimalFormat(dataFormat.getPattern());
			return newFormat;
		}

		// Other class names are loaded by reflection and built with their no-argument constructor;
		// only AbstractDefinedFormat instances are cached.
		newFormat = formatMap.get(className);
		if (newFormat == null) {
			Class formatClass;
			try {
				formatClass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				log.error("Class Not Found: " + className);
				return null;
			}
			try {
				Object obj = formatClass.newInstance();
				// Plain Format instances are built again on each call, and objects that are not a
				// Format give null.
				if (obj instanceof AbstractDefinedFormat) {
					newFormat = (AbstractDefinedFormat) obj;
					formatMap.put(className, (AbstractDefinedFormat) obj);

				} else if (obj instanceof Format)
					newFormat = (Format) obj;
			} catch (Exception e) {
				// Load and construction failures are logged and return null, so callers show the
				// unformatted value.
				e.printStackTrace();
				log.error("new instance error", e);
				return null;
			}
		}
		return newFormat;
	}

	/**
	 * Per-instance cache keyed by class name; instances made for cross-binding lookups start with
	 * their own empty cache.
	 */
	private HashMap<String, AbstractDefinedFormat> formatMap = new HashMap<String, AbstractDefinedFormat>();
}
