<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.access.AccessManager" %>
<% pageContext.setAttribute("roles", AccessManager.getInstance().getRolePolicies()); %>
<html>
<head><title><fmt:message key="roleList.title"/></title></head>
<body>
<h1><fmt:message key="roleList.title"/></h1>
<table>
  <tr><th><fmt:message key="roleList.role"/></th><th><fmt:message key="roleList.menus"/></th></tr>
<c:forEach var="r" items="${roles}">
  <tr><td><c:out value="${r.referenceName}"/></td><td><c:forEach var="e" items="${r.menuAccessMap}"><c:out value="${e.key}"/> (<c:out value="${e.value}"/>) </c:forEach></td></tr>
</c:forEach>
</table>
<h2><fmt:message key="roleList.available"/></h2>
<c:forEach var="g" items="${menuForm.menuGroups}">
  <h3><c:out value="${g.name}"/></h3>
  <c:forEach var="sg" items="${g.subMenuGroups}">
    <p><c:out value="${sg.name}"/>:
    <c:forEach var="m" items="${sg.menus}"><a href="<c:out value="${m.urlPath}"/>"><c:out value="${m.name}"/></a> </c:forEach></p>
  </c:forEach>
</c:forEach>
</body>
</html>
