package bof.complexreport.web.core;

import bof.complexreport.web.ReportletConfig;

/**
 * ReportletConfig 的实现类
 * 
 */
public class ReportletConfigImpl implements ReportletConfig {
}
