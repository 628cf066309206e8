<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlPortForm}"/>
<html>
<head><title><fmt:message key="xmlPort.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/></a></p>
<h1><fmt:message key="xmlPort.title"/> <c:out value="${f.serviceName}"/> / <c:out value="${f.portName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyWsdlPort.do">
  <input type="hidden" name="id" value="<c:out value="${f.id}"/>"/>
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <input type="hidden" name="webServiceType" value="<c:out value="${f.webServiceType}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPort.listenerPolicy"/></td><td><select name="listenerPolicy"><option value=""></option><c:forEach var="l" items="${f.listenerPolicyDropdown}"><option value="<c:out value="${l.name}"/>" <c:if test="${l.name == f.listenerPolicy}">selected</c:if>><c:out value="${l.displayName}"/></option></c:forEach></select> <c:out value="${f.virtualURI}"/></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualHost"/></td><td><input type="text" name="virtualHost" value="<c:out value="${f.virtualHost}"/>"/> <fs:error inputName="virtualHost"/></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualPath"/></td><td><input type="text" name="virtualPath" value="<c:out value="${f.virtualPath}"/>"/> <fs:error inputName="virtualPath"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enableVirtualHostRegExp" value="true" <c:if test="${f.enableVirtualHostRegExp}">checked</c:if>/> <fmt:message key="xmlPort.enableVirtualHostRegExp"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="virtualPathCaseInsensitive" value="true" <c:if test="${f.virtualPathCaseInsensitive}">checked</c:if>/> <fmt:message key="xmlPort.virtualPathCaseInsensitive"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="sendToRemote" value="true" <c:if test="${f.sendToRemote}">checked</c:if>/> <fmt:message key="xmlPort.sendToRemote"/></label>
    <label><input type="checkbox" name="showAllRemote" value="true" <c:if test="${f.showAllRemote}">checked</c:if>/> <fmt:message key="wsdlPort.showAllRemote"/></label></td></tr>
  <c:forEach var="u" items="${f.urlMinusPeriodsMap}">
  <tr><td><c:out value="${u.key}"/></td><td><fmt:message key="xmlPort.remotePolicy"/> <select name="remotePolicyMap(<c:out value="${u.value}"/>)"><option value=""></option><c:forEach var="r" items="${f.remotePolicyDropdownMap[u.key]}"><option value="<c:out value="${r.name}"/>" <c:if test="${r.name == f.remotePolicyMap[u.value]}">selected</c:if>><c:out value="${r.displayName}"/></option></c:forEach></select>
    <fmt:message key="xmlPort.physicalPath"/> <input type="text" name="remotePathMap(<c:out value="${u.value}"/>)" value="<c:out value="${f.remotePathMap[u.value]}"/>"/>
    <fmt:message key="xmlPort.hostHeader"/> <input type="text" name="hostHeaderMap(<c:out value="${u.value}"/>)" value="<c:out value="${f.hostHeaderMap[u.value]}"/>"/> <fs:error inputName="hostHeaderMap(${u.value})"/></td></tr>
  </c:forEach>
  <tr><td></td><td><label><input type="checkbox" name="useListenerAuth" value="true" <c:if test="${f.useListenerAuth}">checked</c:if>/> <fmt:message key="xmlPort.useListenerAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useBasicAuth" value="true" <c:if test="${f.useBasicAuth}">checked</c:if>/> <fmt:message key="xmlPort.useBasicAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useDigestAuth" value="true" <c:if test="${f.useDigestAuth}">checked</c:if>/> <fmt:message key="xmlPort.useDigestAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useCookieAuth" value="true" <c:if test="${f.useCookieAuth}">checked</c:if>/> <fmt:message key="xmlPort.useCookieAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useFormAuth" value="true" <c:if test="${f.useFormAuth}">checked</c:if>/> <fmt:message key="xmlPort.useFormAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useKerberosAuth" value="true" <c:if test="${f.useKerberosAuth}">checked</c:if>/> <fmt:message key="xmlPort.useKerberosAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="requireAuth" value="true" <c:if test="${f.requireAuth}">checked</c:if>/> <fmt:message key="xmlPort.requireAuth"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.usernameParameter"/></td><td><input type="text" name="usernameParameter" value="<c:out value="${f.usernameParameter}"/>"/> <fs:error inputName="usernameParameter"/></td></tr>
  <tr><td><fmt:message key="xmlPort.passwordParameter"/></td><td><input type="text" name="passwordParameter" value="<c:out value="${f.passwordParameter}"/>"/> <fs:error inputName="passwordParameter"/></td></tr>
  <tr><td><fmt:message key="xmlPort.passwordAuthRealm"/></td><td><input type="text" name="passwordAuthRealm" value="<c:out value="${f.passwordAuthRealm}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.filterExpression"/></td><td><input type="text" name="filterExpression" value="<c:out value="${f.filterExpression}"/>"/> <fs:error inputName="filterExpression"/></td></tr>
  <tr><td><fmt:message key="xmlPort.replaceExpression"/></td><td><input type="text" name="replaceExpression" value="<c:out value="${f.replaceExpression}"/>"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="accessWsdl" value="true" <c:if test="${f.accessWsdl}">checked</c:if>/> <fmt:message key="wsdlPort.accessWsdl"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useAltLocation" value="true" <c:if test="${f.useAltLocation}">checked</c:if>/> <fmt:message key="xmlPort.useAltLocation"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.altProtocol"/></td><td><input type="text" name="altProtocol" value="<c:out value="${f.altProtocol}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.altHost"/></td><td><input type="text" name="altHost" value="<c:out value="${f.altHost}"/>"/> <fs:error inputName="altHost"/></td></tr>
  <tr><td><fmt:message key="xmlPort.altPort"/></td><td><input type="text" name="altPort" value="<c:out value="${f.altPort}"/>"/> <fs:error inputName="altPort"/></td></tr>
  <tr><td><fmt:message key="xmlPort.ipAcl"/></td><td><input type="text" name="ipAcl" value="<c:out value="${f.ipAcl}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.hostAcl"/></td><td><input type="text" name="hostAcl" value="<c:out value="${f.hostAcl}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.acl"/></td><td><input type="text" name="acl" value="<c:out value="${f.acl}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.xacmlPolicy"/></td><td><input type="text" name="xacmlPolicy" value="<c:out value="${f.xacmlPolicy}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.redirectPolicy"/></td><td><input type="text" name="redirectPolicy" value="<c:out value="${f.redirectPolicy}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.errorTemplate"/></td><td><input type="text" name="errorTemplate" value="<c:out value="${f.errorTemplate}"/>"/></td></tr>
  <tr><td><fmt:message key="wsdlPort.wsrmPolicy"/></td><td><input type="text" name="wsrmPolicy" value="<c:out value="${f.wsrmPolicy}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.requestFilterPolicy"/></td><td><input type="text" name="requestFilterPolicy" value="<c:out value="${f.requestFilterPolicy}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.googleAnalyticPolicy"/></td><td><input type="text" name="googleAnalyticPolicy" value="<c:out value="${f.googleAnalyticPolicy}"/>"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="saveWsdlPort.do" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
