<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="policyMonitor.title"/></title></head>
<body>
<h1><fmt:message key="policyMonitor.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showPolicyMonitor.do">
  <select name="field"><c:forEach var="t" items="${policyMonitorForm.timespanDropdown}"><option value="<c:out value="${t.second}"/>" <c:if test="${t.second == policyMonitorForm.field}">selected</c:if>><fmt:message key="${t.first}"/></option></c:forEach></select>
  <c:if test="${policyMonitorForm.centralConsole}"><select name="gateway"><option value="0"></option><c:forEach var="g" items="${policyMonitorForm.gateways}"><option value="<c:out value="${g.second}"/>" <c:if test="${g.second == policyMonitorForm.gateway}">selected</c:if>><c:out value="${g.first}"/></option></c:forEach></select></c:if>
  <input type="submit" value="<fmt:message key="perfMonitor.show"/>"/>
</form>
<table>
  <tr><th><fmt:message key="policyMonitor.policy"/></th><th><fmt:message key="policyMonitor.requests"/></th><th><fmt:message key="policyMonitor.errorPct"/></th><th><fmt:message key="policyMonitor.latency"/></th><th><fmt:message key="policyMonitor.size"/></th></tr>
<c:forEach var="p" items="${policyMonitorForm.policies}">
  <tr><td><c:out value="${p.name}"/></td><td><c:out value="${p.requests}"/></td><td><c:out value="${p.errorPct}"/></td>
    <td><c:out value="${p.totalMinLatency}"/> / <c:out value="${p.totalAvgLatency}"/> / <c:out value="${p.totalMaxLatency}"/></td>
    <td><c:out value="${p.avgReqSize}"/> / <c:out value="${p.avgResSize}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
