<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="ftpServer.title"/></title></head>
<body>
<p><a href="showServerList.do"><fmt:message key="serverList.title"/></a></p>
<h1><fmt:message key="ftpServer.title"/> <c:out value="${ftpServerForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" name="ftpServerForm" action="<c:choose><c:when test="${ftpServerForm.newPolicy}">createFtpServer.do</c:when><c:otherwise>saveFtpServer.do</c:otherwise></c:choose>">
<input type="hidden" name="oldName" value="<c:out value="${ftpServerForm.oldName}"/>"/>
<input type="hidden" name="newPolicy" value="<c:out value="${ftpServerForm.newPolicy}"/>"/>
<table>
  <tr><td><fmt:message key="ftpServer.name"/></td><td><input type="text" name="name" value="<c:out value="${ftpServerForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="common.labels"/></td><td><input type="text" name="labels" value="<c:out value="${ftpServerForm.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><fmt:message key="ftpServer.useDeviceIp"/></td><td><input type="checkbox" name="useDeviceIp" value="true"<c:if test="${ftpServerForm.useDeviceIp}"> checked="checked"</c:if>/> <fs:error inputName="useDeviceIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerIP"/></td><td><input type="text" name="listenerIP" value="<c:out value="${ftpServerForm.listenerIP}"/>"/> <fs:error inputName="listenerIP"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerPort"/></td><td><input type="text" name="listenerPort" value="<c:out value="${ftpServerForm.listenerPort}"/>"/> <fs:error inputName="listenerPort"/></td></tr>
  <tr><td><fmt:message key="ftpServer.ipAclPolicy"/></td><td><select name="ipAclPolicy"><c:forEach var="o" items="${ftpServerForm.ipAclPolicyDropdown}"><option value="<c:out value="${o.first}"/>"<c:if test="${o.first == ftpServerForm.ipAclPolicy}"> selected="selected"</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="ipAclPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.wan"/></td><td><input type="checkbox" name="wan" value="true"<c:if test="${ftpServerForm.wan}"> checked="checked"</c:if>/> <fs:error inputName="wan"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerReadTimeout"/></td><td><input type="text" name="listenerReadTimeout" value="<c:out value="${ftpServerForm.listenerReadTimeout}"/>"/> <fs:error inputName="listenerReadTimeout"/></td></tr>
  <tr><td><fmt:message key="ftpServer.overridePasvIp"/></td><td><input type="checkbox" name="overridePasvIp" value="true"<c:if test="${ftpServerForm.overridePasvIp}"> checked="checked"</c:if>/> <fs:error inputName="overridePasvIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pasvIp"/></td><td><input type="text" name="pasvIp" value="<c:out value="${ftpServerForm.pasvIp}"/>"/> <fs:error inputName="pasvIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.enablePasvPortRanges"/></td><td><input type="checkbox" name="enablePasvPortRanges" value="true"<c:if test="${ftpServerForm.enablePasvPortRanges}"> checked="checked"</c:if>/> <fs:error inputName="enablePasvPortRanges"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pasvStartPort"/></td><td><input type="text" name="pasvStartPort" value="<c:out value="${ftpServerForm.pasvStartPort}"/>"/> <fs:error inputName="pasvStartPort"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pasvEndPort"/></td><td><input type="text" name="pasvEndPort" value="<c:out value="${ftpServerForm.pasvEndPort}"/>"/> <fs:error inputName="pasvEndPort"/></td></tr>
  <tr><td><fmt:message key="ftpServer.preventUserAtHostSyntax"/></td><td><input type="checkbox" name="preventUserAtHostSyntax" value="true"<c:if test="${ftpServerForm.preventUserAtHostSyntax}"> checked="checked"</c:if>/> <fs:error inputName="preventUserAtHostSyntax"/></td></tr>
  <tr><td><fmt:message key="ftpServer.remoteHost"/></td><td><input type="text" name="remoteHost" value="<c:out value="${ftpServerForm.remoteHost}"/>"/> <fs:error inputName="remoteHost"/></td></tr>
  <tr><td><fmt:message key="ftpServer.remotePort"/></td><td><input type="text" name="remotePort" value="<c:out value="${ftpServerForm.remotePort}"/>"/> <fs:error inputName="remotePort"/></td></tr>
  <tr><td><fmt:message key="ftpServer.usePasvIp"/></td><td><input type="checkbox" name="usePasvIp" value="true"<c:if test="${ftpServerForm.usePasvIp}"> checked="checked"</c:if>/> <fs:error inputName="usePasvIp"/></td></tr>
  <tr><td><fmt:message key="ftpServer.processAsXml"/></td><td><input type="checkbox" name="processAsXml" value="true"<c:if test="${ftpServerForm.processAsXml}"> checked="checked"</c:if>/> <fs:error inputName="processAsXml"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pgpPut"/></td><td><select name="pgpPut"><option value=""></option><c:forEach var="o" items="${ftpServerForm.pgpDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.pgpPut}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="pgpPut"/></td></tr>
  <tr><td><fmt:message key="ftpServer.pgpGet"/></td><td><select name="pgpGet"><option value=""></option><c:forEach var="o" items="${ftpServerForm.pgpDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.pgpGet}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="pgpGet"/></td></tr>
  <tr><td><fmt:message key="ftpServer.compressionPut"/></td><td><select name="compressionPut"><option value=""></option><c:forEach var="o" items="${ftpServerForm.compressionDropDown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.compressionPut}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="compressionPut"/></td></tr>
  <tr><td><fmt:message key="ftpServer.compressionGet"/></td><td><select name="compressionGet"><option value=""></option><c:forEach var="o" items="${ftpServerForm.compressionDropDown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.compressionGet}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="compressionGet"/></td></tr>
  <tr><td><fmt:message key="ftpServer.userPolicyRule"/></td><td><select name="userPolicyRule"><c:forEach var="o" begin="1" end="3"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.userPolicyRule}"> selected="selected"</c:if>><fmt:message key="ftpServer.userPolicyRule.${o}"/></option></c:forEach></select> <fs:error inputName="userPolicyRule"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerSecure"/></td><td><input type="checkbox" name="listenerSecure" value="true"<c:if test="${ftpServerForm.listenerSecure}"> checked="checked"</c:if>/> <fs:error inputName="listenerSecure"/></td></tr>
  <tr><td><fmt:message key="ftpServer.listenerFtpsMode"/></td><td><select name="listenerFtpsMode"><c:forEach var="o" items="EXPLICIT,IMPLICIT"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.listenerFtpsMode}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="ftpServer.sslListenerTerminationPolicy"/></td><td><select name="sslListenerTerminationPolicy"><option value=""></option><c:forEach var="o" items="${ftpServerForm.sslTerminationPolicyDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.sslListenerTerminationPolicy}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslListenerTerminationPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.sslListenerInitiationPolicy"/></td><td><select name="sslListenerInitiationPolicy"><option value=""></option><c:forEach var="o" items="${ftpServerForm.sslInitiationPolicyDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.sslListenerInitiationPolicy}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslListenerInitiationPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.remoteSecure"/></td><td><input type="checkbox" name="remoteSecure" value="true"<c:if test="${ftpServerForm.remoteSecure}"> checked="checked"</c:if>/> <fs:error inputName="remoteSecure"/></td></tr>
  <tr><td><fmt:message key="ftpServer.remoteFtpsMode"/></td><td><select name="remoteFtpsMode"><c:forEach var="o" items="EXPLICIT,IMPLICIT"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.remoteFtpsMode}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="ftpServer.sslRemoteTerminationPolicy"/></td><td><select name="sslRemoteTerminationPolicy"><option value=""></option><c:forEach var="o" items="${ftpServerForm.sslTerminationPolicyDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.sslRemoteTerminationPolicy}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslRemoteTerminationPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.sslRemoteInitiationPolicy"/></td><td><select name="sslRemoteInitiationPolicy"><option value=""></option><c:forEach var="o" items="${ftpServerForm.sslInitiationPolicyDropdown}"><option value="<c:out value="${o}"/>"<c:if test="${o == ftpServerForm.sslRemoteInitiationPolicy}"> selected="selected"</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslRemoteInitiationPolicy"/></td></tr>
  <tr><td><fmt:message key="ftpServer.comment"/></td><td><textarea name="comment"><c:out value="${ftpServerForm.comment}"/></textarea></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
<c:if test="${!ftpServerForm.newPolicy}">
<h2><fmt:message key="ftpServer.users"/></h2>
<table>
  <tr><th></th><th><fmt:message key="ftpUser.name"/></th><th><fmt:message key="ftpServer.modified"/></th></tr>
<c:forEach var="u" items="${ftpServerForm.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${u.policyName}"/>"/></td>
    <td><a href="showFtpUser.do?ftpServerName=<c:out value="${ftpServerForm.oldName}"/>&amp;oldUserName=<c:out value="${u.policyName}"/>"><c:out value="${u.policyName}"/></a></td>
    <td><c:if test="${u.policyModified}"><c:out value="${u.modificationDate}"/></c:if></td>
  </tr>
</c:forEach>
</table>
<a href="newFtpUser.do?ftpServerName=<c:out value="${ftpServerForm.oldName}"/>"><fmt:message key="ftpServer.button.newUser"/></a>
<input type="submit" onclick="this.form.action='deleteFtpUsers.do'" value="<fmt:message key="common.button.delete"/>"/>
</c:if>
</form>
</body>
</html>
