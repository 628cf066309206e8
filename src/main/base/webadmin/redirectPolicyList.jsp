<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.listener.CommunicationManager" %>
<% pageContext.setAttribute("policies", CommunicationManager.getInstance().getRedirectPolicies()); %>
<html>
<head><title><fmt:message key="redirectPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="redirectPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteRedirectPolicies.do">
<ul>
<c:forEach var="p" items="${policies}">
  <li><input type="checkbox" name="selected" value="<c:out value="${p.referenceName}"/>"/> <a href="showRedirectPolicy.do?referenceId=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a> <c:out value="${p.description}"/></li>
</c:forEach>
</ul>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newRedirectPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
