package bof.complexreport.web;

import bof.complexreport.report.Report;

/**
 * 自己实现一个Reportlet必须继承GenericReportlet抽象类。它是一个帮助类，处理了所有Reportlet所必须的东西。
 */
public abstract class GenericReportlet implements Reportlet {

    private ReportletConfig reportletConfig;

    /**
     * Reportlet的构造函数， reportletConfig 是启动reportlet所必需的属性.
     *
     * @param reportletConfig reportlet运行所需要的信息.
     * @throws ReportletException 如果构造函数出错则抛出.
     */
    public void init(ReportletConfig reportletConfig) throws ReportletException {
        // Stores the config as given, without copying or a null check; subclasses overriding init
        // must call super.init or getReportletConfig returns null.
        this.reportletConfig = reportletConfig;
    }

    /**
     * 生成报表对象
     *
     * @param reportletRequest 返回reportlet的请求及参数
     * @return 返回给调用者的报表对象
     * @throws bof.complexreport.web.ReportletException 如果生成报表对象时出现，则抛出异常
     */
    public abstract Report createReport(ReportletRequest reportletRequest) throws ReportletException;

    /**
     * reportlet在工作完成之后会调用这个方法
     */
    public void destroy() {
        // After destroy, getReportletConfig returns null until init is called again.
        reportletConfig = null;
    }

    /**
     * 返回这个reportlet的信息。这些信息是当reportlet被初始化的时候传递过来的。
     *
     * @return ReportletConfig 返回本Reportlet的配置信息
     */
    public ReportletConfig getReportletConfig() {
        return reportletConfig;
    }
}
