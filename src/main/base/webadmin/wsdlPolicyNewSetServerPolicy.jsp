<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlPolicyNewSetServerPolicyForm}"/>
<html>
<head><title><fmt:message key="xmlPolicyNewSetServerPolicy.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/></a></p>
<h1><fmt:message key="xmlPolicyNewSetServerPolicy.title"/> <c:out value="${f.service}"/> / <c:out value="${f.port}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<c:if test="${!f.onlyMessages}">
<form method="post" action="saveWsdlPolicySetServerPolicy.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <input type="hidden" name="portNodeID" value="<c:out value="${f.portNodeID}"/>"/>
  <h2><fmt:message key="xmlPolicyNewSetServerPolicy.listener"/></h2>
  <label><input type="radio" name="newListenerPolicy" value="false" <c:if test="${!f.newListenerPolicy}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.existing"/></label>
  <select name="existingListenerPolicyName"><c:forEach var="l" items="${f.listenerPolicyDropdown}"><option value="<c:out value="${l.referenceId}"/>" <c:if test="${l.referenceId == f.existingListenerPolicyName}">selected</c:if>><c:out value="${l.displayName}"/></option></c:forEach></select><br/>
  <c:if test="${f.hasAccess}">
  <label><input type="radio" name="newListenerPolicy" value="true" <c:if test="${f.newListenerPolicy}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.new"/></label>
  <input type="text" name="listenerPolicyName" value="<c:out value="${f.listenerPolicyName}"/>"/>
  <label><fmt:message key="xmlPolicyNewSetServerPolicy.host"/> <input type="text" name="listenerHost" value="<c:out value="${f.listenerHost}"/>"/></label> <fs:error inputName="listenerHost"/>
  <label><input type="checkbox" name="useDeviceIp" value="true" <c:if test="${f.useDeviceIp}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.useDeviceIp"/></label>
  <label><fmt:message key="xmlPolicyNewSetServerPolicy.port"/> <input type="text" name="listenerPort" value="<c:out value="${f.listenerPort}"/>"/></label> <fs:error inputName="listenerPort"/>
  </c:if>
  <h2><fmt:message key="xmlPolicyNewSetServerPolicy.path"/></h2>
  <input type="text" name="virtualDirectoryPath" value="<c:out value="${f.virtualDirectoryPath}"/>"/> <fs:error inputName="virtualDirectoryPath"/>
  <h2><label><input type="checkbox" name="sendToRemote" value="true" <c:if test="${f.sendToRemote}">checked</c:if>/> <fmt:message key="xmlPort.sendToRemote"/></label></h2>
  <table>
  <c:forEach var="u" items="${f.urlMinusPeriodsMap}">
  <tr><td><c:out value="${u.key}"/></td><td>
    <label><input type="radio" name="createNewRemotePolicy(<c:out value="${u.value}"/>)" value="false" <c:if test="${f.createNewRemotePolicyMap[u.value] != 'true'}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.existing"/></label>
    <select name="existingRemotePolicyName(<c:out value="${u.value}"/>)"><c:forEach var="r" items="${f.matchingRemotePolicyDropdownMap[u.key]}"><option value="<c:out value="${r.referenceId}"/>"><c:out value="${r.displayName}"/></option></c:forEach></select><br/>
    <c:if test="${f.canAutoCreateMap[u.key] == 'true'}">
    <label><input type="radio" name="createNewRemotePolicy(<c:out value="${u.value}"/>)" value="true" <c:if test="${f.createNewRemotePolicyMap[u.value] == 'true'}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.new"/></label>
    <input type="text" name="newRemotePolicyName(<c:out value="${u.value}"/>)" value="<c:out value="${f.newRemotePolicyNameMap[u.value]}"/>"/>
    <label><fmt:message key="xmlPolicyNewSetServerPolicy.host"/> <input type="text" name="newRemotePolicyHost(<c:out value="${u.value}"/>)" value="<c:out value="${f.newRemotePolicyHostMap[u.value]}"/>"/></label>
    <label><fmt:message key="xmlPolicyNewSetServerPolicy.port"/> <input type="text" name="newRemotePolicyPort(<c:out value="${u.value}"/>)" value="<c:out value="${f.newRemotePolicyPortMap[u.value]}"/>"/></label>
    </c:if>
  </td></tr>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</c:if>
</body>
</html>
