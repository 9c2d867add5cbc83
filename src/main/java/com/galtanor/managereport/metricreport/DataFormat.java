/*
 * Describes how a report number is shown: a DecimalFormat-style pattern, a scale between raw and
 * shown values, a decimal count and a text prefix. getDecimalByPattern works out the digit count
 * from a pattern string, and parsePattern pulls the prefix out of the stored pattern.
 */
package com.galtanor.managereport.metricreport;

import bof.util.StringUtil;

import java.util.List;

/**
 * 数据项的格式。
 * 包括类名、模式等等。
 * 目前暂只做java.text.DecimalFormat。
 */
public class DataFormat {
	private int decimal;
/**
 * 缩放
 */
	private double scale;
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * 模式
	 */
	private String pattern = "";

	private String prefix;

	/**
	 * 具体实例化对象的类名
	 */
	private String className;

	/**
	 * 构造函数
	 * @param className
	 */
	public DataFormat(String className){
		this.className = className;

		// Only a DecimalFormat class name sets the scale to 1.0, and any other name leaves it at
		// 0.0. A null name throws NullPointerException at trim.
		if(this.className.trim().equals("java.text.DecimalFormat")){
			scale = 1.0;
		}
		this.prefix = "";
	}

	/**
	 * 构造函数
	 */
	public DataFormat(){
		scale = 1.0;
		className = "java.text.DecimalFormat";
		this.prefix = "";
	}

	/**
	 * 得到数据原始值和格式化后的值的比例。
	 * @return
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * 设置数据原始值和格式化后的值的比例。
	 * @param scale
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}
	/**
	 * 返回类名。
	 * @return
	 */
	public String getClassName() {
		return className;
	}
	/**
	 *设置类名。
	 * @param className
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * 返回模式字符串。
	 * @return
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * 设置模式字符串。
	 * @param pattern
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getDecimal() {
		return decimal;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}
	/**
	 * 根据pattern字符串算出,pattern字符串会丢失精度。
	 * @param pattern
	 * @return
	 */
	public int getDecimalByPattern(String pattern){
		if(pattern == null || pattern.trim().equals("")){
			return 0;
		}
		int index = pattern.indexOf(".");

		if(index >= 0){
			String decStr = pattern.substring(index + 1);
			// Trailing characters that are not 0 are dropped, so optional # digits do not count:
			// "0.00" gives 2, "0.0#" gives 1, and "0.##" trims to empty and gives 0.
			while(decStr.length() > 0 && !decStr.endsWith("0")){
				decStr = decStr.substring(0,decStr.length() - 1);
			}
			if(decStr.length() > 0){
				// A percent pattern adds two digits because DecimalFormat multiplies by 100 before
				// showing the value, so "0.00%" gives 4 and "0%" gives 2.
				return pattern.endsWith("%") ? decStr.length() + 2 : decStr.length();
			}
		}else{
			if(pattern.endsWith("%")){
				return 2;
			}
		}
		return 0;
	}

	public void parsePattern(){
		List<String> list = StringUtil.split(this.pattern,";");

		String temp = "";
		if(list.size()>0){
			temp = list.get(0);
		}

		if(StringUtil.isNullOrEmpty(temp)){
			return;
		}

		// The prefix is the text before the first -, # or 0 in the first ;-separated subpattern,
		// so "$#,##0.00" gives "$". If none of these appear, the prefix keeps its old value.
		if(temp.indexOf("-")!=-1){
			this.prefix = temp.substring(0,temp.indexOf("-"));
		}else if(temp.indexOf("#")!=-1){
			this.prefix = temp.substring(0,temp.indexOf("#"));
		}else if(temp.indexOf("0")!=-1){
			prefix = temp.substring(0,temp.indexOf("0"));
		}

	}
}
