/*
 * Pairs a SummaryInfoType with a flag named exeRule; the no-argument and one-argument constructors
 * leave the flag false, and the no-argument one also leaves the type null.
 */
package com.galtanor.managereport.metricreport;

import com.galtanor.managereport.summary.SummaryInfoType;

public class SummaryInfo {

	private SummaryInfoType sumType;
	private boolean exeRule ;
	
	public SummaryInfo(){
		
	}
	
	public SummaryInfo(SummaryInfoType sumType){
		setSumType(sumType);
	}
	
	public SummaryInfo(SummaryInfoType sumType ,boolean exeRule){
		setSumType(sumType);
		setExeRule(exeRule);
	}
	
	public SummaryInfoType getSumType() {
		return sumType;
	}
	public void setSumType(SummaryInfoType sumType) {
		this.sumType = sumType;
	}
	public boolean isExeRule() {
		return exeRule;
	}
	public void setExeRule(boolean exeRule) {
		this.exeRule = exeRule;
	}
	
}
