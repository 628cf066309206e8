<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="import.title"/></title></head>
<body>
<h1><fmt:message key="import.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="importConfiguration.do" enctype="multipart/form-data">
<table>
  <tr><td><input type="radio" name="fsxSource" value="file" <c:if test="${exportForm.fsxSource != 'database'}">checked</c:if>/> <fmt:message key="import.file"/></td><td><input type="file" name="importFile"/> <fs:error inputName="importFile"/></td></tr>
  <tr><td><input type="radio" name="fsxSource" value="database" <c:if test="${exportForm.fsxSource == 'database'}">checked</c:if> <c:if test="${exportForm.databaseDisabled}">disabled</c:if>/> <fmt:message key="import.database"/></td><td><input type="hidden" name="fsxConfigurationId" value="<c:out value="${exportForm.fsxConfigurationId}"/>"/><c:out value="${exportForm.fsxConfigurationName}"/> <a href="importFindFsx.do"><fmt:message key="import.find"/></a></td></tr>
  <tr><td><fmt:message key="import.password"/></td><td><input type="password" name="importPassword"/> <fs:error inputName="importPassword"/></td></tr>
  <tr><td><fmt:message key="import.validateSessions"/></td><td><input type="checkbox" name="validateSessions" value="true" checked/></td></tr>
  <tr><td><fmt:message key="import.excludeGlobalVariables"/></td><td><input type="checkbox" name="excludeGlobalVariables" value="true"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="import.button.import"/>"/>
</form>
<h2><fmt:message key="import.gdmTitle"/></h2>
<form method="post" action="importGdm.do" enctype="multipart/form-data">
<table>
  <tr><td><input type="radio" name="gdmSource" value="file" <c:if test="${exportForm.gdmSource != 'database'}">checked</c:if>/> <fmt:message key="import.file"/></td><td><input type="file" name="gdmFile"/></td></tr>
  <tr><td><input type="radio" name="gdmSource" value="database" <c:if test="${exportForm.gdmSource == 'database'}">checked</c:if> <c:if test="${exportForm.databaseDisabled}">disabled</c:if>/> <fmt:message key="import.database"/></td><td><input type="hidden" name="gdmConfigurationId" value="<c:out value="${exportForm.gdmConfigurationId}"/>"/><c:out value="${exportForm.gdmConfigurationName}"/> <a href="importFindFsg.do"><fmt:message key="import.find"/></a></td></tr>
  <tr><td><fmt:message key="import.password"/></td><td><input type="password" name="gdmImportPassword"/></td></tr>
  <tr><td><fmt:message key="import.gdmRemoveOrphans"/></td><td><input type="checkbox" name="gdmRemoveOrphans" value="true"/></td></tr>
  <tr><td><fmt:message key="import.domain"/></td><td><input type="text" name="domain"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="import.button.import"/>"/>
</form>
<h2><fmt:message key="import.fsbTitle"/></h2>
<form method="post" action="importBootstrap.do" enctype="multipart/form-data">
<input type="file" name="fsbFile"/> <fs:error inputName="fsbFile"/>
<input type="submit" value="<fmt:message key="import.button.import"/>"/>
</form>
</body>
</html>
