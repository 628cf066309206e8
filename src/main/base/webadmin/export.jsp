<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="export.title"/></title></head>
<body>
<h1><fmt:message key="export.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="exportConfiguration.do">
<table>
  <tr><td><fmt:message key="export.useFile"/></td><td><input type="checkbox" name="useFile" value="true" <c:if test="${exportForm.useFile}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="export.useDatabase"/></td><td><input type="checkbox" name="useDatabase" value="true" <c:if test="${exportForm.useDatabase}">checked</c:if> <c:if test="${exportForm.databaseDisabled}">disabled</c:if>/></td></tr>
  <tr><td><fmt:message key="export.name"/></td><td><input type="text" name="name" value="<c:out value="${exportForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="export.agent"/></td><td><select name="agent"><option value=""></option><c:forEach var="a" items="${exportForm.agents}"><option value="<c:out value="${a.referenceName}"/>" <c:if test="${a.referenceName == exportForm.agent}">selected</c:if>><c:out value="${a.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="export.password"/></td><td><input type="password" name="exportPassword"/> <fs:error inputName="exportPassword"/></td></tr>
  <tr><td><fmt:message key="export.confirmPassword"/></td><td><input type="password" name="confirmExportPassword"/> <fs:error inputName="confirmExportPassword"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="export.button.export"/>"/>
</form>
<p><a href="exportBootstrap.do"><fmt:message key="export.bootstrap"/></a> <a href="exportCatalog.do"><fmt:message key="export.catalog"/></a></p>
</body>
</html>
