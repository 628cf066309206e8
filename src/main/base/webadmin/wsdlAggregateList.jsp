<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.process.NamespaceManager" %>
<% pageContext.setAttribute("libraries", NamespaceManager.getInstance().getAggregateWsdlNodes(false)); %>
<html>
<head><title><fmt:message key="wsdlAggregateList.title"/></title></head>
<body>
<h1><fmt:message key="wsdlAggregateList.title"/></h1>
<ul>
<c:forEach var="l" items="${libraries}">
  <li><a href="showWsdlAggregate.do?id=<c:out value="${l.id}"/>"><c:out value="${l.displayName}"/></a> <c:out value="${l.description}"/></li>
</c:forEach>
</ul>
<form method="get" action="newWsdlAggregate.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
