<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.auth.kerberos.KerberosManager" %>
<% pageContext.setAttribute("policies", KerberosManager.getInstance().getKerberosPolicies()); %>
<html>
<head><title><fmt:message key="kerberosPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="kerberosPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<table>
  <tr><th></th><th><fmt:message key="kerberosPolicyList.displayName"/></th><th><fmt:message key="kerberosPolicyList.realm"/></th><th><fmt:message key="kerberosPolicyList.enabled"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr><td></td><td><a href="showKerberosPolicy.do?name=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.realm}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
</c:forEach>
</table>
<form method="get" action="newKerberosPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
