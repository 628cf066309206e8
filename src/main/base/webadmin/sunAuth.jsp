<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="sunAuth.title"/></title></head>
<body>
<h1><fmt:message key="sunAuth.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveSunAuth.do">
  <table>
  <tr><td><fmt:message key="sunAuth.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${sunAuthConfigForm.enabled}">checked</c:if>/> <fs:error inputName="enabled"/></td></tr>
  <tr><td><fmt:message key="sunAuth.remotePolicyName"/></td><td><select name="remotePolicyName"><option value=""></option><c:forEach var="o" items="${sunAuthConfigForm.remotePolicyList}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == sunAuthConfigForm.remotePolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="remotePolicyName"/></td></tr>
  <tr><td><fmt:message key="sunAuth.remotePath"/></td><td><input type="text" name="remotePath" value="<c:out value="${sunAuthConfigForm.remotePath}"/>"/> <fs:error inputName="remotePath"/></td></tr>
  <tr><td><fmt:message key="sunAuth.realm"/></td><td><input type="text" name="realm" value="<c:out value="${sunAuthConfigForm.realm}"/>"/> <fs:error inputName="realm"/></td></tr>
  <tr><td><fmt:message key="sunAuth.username"/></td><td><input type="text" name="username" value="<c:out value="${sunAuthConfigForm.username}"/>"/> <fs:error inputName="username"/></td></tr>
  <tr><td><fmt:message key="sunAuth.password"/></td><td><input type="password" name="password" value="<c:out value="${sunAuthConfigForm.password}"/>"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="sunAuth.descriptor"/></td><td><input type="text" name="descriptor" value="<c:out value="${sunAuthConfigForm.descriptor}"/>"/> <fs:error inputName="descriptor"/></td></tr>
  <tr><td><fmt:message key="sunAuth.cacheTimeout"/></td><td><input type="text" name="cacheTimeout" value="<c:out value="${sunAuthConfigForm.cacheTimeout}"/>"/> <fs:error inputName="cacheTimeout"/></td></tr>
  <tr><td><fmt:message key="sunAuth.adminResource"/></td><td><input type="text" name="adminResource" value="<c:out value="${sunAuthConfigForm.adminResource}"/>"/> <fs:error inputName="adminResource"/></td></tr>
  <tr><td><fmt:message key="sunAuth.superUserPolicy"/></td><td><input type="checkbox" name="superUserPolicy" value="true" <c:if test="${sunAuthConfigForm.superUserPolicy}">checked</c:if>/> <fs:error inputName="superUserPolicy"/></td></tr>
  <tr><td><fmt:message key="sunAuth.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${sunAuthConfigForm.restrictMenus}">checked</c:if>/> <fs:error inputName="restrictMenus"/></td></tr>
  <tr><td><fmt:message key="sunAuth.rolePolicy"/></td><td><select name="rolePolicy"><option value=""></option><c:forEach var="o" items="${sunAuthConfigForm.rolePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == sunAuthConfigForm.rolePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="rolePolicy"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="testSunAuth.do" value="<fmt:message key="common.button.test"/>"/>
</form>
</body>
</html>
