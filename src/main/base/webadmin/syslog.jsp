<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="syslog.title"/></title></head>
<body>
<p><a href="showSyslogList.do"><fmt:message key="syslogList.title"/></a></p>
<h1><fmt:message key="syslog.title"/> <c:out value="${syslogForm.oldPolicyName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="<c:choose><c:when test="${syslogForm.newSyslog}">createSyslogDestination.do</c:when><c:otherwise>saveSyslogDestination.do</c:otherwise></c:choose>">
  <input type="hidden" name="oldPolicyName" value="<c:out value="${syslogForm.oldPolicyName}"/>"/>
  <c:if test="${syslogForm.newSyslog}"><input type="hidden" name="newSyslog" value="true"/></c:if>
  <table>
  <tr><td><fmt:message key="syslog.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${syslogForm.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="syslog.host"/></td><td><input type="text" name="udpDestination" value="<c:out value="${syslogForm.udpDestination}"/>"/> <fs:error inputName="udpDestination"/></td></tr>
  <tr><td><fmt:message key="syslog.port"/></td><td><input type="text" name="port" value="<c:out value="${syslogForm.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="syslog.protocol"/></td><td><select name="protocol"><c:forTokens var="v" items="UDP,TCP" delims=","><option value="<c:out value="${v}"/>" <c:if test="${v == syslogForm.protocol}">selected</c:if>><c:out value="${v}"/></option></c:forTokens></select></td></tr>
  <tr><td><fmt:message key="syslog.version"/></td><td><select name="syslogVersion"><c:forTokens var="v" items="RFC3164,RFC5424,ARCSIGHTCEF" delims=","><option value="<c:out value="${v}"/>" <c:if test="${v == syslogForm.syslogVersion}">selected</c:if>><c:out value="${v}"/></option></c:forTokens></select></td></tr>
  <tr><td><fmt:message key="syslog.facility"/></td><td><select name="facilityCode"><c:forTokens var="v" items="KERNEL,USER,MAIL,DAEMON,AUTH,SYSLOGD,PRINT,NEWS,UUCP,CLOCK,SYS_SECURITY,SYS_FTP,SYS_NTP,SYS_AUDIT,SYS_ALERT,SYS_CLOCK,LOCAL_LEVEL0,LOCAL_LEVEL1,LOCAL_LEVEL2,LOCAL_LEVEL3,LOCAL_LEVEL4,LOCAL_LEVEL5,LOCAL_LEVEL6,LOCAL_LEVEL7" delims=","><option value="<c:out value="${v}"/>" <c:if test="${v == syslogForm.facilityCode}">selected</c:if>><c:out value="${v}"/></option></c:forTokens></select></td></tr>
  <tr><td><label><input type="checkbox" name="sslEnabled" value="true" <c:if test="${syslogForm.sslEnabled}">checked</c:if>/> <fmt:message key="syslog.sslEnabled"/></label></td>
    <td><select name="sslPolicy"><option value=""></option><c:forEach var="p" items="${syslogForm.sslPolicyDropdown}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == syslogForm.sslPolicy}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select> <fs:error inputName="sslPolicy"/></td></tr>
  </table>
  <table>
  <tr><th></th><th><fmt:message key="syslog.send"/></th><th>SEVERE</th><th>WARNING</th><th>INFO</th><th>DEBUG</th></tr>
  <tr><td><fmt:message key="syslog.audit"/></td>
    <td><input type="checkbox" name="sendAudit" value="true" <c:if test="${syslogForm.sendAudit}">checked</c:if>/></td>
    <td><input type="checkbox" name="auditSevere" value="true" <c:if test="${syslogForm.auditSevere}">checked</c:if>/></td>
    <td><input type="checkbox" name="auditWarning" value="true" <c:if test="${syslogForm.auditWarning}">checked</c:if>/></td>
    <td><input type="checkbox" name="auditInfo" value="true" <c:if test="${syslogForm.auditInfo}">checked</c:if>/></td>
    <td><input type="checkbox" name="auditDebug" value="true" <c:if test="${syslogForm.auditDebug}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="syslog.system"/></td>
    <td><input type="checkbox" name="sendSystem" value="true" <c:if test="${syslogForm.sendSystem}">checked</c:if>/></td>
    <td><input type="checkbox" name="systemSevere" value="true" <c:if test="${syslogForm.systemSevere}">checked</c:if>/></td>
    <td><input type="checkbox" name="systemWarning" value="true" <c:if test="${syslogForm.systemWarning}">checked</c:if>/></td>
    <td><input type="checkbox" name="systemInfo" value="true" <c:if test="${syslogForm.systemInfo}">checked</c:if>/></td>
    <td><input type="checkbox" name="systemDebug" value="true" <c:if test="${syslogForm.systemDebug}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="syslog.access"/></td>
    <td><input type="checkbox" name="sendAccess" value="true" <c:if test="${syslogForm.sendAccess}">checked</c:if>/></td>
    <td><input type="checkbox" name="accessSevere" value="true" <c:if test="${syslogForm.accessSevere}">checked</c:if>/></td>
    <td><input type="checkbox" name="accessWarning" value="true" <c:if test="${syslogForm.accessWarning}">checked</c:if>/></td>
    <td><input type="checkbox" name="accessInfo" value="true" <c:if test="${syslogForm.accessInfo}">checked</c:if>/></td>
    <td><input type="checkbox" name="accessDebug" value="true" <c:if test="${syslogForm.accessDebug}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="syslog.ai"/></td>
    <td><input type="checkbox" name="sendAI" value="true" <c:if test="${syslogForm.sendAI}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
