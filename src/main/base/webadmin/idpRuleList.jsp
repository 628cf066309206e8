<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.idp.IdpManager" %>
<% pageContext.setAttribute("rules", IdpManager.getInstance().getIdpRules()); %>
<html>
<head><title><fmt:message key="idpRuleList.title"/></title></head>
<body>
<h1><fmt:message key="idpRuleList.title"/></h1>
<ul>
<c:forEach var="r" items="${rules}">
  <li><a href="showIdpRule.do?referenceId=<c:out value="${r.referenceName}"/>"><c:out value="${r.displayName}"/></a> <c:out value="${r.description}"/></li>
</c:forEach>
</ul>
<form method="get" action="newIdpRule.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
