package bof.complexreport.web;

/**
 * 属性配置接口，这些属性被regist进Reportlet,
 * 有了这些属性，reportlet就像一般的微型java程序(Applet,WebService,Servlet,Service...).
 */
public interface ReportletConfig {
}
