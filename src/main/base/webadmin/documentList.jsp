<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.process.task.TaskListManager" %>
<% pageContext.setAttribute("documents", TaskListManager.getInstance().getDocuments()); %>
<html>
<head><title><fmt:message key="documentList.title"/></title></head>
<body>
<h1><fmt:message key="documentList.title"/></h1>
<ul>
<c:forEach var="d" items="${documents}">
  <li><a href="showDocument.do?name=<c:out value="${d.referenceName}"/>"><c:out value="${d.displayName}"/></a></li>
</c:forEach>
</ul>
<form method="get" action="newDocument.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
