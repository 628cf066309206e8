<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="gettingStarted.title"/></title></head>
<body>
<h1><fmt:message key="gettingStarted.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<p><fmt:message key="gettingStarted.intro"/></p>
<ul>
  <li><a href="showServerList.do"><fmt:message key="serverList.title"/></a></li>
  <li><a href="showUserList.do"><fmt:message key="gettingStarted.users"/></a></li>
  <li><a href="showPreferences.do"><fmt:message key="gettingStarted.preferences"/></a></li>
</ul>
<c:if test="${!empty gettingStartedForm.cloudPolicies}">
<h2><fmt:message key="gettingStarted.cloudPolicies"/></h2>
<table>
  <tr><th><fmt:message key="gettingStarted.name"/></th><th><fmt:message key="gettingStarted.server"/></th><th></th></tr>
<c:forEach var="p" items="${gettingStartedForm.cloudPolicies}">
  <tr>
    <td><a href="showGettingStartedNfs.do?policyName=<c:out value="${p.name}"/>"><c:out value="${p.name}"/></a></td>
    <td><c:out value="${p.server}"/></td>
    <td><form method="post" action="updateGettingStartedCloud.do"><input type="hidden" name="policyName" value="<c:out value="${p.name}"/>"/><input type="hidden" name="action" value="7"/><input type="submit" value="<fmt:message key="common.button.delete"/>"/></form></td>
  </tr>
</c:forEach>
</table>
</c:if>
<c:if test="${!empty gettingStartedForm.newCloudPolicyName}">
<h2><fmt:message key="gettingStarted.newCloudPolicy"/></h2>
<form method="post" action="newGettingStartedCloud.do" enctype="multipart/form-data">
<table>
  <tr><td><fmt:message key="gettingStarted.name"/></td><td><input type="text" name="newCloudPolicyName" value="<c:out value="${gettingStartedForm.newCloudPolicyName}"/>"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.server"/></td><td><input type="text" name="newCloudServer" value="<c:out value="${gettingStartedForm.newCloudServer}"/>"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.port"/></td><td><input type="text" name="newCloudPort" value="<c:out value="${gettingStartedForm.newCloudPort}"/>"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.accessKey"/></td><td><input type="text" name="newAccessKey"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.secretKey"/></td><td><input type="password" name="newSecretKey"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.credentialFile"/></td><td><input type="file" name="credentialFile"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</c:if>
</body>
</html>
