<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.auth.custom.CustomAuthManager" %>
<% pageContext.setAttribute("policies", CustomAuthManager.getInstance().getCustomAuthPolicies()); %>
<html>
<head><title><fmt:message key="customAuthList.title"/></title></head>
<body>
<h1><fmt:message key="customAuthList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteCustomAuthPolicies.do">
<table>
  <tr><th></th><th><fmt:message key="customAuthPolicy.displayName"/></th><th><fmt:message key="customAuthPolicy.requestProcess"/></th><th><fmt:message key="common.enabled"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.referenceName}"/>"/></td><td><a href="showCustomAuthPolicy.do?referenceId=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.requestProcessName}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newCustomAuthPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
