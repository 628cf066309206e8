<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="oamPolicy.title"/></title></head>
<body>
<h1><fmt:message key="oamPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveOracleAM.do" enctype="multipart/form-data">
  <table>
  <tr><td><fmt:message key="oamPolicy.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${oamPolicyForm.enabled}">checked</c:if>/> <fs:error inputName="enabled"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.agentMode"/></td><td><input type="text" name="agentMode" value="<c:out value="${oamPolicyForm.agentMode}"/>"/> <fs:error inputName="agentMode"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.securityMode"/></td><td><input type="text" name="securityMode" value="<c:out value="${oamPolicyForm.securityMode}"/>"/> <fs:error inputName="securityMode"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.configFile"/></td><td><input type="file" name="configFile"/> <fs:error inputName="configFile"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.passwordFile"/></td><td><input type="file" name="passwordFile"/> <fs:error inputName="passwordFile"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.cwalletFile"/></td><td><input type="file" name="cwalletFile"/> <fs:error inputName="cwalletFile"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.sslInitiationPolicy"/></td><td><select name="sslInitiationPolicy"><option value=""></option><c:forEach var="o" items="${oamPolicyForm.sslInitiationPolicyDropdown}"><option value="<c:out value="${o}"/>" <c:if test="${o == oamPolicyForm.sslInitiationPolicy}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslInitiationPolicy"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.enableDiagnostics"/></td><td><input type="checkbox" name="enableDiagnostics" value="true" <c:if test="${oamPolicyForm.enableDiagnostics}">checked</c:if>/> <fs:error inputName="enableDiagnostics"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.adminResource"/></td><td><input type="text" name="adminResource" value="<c:out value="${oamPolicyForm.adminResource}"/>"/> <fs:error inputName="adminResource"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.adminPolicy"/></td><td><input type="checkbox" name="adminPolicy" value="true" <c:if test="${oamPolicyForm.adminPolicy}">checked</c:if>/> <fs:error inputName="adminPolicy"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${oamPolicyForm.restrictMenus}">checked</c:if>/> <fs:error inputName="restrictMenus"/></td></tr>
  <tr><td><fmt:message key="oamPolicy.rolePolicy"/></td><td><input type="text" name="rolePolicy" value="<c:out value="${oamPolicyForm.rolePolicy}"/>"/> <fs:error inputName="rolePolicy"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <c:if test="${oamPolicyForm.policyExists}"><input type="submit" formaction="deleteOracleAM.do" value="<fmt:message key="common.button.delete"/>"/></c:if>
</form>
</body>
</html>
