<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="ftpUser.title"/></title></head>
<body>
<p><a href="showServerList.do"><fmt:message key="serverList.title"/></a> / <a href="showFtpServer.do?oldName=<c:out value="${ftpUserForm.ftpServerName}"/>"><c:out value="${ftpUserForm.ftpServerName}"/></a></p>
<h1><fmt:message key="ftpUser.title"/> <c:out value="${ftpUserForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" name="ftpUserForm" action="<c:choose><c:when test="${ftpUserForm.newUser}">createFtpUser.do</c:when><c:otherwise>saveFtpUser.do</c:otherwise></c:choose>">
<input type="hidden" name="ftpServerName" value="<c:out value="${ftpUserForm.ftpServerName}"/>"/>
<input type="hidden" name="oldUserName" value="<c:out value="${ftpUserForm.oldUserName}"/>"/>
<input type="hidden" name="newUser" value="<c:out value="${ftpUserForm.newUser}"/>"/>
<table>
  <tr><td><fmt:message key="ftpUser.name"/></td><td><input type="text" name="name" value="<c:out value="${ftpUserForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="ftpUser.localSystemUser"/></td><td><select name="localSystemUser"><option value=""></option><c:forEach var="o" items="${ftpUserForm.allUsersDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.localSystemUser}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="localSystemUser"/></td></tr>
  <tr><td><fmt:message key="ftpUser.useSystemUserForRemote"/></td><td><input type="checkbox" name="useSystemUserForRemote" value="true"<c:if test="${ftpUserForm.useSystemUserForRemote}"> checked="checked"</c:if>/> <fs:error inputName="useSystemUserForRemote"/></td></tr>
  <tr><td><fmt:message key="ftpUser.remoteSystemUser"/></td><td><select name="remoteSystemUser"><option value=""></option><c:forEach var="o" items="${ftpUserForm.remoteAuthUsersDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.remoteSystemUser}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="remoteSystemUser"/></td></tr>
  <tr><td><fmt:message key="ftpUser.remoteUsername"/></td><td><input type="text" name="remoteUsername" value="<c:out value="${ftpUserForm.remoteUsername}"/>"/> <fs:error inputName="remoteUsername"/></td></tr>
  <tr><td><fmt:message key="ftpUser.remotePassword"/></td><td><input type="password" name="remotePassword" value="<c:out value="${ftpUserForm.remotePassword}"/>"/> <fs:error inputName="remotePassword"/></td></tr>
  <tr><td><fmt:message key="ftpUser.confirmRemotePassword"/></td><td><input type="password" name="confirmRemotePassword" value="<c:out value="${ftpUserForm.confirmRemotePassword}"/>"/> <fs:error inputName="confirmRemotePassword"/></td></tr>
  <tr><td><fmt:message key="ftpUser.remoteIP"/></td><td><input type="text" name="remoteIP" value="<c:out value="${ftpUserForm.remoteIP}"/>"/> <fs:error inputName="remoteIP"/></td></tr>
  <tr><td><fmt:message key="ftpUser.remotePort"/></td><td><input type="text" name="remotePort" value="<c:out value="${ftpUserForm.remotePort}"/>"/> <fs:error inputName="remotePort"/></td></tr>
  <tr><td><fmt:message key="ftpServer.remoteSecure"/></td><td><input type="checkbox" name="remoteSecure" value="true"<c:if test="${ftpUserForm.remoteSecure}"> checked="checked"</c:if>/> <fs:error inputName="remoteSecure"/></td></tr>
  <tr><td><fmt:message key="ftpServer.remoteFtpsMode"/></td><td><select name="remoteFtpsMode"><c:forEach var="o" items="EXPLICIT,IMPLICIT"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.remoteFtpsMode}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="ftpServer.sslRemoteTerminationPolicy"/></td><td><select name="sslRemoteTerminationPolicy"><option value=""></option><c:forEach var="o" items="${ftpUserForm.sslTerminationPolicyDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.sslRemoteTerminationPolicy}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslRemoteTerminationPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.sslRemoteInitiationPolicy"/></td><td><select name="sslRemoteInitiationPolicy"><option value=""></option><c:forEach var="o" items="${ftpUserForm.sslInitiationPolicyDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.sslRemoteInitiationPolicy}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslRemoteInitiationPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pgpPut"/></td><td><select name="pgpPut"><option value=""></option><c:forEach var="o" items="${ftpUserForm.pgpDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.pgpPut}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="pgpPut"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pgpGet"/></td><td><select name="pgpGet"><option value=""></option><c:forEach var="o" items="${ftpUserForm.pgpDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.pgpGet}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="pgpGet"/></td></tr>
  <tr><td><fmt:message key="ftpServer.compressionPut"/></td><td><select name="compressionPut"><option value=""></option><c:forEach var="o" items="${ftpUserForm.compressionDropDown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.compressionPut}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="compressionPut"/></td></tr>
  <tr><td><fmt:message key="ftpServer.compressionGet"/></td><td><select name="compressionGet"><option value=""></option><c:forEach var="o" items="${ftpUserForm.compressionDropDown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpUserForm.compressionGet}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="compressionGet"/></td></tr>
  <tr><td><fmt:message key="ftpUser.overrideLogSettings"/></td><td><input type="checkbox" name="overrideLogSettings" value="true"<c:if test="${ftpUserForm.overrideLogSettings}"> checked="checked"</c:if>/> <fs:error inputName="overrideLogSettings"/></td></tr>
  <tr><td><fmt:message key="ftpUser.logLevel"/></td><td><input type="text" name="logLevel" value="<c:out value="${ftpUserForm.logLevel}"/>"/> <fs:error inputName="logLevel"/></td></tr>
  <tr><td><fmt:message key="ftpServer.comment"/></td><td><textarea name="comment"><c:out value="${ftpUserForm.comment}"/></textarea></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
