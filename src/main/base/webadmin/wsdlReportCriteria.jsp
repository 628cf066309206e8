<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.reporting.ReportingManager" %>
<% pageContext.setAttribute("reports", ReportingManager.getInstance().getReportingPolicies()); %>
<html>
<head><title><fmt:message key="wsdlReportCriteria.title"/></title></head>
<body>
<h1><fmt:message key="wsdlReportCriteria.title"/> <c:out value="${wsdlReportCriteriaForm.policyName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:if test="${chartingErrorMessageKey != null}"><p><fmt:message key="${chartingErrorMessageKey}"/></p></c:if>
<c:if test="${!wsdlReportCriteriaForm.reportingEnabled}"><p><fmt:message key="wsdlReport.reportingDisabled"/></p></c:if>
<table>
<c:forEach var="r" items="${reports}">
  <tr><td><a href="showWsdlReportCriteria.do?policyID=<c:out value="${r.referenceName}"/>"><c:out value="${r.displayName}"/></a></td>
  <td><a href="showWsdlReportSchedule.do?policyID=<c:out value="${r.referenceName}"/>"><fmt:message key="wsdlReportSchedule.title"/></a></td></tr>
</c:forEach>
</table>
<c:set var="f" value="${wsdlReportCriteriaForm}"/>
<form method="post" action="saveWsdlReportCriteria.do">
  <input type="hidden" name="policyID" value="<c:out value="${f.policyID}"/>"/>
  <table>
  <tr><td><fmt:message key="wsdlReportCriteria.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${f.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="wsdlReportCriteria.reportType"/></td><td><select name="reportTypeId"><c:forEach var="t" items="${f.reportTypeDropdown}"><option value="<c:out value="${t.key}"/>" <c:if test="${t.key == f.reportTypeId}">selected</c:if>><fmt:message key="${t.value}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="wsdlReportCriteria.timePeriod"/></td><td><select name="timePeriodId"><c:forEach var="t" items="${f.timePeriodDropdown}"><option value="<c:out value="${t.id}"/>" <c:if test="${t.id == f.timePeriodId}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select>
    <input type="text" name="customTimeStart" value="<c:out value="${f.customTimeStart}"/>"/> <fs:error inputName="customTimeStart"/>
    <input type="text" name="customTimeEnd" value="<c:out value="${f.customTimeEnd}"/>"/> <fs:error inputName="customTimeEnd"/></td></tr>
  <tr><td><fmt:message key="wsdlReportCriteria.view"/></td><td><select name="viewId"><c:forEach var="t" items="${f.viewDropdown}"><option value="<c:out value="${t.first}"/>" <c:if test="${t.first == f.viewId}">selected</c:if>><fmt:message key="${t.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="wsdlReportCriteria.series"/></td><td><select name="seriesId"><c:forEach var="t" items="${f.seriesDropdown}"><option value="<c:out value="${t.first}"/>" <c:if test="${t.first == f.seriesId}">selected</c:if>><fmt:message key="${t.second}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="filterSystemName" value="true" <c:if test="${f.filterSystemName}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.systemName"/></label></td><td><input type="text" name="systemName" value="<c:out value="${f.systemName}"/>"/> (<c:out value="${f.defaultSystemName}"/>)</td></tr>
  <tr><td><label><input type="checkbox" name="filterWsdlPolicy" value="true" <c:if test="${f.filterWsdlPolicy}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.policy"/></label></td><td><select name="policy"><c:forEach var="p" items="${f.policyDropdown}"><option <c:if test="${p.displayName == f.policy}">selected</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="filterService" value="true" <c:if test="${f.filterService}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.service"/></label></td><td><select name="service"><c:forEach var="p" items="${f.serviceDropdownMap[f.policy]}"><option <c:if test="${p.displayName == f.service}">selected</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="filterPort" value="true" <c:if test="${f.filterPort}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.port"/></label></td><td><select name="port"><c:set var="ps" value="${f.policy}_${f.service}"/><c:forEach var="p" items="${f.portDropdownMap[ps]}"><option <c:if test="${p.displayName == f.port}">selected</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="filterOperation" value="true" <c:if test="${f.filterOperation}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.operation"/></label></td><td><c:set var="psp" value="${f.policy}_${f.service}_${f.port}"/><select name="operation"><c:forEach var="p" items="${f.operationDropdownMap[psp]}"><option <c:if test="${p.displayName == f.operation}">selected</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="filterSourceIP" value="true" <c:if test="${f.filterSourceIP}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.sourceIP"/></label></td><td><input type="text" name="sourceIP" value="<c:out value="${f.sourceIP}"/>"/> <fs:error inputName="sourceIP"/></td></tr>
  <tr><td><label><input type="checkbox" name="filterUser" value="true" <c:if test="${f.filterUser}">checked</c:if>/> <fmt:message key="wsdlReportCriteria.user"/></label></td><td><input type="text" name="user" value="<c:out value="${f.user}"/>"/> <fs:error inputName="user"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" value="<fmt:message key="wsdlReportCriteria.chart"/>" onclick="this.form.action='chartWsdlReportCriteria.do'"/>
</form>
<p><a href="showWsdlReportCriteria.do"><fmt:message key="common.button.new"/></a></p>
<c:if test="${chartMessage != null}"><p><fmt:message key="${chartMessage}"/></p></c:if>
<% Object chart = session.getAttribute("chart");
   if (chart != null) {
     java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
     com.ralreza.server.reporting.chart.ReportCharts.writePng((org.jCharts.Chart) chart, png); %>
<img alt="chart" src="data:image/png;base64,<%= java.util.Base64.getEncoder().encodeToString(png.toByteArray()) %>"/>
<% } %>
</body>
</html>
