<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="restAuthPolicy.title"/></title></head>
<body>
<p><a href="showRestAuthList.do"><fmt:message key="restAuthList.title"/></a></p>
<h1><fmt:message key="restAuthPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveRestAuthPolicy.do">
  <input type="hidden" name="referenceName" value="<c:out value="${restAuthPolicyForm.referenceName}"/>"/>
  <input type="hidden" name="newForm" value="<c:out value="${restAuthPolicyForm.newForm}"/>"/>
  <input type="hidden" name="sentryAuth" value="<c:out value="${restAuthPolicyForm.sentryAuth}"/>"/>
  <table>
  <tr><td><fmt:message key="restAuthPolicy.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${restAuthPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.remotePolicyName"/></td><td><select name="remotePolicyName"><option value=""></option><c:forEach var="o" items="${restAuthPolicyForm.remotePolicyList}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == restAuthPolicyForm.remotePolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="remotePolicyName"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.remotePath"/></td><td><input type="text" name="remotePath" value="<c:out value="${restAuthPolicyForm.remotePath}"/>"/> <fs:error inputName="remotePath"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.usePost"/></td><td><input type="checkbox" name="usePost" value="true" <c:if test="${restAuthPolicyForm.usePost}">checked</c:if>/> <fs:error inputName="usePost"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.useBasicAuth"/></td><td><input type="checkbox" name="useBasicAuth" value="true" <c:if test="${restAuthPolicyForm.useBasicAuth}">checked</c:if>/> <fs:error inputName="useBasicAuth"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.userNameParameter"/></td><td><input type="text" name="userNameParameter" value="<c:out value="${restAuthPolicyForm.userNameParameter}"/>"/> <fs:error inputName="userNameParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.passwordParameter"/></td><td><input type="text" name="passwordParameter" value="<c:out value="${restAuthPolicyForm.passwordParameter}"/>"/> <fs:error inputName="passwordParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.dnParameter"/></td><td><input type="text" name="dnParameter" value="<c:out value="${restAuthPolicyForm.dnParameter}"/>"/> <fs:error inputName="dnParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.certParameter"/></td><td><input type="text" name="certParameter" value="<c:out value="${restAuthPolicyForm.certParameter}"/>"/> <fs:error inputName="certParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.sha1Parameter"/></td><td><input type="text" name="sha1Parameter" value="<c:out value="${restAuthPolicyForm.sha1Parameter}"/>"/> <fs:error inputName="sha1Parameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.emailParameter"/></td><td><input type="text" name="emailParameter" value="<c:out value="${restAuthPolicyForm.emailParameter}"/>"/> <fs:error inputName="emailParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.cookieName"/></td><td><input type="text" name="cookieName" value="<c:out value="${restAuthPolicyForm.cookieName}"/>"/> <fs:error inputName="cookieName"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.cookieNameParameter"/></td><td><input type="text" name="cookieNameParameter" value="<c:out value="${restAuthPolicyForm.cookieNameParameter}"/>"/> <fs:error inputName="cookieNameParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.cookieValueParameter"/></td><td><input type="text" name="cookieValueParameter" value="<c:out value="${restAuthPolicyForm.cookieValueParameter}"/>"/> <fs:error inputName="cookieValueParameter"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.hostHeader"/></td><td><input type="text" name="hostHeader" value="<c:out value="${restAuthPolicyForm.hostHeader}"/>"/> <fs:error inputName="hostHeader"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.propagateHostHeader"/></td><td><input type="checkbox" name="propagateHostHeader" value="true" <c:if test="${restAuthPolicyForm.propagateHostHeader}">checked</c:if>/> <fs:error inputName="propagateHostHeader"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.cacheTimeout"/></td><td><input type="text" name="cacheTimeout" value="<c:out value="${restAuthPolicyForm.cacheTimeout}"/>"/> <fs:error inputName="cacheTimeout"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.requestProcessType"/></td><td><input type="text" name="requestProcessType" value="<c:out value="${restAuthPolicyForm.requestProcessType}"/>"/> <fs:error inputName="requestProcessType"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.requestProcess"/></td><td><select name="requestProcess"><option value=""></option><c:forEach var="o" items="${restAuthPolicyForm.taskListGroupDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == restAuthPolicyForm.requestProcess}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="requestProcess"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.responseProcessType"/></td><td><input type="text" name="responseProcessType" value="<c:out value="${restAuthPolicyForm.responseProcessType}"/>"/> <fs:error inputName="responseProcessType"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.responseProcess"/></td><td><select name="responseProcess"><option value=""></option><c:forEach var="o" items="${restAuthPolicyForm.taskListGroupDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == restAuthPolicyForm.responseProcess}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="responseProcess"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.superUser"/></td><td><input type="checkbox" name="superUser" value="true" <c:if test="${restAuthPolicyForm.superUser}">checked</c:if>/> <fs:error inputName="superUser"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${restAuthPolicyForm.restrictMenus}">checked</c:if>/> <fs:error inputName="restrictMenus"/></td></tr>
  <tr><td><fmt:message key="restAuthPolicy.rolePolicy"/></td><td><select name="rolePolicy"><option value=""></option><c:forEach var="o" items="${restAuthPolicyForm.rolePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == restAuthPolicyForm.rolePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="rolePolicy"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applyRestAuthPolicy.do" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="testRestAuthPolicy.do" value="<fmt:message key="common.button.test"/>"/>
</form>
</body>
</html>
