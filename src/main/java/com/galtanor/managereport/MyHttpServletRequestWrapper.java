/*
 * Wraps a servlet request so extra parameters can be added after it arrives: setParamValue stores
 * them in a map, and getParameter answers from the request first and from that map second.
 */
package com.galtanor.managereport;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * HttpServletRequestWrapper类用于包装HttpServletRequest接口的实现对象
 * 
 */

public class MyHttpServletRequestWrapper extends HttpServletRequestWrapper {
 
    HttpServletRequest request;
    Map paramsMap = new HashMap();
    
    // 重写getParameter(String name)方法，先调用Servlet Request上的
    // getParameter(String name)方法获取请求字符串中提交的参数，取不到时再从paramsMap中取
    @Override
    public String getParameter(String name) {
    	try {
    		String ret = super.getParameter(name);
            if (ret != null ){
            	return ret;
            }
    		
    		// Reached only when the request lacks the name, so a stored value never overrides a
    		// submitted one; with ?a=1, setParamValue("a","2") still yields 1.
    		ret = (String)paramsMap.get(name);
			if (ret == null) {
				return null;
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Stored values are visible only through getParameter, the sole parameter method this class
     * overrides.
     */
    public void setParamValue(String key, String value){
    	paramsMap.put(key, value);
    }
    
    // 覆盖构造函数 构造方法
    public MyHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        request = (HttpServletRequest) super.getRequest();
    }
 
}
