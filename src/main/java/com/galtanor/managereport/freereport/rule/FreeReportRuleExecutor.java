/*
 * Evaluates free-report formulas against a workbook through the report engine's Calculator.
 * executeVerityRule records the rule, takes its allowed error, runs the rule content in
 * verification mode via executeNodeInReport and clears the rule afterwards, turning any exception
 * into null. Both evaluation methods build a fresh Calculator, bind the report's formula
 * parameters under $-prefixed names, and try the formula on each workbook report in turn,
 * returning the first result that does not throw. executeNodeInReport formats numeric results,
 * while executeFormula unwraps array results.
 */
package com.galtanor.managereport.freereport.rule;

import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.ScriptUtils;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.report.script.Primitive;
import bof.complexreport.report.script.core.ObjectArray;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FreeReportRuleExecutor {
	private static final Logger log = Logger.getLogger(FreeReportRuleExecutor.class); 
	
	private Report report;
	private FRuleBO currentRule;
	
	private double allow;
	
	public FreeReportRuleExecutor(Report report) {
		this.report = report;
	}

	/**
	 * 执行校验规则，并返回对数学表达式求值的结果
	 * @param rule
	 * @return
	 */
	public Object executeVerityRule(FRuleBO rule){
		this.currentRule = rule;
		
		// This must precede evaluation because executeNodeInReport hands the field to the
		// Calculator; NaN becomes 0 so the tolerance is a usable number.
		allow = getAllowError();
		if(Double.isNaN(allow))
			allow = 0;
		
		try {
			return executeNodeInReport(rule.getContent());
		} catch (Exception e) {
			log.error("Executing Rule Error: " + e.getMessage());
			e.printStackTrace();
			return null;
		}finally{
			this.currentRule = null;
		}
	}
	
	/**
	 * 以校验模式执行公式，返回按格式格式化后的数值或者数组
	 * @param content
	 * @return
	 */
	public Object executeNodeInReport(String content) {
		WorkBook workbook = (WorkBook) report;
		Calculator ca = new Calculator(workbook.getNameSpace(), null, null, null);
		ca.setCurrentWorkBook(workbook);
		
		ca.setAllow(this.allow);
		ca.setVerify(true);
		
		ca.setColumnRowList(new ArrayList<>());
		ca.setConditionList(new ArrayList<>());
		
		for (int i = 0; i < workbook.getReportCount(); i++) {
			Report newReport = workbook.getReport(i);
			// Parameters come from the executor's report, not from the workbook report being
			// tried, and are bound again on each iteration.
			Parameter[] thisFormulaParameters = report.getFormulaParameters();
			if (thisFormulaParameters != null) {
				for (int j = 0; j < thisFormulaParameters.length; j++) {
					ca.set("$" + thisFormulaParameters[j].getName(), thisFormulaParameters[j].getValue());
				}
			}
			Formula f = new Formula(content);
			try {
				Object value = ScriptUtils.executeFormula(ca, f, workbook, newReport, null);
				f.setResult(value);
				ca.getColumnRowList().clear();
				ca.getConditionList().clear();
				Format curFormat = ca.getDefaultFormat();
				Format format = ca.getFormat();
				// A format set on the calculator during evaluation wins over its default, and only
				// a DecimalFormat is applied.
				if(format!=null)
					curFormat = format;
				if(value instanceof List){
					List list = (List)value;
					// List items are formatted in place: a number 1234.5 with pattern #,##0.00
					// becomes "1,234.50", while NaN and non-numeric items stay as they are.
					for(int z = 0; z < list.size(); z++){
						Object obj2 = list.get(z);
						if(obj2 instanceof Number && curFormat instanceof DecimalFormat){
							double value2 = ((Number)obj2).doubleValue();
							if(!Double.isNaN(value2)){
								obj2 = curFormat.format(value2);
							}
							list.set(z,obj2);
						}
					}
				}else if(value instanceof Number && curFormat instanceof DecimalFormat){
					double value2 = ((Number)value).doubleValue();
					if(!Double.isNaN(value2)){
						value = curFormat.format(value2);
					}
				}
				
				return value;
			} catch (Throwable exp) {
				log.error("Error content:"+f.getContent());
				exp.printStackTrace();
			}
		}
		
		
		// Reached only when the workbook has no reports or every evaluation threw.
		return null;
	}
	
	/**
	 * 对该规则的表达式做一些分析
	 */
	private void parseExpression(){
		if (currentRule == null)
			return;
		
		String expr = currentRule.getContent();
		
	}
	
	public FRuleBO getCurrentRule() {
		return currentRule;
	}

	public void setCurrentRule(FRuleBO currentRule) {
		this.currentRule = currentRule;
	}

	public Report getReport() {
		return report;
	}
	
	private double getAllowError(){
		return currentRule.getAllow();
	}
	
	public Object executeFormula(String content) {
		WorkBook workbook = (WorkBook) report;
		Calculator ca = new Calculator(workbook.getNameSpace(), null, null, null);
		ca.setCurrentWorkBook(workbook);
		
		ca.setColumnRowList(new ArrayList<>());
		ca.setConditionList(new ArrayList<>());
		
		for (int i = 0; i < workbook.getReportCount(); i++) {
			Report newReport = workbook.getReport(i);
			Parameter[] thisFormulaParameters = report.getFormulaParameters();
			if (thisFormulaParameters != null) {
				for (int j = 0; j < thisFormulaParameters.length; j++) {
					ca.set("$" + thisFormulaParameters[j].getName(), thisFormulaParameters[j].getValue());
				}
			}
			Formula f = new Formula(content);
			try {
				Object value = ScriptUtils.executeFormula(ca, f, workbook, newReport, null);
				// A non-empty array is reduced to its first element; an empty one is returned
				// unchanged.
				if(value instanceof ObjectArray){
					ObjectArray obja = (ObjectArray)value;
					if(obja.length()>0){
						value = obja.getValue(0);
					}
				}
				
				return value;
			} catch (Throwable exp) {
				log.error("Error content:"+f.getContent());
				exp.printStackTrace();
			}
		}
		
		
		// Unlike executeNodeInReport, failure here yields the engine's NULL primitive rather than
		// Java null.
		return Primitive.NULL;
	}
}
