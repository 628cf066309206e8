<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="gdmExport.title"/></title></head>
<body>
<h1><fmt:message key="gdmExport.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="gdmExport.do">
<c:forEach var="s" items="${gdmExportForm.selected}"><input type="hidden" name="selected" value="<c:out value="${s}"/>"/></c:forEach>
<input type="hidden" name="needOverviewRedirect" value="<c:out value="${gdmExportForm.needOverviewRedirect}"/>"/>
<table>
  <tr><td><fmt:message key="gdmExport.useFile"/></td><td><input type="checkbox" name="useFile" value="true" <c:if test="${gdmExportForm.useFile}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="gdmExport.useDatabase"/></td><td><input type="checkbox" name="useDatabase" value="true" <c:if test="${gdmExportForm.useDatabase}">checked</c:if> <c:if test="${gdmExportForm.databaseDisabled}">disabled</c:if>/></td></tr>
  <tr><td><fmt:message key="gdmExport.name"/></td><td><input type="text" name="name" value="<c:out value="${gdmExportForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="gdmExport.agent"/></td><td><select name="agent"><option value=""></option><c:forEach var="a" items="${gdmExportForm.agents}"><option value="<c:out value="${a.referenceName}"/>" <c:if test="${a.referenceName == gdmExportForm.agent}">selected</c:if>><c:out value="${a.displayName}"/></option></c:forEach></select> <fs:error inputName="agent"/></td></tr>
  <tr><td><fmt:message key="gdmExport.password"/></td><td><input type="password" name="password"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="gdmExport.confirmPassword"/></td><td><input type="password" name="confirmPassword"/> <fs:error inputName="confirmPassword"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="gdmExport.button.export"/>"/>
</form>
</body>
</html>
