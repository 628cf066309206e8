<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="customAuthPolicy.title"/></title></head>
<body>
<p><a href="showCustomAuthList.do"><fmt:message key="customAuthList.title"/></a></p>
<h1><fmt:message key="customAuthPolicy.title"/> <c:out value="${customAuthPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveCustomAuthPolicy.do">
  <input type="hidden" name="newForm" value="<c:out value="${customAuthPolicyForm.newForm}"/>"/>
  <input type="hidden" name="referenceId" value="<c:out value="${customAuthPolicyForm.referenceId}"/>"/>
  <table>
  <tr><td><fmt:message key="customAuthPolicy.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${customAuthPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.description"/></td><td><input type="text" name="description" value="<c:out value="${customAuthPolicyForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="common.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${customAuthPolicyForm.enabled}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.requestProcess"/></td><td><select name="requestProcessType"><c:forEach var="o" items="TASK_LIST_GROUP,TASK_LIST"><option value="<c:out value="${o}"/>" <c:if test="${o == customAuthPolicyForm.requestProcessType}">selected</c:if>><fmt:message key="idpAction.processType.${o}"/></option></c:forEach></select>
    <select name="requestProcessName"><option value=""></option><c:forEach var="o" items="${customAuthPolicyForm.processNames}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == customAuthPolicyForm.requestProcessName}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.cacheTimeout"/></td><td><input type="text" name="cacheTimeout" value="<c:out value="${customAuthPolicyForm.cacheTimeout}"/>"/> <fs:error inputName="cacheTimeout"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.cookieName"/></td><td><input type="text" name="cookieName" value="<c:out value="${customAuthPolicyForm.cookieName}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.userNameParameter"/></td><td><input type="text" name="userNameParameter" value="<c:out value="${customAuthPolicyForm.userNameParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.passwordParameter"/></td><td><input type="text" name="passwordParameter" value="<c:out value="${customAuthPolicyForm.passwordParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.cookieNameParameter"/></td><td><input type="text" name="cookieNameParameter" value="<c:out value="${customAuthPolicyForm.cookieNameParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.cookieValueParameter"/></td><td><input type="text" name="cookieValueParameter" value="<c:out value="${customAuthPolicyForm.cookieValueParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.emailParameter"/></td><td><input type="text" name="emailParameter" value="<c:out value="${customAuthPolicyForm.emailParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.sha1Parameter"/></td><td><input type="text" name="sha1Parameter" value="<c:out value="${customAuthPolicyForm.sha1Parameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.certParameter"/></td><td><input type="text" name="certParameter" value="<c:out value="${customAuthPolicyForm.certParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.dnParameter"/></td><td><input type="text" name="dnParameter" value="<c:out value="${customAuthPolicyForm.dnParameter}"/>"/></td></tr>
  <tr><td><fmt:message key="customAuthPolicy.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${customAuthPolicyForm.restrictMenus}">checked</c:if>/>
    <select name="rolePolicy"><option value=""></option><c:forEach var="o" items="${customAuthPolicyForm.rolePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == customAuthPolicyForm.rolePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
