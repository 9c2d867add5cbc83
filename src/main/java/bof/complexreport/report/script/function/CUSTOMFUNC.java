/*
 * Script function that runs an SQL statement against a data source given by id and returns the
 * first column of the first row as a typed value.
 */
package bof.complexreport.report.script.function;

import bof.BOFException;
import bof.complexreport.report.script.AbstractFunction;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.DataSource;

import java.util.Stack;

import org.apache.log4j.Logger;

public class CUSTOMFUNC extends AbstractFunction {
	private static final Logger log = Logger.getLogger(COMPLEXABSVALUE.class);

	public Object run(Stack stack) {
		// 规则: 参数为2个，第一个参数为数据源ID，第二个为要查询的语句
		
		if(stack.isEmpty()){
			return Double.NaN;
		}
		// The statement is on top of the stack, with the data source id beneath it.
		String sql=(String) stack.pop();
		String dsId=(String) stack.pop();
		
		DataSource ds=DataSourceService.getInstance().getDataSource(dsId);
		if(ds==null){
			throw new BOFException(GaltaNorErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
		}
		
		GridData data=SQLExecutor.execute(dsId, sql);
		// An empty result, with no rows or no columns, yields NaN.
		if(data.getRowsCount()<=0 || data.getColumnsCount()<=0){
			return Double.NaN;
		}
		
		Object result=Double.NaN;
		CellData cell=data.get(0, 0);
		// Integer and double cells keep their numeric type, the three date kinds give a date, and
		// every other type is returned as a string.
		switch(cell.getType()){
		case INTEGER:
			result=cell.getIntValue();
			break;
		case DOUBLE:
			result=cell.getDoubleValue();
			break;
		case DATE:
		case DATETIME:
		case TIME:
			result=cell.getDateValue();
			break;
		default:
			result=cell.getStringValue();
			break;
		}
		
		return result;
	}
}
