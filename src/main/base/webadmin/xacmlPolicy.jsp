<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="xacmlPolicy.title"/></title></head>
<body>
<p><a href="showXacmlPolicyList.do"><fmt:message key="xacmlPolicyList.title"/></a></p>
<h1><fmt:message key="xacmlPolicy.title"/> <c:out value="${xacmlPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveXacmlPolicy.do">
  <input type="hidden" name="newForm" value="<c:out value="${xacmlPolicyForm.newForm}"/>"/>
  <input type="hidden" name="referenceId" value="<c:out value="${xacmlPolicyForm.referenceId}"/>"/>
  <table>
  <tr><td><fmt:message key="xacmlPolicy.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${xacmlPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.description"/></td><td><input type="text" name="description" value="<c:out value="${xacmlPolicyForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.version"/></td><td><select name="version"><c:forEach var="o" items="XACML_2_0,OPENSSO"><option value="<c:out value="${o}"/>" <c:if test="${o == xacmlPolicyForm.version}">selected</c:if>><fmt:message key="xacmlPolicy.version.${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.remotePolicyName"/></td><td><select name="remotePolicyName"><option value=""></option><c:forEach var="o" items="${xacmlPolicyForm.remotePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == xacmlPolicyForm.remotePolicyName}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="remotePolicyName"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.remotePath"/></td><td><input type="text" name="remotePath" value="<c:out value="${xacmlPolicyForm.remotePath}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.samlIssuer"/></td><td><input type="text" name="samlIssuer" value="<c:out value="${xacmlPolicyForm.samlIssuer}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.consent"/></td><td><input type="text" name="consent" value="<c:out value="${xacmlPolicyForm.consent}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.subjectDataType"/></td><td><input type="text" name="subjectDataType" value="<c:out value="${xacmlPolicyForm.subjectDataType}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.resourceDataType"/></td><td><input type="text" name="resourceDataType" value="<c:out value="${xacmlPolicyForm.resourceDataType}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.actionDataType"/></td><td><input type="text" name="actionDataType" value="<c:out value="${xacmlPolicyForm.actionDataType}"/>"/></td></tr>
  <tr><td><fmt:message key="xacmlPolicy.cacheTimeout"/></td><td><input type="text" name="cacheTimeout" value="<c:out value="${xacmlPolicyForm.cacheTimeout}"/>"/> <fs:error inputName="cacheTimeout"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
