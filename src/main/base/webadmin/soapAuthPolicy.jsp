<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="soapAuthPolicy.title"/></title></head>
<body>
<p><a href="showSoapAuthList.do"><fmt:message key="soapAuthList.title"/></a></p>
<h1><fmt:message key="soapAuthPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveSoapAuthPolicy.do">
  <input type="hidden" name="referenceName" value="<c:out value="${soapAuthPolicyForm.referenceName}"/>"/>
  <input type="hidden" name="newForm" value="<c:out value="${soapAuthPolicyForm.newForm}"/>"/>
  <table>
  <tr><td><fmt:message key="soapAuthPolicy.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${soapAuthPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.remotePolicyName"/></td><td><select name="remotePolicyName"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.remotePolicyList}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == soapAuthPolicyForm.remotePolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="remotePolicyName"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.remotePath"/></td><td><input type="text" name="remotePath" value="<c:out value="${soapAuthPolicyForm.remotePath}"/>"/> <fs:error inputName="remotePath"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.appliesTo"/></td><td><input type="text" name="appliesTo" value="<c:out value="${soapAuthPolicyForm.appliesTo}"/>"/> <fs:error inputName="appliesTo"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.tokenType"/></td><td><select name="tokenType"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.tokenTypes}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == soapAuthPolicyForm.tokenType}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="tokenType"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.cookieName"/></td><td><input type="text" name="cookieName" value="<c:out value="${soapAuthPolicyForm.cookieName}"/>"/> <fs:error inputName="cookieName"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.cacheTimeout"/></td><td><input type="text" name="cacheTimeout" value="<c:out value="${soapAuthPolicyForm.cacheTimeout}"/>"/> <fs:error inputName="cacheTimeout"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.sign"/></td><td><input type="checkbox" name="sign" value="true" <c:if test="${soapAuthPolicyForm.sign}">checked</c:if>/> <fs:error inputName="sign"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.signaturePolicyName"/></td><td><select name="signaturePolicyName"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.sigPolicyDropdown}"><option value="<c:out value="${o.name}"/>" <c:if test="${o.name == soapAuthPolicyForm.signaturePolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="signaturePolicyName"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.checkIssuer"/></td><td><input type="checkbox" name="checkIssuer" value="true" <c:if test="${soapAuthPolicyForm.checkIssuer}">checked</c:if>/> <fs:error inputName="checkIssuer"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.issuer"/></td><td><input type="text" name="issuer" value="<c:out value="${soapAuthPolicyForm.issuer}"/>"/> <fs:error inputName="issuer"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.checkAudience"/></td><td><input type="checkbox" name="checkAudience" value="true" <c:if test="${soapAuthPolicyForm.checkAudience}">checked</c:if>/> <fs:error inputName="checkAudience"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.audience"/></td><td><input type="text" name="audience" value="<c:out value="${soapAuthPolicyForm.audience}"/>"/> <fs:error inputName="audience"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.signatureRequired"/></td><td><input type="checkbox" name="signatureRequired" value="true" <c:if test="${soapAuthPolicyForm.signatureRequired}">checked</c:if>/> <fs:error inputName="signatureRequired"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.verificationPolicyName"/></td><td><select name="verificationPolicyName"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.verPolicyDropdown}"><option value="<c:out value="${o.name}"/>" <c:if test="${o.name == soapAuthPolicyForm.verificationPolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="verificationPolicyName"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.encryptionRequired"/></td><td><input type="checkbox" name="encryptionRequired" value="true" <c:if test="${soapAuthPolicyForm.encryptionRequired}">checked</c:if>/> <fs:error inputName="encryptionRequired"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.decryptionPolicyName"/></td><td><select name="decryptionPolicyName"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.decPolicyDropdown}"><option value="<c:out value="${o.name}"/>" <c:if test="${o.name == soapAuthPolicyForm.decryptionPolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="decryptionPolicyName"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.requestProcessType"/></td><td><input type="text" name="requestProcessType" value="<c:out value="${soapAuthPolicyForm.requestProcessType}"/>"/> <fs:error inputName="requestProcessType"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.requestProcess"/></td><td><select name="requestProcess"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.taskListGroupDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == soapAuthPolicyForm.requestProcess}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="requestProcess"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.responseProcessType"/></td><td><input type="text" name="responseProcessType" value="<c:out value="${soapAuthPolicyForm.responseProcessType}"/>"/> <fs:error inputName="responseProcessType"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.responseProcess"/></td><td><select name="responseProcess"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.taskListGroupDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == soapAuthPolicyForm.responseProcess}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="responseProcess"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.propagateHostHeader"/></td><td><input type="checkbox" name="propagateHostHeader" value="true" <c:if test="${soapAuthPolicyForm.propagateHostHeader}">checked</c:if>/> <fs:error inputName="propagateHostHeader"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.forum6Compatible"/></td><td><input type="checkbox" name="forum6Compatible" value="true" <c:if test="${soapAuthPolicyForm.forum6Compatible}">checked</c:if>/> <fs:error inputName="forum6Compatible"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.superUserPolicy"/></td><td><input type="checkbox" name="superUserPolicy" value="true" <c:if test="${soapAuthPolicyForm.superUserPolicy}">checked</c:if>/> <fs:error inputName="superUserPolicy"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${soapAuthPolicyForm.restrictMenus}">checked</c:if>/> <fs:error inputName="restrictMenus"/></td></tr>
  <tr><td><fmt:message key="soapAuthPolicy.rolePolicy"/></td><td><select name="rolePolicy"><option value=""></option><c:forEach var="o" items="${soapAuthPolicyForm.rolePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == soapAuthPolicyForm.rolePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="rolePolicy"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applySoapAuthPolicy.do" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="testSoapAuthPolicy.do" value="<fmt:message key="common.button.test"/>"/>
</form>
</body>
</html>
