<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="fr" %>
<%-- Example of the report tags: the template WEB-INF/reportlets/demo.cpt with its "title" parameter,
     page by page (report-tags.jsp?pn=1 shows the second page). --%>
<fr:init id="demo" reportlet="demo.cpt">
  <fr:parameter name="title" value="Shown by the report tags"/>
</fr:init>
<html>
<head>
<title>Report tags</title>
<link rel="stylesheet" type="text/css" href="ReportServer?op=resource&resource=/bof/complexreport/web/core/reportPage.css">
<fr:head id="demo"/>
</head>
<body class="fr-message">
<fr:toolbar id="demo"/>
<p>
  <fr:button id="demo" type="first" caption="First" class="fr-tag-button"/>
  <fr:button id="demo" type="previous" caption="Previous" class="fr-tag-button"/>
  <fr:button id="demo" type="next" caption="Next" widget="button" class="fr-tag-button"/>
  <fr:button id="demo" type="last" caption="Last" class="fr-tag-button"/>
</p>
<div class="fr-paper"><fr:body id="demo"/></div>
</body>
</html>
