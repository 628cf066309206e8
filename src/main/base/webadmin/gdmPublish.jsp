<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="gdmPublish.title"/></title></head>
<body>
<h1><fmt:message key="gdmPublish.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="gdmPublish.do">
<c:forEach var="s" items="${gdmPublishForm.selected}"><input type="hidden" name="selected" value="<c:out value="${s}"/>"/></c:forEach>
<table>
  <tr><td><fmt:message key="gdmPublish.agentGroup"/></td><td><select name="agentGroup"><c:forEach var="g" items="${gdmPublishForm.agentGroups}"><option value="<c:out value="${g.first}"/>" <c:if test="${g.first == gdmPublishForm.agentGroup}">selected</c:if>><c:out value="${g.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="gdmPublish.useDatabase"/></td><td><input type="checkbox" name="useDatabase" value="true" <c:if test="${gdmPublishForm.useDatabase}">checked</c:if> <c:if test="${gdmPublishForm.databaseDisabled}">disabled</c:if>/></td></tr>
  <tr><td><fmt:message key="gdmPublish.name"/></td><td><input type="text" name="name" value="<c:out value="${gdmPublishForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="gdmPublish.password"/></td><td><input type="password" name="password"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="gdmPublish.confirmPassword"/></td><td><input type="password" name="confirmPassword"/> <fs:error inputName="confirmPassword"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="gdmPublish.button.publish"/>"/>
</form>
</body>
</html>
