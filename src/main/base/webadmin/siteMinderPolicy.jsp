<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="siteMinderPolicy.title"/></title></head>
<body>
<p><a href="showSiteMinderList.do"><fmt:message key="siteMinderList.title"/></a></p>
<h1><fmt:message key="siteMinderPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveSiteMinderPolicy.do" enctype="multipart/form-data">
  <input type="hidden" name="newForm" value="<c:out value="${siteMinderPolicyForm.newForm}"/>"/>
  <table>
  <tr><td><fmt:message key="siteMinderPolicy.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${siteMinderPolicyForm.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.useGlobalConfig"/></td><td><input type="checkbox" name="useGlobalConfig" value="true" <c:if test="${siteMinderPolicyForm.useGlobalConfig}">checked</c:if>/> <fs:error inputName="useGlobalConfig"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.server"/></td><td><input type="text" name="server" value="<c:out value="${siteMinderPolicyForm.server}"/>"/> <fs:error inputName="server"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.host"/></td><td><input type="text" name="host" value="<c:out value="${siteMinderPolicyForm.host}"/>"/> <fs:error inputName="host"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.agentName"/></td><td><input type="text" name="agentName" value="<c:out value="${siteMinderPolicyForm.agentName}"/>"/> <fs:error inputName="agentName"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.agentSecret"/></td><td><input type="password" name="agentSecret"/> <fs:error inputName="agentSecret"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.agentType"/></td><td><input type="text" name="agentType" value="<c:out value="${siteMinderPolicyForm.agentType}"/>"/> <fs:error inputName="agentType"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.adminUrl"/></td><td><input type="text" name="adminUrl" value="<c:out value="${siteMinderPolicyForm.adminUrl}"/>"/> <fs:error inputName="adminUrl"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.username"/></td><td><input type="text" name="username" value="<c:out value="${siteMinderPolicyForm.username}"/>"/> <fs:error inputName="username"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.password"/></td><td><input type="password" name="password"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.hostConfigObject"/></td><td><input type="text" name="hostConfigObject" value="<c:out value="${siteMinderPolicyForm.hostConfigObject}"/>"/> <fs:error inputName="hostConfigObject"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.smHostConfigFile"/></td><td><input type="file" name="smHostConfigFile"/> <fs:error inputName="smHostConfigFile"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.accountingPort"/></td><td><input type="text" name="accountingPort" value="<c:out value="${siteMinderPolicyForm.accountingPort}"/>"/> <fs:error inputName="accountingPort"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.authenticationPort"/></td><td><input type="text" name="authenticationPort" value="<c:out value="${siteMinderPolicyForm.authenticationPort}"/>"/> <fs:error inputName="authenticationPort"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.authorizationPort"/></td><td><input type="text" name="authorizationPort" value="<c:out value="${siteMinderPolicyForm.authorizationPort}"/>"/> <fs:error inputName="authorizationPort"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.attributeIdentifier"/></td><td><input type="text" name="attributeIdentifier" value="<c:out value="${siteMinderPolicyForm.attributeIdentifier}"/>"/> <fs:error inputName="attributeIdentifier"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.cacheTimeout"/></td><td><input type="text" name="cacheTimeout" value="<c:out value="${siteMinderPolicyForm.cacheTimeout}"/>"/> <fs:error inputName="cacheTimeout"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.acceptFilter"/></td><td><input type="text" name="acceptFilter" value="<c:out value="${siteMinderPolicyForm.acceptFilter}"/>"/> <fs:error inputName="acceptFilter"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.adminResource"/></td><td><input type="text" name="adminResource" value="<c:out value="${siteMinderPolicyForm.adminResource}"/>"/> <fs:error inputName="adminResource"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.adminPolicy"/></td><td><input type="checkbox" name="adminPolicy" value="true" <c:if test="${siteMinderPolicyForm.adminPolicy}">checked</c:if>/> <fs:error inputName="adminPolicy"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${siteMinderPolicyForm.restrictMenus}">checked</c:if>/> <fs:error inputName="restrictMenus"/></td></tr>
  <tr><td><fmt:message key="siteMinderPolicy.rolePolicy"/></td><td><select name="rolePolicy"><option value=""></option><c:forEach var="o" items="${siteMinderPolicyForm.rolePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == siteMinderPolicyForm.rolePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="rolePolicy"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applySiteMinderPolicy.do" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="testSiteMinderPolicy.do" value="<fmt:message key="common.button.test"/>"/>
</form>
</body>
</html>
