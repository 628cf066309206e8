<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.web.actions.AclListAction" %>
<% pageContext.setAttribute("acls", AclListAction.getAclPolicyDropdown()); %>
<html>
<head><title><fmt:message key="aclList.title"/></title></head>
<body>
<h1><fmt:message key="aclList.title"/></h1>
<ul>
<c:forEach var="a" items="${acls}">
  <li><a href="showAcl.do?name=<c:out value="${a}"/>"><c:out value="${a}"/></a></li>
</c:forEach>
</ul>
</body>
</html>
