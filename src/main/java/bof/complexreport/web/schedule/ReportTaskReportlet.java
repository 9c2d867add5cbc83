/*
 * Holds one reportlet of a scheduled task: the path of its template file and an ordered list of
 * Parameter objects. Parameters are read, replaced and appended by index in insertion order.
 * isTemplateValid checks the template by actually opening the file rather than only testing that
 * it exists.
 */
package bof.complexreport.web.schedule;

import bof.complexreport.report.parameter.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportTaskReportlet {
	final static private Logger log = Logger.getLogger(ReportTaskReportlet.class);

	private String infileTemplate = null;

	/**
	 * Raw list, so every element is cast to Parameter on read; a non-Parameter element fails with
	 * ClassCastException in getReportletParameter.
	 */
	private List reportletParameterList = new ArrayList();

	public ReportTaskReportlet(String infileTemplate) {
		this.setInfileTemplate(infileTemplate);
		reportletParameterList.clear();
	}

	public String getInfileTemplate() {
		return infileTemplate;
	}

	public void setInfileTemplate(String infileTemplate) {
		this.infileTemplate = infileTemplate;
	}

	/**
	 * Returns true only if the path opens as a FileInputStream. The stream is closed at once; if
	 * closing fails, that failure is logged and the template still counts as valid.
	 */
	public boolean isTemplateValid() {
		File templateFile = new File(this.infileTemplate);

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(templateFile);
		} catch (IOException exp) {
			return false;
		}

		try {
			inputStream.close();
		} catch (IOException exp) {
			log.error(exp.getMessage(), exp);
		}

		return true;
	}

	public int getReportletParameterCount() {
		return reportletParameterList.size();
	}

	/**
	 * Index must be within 0 to getReportletParameterCount() - 1, or the list throws
	 * IndexOutOfBoundsException.
	 */
	public Parameter getReportletParameter(int index) {
		return (Parameter) reportletParameterList.get(index);
	}

	public void addReportletParameter(Parameter parameter) {
		reportletParameterList.add(parameter);
	}

	public void setReportletParameter(int index, Parameter parameter) {
		reportletParameterList.set(index, parameter);
	}

	public void clearReportletParameters() {
		reportletParameterList.clear();
	}
}
