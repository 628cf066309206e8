<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="importCompare.title"/></title></head>
<body>
<h1><fmt:message key="importCompare.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<p><c:out value="${exportForm.policyName1}"/> / <c:out value="${exportForm.policyName2}"/></p>
<table>
  <tr><th><fmt:message key="importCompare.type"/></th><th><c:out value="${exportForm.policyName1}"/></th><th><c:out value="${exportForm.policyName2}"/></th></tr>
<c:forEach var="d" items="${exportForm.differences}" varStatus="s">
  <tr><td><c:out value="${d.type}"/></td><td><a href="showCompareDetails.do?index=<c:out value="${s.index}"/>"><c:out value="${d.name1}"/></a></td><td><c:out value="${d.name2}"/></td></tr>
</c:forEach>
</table>
<p><a href="<c:out value="${exportForm.reloadUrl}"/>"><fmt:message key="import.back"/></a></p>
</body>
</html>
