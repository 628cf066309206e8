<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="sftpPolicy.title"/></title></head>
<body>
<p><a href="showServerList.do"><fmt:message key="serverList.title"/></a></p>
<h1><fmt:message key="sftpPolicy.title"/> <c:out value="${sftpPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" name="sftpPolicyForm" action="<c:choose><c:when test="${sftpPolicyForm['new']}">createSftpPolicy.do</c:when><c:otherwise>saveSftpPolicy.do</c:otherwise></c:choose>">
<input type="hidden" name="referenceName" value="<c:out value="${sftpPolicyForm.referenceName}"/>"/>
<input type="hidden" name="new" value="<c:out value="${sftpPolicyForm['new']}"/>"/>
<table>
  <tr><td><fmt:message key="sftpListener.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${sftpPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="common.labels"/></td><td><input type="text" name="labels" value="<c:out value="${sftpPolicyForm.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><fmt:message key="ftpServer.useDeviceIp"/></td><td><input type="checkbox" name="useDeviceIp" value="true"<c:if test="${sftpPolicyForm.useDeviceIp}"> checked="checked"</c:if>/> <fs:error inputName="useDeviceIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerIP"/></td><td><input type="text" name="listenerIp" value="<c:out value="${sftpPolicyForm.listenerIp}"/>"/> <fs:error inputName="listenerIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerPort"/></td><td><input type="text" name="listenerPort" value="<c:out value="${sftpPolicyForm.listenerPort}"/>"/> <fs:error inputName="listenerPort"/></td></tr>
  <tr><td><fmt:message key="sftpListener.listenerSshKey"/></td><td><select name="listenerSshKey"><option value=""></option><c:forEach var="o" items="${sftpPolicyForm.sshKeysDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpPolicyForm.listenerSshKey}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="listenerSshKey"/></td></tr>
  <tr><td><fmt:message key="ftpServer.ipAclPolicy"/></td><td><select name="ipAclPolicy"><c:forEach var="o" items="${sftpPolicyForm.ipAclPolicyDropdown}"><option value="<c:out value="${o.referenceId}"/>"<c:if test="${o.referenceId == sftpPolicyForm.ipAclPolicy}"> selected="selected"</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="ipAclPolicy"/></td></tr>
  <tr><td><fmt:message key="sftpListener.banner"/></td><td><input type="text" name="banner" value="<c:out value="${sftpPolicyForm.banner}"/>"/> <fs:error inputName="banner"/></td></tr>
  <tr><td><fmt:message key="sftpPolicy.process"/></td><td><input type="checkbox" name="process" value="true"<c:if test="${sftpPolicyForm.process}"> checked="checked"</c:if>/> <fs:error inputName="process"/></td></tr>
  <tr><td><fmt:message key="sftpListener.allowClientPasswordAuth"/></td><td><input type="checkbox" name="allowClientPasswordAuth" value="true"<c:if test="${sftpPolicyForm.allowClientPasswordAuth}"> checked="checked"</c:if>/> <fs:error inputName="allowClientPasswordAuth"/></td></tr>
  <tr><td><fmt:message key="sftpPolicy.skipLocalAuth"/></td><td><input type="checkbox" name="skipLocalAuth" value="true"<c:if test="${sftpPolicyForm.skipLocalAuth}"> checked="checked"</c:if>/> <fs:error inputName="skipLocalAuth"/></td></tr>
  <tr><td><fmt:message key="sftpListener.localAcl"/></td><td><select name="acl"><option value=""></option><c:forEach var="o" items="${sftpPolicyForm.aclsDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpPolicyForm.acl}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="acl"/></td></tr>
  <tr><td><fmt:message key="sftpListener.allowClientPublicKey"/></td><td><input type="checkbox" name="allowClientPublicKey" value="true"<c:if test="${sftpPolicyForm.allowClientPublicKey}"> checked="checked"</c:if>/> <fs:error inputName="allowClientPublicKey"/></td></tr>
  <tr><td><fmt:message key="sftpListener.authorizedSshKeys"/></td><td><select name="authorizedSshKeys"><option value=""></option><c:forEach var="o" items="${sftpPolicyForm.authorizedKeysDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpPolicyForm.authorizedSshKeys}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="authorizedSshKeys"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteServerIp"/></td><td><input type="text" name="remoteServerIp" value="<c:out value="${sftpPolicyForm.remoteServerIp}"/>"/> <fs:error inputName="remoteServerIp"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteServerPort"/></td><td><input type="text" name="remoteServerPort" value="<c:out value="${sftpPolicyForm.remoteServerPort}"/>"/> <fs:error inputName="remoteServerPort"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.verifyServerKey"/></td><td><input type="checkbox" name="verifyServerKey" value="true"<c:if test="${sftpPolicyForm.verifyServerKey}"> checked="checked"</c:if>/> <fs:error inputName="verifyServerKey"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.knownHosts"/></td><td><select name="knownHosts"><option value=""></option><c:forEach var="o" items="${sftpPolicyForm.knownHostsDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpPolicyForm.knownHosts}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="knownHosts"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteAuth"/></td><td><select name="remoteAuth"><option value="PROPAGATE"<c:if test="${sftpPolicyForm.remoteAuth == 'PROPAGATE'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.PROPAGATE"/></option><option value="SYSTEM_USER"<c:if test="${sftpPolicyForm.remoteAuth == 'SYSTEM_USER'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.SYSTEM_USER"/></option><option value="NON_SYSTEM_USER"<c:if test="${sftpPolicyForm.remoteAuth == 'NON_SYSTEM_USER'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.NON_SYSTEM_USER"/></option><option value="SSH_KEY"<c:if test="${sftpPolicyForm.remoteAuth == 'SSH_KEY'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.SSH_KEY"/></option></select> <fs:error inputName="remoteAuth"/></td></tr>
  <tr><td><fmt:message key="sftpPolicy.remoteUser"/></td><td><input type="text" name="remoteUser" value="<c:out value="${sftpPolicyForm.remoteUser}"/>"/> <fs:error inputName="remoteUser"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.username"/></td><td><input type="text" name="remoteUsername" value="<c:out value="${sftpPolicyForm.remoteUsername}"/>"/> <fs:error inputName="remoteUsername"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.password"/></td><td><input type="password" name="remotePassword" value="<c:out value="${sftpPolicyForm.remotePassword}"/>"/> <fs:error inputName="remotePassword"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.sshKeyUsername"/></td><td><input type="text" name="remoteSshKeyUsername" value="<c:out value="${sftpPolicyForm.remoteSshKeyUsername}"/>"/> <fs:error inputName="remoteSshKeyUsername"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteSshKey"/></td><td><select name="remoteSshKey"><option value=""></option><c:forEach var="o" items="${sftpPolicyForm.sshKeysDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpPolicyForm.remoteSshKey}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="remoteSshKey"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
