<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="sftpListener.title"/></title></head>
<body>
<p><a href="showServerList.do"><fmt:message key="serverList.title"/></a></p>
<h1><fmt:message key="sftpListener.title"/> <c:out value="${sftpListenerForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" name="sftpListenerForm" action="<c:choose><c:when test="${sftpListenerForm['new']}">createSftpListener.do</c:when><c:otherwise>saveSftpListener.do</c:otherwise></c:choose>">
<input type="hidden" name="referenceName" value="<c:out value="${sftpListenerForm.referenceName}"/>"/>
<input type="hidden" name="new" value="<c:out value="${sftpListenerForm['new']}"/>"/>
<table>
  <tr><td><fmt:message key="sftpListener.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${sftpListenerForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="common.labels"/></td><td><input type="text" name="labels" value="<c:out value="${sftpListenerForm.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><fmt:message key="ftpServer.useDeviceIp"/></td><td><input type="checkbox" name="useDeviceIp" value="true"<c:if test="${sftpListenerForm.useDeviceIp}"> checked="checked"</c:if>/> <fs:error inputName="useDeviceIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerIP"/></td><td><input type="text" name="listenerIp" value="<c:out value="${sftpListenerForm.listenerIp}"/>"/> <fs:error inputName="listenerIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerPort"/></td><td><input type="text" name="listenerPort" value="<c:out value="${sftpListenerForm.listenerPort}"/>"/> <fs:error inputName="listenerPort"/></td></tr>
  <tr><td><fmt:message key="sftpListener.listenerSshKey"/></td><td><select name="listenerSshKey"><option value=""></option><c:forEach var="o" items="${sftpListenerForm.sshPrivateKeysDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpListenerForm.listenerSshKey}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="listenerSshKey"/></td></tr>
  <tr><td><fmt:message key="ftpServer.ipAclPolicy"/></td><td><select name="ipAclPolicy"><c:forEach var="o" items="${sftpListenerForm.ipAclPolicyDropdown}"><option value="<c:out value="${o.referenceId}"/>"<c:if test="${o.referenceId == sftpListenerForm.ipAclPolicy}"> selected="selected"</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="ipAclPolicy"/></td></tr>
  <tr><td><fmt:message key="sftpListener.errorTemplate"/></td><td><select name="errorTemplate"><option value=""></option><c:forEach var="o" items="${sftpListenerForm.errorTemplateDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpListenerForm.errorTemplate}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="errorTemplate"/></td></tr>
  <tr><td><fmt:message key="sftpListener.sendResponseToClient"/></td><td><input type="checkbox" name="sendResponseToClient" value="true"<c:if test="${sftpListenerForm.sendResponseToClient}"> checked="checked"</c:if>/> <fs:error inputName="sendResponseToClient"/></td></tr>
  <tr><td><fmt:message key="sftpListener.sftpRemotePolicy"/></td><td><select name="sftpRemotePolicy"><option value=""></option><c:forEach var="o" items="${sftpListenerForm.sftpRemoteDropdown}"><option value="<c:out value="${o.first}"/>"<c:if test="${o.first == sftpListenerForm.sftpRemotePolicy}"> selected="selected"</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="sftpRemotePolicy"/></td></tr>
  <tr><td><fmt:message key="sftpListener.banner"/></td><td><input type="text" name="banner" value="<c:out value="${sftpListenerForm.banner}"/>"/> <fs:error inputName="banner"/></td></tr>
  <tr><td><fmt:message key="sftpListener.allowClientPasswordAuth"/></td><td><input type="checkbox" name="allowClientPasswordAuth" value="true"<c:if test="${sftpListenerForm.allowClientPasswordAuth}"> checked="checked"</c:if>/> <fs:error inputName="allowClientPasswordAuth"/></td></tr>
  <tr><td><fmt:message key="sftpListener.localAcl"/></td><td><select name="localAcl"><option value=""></option><c:forEach var="o" items="${sftpListenerForm.aclsDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpListenerForm.localAcl}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="localAcl"/></td></tr>
  <tr><td><fmt:message key="sftpListener.allowClientPublicKey"/></td><td><input type="checkbox" name="allowClientPublicKey" value="true"<c:if test="${sftpListenerForm.allowClientPublicKey}"> checked="checked"</c:if>/> <fs:error inputName="allowClientPublicKey"/></td></tr>
  <tr><td><fmt:message key="sftpListener.authorizedSshKeys"/></td><td><select name="authorizedSshKeys"><option value=""></option><c:forEach var="o" items="${sftpListenerForm.authorizedKeysDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == sftpListenerForm.authorizedSshKeys}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="authorizedSshKeys"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
<c:if test="${!sftpListenerForm['new']}"><input type="submit" onclick="this.form.action='applySftpListener.do'" value="<fmt:message key="sftpListener.button.apply"/>"/></c:if>
</form>
</body>
</html>
