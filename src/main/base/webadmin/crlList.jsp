<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.crl.CRLManager" %>
<% pageContext.setAttribute("policies", CRLManager.getInstance().getCRLPolicies()); %>
<html>
<head><title><fmt:message key="crlList.title"/></title></head>
<body>
<h1><fmt:message key="crlList.title"/></h1>
<ul>
<c:forEach var="p" items="${policies}">
  <li><a href="showCrl.do?oldName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a> (<c:out value="${p.CRLPolicyType}"/>)</li>
</c:forEach>
</ul>
<form method="get" action="newCrl.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
