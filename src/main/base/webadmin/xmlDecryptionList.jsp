<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.SecurityPolicyManager" %>
<% pageContext.setAttribute("policies", SecurityPolicyManager.getInstance().getDecryptionPolicies()); %>
<html>
<head><title><fmt:message key="xmlDecryptionList.title"/></title></head>
<body>
<h1><fmt:message key="xmlDecryptionList.title"/></h1>
<ul>
<c:forEach var="p" items="${policies}">
  <li><a href="showXmlDecryptionPolicy.do?name=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
<form method="get" action="newXmlDecryptionPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
