package bof.complexreport.web.core;

import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.report.core.EnumerationToIterator;
import bof.complexreport.web.ReportletRequest;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * ReportletRequest 的实现类。
 * 
 */
public class ReportletRequestImp implements ReportletRequest {
  /**
   * Parameters are kept locally, separate from the HTTP request's own parameters; ListMap is used
   * for its key ordering.
   */
  private Map parameterMap = new ListMap();
  private HttpServletRequest httpServletRequest;

  /**
   * With no HTTP request, attribute reads return null and attribute writes are ignored.
   */
  public ReportletRequestImp() {

  }

  /**
   * 构造函数
   * 
   * @param httpServletRequest
   *          HttpServletRequest
   */
  public ReportletRequestImp(HttpServletRequest httpServletRequest) {
    this.httpServletRequest = httpServletRequest;
  }

  /**
   * 根据名字返回参数
   * 
   * @param name
   *          参数名
   * @return Object
   */
  public Object getParameter(String name) {
    return parameterMap.get(name);
  }

  /**
   * 设置参数
   * 
   * @param name
   *          参数名
   * @param o
   *          Object
   * @return void
   */
  public void setParameter(String name, Object o) {
    parameterMap.put(name, o);
  }

  /**
   * 删除参数
   * 
   * @param name
   *          参数名
   * @return void
   */
  public void removeParameter(String name) {
    parameterMap.remove(name);
  }

  /**
   * 返回所有的参数名集合
   * 
   * @return Iterator
   */
  public Iterator getParameterNames() {
    return parameterMap.keySet().iterator();
  }

  /**
   * 根据属性名得到属性值
   * 
   * @param name
   *          属性名
   * @return Object
   */
  public Object getAttribute(String name) {
    // Attributes are delegated to the wrapped HTTP request, so they are shared with anything else
    // that reads that request.
    if (httpServletRequest != null) {
      return httpServletRequest.getAttribute(name);
    }
    return null;
  }

  /**
   * 设置属性的属性值
   * 
   * @param name
   *          属性名
   * @param o
   *          Object
   * @return void
   */
  public void setAttribute(String name, Object o) {
    if (httpServletRequest != null) {
      httpServletRequest.setAttribute(name, o);
    }
  }

  /**
   * 获取属性名集合
   * 
   * @return Iterator
   */
  public Iterator getAttributeNames() {
    if (httpServletRequest != null) {
      return new EnumerationToIterator(httpServletRequest.getAttributeNames());
    }
    // Returns null rather than an empty iterator when no request is set; callers must check.
    return null;
  }

  /**
   * 删除属性
   * 
   * @param name
   *          属性名
   * @return void
   */
  public void removeAttribute(String name) {
    if (httpServletRequest != null) {
      httpServletRequest.removeAttribute(name);
    }
  }

  /**
   * 获取HTTP请求
   * 
   * @return HttpServletRequest
   */
  public HttpServletRequest getHttpServletRequest() {
    return httpServletRequest;
  }

  /**
   * 设置HTTP请求
   * 
   * @param httpServletRequest
   *          HttpServletRequest
   * @return void
   */
  public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
    this.httpServletRequest = httpServletRequest;
  }
}
