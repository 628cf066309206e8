<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="network.title"/></title></head>
<body>
<h1><fmt:message key="network.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveNetwork.do">
<table>
  <tr><td><fmt:message key="network.systemName"/></td><td><input type="text" name="systemName" value="<c:out value="${networkForm.systemName}"/>"/> <fs:error inputName="systemName"/></td></tr>
  <tr><td><fmt:message key="network.mgmtInterface"/></td><td><select name="mgmtInterface"><c:forEach var="i" items="${networkForm.mgmtInterfaceDropdown}"><option <c:if test="${i == networkForm.mgmtInterface}">selected</c:if>><c:out value="${i}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="network.mgtIpAddress"/></td><td><input type="text" name="mgtIpAddress" value="<c:out value="${networkForm.mgtIpAddress}"/>"/> <fs:error inputName="mgtIpAddress"/></td></tr>
  <tr><td><fmt:message key="network.mgtNetmask"/></td><td><input type="text" name="mgtNetmask" value="<c:out value="${networkForm.mgtNetmask}"/>"/> <fs:error inputName="mgtNetmask"/></td></tr>
  <tr><td><fmt:message key="network.deviceIpAddressLan"/></td><td><input type="text" name="deviceIpAddressLan" value="<c:out value="${networkForm.deviceIpAddressLan}"/>"/> <fs:error inputName="deviceIpAddressLan"/></td></tr>
  <tr><td><fmt:message key="network.deviceNetmaskLan"/></td><td><input type="text" name="deviceNetmaskLan" value="<c:out value="${networkForm.deviceNetmaskLan}"/>"/> <fs:error inputName="deviceNetmaskLan"/></td></tr>
  <tr><td><fmt:message key="network.deviceIpAddressWan"/></td><td><input type="text" name="deviceIpAddressWan" value="<c:out value="${networkForm.deviceIpAddressWan}"/>"/> <fs:error inputName="deviceIpAddressWan"/></td></tr>
  <tr><td><fmt:message key="network.deviceNetmaskWan"/></td><td><input type="text" name="deviceNetmaskWan" value="<c:out value="${networkForm.deviceNetmaskWan}"/>"/> <fs:error inputName="deviceNetmaskWan"/></td></tr>
  <tr><td><fmt:message key="network.defaultGateway"/></td><td><input type="text" name="defaultGateway" value="<c:out value="${networkForm.defaultGateway}"/>"/> <fs:error inputName="defaultGateway"/>
    <input type="text" name="defaultGatewayInterface" value="<c:out value="${networkForm.defaultGatewayInterface}"/>"/></td></tr>
  <tr><td><fmt:message key="network.primaryDns"/></td><td><input type="text" name="primaryDns" value="<c:out value="${networkForm.primaryDns}"/>"/> <fs:error inputName="primaryDns"/></td></tr>
  <tr><td><fmt:message key="network.secondaryDns"/></td><td><input type="text" name="secondaryDns" value="<c:out value="${networkForm.secondaryDns}"/>"/> <fs:error inputName="secondaryDns"/></td></tr>
  <tr><td><fmt:message key="network.topologyMode"/></td><td><input type="text" name="topologyMode" value="<c:out value="${networkForm.topologyMode}"/>"/> <fs:error inputName="topologyMode"/></td></tr>
  <tr><td><fmt:message key="network.allowNetworkCrossTalk"/></td><td><input type="checkbox" name="allowNetworkCrossTalk" value="true" <c:if test="${networkForm.allowNetworkCrossTalk}">checked</c:if>/></td></tr>
<c:if test="${networkForm.supportsIpv6}">
  <tr><td><fmt:message key="network.ipv6Enabled"/></td><td><input type="checkbox" name="ipv6Enabled" value="true" <c:if test="${networkForm.ipv6Enabled}">checked</c:if>/></td></tr>
</c:if>
  <tr><td><fmt:message key="network.rpFilter"/></td><td><input type="text" name="rpFilter" value="<c:out value="${networkForm.rpFilter}"/>"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<h2><c:out value="${networkForm.ipv4RouteHeader}"/></h2>
<table><tr><c:forEach var="h" items="${networkForm.ipv4TableHeaders}"><th><c:out value="${h}"/></th></c:forEach></tr>
<c:forEach var="r" items="${networkForm.ipv4Routes}"><tr><c:forEach var="v" items="${r}"><td><c:out value="${v}"/></td></c:forEach></tr></c:forEach></table>
</body>
</html>
