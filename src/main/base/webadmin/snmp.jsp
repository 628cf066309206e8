<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="snmp.title"/></title></head>
<body>
<h1><fmt:message key="snmp.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveSnmp.do">
  <table>
  <tr><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${snmpForm.enabled}">checked</c:if>/> <fmt:message key="snmp.enabled"/></label></td><td></td></tr>
  <tr><td><fmt:message key="snmp.listenerPort"/></td><td><input type="text" name="listenerPort" value="<c:out value="${snmpForm.listenerPort}"/>"/> <fs:error inputName="listenerPort"/></td></tr>
  <tr><td><fmt:message key="snmp.communityString"/></td><td><input type="text" name="communityString" value="<c:out value="${snmpForm.communityString}"/>"/></td></tr>
  <tr><td><fmt:message key="snmp.location"/></td><td><input type="text" name="location" value="<c:out value="${snmpForm.location}"/>"/> <fs:error inputName="location"/></td></tr>
  <tr><td><fmt:message key="snmp.contact"/></td><td><input type="text" name="contact" value="<c:out value="${snmpForm.contact}"/>"/> <fs:error inputName="contact"/></td></tr>
  <tr><td><fmt:message key="snmp.trapDestinations"/></td><td><input type="text" name="trapDestinations" value="<c:out value="${snmpForm.trapDestinations}"/>"/> <fs:error inputName="trapDestinations"/></td></tr>
  <tr><td><fmt:message key="snmp.maxTransferSize"/></td><td><input type="text" name="maxTransferSize" value="<c:out value="${snmpForm.maxTransferSize}"/>"/> <fs:error inputName="maxTransferSize"/></td></tr>
  <tr><td><fmt:message key="snmp.versions"/></td><td>
    <label><input type="checkbox" name="v1Enabled" value="true" <c:if test="${snmpForm.v1Enabled}">checked</c:if>/> v1</label>
    <label><input type="checkbox" name="v2cEnabled" value="true" <c:if test="${snmpForm.v2cEnabled}">checked</c:if>/> v2c</label>
    <label><input type="checkbox" name="v3Enabled" value="true" <c:if test="${snmpForm.v3Enabled}">checked</c:if>/> v3</label></td></tr>
  <tr><td><label><input type="checkbox" name="snmpV3Secure" value="true" <c:if test="${snmpForm.snmpV3Secure}">checked</c:if>/> <fmt:message key="snmp.snmpV3Secure"/></label></td><td><fmt:message key="snmp.v3Users"/></td></tr>
  <tr><td><fmt:message key="snmp.authType"/></td><td><select name="authType"><c:forEach var="v" items="${snmpForm.authTypes}"><option value="<c:out value="${v}"/>" <c:if test="${v == snmpForm.authType}">selected</c:if>><c:out value="${v}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="snmp.encType"/></td><td><select name="encType"><c:forEach var="v" items="${snmpForm.encTypes}"><option value="<c:out value="${v}"/>" <c:if test="${v == snmpForm.encType}">selected</c:if>><c:out value="${v}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="loggingEnabled" value="true" <c:if test="${snmpForm.loggingEnabled}">checked</c:if>/> <fmt:message key="snmp.loggingEnabled"/></label></td><td></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
