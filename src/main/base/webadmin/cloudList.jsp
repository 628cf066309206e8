<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ page import="com.ralreza.server.cloud.CloudManager" %>
<% pageContext.setAttribute("policies", CloudManager.getInstance().getCloudPolicies()); %>
<html>
<head><title><fmt:message key="cloudList.title"/></title></head>
<body>
<h1><fmt:message key="cloudList.title"/></h1>
<table>
  <tr><th><fmt:message key="cloudPolicy.displayName"/></th><th><fmt:message key="cloudPolicy.imageId"/></th><th><fmt:message key="cloudPolicy.servers"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr>
    <td><a href="showCloudPolicy.do?referenceName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td>
    <td><c:out value="${p.imageId}"/></td>
    <td><c:out value="${p.minServers}"/> - <c:out value="${p.maxServers}"/></td>
  </tr>
</c:forEach>
</table>
<form method="get" action="newCloudPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
