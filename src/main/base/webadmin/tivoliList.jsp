<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.auth.tivoli.TivoliManager" %>
<% pageContext.setAttribute("policies", TivoliManager.getInstance().getTivoliPolicies()); %>
<html>
<head><title><fmt:message key="tivoliList.title"/></title></head>
<body>
<h1><fmt:message key="tivoliList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="deleteTivoliPolicies.do">
<table>
  <tr><th></th><th><fmt:message key="tivoliList.displayName"/></th><th><fmt:message key="tivoliList.host"/></th><th><fmt:message key="tivoliList.port"/></th><th><fmt:message key="tivoliList.enabled"/></th></tr>
<c:forEach var="p" items="${policies}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.referenceName}"/>"/></td><td><a href="showTivoliPolicy.do?policyName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.host}"/></td><td><c:out value="${p.port}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newTivoliPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
