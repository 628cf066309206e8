<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="redirectPolicy.title"/></title></head>
<body>
<p><a href="showRedirectPolicyList.do"><fmt:message key="redirectPolicyList.title"/></a></p>
<h1><fmt:message key="redirectPolicy.title"/> <c:out value="${redirectPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveRedirectPolicy.do">
  <input type="hidden" name="newForm" value="<c:out value="${redirectPolicyForm.newForm}"/>"/>
  <input type="hidden" name="referenceId" value="<c:out value="${redirectPolicyForm.referenceId}"/>"/>
  <p><fmt:message key="redirectPolicy.displayName"/> <input type="text" name="displayName" value="<c:out value="${redirectPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></p>
  <p><fmt:message key="redirectPolicy.description"/> <input type="text" name="description" value="<c:out value="${redirectPolicyForm.description}"/>"/></p>
  <table>
  <tr><th><fmt:message key="redirectPolicy.event"/></th><th><fmt:message key="redirectPolicy.redirect"/></th><th><fmt:message key="redirectPolicy.uri"/></th><th><fmt:message key="redirectPolicy.useHost"/></th><th><fmt:message key="redirectPolicy.process"/></th></tr>
  <tr><td><fmt:message key="redirectPolicy.event.NoCredentials"/></td>
    <td><input type="checkbox" name="redirectNoCredentials" value="true" <c:if test="${redirectPolicyForm.redirectNoCredentials}">checked</c:if>/></td>
    <td><input type="text" name="noCredentialsUri" value="<c:out value="${redirectPolicyForm.noCredentialsUri}"/>"/></td>
    <td><input type="checkbox" name="useHostOnNoCredentials" value="true" <c:if test="${redirectPolicyForm.useHostOnNoCredentials}">checked</c:if>/></td>
    <td><select name="processTypeOnNoCredentials"><c:forEach var="o" items="TASK_LIST_GROUP,TASK_LIST"><option value="<c:out value="${o}"/>" <c:if test="${o == redirectPolicyForm.processTypeOnNoCredentials}">selected</c:if>><fmt:message key="idpAction.processType.${o}"/></option></c:forEach></select>
      <select name="processNameOnNoCredentials"><option value=""></option><c:forEach var="o" items="${redirectPolicyForm.processNames}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == redirectPolicyForm.processNameOnNoCredentials}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="redirectPolicy.event.AuthFails"/></td>
    <td><input type="checkbox" name="redirectOnAuthFails" value="true" <c:if test="${redirectPolicyForm.redirectOnAuthFails}">checked</c:if>/></td>
    <td><input type="text" name="onAuthFailsUri" value="<c:out value="${redirectPolicyForm.onAuthFailsUri}"/>"/></td>
    <td><input type="checkbox" name="useHostOnAuthFails" value="true" <c:if test="${redirectPolicyForm.useHostOnAuthFails}">checked</c:if>/></td>
    <td><select name="processTypeOnAuthFails"><c:forEach var="o" items="TASK_LIST_GROUP,TASK_LIST"><option value="<c:out value="${o}"/>" <c:if test="${o == redirectPolicyForm.processTypeOnAuthFails}">selected</c:if>><fmt:message key="idpAction.processType.${o}"/></option></c:forEach></select>
      <select name="processNameOnAuthFails"><option value=""></option><c:forEach var="o" items="${redirectPolicyForm.processNames}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == redirectPolicyForm.processNameOnAuthFails}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="redirectPolicy.event.AuthSuccess"/></td>
    <td><input type="checkbox" name="redirectOnAuthSuccess" value="true" <c:if test="${redirectPolicyForm.redirectOnAuthSuccess}">checked</c:if>/></td>
    <td><input type="text" name="onAuthSucceedsUri" value="<c:out value="${redirectPolicyForm.onAuthSucceedsUri}"/>"/></td>
    <td><input type="checkbox" name="useHostOnAuthSucceeds" value="true" <c:if test="${redirectPolicyForm.useHostOnAuthSucceeds}">checked</c:if>/></td>
    <td><select name="processTypeOnAuthSuccess"><c:forEach var="o" items="TASK_LIST_GROUP,TASK_LIST"><option value="<c:out value="${o}"/>" <c:if test="${o == redirectPolicyForm.processTypeOnAuthSuccess}">selected</c:if>><fmt:message key="idpAction.processType.${o}"/></option></c:forEach></select>
      <select name="processNameOnAuthSuccess"><option value=""></option><c:forEach var="o" items="${redirectPolicyForm.processNames}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == redirectPolicyForm.processNameOnAuthSuccess}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="redirectPolicy.event.Error"/></td>
    <td><input type="checkbox" name="redirectOnError" value="true" <c:if test="${redirectPolicyForm.redirectOnError}">checked</c:if>/></td>
    <td><input type="text" name="onErrorUri" value="<c:out value="${redirectPolicyForm.onErrorUri}"/>"/></td>
    <td><input type="checkbox" name="useHostOnError" value="true" <c:if test="${redirectPolicyForm.useHostOnError}">checked</c:if>/></td>
    <td><select name="processTypeOnError"><c:forEach var="o" items="TASK_LIST_GROUP,TASK_LIST"><option value="<c:out value="${o}"/>" <c:if test="${o == redirectPolicyForm.processTypeOnError}">selected</c:if>><fmt:message key="idpAction.processType.${o}"/></option></c:forEach></select>
      <select name="processNameOnError"><option value=""></option><c:forEach var="o" items="${redirectPolicyForm.processNames}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == redirectPolicyForm.processNameOnError}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  </table>
  <p><input type="checkbox" name="includeOriginalUri" value="true" <c:if test="${redirectPolicyForm.includeOriginalUri}">checked</c:if>/> <fmt:message key="redirectPolicy.includeOriginalUri"/>
    <fmt:message key="redirectPolicy.uriParameterName"/> <input type="text" name="uriParameterName" value="<c:out value="${redirectPolicyForm.uriParameterName}"/>"/></p>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
