<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ page import="com.ralreza.server.monitoring.MonitoringManager" %>
<% pageContext.setAttribute("policies", MonitoringManager.getInstance().getGAPolicies()); %>
<html>
<head><title><fmt:message key="gA.list.title"/></title></head>
<body>
<h1><fmt:message key="gA.list.title"/></h1>
<table>
  <tr><th><fmt:message key="gA.displayName"/></th><th><fmt:message key="gA.trackingID"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr><td><a href="showGAPolicy.do?referenceName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.trackingID}"/></td></tr>
</c:forEach>
</table>
<form method="get" action="newGAPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
