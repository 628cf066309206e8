<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="operationMonitoring.title"/></title></head>
<body>
<h1><fmt:message key="operationMonitoring.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showOperationMonitoring.do">
  <select name="field"><c:forEach var="t" items="${operationMonitoringForm.timespanDropdown}"><option value="<c:out value="${t.second}"/>" <c:if test="${t.second == operationMonitoringForm.field}">selected</c:if>><fmt:message key="${t.first}"/></option></c:forEach></select>
  <select name="policy"><option value=""></option><c:forEach var="p" items="${operationMonitoringForm.policies}"><option value="<c:out value="${p.second}"/>" <c:if test="${p.second == operationMonitoringForm.policy}">selected</c:if>><c:out value="${p.first}"/></option></c:forEach></select>
  <c:if test="${operationMonitoringForm.centralConsole}"><select name="gateway"><option value="0"></option><c:forEach var="g" items="${operationMonitoringForm.gateways}"><option value="<c:out value="${g.second}"/>" <c:if test="${g.second == operationMonitoringForm.gateway}">selected</c:if>><c:out value="${g.first}"/></option></c:forEach></select></c:if>
  <input type="submit" value="<fmt:message key="perfMonitor.show"/>"/>
</form>
<table>
  <tr><th><fmt:message key="operationMonitoring.operation"/></th><th><fmt:message key="policyMonitor.requests"/></th><th><fmt:message key="policyMonitor.errorPct"/></th><th><fmt:message key="policyMonitor.latency"/></th></tr>
<c:forEach var="o" items="${operationMonitoringForm.operations}">
  <tr><td><c:out value="${o.name}"/></td><td><c:out value="${o.requests}"/></td><td><c:out value="${o.errorPct}"/></td>
    <td><c:out value="${o.totalMinLatency}"/> / <c:out value="${o.totalAvgLatency}"/> / <c:out value="${o.totalMaxLatency}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
