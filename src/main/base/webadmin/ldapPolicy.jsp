<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="ldap.title"/></title></head>
<body>
<p><a href="showLdapList.do"><fmt:message key="ldapList.title"/></a></p>
<h1><fmt:message key="ldap.title"/> <c:out value="${ldapPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveLdapPolicy.do">
  <input type="hidden" name="policyName" value="<c:out value="${ldapPolicyForm.policyName}"/>"/>
  <input type="hidden" name="newForm" value="<c:out value="${ldapPolicyForm.newForm}"/>"/>
  <table>
  <tr><td><fmt:message key="ldap.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${ldapPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="ldap.host"/></td><td><input type="text" name="host" value="<c:out value="${ldapPolicyForm.host}"/>"/> <fs:error inputName="host"/></td></tr>
  <tr><td><fmt:message key="ldap.port"/></td><td><input type="text" name="port" value="<c:out value="${ldapPolicyForm.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="ldap.useSsl"/></td><td><input type="checkbox" name="useSsl" value="true" <c:if test="${ldapPolicyForm.useSsl}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="ldap.principal"/></td><td><input type="text" name="principal" value="<c:out value="${ldapPolicyForm.principal}"/>"/> <fs:error inputName="principal"/></td></tr>
  <tr><td><fmt:message key="ldap.password"/></td><td><input type="password" name="password"/></td></tr>
  <tr><td><fmt:message key="ldap.context"/></td><td><input type="text" name="context" value="<c:out value="${ldapPolicyForm.context}"/>"/> <fs:error inputName="context"/></td></tr>
  <c:if test="${ldapPolicyForm.showAdvanced}">
  <tr><td><fmt:message key="ldap.userId"/></td><td><input type="text" name="userId" value="<c:out value="${ldapPolicyForm.userId}"/>"/> <fs:error inputName="userId"/></td></tr>
  <tr><td><fmt:message key="ldap.groupId"/></td><td><input type="text" name="groupId" value="<c:out value="${ldapPolicyForm.groupId}"/>"/></td></tr>
  </c:if>
  <tr><td><fmt:message key="common.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${ldapPolicyForm.enabled}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="testLdapPolicy.do" value="<fmt:message key="common.button.test"/>"/>
</form>
<c:if test="${!ldapPolicyForm.newForm}"><p><a href="showLdapPolicy.do?policyName=<c:out value="${ldapPolicyForm.policyName}"/>&amp;showAdvanced=<c:out value="${!ldapPolicyForm.showAdvanced}"/>"><fmt:message key="common.advanced"/></a></p></c:if>
</body>
</html>
