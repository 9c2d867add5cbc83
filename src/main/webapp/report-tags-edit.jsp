<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="fr" %>
<%-- Example of the EDIT body: the cells of WEB-INF/reportlets/demo.cpt in an editable grid. --%>
<fr:init id="demoEdit" reportlet="demo.cpt" body="EDIT">
  <fr:parameter name="title" value="Edited by the report tags"/>
</fr:init>
<html>
<head>
<title>Report tags: EDIT</title>
<link rel="stylesheet" type="text/css" href="ReportServer?op=resource&resource=/bof/complexreport/web/core/reportPage.css">
<fr:head id="demoEdit"/>
</head>
<body class="fr-message" onload="generateJWorkBook()">
<fr:body id="demoEdit"/>
</body>
</html>
