<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.web.actions.IpAclListAction" %>
<% pageContext.setAttribute("policies", IpAclListAction.getIpAclDropdown()); %>
<html>
<head><title><fmt:message key="ipAclList.title"/></title></head>
<body>
<h1><fmt:message key="ipAclList.title"/></h1>
<ul>
<c:forEach var="p" items="${policies}">
  <li><a href="showIpAcl.do?name=<c:out value="${p.referenceId}"/>"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
<form method="get" action="newIpAclPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
