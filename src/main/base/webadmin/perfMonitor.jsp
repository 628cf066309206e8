<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="perfMonitor.title"/></title></head>
<body>
<h1><fmt:message key="perfMonitor.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="get" action="showPerfMonitor.do">
  <select name="field"><c:forEach var="t" items="${perfMonitoringForm.timespanDropdown}"><option value="<c:out value="${t.second}"/>" <c:if test="${t.second == perfMonitoringForm.field}">selected</c:if>><fmt:message key="${t.first}"/></option></c:forEach></select>
  <input type="submit" value="<fmt:message key="perfMonitor.show"/>"/>
  <input type="submit" value="<fmt:message key="perfMonitor.reset"/>" onclick="this.form.method='post';this.form.action='resetPerfMonitor.do'"/>
</form>
<table>
  <tr><th><fmt:message key="perfMonitor.gateway"/></th><th><fmt:message key="perfMonitor.cpu"/></th><th><fmt:message key="perfMonitor.memory"/></th><th><fmt:message key="perfMonitor.threads"/></th><th><fmt:message key="perfMonitor.connections"/></th></tr>
<c:forEach var="g" items="${perfMonitoringForm.gateways}">
  <tr><td><c:out value="${g.name}"/></td>
    <td><c:out value="${g.curCpu}"/> / <c:out value="${g.avgCpu}"/> / <c:out value="${g.maxCpu}"/></td>
    <td><c:out value="${g.curMem}"/> / <c:out value="${g.avgMem}"/> / <c:out value="${g.maxMem}"/></td>
    <td><c:out value="${g.curThreads}"/> / <c:out value="${g.avgThreads}"/> / <c:out value="${g.maxThreads}"/></td>
    <td><c:out value="${g.curEstConns}"/> / <c:out value="${g.avgEstConns}"/> / <c:out value="${g.maxEstConns}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
