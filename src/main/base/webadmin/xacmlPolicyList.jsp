<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.xacml.XacmlManager" %>
<% pageContext.setAttribute("policies", XacmlManager.getInstance().getXacmlPolicies()); %>
<html>
<head><title><fmt:message key="xacmlPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="xacmlPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteXacmlPolicies.do">
<table>
  <tr><th></th><th><fmt:message key="xacmlPolicy.displayName"/></th><th><fmt:message key="xacmlPolicy.remotePolicyName"/></th><th><fmt:message key="xacmlPolicy.remotePath"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.referenceName}"/>"/></td><td><a href="showXacmlPolicy.do?referenceId=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.remotePolicyName}"/></td><td><c:out value="${p.remotePath}"/></td></tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newXacmlPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
