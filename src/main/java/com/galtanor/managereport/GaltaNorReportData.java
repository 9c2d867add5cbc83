/*
 * Serves a client report's query result to the complex report engine as table data, with columns,
 * names and cell values loaded lazily on first access. ensureOpenReport opens the report through
 * ClientReportService only while a MappingClientIdAndTabledata is in the session under the
 * request's reportClientId, and registers this instance with that mapping. refreshData then runs
 * the query and caches the rows. release drops the report, rows and fields, so the next access
 * reopens and requeries. The parameter helpers read the opened report's parameter list.
 */
package com.galtanor.managereport;

import bof.complexreport.base.XMLable;
import bof.complexreport.data.AbstractTableData;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.Primitive;
import bof.managereport.ManageReportModule;
import bof.oltp.FreeQueryModule;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.querydata.CellData;
import com.galtanor.report.ReportField;
import com.galtanor.report.ReportParameterBO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GaltaNorReportData extends AbstractTableData implements XMLable {

	private String reportId;
	public ClientReportView report;
	/**
	 * Cached rows; data.get(row).get(column) lines up with fields.get(column).
	 */
	private List<List<CellData>> data;
	private List<ReportField> fields;

	private String parameterPanelId;

	public String getParameterPanelId() {
		return parameterPanelId;
	}

	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public List<ReportField> getFields() {
		return fields;
	}

	public int getColumnCount() {
		ensureOpenReport();
		return fields == null ? 0 : fields.size();
	}
	
	/**
	 * 获取复杂报表中的参数
	 * @return
	 */
	public List<ReportParameterBO> getReportParameterList(){
		ensureOpenReport();
		if (this.report == null)
			return new ArrayList<ReportParameterBO>();
		return this.report.getReportBean().getParams();		
	}
	
	/**
	 * 获取预览参数
	 * @return
	 */
	public Parameter[] getParameters(){
		// Builds one DefaultParameter per report parameter, in list order, from its id and display
		// value; the array is empty when the report cannot be opened.
		List<ReportParameterBO> paramBOList = this.getReportParameterList();
		Parameter[] params = new Parameter[paramBOList.size()];
		for(int i = 0; i < paramBOList.size(); i++){
			ReportParameterBO paramBO = paramBOList.get(i);
	        Parameter reportParameter = new DefaultParameter(paramBO.getId(),
	                paramBO.getDisplayValue());
	        params[i] = reportParameter;			
		}
		return params;
	}
	

	public String getColumnName(int index) {
		ensureOpenReport();
		return fields == null ? null : fields.get(index).getAlias();
	}

	public int getRowCount() {
		ensureOpenReport();
		if (data == null) {
			refreshData();
		}
		return data == null ? 0 : data.size();
	}

	public Object getValueAt(int row, int column) {
		ensureOpenReport();
		if (data == null) {
			refreshData();
		}

		if (data == null)
			return Primitive.NULL;
		CellData cell = data.get(row).get(column);

		// A field with a transform rule yields its display text, or an empty string when that is
		// null, instead of the typed value.
		if (!StringUtil.isNullOrEmpty(fields.get(column).getTransformRule())) {
			return cell.getDisplayValue() == null ? "" : cell.getDisplayValue();
		}

		if (cell.isNull())
			return Primitive.NULL;
		// Integer and double cells return boxed numbers, and the three date-like types return a
		// Date or NULL; any other type returns its string value.
		if (cell.getType().equals(ValueType.INTEGER)) {
			return cell.getIntValue();
		} else if (cell.getType().equals(ValueType.DOUBLE)) {
			return cell.getDoubleValue();
		} else if (cell.getType().equals(ValueType.DATE)
				|| cell.getType().equals(ValueType.DATETIME)
				|| cell.getType().equals(ValueType.TIME)) {
			Date date = cell.getDateValue();
			if (date == null)
				return Primitive.NULL;
			else
				return date;
		}

		return cell.getStringValue();
	}

	/**
	 * Synchronized so concurrent callers cannot both pass the null check and open the report
	 * twice. It returns with report still null when no mapping is stored under reportClientId
	 * (also removing the panel's session attribute) or when the mapping has no client id.
	 */
	private synchronized void ensureOpenReport() {
		if (report == null) {
			String reportClientId = (String) ManageReportModule.getInstance()
					.getStateModule().getRequestAttribute(
							"reportClientId");
			
			MappingClientIdAndTabledata mct = (MappingClientIdAndTabledata) ManageReportModule
					.getInstance().getStateModule().getSessionAttribute(
							reportClientId);
			
			if (mct == null){
				   ManageReportModule.getInstance().getStateModule().removeSessionAttribute(this.parameterPanelId);
			    return;
			}

			String clientId = mct.getClientId();
			if (clientId == null)
				return;

			// 清除自动生成参数的标记
			FreeQueryModule.getInstance().getStateModule().setRequestAttribute(
					"BV_AUTO_GEN_PARAM", null);

			// The mapping is read again after opening; if it vanished in the meantime, the
			// just-opened report is released rather than left in the session.
			report = ClientReportService.getInstance()
					.openQueryWithParameterPanel(reportId, parameterPanelId);

			/*
			 * 打开报表后若映射已不存在则释放
			 */
			
			MappingClientIdAndTabledata mctt = (MappingClientIdAndTabledata) ManageReportModule
			.getInstance().getStateModule().getSessionAttribute(
					reportClientId);
			
			try{
				if(mctt == null ) release();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			mct = (MappingClientIdAndTabledata) ManageReportModule
			.getInstance().getStateModule().getSessionAttribute(
					reportClientId);
			
			// If the mapping is still absent, release and return without loading fields; otherwise
			// register this instance as the mapping's table data.
			if (mct == null){
				try{
				release();
				return;
				}catch(Exception e){
					e.printStackTrace();	
				}
			}
			else{
			mct.setTableData(this);
			}

			fields = report.getReportBean().getFields();
		}
	}

	/**
	 * Removes the opened report from the client service's session first, then clears report, rows
	 * and fields.
	 */
	public void release() throws Exception {
		if (report != null)
			ClientReportService.getInstance().removeFromSession(
					report.getClientId());
		report = null;
		data = null;
		fields = null;
		super.release();
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public synchronized void refreshData() {
		ensureOpenReport();

		if (report == null)
			return;

		// Rows per page is set to Integer.MAX_VALUE so the whole result lands on page 0, the only
		// page read below.
		int totalRows = Integer.MAX_VALUE;
		ClientReportService.getInstance().setRowsPerPage(report.getClientId(),
				totalRows);
		ClientReportService.getInstance().beforeExecute(report.getClientId());
		ClientReportService.getInstance().executeQuery(report.getClientId());
		data = null;
		data = ClientReportService.getInstance().getRawReportData(
				report.getClientId(), 0);
	}

	/**
	 * Loads under the class lock, then makes a shallow copy: the clone shares the same report, row
	 * list and field list.
	 */
	public Object clone() throws CloneNotSupportedException {
		synchronized (GaltaNorReportData.class) {

			if (report == null || data == null)
				refreshData();
		}
		GaltaNorReportData obj = (GaltaNorReportData) super.clone();
		obj.data = data;
		obj.fields = fields;
		obj.report = report;
		obj.reportId = reportId;
		return obj;
	}

	public ClientReportView getReport() {
		return report;
	}
	
	/**
	 * 获取参数值
	 * @param paramId
	 * @return
	 */

	public Object getParamValueById(String paramId){
	
		List<ReportParameterBO> params = this.getReportParameterList();
		
        // Returns the value of the first parameter whose id matches, or null when none matches or
        // the report cannot be opened.
        for(ReportParameterBO param : params){
        	if(param.getId().equals(paramId)){
        		return param.getValue();
        	}
        }
        return null;
	}
	
	/**
	 * 根据参数获取参数值
	 * @param paramName
	 * @return
	 */
	public Object getParamValueByName(String paramName){
		List<ReportParameterBO> params = this.getReportParameterList();
		
		for(ReportParameterBO param : params){
			if(param.getName().equals(paramName)){
				return param.getValue();
			}
		}
		return null;
	}
	
}
