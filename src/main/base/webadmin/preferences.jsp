<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="userPrefs.title"/></title></head>
<body>
<h1><fmt:message key="userPrefs.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="savePreferences.do">
<table>
  <tr><td><fmt:message key="userPrefs.colorChoice"/></td><td><input type="checkbox" name="colorChoice" value="true" <c:if test="${preferencesForm.colorChoice}">checked</c:if>/>
    <input type="text" name="colorCode" value="<c:out value="${preferencesForm.colorCode}"/>"/> <fs:error inputName="colorPreference"/></td></tr>
  <tr><td><fmt:message key="userPrefs.processResponseDefault"/></td><td><input type="checkbox" name="processResponseDefault" value="true" <c:if test="${preferencesForm.processResponseDefault}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.useChunkingDefault"/></td><td><input type="checkbox" name="useChunkingDefault" value="true" <c:if test="${preferencesForm.useChunkingDefault}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.useResponseChunkingDefault"/></td><td><input type="checkbox" name="useResponseChunkingDefault" value="true" <c:if test="${preferencesForm.useResponseChunkingDefault}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.advancedXpath"/></td><td><input type="checkbox" name="advancedXpath" value="true" <c:if test="${preferencesForm.advancedXpath}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.advancedSignatureOptions"/></td><td><input type="checkbox" name="advancedSignatureOptions" value="true" <c:if test="${preferencesForm.advancedSignatureOptions}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.dnsCacheOverride"/></td><td><input type="checkbox" name="dnsCacheOverride" value="true" <c:if test="${preferencesForm.dnsCacheOverride}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.repeatableEncryption"/></td><td><input type="checkbox" name="repeatableEncryption" value="true" <c:if test="${preferencesForm.repeatableEncryption}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.useConstantIv"/></td><td><input type="checkbox" name="useConstantIv" value="true" <c:if test="${preferencesForm.useConstantIv}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.enableDomainLogFiltering"/></td><td><input type="checkbox" name="enableDomainLogFiltering" value="true" <c:if test="${preferencesForm.enableDomainLogFiltering}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.enableNullCiphers"/></td><td><input type="checkbox" name="enableNullCiphers" value="true" <c:if test="${preferencesForm.enableNullCiphers}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.defaultTaskListGroup"/></td><td><select name="defaultTaskListGroup"><option value=""></option><c:forEach var="o" items="${preferencesForm.taskListGroupDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == preferencesForm.defaultTaskListGroup}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="userPrefs.defaultEncoding"/></td><td><input type="text" name="defaultEncoding" value="<c:out value="${preferencesForm.defaultEncoding}"/>"/> <fs:error inputName="defaultEncoding"/></td></tr>
  <tr><td><fmt:message key="userPrefs.minPasswordLength"/></td><td><input type="text" name="minPasswordLength" value="<c:out value="${preferencesForm.minPasswordLength}"/>"/> <fs:error inputName="minPasswordLength"/></td></tr>
  <tr><td><fmt:message key="userPrefs.maxRequestUri"/></td><td><input type="text" name="maxRequestUri" value="<c:out value="${preferencesForm.maxRequestUri}"/>"/> <fs:error inputName="maxRequestUri"/></td></tr>
  <tr><td><fmt:message key="userPrefs.maxThreadRatio"/></td><td><input type="text" name="maxThreadRatio" value="<c:out value="${preferencesForm.maxThreadRatio}"/>"/> <fs:error inputName="maxThreadRatio"/></td></tr>
  <tr><td><fmt:message key="userPrefs.defaultAgent"/></td><td><select name="defaultAgent"><option value=""></option><c:forEach var="o" items="${preferencesForm.agentDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == preferencesForm.defaultAgent}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="defaultAgent"/></td></tr>
  <tr><td><fmt:message key="userPrefs.agentRequired"/></td><td><input type="checkbox" name="agentRequired" value="true" <c:if test="${preferencesForm.agentRequired}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="userPrefs.memoryAllocationMode"/></td><td><select name="memoryAllocationMode"><c:forEach var="m" items="AUTO,MANUAL,LEGACY"><option <c:if test="${m == preferencesForm.memoryAllocationMode}">selected</c:if>><c:out value="${m}"/></option></c:forEach></select> <fs:error inputName="memoryAllocationMode"/></td></tr>
  <tr><td><fmt:message key="userPrefs.maxJvmMemoryGB"/></td><td><input type="text" name="maxJvmMemoryGB" value="<c:out value="${preferencesForm.maxJvmMemoryGB}"/>"/> <fs:error inputName="maxJvmMemoryGB"/></td></tr>
  <tr><td><fmt:message key="userPrefs.currentMemory"/></td><td><fmt:message key="userPrefs.memory.jvm"/> <c:out value="${preferencesForm.currentMemoryAllocation.jvm}"/>,
    <fmt:message key="userPrefs.memory.ramDisk"/> <c:out value="${preferencesForm.currentMemoryAllocation.ramDiskSize}"/>,
    <fmt:message key="userPrefs.memory.os"/> <c:out value="${preferencesForm.currentMemoryAllocation.os}"/>,
    <fmt:message key="userPrefs.memory.total"/> <c:out value="${preferencesForm.currentMemoryAllocation.total}"/></td></tr>
<c:if test="${preferencesForm.showRebootNote}">
  <tr><td><fmt:message key="userPrefs.targetMemory"/></td><td><fmt:message key="userPrefs.memory.jvm"/> <c:out value="${preferencesForm.targetMemoryAllocation.jvm}"/>,
    <fmt:message key="userPrefs.memory.ramDisk"/> <c:out value="${preferencesForm.targetMemoryAllocation.ramDiskSize}"/>,
    <fmt:message key="userPrefs.memory.os"/> <c:out value="${preferencesForm.targetMemoryAllocation.os}"/> <fmt:message key="userPrefs.rebootNote"/></td></tr>
</c:if>
<c:if test="${preferencesForm.ramDiskMounted}">
  <tr><td><fmt:message key="userPrefs.ramDisk"/></td><td><c:out value="${preferencesForm.ramDiskUsed}"/> / <c:out value="${preferencesForm.ramDiskAvailable}"/> (<c:out value="${preferencesForm.ramDiskUsePercentage}"/>)</td></tr>
</c:if>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
