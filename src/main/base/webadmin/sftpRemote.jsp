<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="sftpRemote.title"/></title></head>
<body>
<p><a href="showServerList.do"><fmt:message key="serverList.title"/></a></p>
<h1><fmt:message key="sftpRemote.title"/> <c:out value="${sftpRemoteForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" name="sftpRemoteForm" action="<c:choose><c:when test="${sftpRemoteForm['new']}">createSftpRemote.do</c:when><c:otherwise>saveSftpRemote.do</c:otherwise></c:choose>">
<input type="hidden" name="referenceName" value="<c:out value="${sftpRemoteForm.referenceName}"/>"/>
<input type="hidden" name="new" value="<c:out value="${sftpRemoteForm['new']}"/>"/>
<table>
  <tr><td><fmt:message key="sftpListener.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${sftpRemoteForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="common.labels"/></td><td><input type="text" name="labels" value="<c:out value="${sftpRemoteForm.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteServerIp"/></td><td><input type="text" name="remoteServerIp" value="<c:out value="${sftpRemoteForm.remoteServerIp}"/>"/> <fs:error inputName="remoteServerIp"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteServerPort"/></td><td><input type="text" name="remoteServerPort" value="<c:out value="${sftpRemoteForm.remoteServerPort}"/>"/> <fs:error inputName="remoteServerPort"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.directory"/></td><td><input type="text" name="directory" value="<c:out value="${sftpRemoteForm.directory}"/>"/> <fs:error inputName="directory"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.transferMode"/></td><td><select name="transferMode"><option value="BINARY"<c:if test="${sftpRemoteForm.transferMode == 'BINARY'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.transferMode.BINARY"/></option><option value="TEXT"<c:if test="${sftpRemoteForm.transferMode == 'TEXT'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.transferMode.TEXT"/></option></select> <fs:error inputName="transferMode"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteAuth"/></td><td><select name="remoteAuth"><option value="PROPAGATE"<c:if test="${sftpRemoteForm.remoteAuth == 'PROPAGATE'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.PROPAGATE"/></option><option value="SYSTEM_USER"<c:if test="${sftpRemoteForm.remoteAuth == 'SYSTEM_USER'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.SYSTEM_USER"/></option><option value="NON_SYSTEM_USER"<c:if test="${sftpRemoteForm.remoteAuth == 'NON_SYSTEM_USER'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.NON_SYSTEM_USER"/></option><option value="SSH_KEY"<c:if test="${sftpRemoteForm.remoteAuth == 'SSH_KEY'}"> selected="selected"</c:if>><fmt:message key="sftpRemote.remoteAuth.SSH_KEY"/></option></select> <fs:error inputName="remoteAuth"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.username"/></td><td><input type="text" name="username" value="<c:out value="${sftpRemoteForm.username}"/>"/> <fs:error inputName="username"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.password"/></td><td><input type="password" name="password" value="<c:out value="${sftpRemoteForm.password}"/>"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.sshKeyUsername"/></td><td><input type="text" name="sshKeyUsername" value="<c:out value="${sftpRemoteForm.sshKeyUsername}"/>"/> <fs:error inputName="sshKeyUsername"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.remoteSshKey"/></td><td><select name="remoteSshKey"><option value=""></option><c:forEach var="o" items="${sftpRemoteForm.sshKeysDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpRemoteForm.remoteSshKey}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="remoteSshKey"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.verifyServerKey"/></td><td><input type="checkbox" name="verifyServerKey" value="true"<c:if test="${sftpRemoteForm.verifyServerKey}"> checked="checked"</c:if>/> <fs:error inputName="verifyServerKey"/></td></tr>
  <tr><td><fmt:message key="sftpRemote.knownHosts"/></td><td><select name="knownHosts"><option value=""></option><c:forEach var="o" items="${sftpRemoteForm.knownHostsDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpRemoteForm.knownHosts}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="knownHosts"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
