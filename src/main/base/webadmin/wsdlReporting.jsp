<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="wsdlReporting.title"/></title></head>
<body>
<h1><fmt:message key="wsdlReporting.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<p><a href="showLog.do?fileName=<c:out value="${wsdlReportingForm.todayLog}"/>"><fmt:message key="wsdlReporting.log"/></a>
  <a href="clearWsdlReporting.do"><fmt:message key="wsdlReporting.clear"/></a></p>
<c:forEach var="port" items="${wsdlReportingForm.ports}">
<h2><c:out value="${port.policyName}"/> <c:out value="${port.serviceName}"/> <c:out value="${port.portName}"/></h2>
<table>
  <tr><th><fmt:message key="operationMonitoring.operation"/></th><th><fmt:message key="wsdlReporting.invocations"/></th><th><fmt:message key="wsdlReporting.successes"/></th><th><fmt:message key="wsdlReporting.failures"/></th><th><fmt:message key="wsdlReporting.lastInvocation"/></th></tr>
<c:forEach var="op" items="${port.operations}">
  <tr><td><c:out value="${op.operationName}"/></td><td><c:out value="${op.totalInvocations}"/></td><td><c:out value="${op.successes}"/></td><td><c:out value="${op.failures}"/></td><td><c:out value="${op.lastInvocation}"/></td></tr>
  <c:forEach var="m" items="${op.statsByMethod}">
  <tr><td><c:out value="${m.key}"/></td><td><c:out value="${m.value.totalInvocations}"/></td><td></td><td><c:out value="${m.value.failures}"/></td><td></td></tr>
  </c:forEach>
</c:forEach>
</table>
</c:forEach>
</body>
</html>
