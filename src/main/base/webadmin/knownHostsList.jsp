<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.ssh.SshKeyManager" %>
<% pageContext.setAttribute("policies", SshKeyManager.getInstance().getKnownHostsPolicies()); %>
<html>
<head><title><fmt:message key="knownHostsList.title"/></title></head>
<body>
<h1><fmt:message key="knownHostsList.title"/></h1>
<ul>
<c:forEach var="p" items="${policies}">
  <li><a href="showKnownHostsPolicy.do?name=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
<form method="get" action="newKnownHosts.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
