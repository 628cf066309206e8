<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.auth.rest.RestAuthManager" %>
<% pageContext.setAttribute("policies", RestAuthManager.getInstance().getSentryAuthPolicies()); %>
<html>
<head><title><fmt:message key="sentryAuthList.title"/></title></head>
<body>
<h1><fmt:message key="sentryAuthList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<table>
  <tr><th></th><th><fmt:message key="sentryAuthList.displayName"/></th><th><fmt:message key="sentryAuthList.remotePolicyName"/></th><th><fmt:message key="sentryAuthList.remotePath"/></th><th><fmt:message key="sentryAuthList.enabled"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr><td></td><td><a href="showRestAuthPolicy.do?referenceName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.remotePolicyName}"/></td><td><c:out value="${p.remotePath}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
</c:forEach>
</table>
<form method="get" action="newSentryAuthPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
