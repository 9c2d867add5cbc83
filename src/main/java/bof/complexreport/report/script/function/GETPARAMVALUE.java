/*
 * Looks up a report parameter value by name for a script formula: it pops one argument, strips an
 * optional "$$" prefix, then walks the workbook's table data and searches only GaltaNorReportData
 * entries. An empty stack or an empty name yields Primitive.NULL.
 */
package bof.complexreport.report.script.function;

import bof.complexreport.data.TableData;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.script.AbstractFunction;
import bof.complexreport.report.script.Primitive;
import bof.util.StringUtil;

import com.galtanor.managereport.GaltaNorReportData;
import com.galtanor.report.ReportParameterBO;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * 通过参数名称获取参数值
 *
 */
public class GETPARAMVALUE extends AbstractFunction {

	public Object run(Stack stack) {

		if(stack.isEmpty())
			return Primitive.NULL;

		String paramName = stack.pop().toString();
		// Both "$$year" and "year" look up the parameter "year"; a bare "$$" becomes empty and is
		// rejected below.
		if(paramName.startsWith("$$")){
			paramName = paramName.substring(2,paramName.length());
		}
		if(StringUtil.isNullOrEmpty(paramName))
			return Primitive.NULL;

		WorkBook workBook = getWorkBook();
		Iterator it = workBook.getTableDataNameIterator();
		while(it.hasNext()){
			String tableDataName = (String) it.next();
			if(!StringUtil.isNullOrEmpty(tableDataName)){
				TableData tableData = workBook.getTableData(tableDataName);
				if(tableData instanceof GaltaNorReportData){
					List<ReportParameterBO> params = ((GaltaNorReportData)tableData).getReportParameterList();
					for (ReportParameterBO param : params) {
						// The first GaltaNorReportData table, in iterator order, holding a
						// parameter with this exact, case-sensitive name wins. If none has it, the
						// result is Primitive.NULL.
						if(param.getName().equals(paramName))
							return param.getValue();
					}
				}
			}
		}

		return Primitive.NULL;
	}
}
