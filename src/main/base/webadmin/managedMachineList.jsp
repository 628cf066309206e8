<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.gdm.GdmManager" %>
<% pageContext.setAttribute("machines", GdmManager.getInstance().getManagedMachinePolicies()); %>
<html>
<head><title><fmt:message key="gdmManagedMachineList.title"/></title></head>
<body>
<h1><fmt:message key="gdmManagedMachineList.title"/></h1>
<table>
  <tr><th><fmt:message key="gdmManagedMachine.displayName"/></th><th><fmt:message key="gdmManagedMachine.host"/></th><th><fmt:message key="gdmManagedMachine.gdmPort"/></th></tr>
<c:forEach var="m" items="${machines}">
  <tr><td><a href="showManagedMachine.do?referenceName=<c:out value="${m.referenceName}"/>"><c:out value="${m.displayName}"/></a></td><td><c:out value="${m.hostName}"/></td><td><c:out value="${m.gdmPort}"/></td></tr>
</c:forEach>
</table>
<form method="get" action="newManagedMachine.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
