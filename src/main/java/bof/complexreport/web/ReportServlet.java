/*
 * Entry servlet for web report requests. init publishes the servlet context to the shared
 * FRContext. Every GET or POST binds the current session and request into the state module, looks
 * up the client's session attribute, hands the request to the dispatcher and commits. A request
 * with a non-resource op and no session attribute ends with no response body, both before dispatch
 * and when an exception is thrown. Other failures are logged and rendered by WebUtils.error, and
 * doRollback runs in finally on every path, including after a commit.
 */
package bof.complexreport.web;

import bof.complexreport.base.FRContext;
import bof.complexreport.web.core.WebUtils;
import bof.managereport.ManageReportModule;

import com.galtanor.managereport.ManageReportDispatcher;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *<b>WEB</b> WEB运行的入口Servlet.
 */
public class ReportServlet extends HttpServlet {
    /**
     * 初始化工作.
     *
     * @param config Servlet配置
     * @throws ServletException 抛出的Servlet异常
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServletContext servletContext = getServletContext();
        FRContext frContext = FRContext.getFRContext();
        frContext.setServletContext(servletContext);

        // Registers this servlet instance under its fully qualified class name, so code holding
        // the ServletContext can look it up.
        servletContext.setAttribute(this.getClass().getName(), this);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        Object mappbo = null;
        String clientId = null;
        String op = null;
        try {
            // The encoding must be set before the first parameter read, or the container may
            // already have decoded the parameters with its default charset.
            req.setCharacterEncoding("GBK");

            clientId = WebUtils.getHTTPParameter(req, "clientId");
            op = WebUtils.getHTTPParameter(req, "op");
            // Clients that send sessionID instead of clientId are looked up the same way.
            if (clientId == null) {
                clientId = WebUtils.getHTTPParameter(req, "sessionID");
            }

            ManageReportModule.getInstance().getStateModule().setSession(req.getSession());
            ManageReportModule.getInstance().getStateModule().setRequest(req);

            if (clientId != null) {
                mappbo = ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);
            }
            // 非resource请求且会话无效时，直接跳过该请求
            if ((op != null && !op.equalsIgnoreCase("resource")) && (mappbo == null)) {
                return;
            }
            // 处理请求
            new ManageReportDispatcher().dealWithRequest(req, res);
            ManageReportModule.getInstance().getDaoModule().doCommit();

        } catch (Exception exp) {
            // Repeats the session check, so a failure on a request whose session attribute is gone
            // ends silently instead of producing an error page.
            mappbo = ManageReportModule.getInstance().getStateModule().getSessionAttribute(clientId);

            if ((op != null && !op.equalsIgnoreCase("resource")) && (mappbo == null)) {
                return;
            }

            FRContext frContext = FRContext.getFRContext();
            frContext.getLogger().log(Level.SEVERE, exp.getMessage(), exp);
            WebUtils.error(req, res, exp);
        } finally {
            ManageReportModule.getInstance().getDaoModule().doRollback();
        }
    }

    /**
     * Post请求方法.
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @throws ServletException Servlet异常
     * @throws IOException      IO异常
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

}
