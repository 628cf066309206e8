<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="clam.title"/></title></head>
<body>
<h1><fmt:message key="clam.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="updateClam.do">
  <table>
  <tr><td><fmt:message key="clam.clamVersion"/></td><td><c:out value="${clamForm.clamVersion}"/> <fs:error inputName="clamVersion"/></td></tr>
  <tr><td><fmt:message key="clam.dailyVersion"/></td><td><c:out value="${clamForm.dailyVersion}"/> <fs:error inputName="dailyVersion"/></td></tr>
  <tr><td><fmt:message key="clam.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${clamForm.enabled}">checked</c:if>/> <fs:error inputName="enabled"/></td></tr>
  <tr><td><fmt:message key="clam.socket"/></td><td><input type="text" name="socket" value="<c:out value="${clamForm.socket}"/>"/> <fs:error inputName="socket"/></td></tr>
  <tr><td><fmt:message key="clam.autoUpdate"/></td><td><input type="checkbox" name="autoUpdate" value="true" <c:if test="${clamForm.autoUpdate}">checked</c:if>/> <fs:error inputName="autoUpdate"/></td></tr>
  <tr><td><fmt:message key="clam.updateInterval"/></td><td><input type="text" name="updateInterval" value="<c:out value="${clamForm.updateInterval}"/>"/> <fs:error inputName="updateInterval"/></td></tr>
  <tr><td><fmt:message key="clam.httpUpdate"/></td><td><input type="checkbox" name="httpUpdate" value="true" <c:if test="${clamForm.httpUpdate}">checked</c:if>/> <fs:error inputName="httpUpdate"/></td></tr>
  <tr><td><fmt:message key="clam.httpUrl"/></td><td><input type="text" name="httpUrl" value="<c:out value="${clamForm.httpUrl}"/>"/> <fs:error inputName="httpUrl"/></td></tr>
  <tr><td><fmt:message key="clam.connectTimeout"/></td><td><input type="text" name="connectTimeout" value="<c:out value="${clamForm.connectTimeout}"/>"/> <fs:error inputName="connectTimeout"/></td></tr>
  <tr><td><fmt:message key="clam.readTimeout"/></td><td><input type="text" name="readTimeout" value="<c:out value="${clamForm.readTimeout}"/>"/> <fs:error inputName="readTimeout"/></td></tr>
  <tr><td><fmt:message key="clam.base64ScanningEnabled"/></td><td><input type="checkbox" name="base64ScanningEnabled" value="true" <c:if test="${clamForm.base64ScanningEnabled}">checked</c:if>/> <fs:error inputName="base64ScanningEnabled"/></td></tr>
  <tr><td><fmt:message key="clam.addScannedHeader"/></td><td><input type="checkbox" name="addScannedHeader" value="true" <c:if test="${clamForm.addScannedHeader}">checked</c:if>/> <fs:error inputName="addScannedHeader"/></td></tr>
  <tr><td><fmt:message key="clam.clamAction"/></td><td><input type="text" name="clamAction" value="<c:out value="${clamForm.clamAction}"/>"/> <fs:error inputName="clamAction"/></td></tr>
  <tr><td><fmt:message key="clam.replaceContent"/></td><td><input type="text" name="replaceContent" value="<c:out value="${clamForm.replaceContent}"/>"/> <fs:error inputName="replaceContent"/></td></tr>
  <tr><td><fmt:message key="clam.maxScanSize"/></td><td><input type="text" name="maxScanSize" value="<c:out value="${clamForm.maxScanSize}"/>"/> <fs:error inputName="maxScanSize"/></td></tr>
  <tr><td><fmt:message key="clam.maxRecursion"/></td><td><input type="text" name="maxRecursion" value="<c:out value="${clamForm.maxRecursion}"/>"/> <fs:error inputName="maxRecursion"/></td></tr>
  <tr><td><fmt:message key="clam.blockEncryptedArchive"/></td><td><input type="checkbox" name="blockEncryptedArchive" value="true" <c:if test="${clamForm.blockEncryptedArchive}">checked</c:if>/> <fs:error inputName="blockEncryptedArchive"/></td></tr>
  <tr><td><fmt:message key="clam.multiScan"/></td><td><input type="checkbox" name="multiScan" value="true" <c:if test="${clamForm.multiScan}">checked</c:if>/> <fs:error inputName="multiScan"/></td></tr>
  <tr><td><fmt:message key="clam.proxyEnabled"/></td><td><input type="checkbox" name="proxyEnabled" value="true" <c:if test="${clamForm.proxyEnabled}">checked</c:if>/> <fs:error inputName="proxyEnabled"/></td></tr>
  <tr><td><fmt:message key="clam.proxyPolicyName"/></td><td><select name="proxyPolicyName"><option value=""></option><c:forEach var="o" items="${clamForm.proxyPolicyDropdown}"><option value="<c:out value="${o}"/>" <c:if test="${o == clamForm.proxyPolicyName}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="proxyPolicyName"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<h2><fmt:message key="clam.files"/></h2>
<form method="post" action="fileUploadClam.do" enctype="multipart/form-data">
  <fmt:message key="clam.mainFile"/> <input type="file" name="mainFile"/> <fmt:message key="clam.dailyFile"/> <input type="file" name="dailyFile"/> <fmt:message key="clam.byteCodeFile"/> <input type="file" name="byteCodeFile"/>
  <input type="submit" value="<fmt:message key="clam.install"/>"/>
</form>
<h2><fmt:message key="clam.test"/></h2>
<form method="post" action="testClam.do" enctype="multipart/form-data">
  <input type="file" name="testFile"/> <input type="submit" value="<fmt:message key="common.button.test"/>"/>
</form>
</body>
</html>
