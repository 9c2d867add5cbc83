package bof.complexreport.web;

import bof.complexreport.report.Report;

/**
 * This is the interface that all reportlets need to implement
 * 本接口为所有的reportlets需要实现的接口文件
 */
public interface Reportlet {
    /**
     * The is the constructor method of this reportlet, the ReportConfig are the
     * properties that are needed to run the reportlet.
     * 构造函数方法，ReportConfig是运行这个reportlet必需配置的参数
     *
     * @param reportConfig 配置对象
     * @throws ReportletException 构造函数出错则抛出
     */
    void init(ReportletConfig reportConfig) throws ReportletException;

    /**
     * 产生报表对象
     *
     * @param reportletRequest 对象请求级参数
     * @return 生成的报表对象
     * @throws bof.complexreport.web.ReportletException 报表对象生成出错则抛出
     */
    Report createReport(ReportletRequest reportletRequest) throws ReportletException;

    /**
     * 任务完成则销毁
     */
    void destroy();

    /**
     * 返回本ReportLet的信息对象。这些信息在init初始化的时候就已经传递了.
     *
     * @return ReportletConfig
     */
    ReportletConfig getReportletConfig();

}
