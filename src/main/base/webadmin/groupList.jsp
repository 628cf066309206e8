<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.access.AccessManager" %>
<% pageContext.setAttribute("groups", AccessManager.getInstance().getGroupPolicies()); %>
<html>
<head><title><fmt:message key="groupList.title"/></title></head>
<body>
<h1><fmt:message key="groupList.title"/></h1>
<ul>
<c:forEach var="g" items="${groups}">
  <li><a href="<c:url value="showGroup.do"><c:param name="fullName" value="${g.referenceName}"/></c:url>"><c:out value="${g.referenceName}"/></a></li>
</c:forEach>
</ul>
</body>
</html>
