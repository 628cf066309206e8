<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="idpBlocking.title"/></title></head>
<body>
<h1><fmt:message key="idpBlocking.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="removeIdpBlocking.do">
<c:forEach var="e" items="${idpBlockingForm.restrictionTypeToListMap}">
<h2><fmt:message key="idpBlocking.${e.key}"/></h2>
<table>
  <tr><th></th><th><fmt:message key="idpBlocking.source"/></th><th><fmt:message key="idpRule.title"/></th><th><fmt:message key="idpGroup.title"/></th><th><fmt:message key="idpBlocking.count"/></th><th><fmt:message key="idpBlocking.lastTrigger"/></th><th><fmt:message key="idpBlocking.expiration"/></th></tr>
  <c:forEach var="d" items="${e.value}">
  <tr>
    <td><input type="checkbox" name="<c:choose><c:when test="${e.key == 'block'}">selectedBlockRestrictions</c:when><c:otherwise>selectedThrottleRestrictions</c:otherwise></c:choose>" value="<c:out value="${d.serializedId}"/>"/></td>
    <td><c:out value="${d.displaySource}"/></td>
    <td><c:out value="${d.uiIdpRule.displayName}"/></td>
    <td><c:out value="${d.uiIdpGroup.displayName}"/></td>
    <td><c:out value="${d.restrictedTransactionCount}"/></td>
    <td><c:out value="${d.lastTriggerValue}"/></td>
    <td><c:out value="${d.expirationDate}"/></td>
  </tr>
  </c:forEach>
</table>
</c:forEach>
<input type="submit" value="<fmt:message key="idpBlocking.remove"/>"/>
</form>
</body>
</html>
