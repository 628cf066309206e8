<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlPolicyForm}"/>
<html>
<head><title><fmt:message key="wsdlPolicy.title"/></title></head>
<body>
<p><a href="showWsdlPolicyList.do"><fmt:message key="wsdlPolicyList.title"/></a>
 | <a href="showWsdlLogging.do?policyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="xmlPolicy.logging.settings"/></a>
 | <a href="upgradeWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>&amp;policyName=<c:out value="${f.policyName}"/>"><fmt:message key="wsdlPolicy.upgrade"/></a>
 | <a href="saveWsdlPolicySetServerPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="xmlPolicyNewSetServerPolicy.title"/></a>
 | <a href="showWsdlTaskLists.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlTaskLists.title"/></a>
 | <a href="showWsiDisable.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsiDisable.title"/></a>
 | <a href="showWsdlIdpRules.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlIdpRules.title"/></a>
 | <a href="initUddiPublish.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="uddiPublish.title"/></a></p>
<h1><fmt:message key="wsdlPolicy.title"/> <c:out value="${f.policyName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveWsdlPolicy.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPolicy.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${f.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  <tr><td><fmt:message key="xmlPolicy.labels"/></td><td><input type="text" name="labels" value="<c:out value="${f.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="protectVirtualResource" value="true" <c:if test="${f.protectVirtualResource}">checked</c:if>/> <fmt:message key="wsdlPolicy.protectVirtualResource"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="protectRootResource" value="true" <c:if test="${f.protectRootResource}">checked</c:if>/> <fmt:message key="wsdlPolicy.protectRootResource"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateEnvelope" value="true" <c:if test="${f.validateEnvelope}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateEnvelope"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateHeaders" value="true" <c:if test="${f.validateHeaders}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateHeaders"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="allowAdditionalHeaders" value="true" <c:if test="${f.allowAdditionalHeaders}">checked</c:if>/> <fmt:message key="wsdlPolicy.allowAdditionalHeaders"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateBody" value="true" <c:if test="${f.validateBody}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateBody"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateWSI" value="true" <c:if test="${f.validateWSI}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateWSI"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="includeWSSPolicy" value="true" <c:if test="${f.includeWSSPolicy}">checked</c:if>/> <fmt:message key="wsdlPolicy.includeWSSPolicy"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="excluded" value="true" <c:if test="${f.excluded}">checked</c:if>/> <fmt:message key="wsdlPolicy.excluded"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="sessionCookies" value="true" <c:if test="${f.sessionCookies}">checked</c:if>/> <fmt:message key="wsdlPolicy.sessionCookies"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="secureCookie" value="true" <c:if test="${f.secureCookie}">checked</c:if>/> <fmt:message key="wsdlPolicy.secureCookie"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="httpOnlyCookie" value="true" <c:if test="${f.httpOnlyCookie}">checked</c:if>/> <fmt:message key="wsdlPolicy.httpOnlyCookie"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="persistentSessions" value="true" <c:if test="${f.persistentSessions}">checked</c:if>/> <fmt:message key="wsdlPolicy.persistentSessions"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="googleAnalyticsEnabled" value="true" <c:if test="${f.googleAnalyticsEnabled}">checked</c:if>/> <fmt:message key="wsdlPolicy.googleAnalyticsEnabled"/></label></td></tr>
  <tr><td><fmt:message key="wsdlPolicy.sessionCookieName"/></td><td><input type="text" name="sessionCookieName" value="<c:out value="${f.sessionCookieName}"/>"/> <fs:error inputName="sessionCookieName"/></td></tr>
  <tr><td><fmt:message key="wsdlPolicy.cookiePath"/></td><td><input type="text" name="cookiePath" value="<c:out value="${f.cookiePath}"/>"/> <fs:error inputName="cookiePath"/></td></tr>
  <tr><td><fmt:message key="wsdlPolicy.cookieDomain"/></td><td><input type="text" name="cookieDomain" value="<c:out value="${f.cookieDomain}"/>"/> <fs:error inputName="cookieDomain"/></td></tr>
  <tr><td><fmt:message key="wsdlPolicy.databasePolicy"/></td><td><input type="text" name="databasePolicy" value="<c:out value="${f.databasePolicy}"/>"/> <fs:error inputName="databasePolicy"/></td></tr>
  <tr><td><fmt:message key="wsdlPolicy.googleAnalyticPolicy"/></td><td><input type="text" name="googleAnalyticPolicy" value="<c:out value="${f.googleAnalyticPolicy}"/>"/> <fs:error inputName="googleAnalyticPolicy"/></td></tr>
  <tr><td><fmt:message key="wsdlPolicy.wsrmPolicy"/></td><td><select name="wsrmPolicy"><option value=""></option><c:forEach var="w" items="${f.wsrmDropdown}"><option value="<c:out value="${w.first}"/>" <c:if test="${w.first == f.wsrmPolicy}">selected</c:if>><c:out value="${w.second}"/></option></c:forEach></select></td></tr>
  <tr><td><label><input type="checkbox" name="processRequests" value="true" <c:if test="${f.processRequests}">checked</c:if>/> <fmt:message key="wsdlPolicy.processRequests"/></label></td><td><select name="requestProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.requestProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="requestProcess" value="<c:out value="${f.requestProcess}"/>"/></td></tr>
  <tr><td><label><input type="checkbox" name="postProcessRequests" value="true" <c:if test="${f.postProcessRequests}">checked</c:if>/> <fmt:message key="wsdlPolicy.postProcessRequests"/></label></td><td><select name="postRequestProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.postRequestProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="postRequestProcess" value="<c:out value="${f.postRequestProcess}"/>"/></td></tr>
  <tr><td><label><input type="checkbox" name="processResponses" value="true" <c:if test="${f.processResponses}">checked</c:if>/> <fmt:message key="wsdlPolicy.processResponses"/></label></td><td><select name="responseProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.responseProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="responseProcess" value="<c:out value="${f.responseProcess}"/>"/></td></tr>
  <tr><td><label><input type="checkbox" name="postProcessResponses" value="true" <c:if test="${f.postProcessResponses}">checked</c:if>/> <fmt:message key="wsdlPolicy.postProcessResponses"/></label></td><td><select name="postResponseProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.postResponseProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="postResponseProcess" value="<c:out value="${f.postResponseProcess}"/>"/></td></tr>
  </table>
  <h2><fmt:message key="wsdlPolicy.ports"/></h2>
  <table>
  <tr><th></th><th><fmt:message key="wsdlPolicy.service"/></th><th><fmt:message key="xmlPort.portName"/></th><th><fmt:message key="xmlPort.virtualURI"/></th><th><fmt:message key="xmlPort.physicalURI"/></th><th><fmt:message key="common.enabled"/></th><th><fmt:message key="wsdlPolicy.operations"/></th></tr>
  <c:forEach var="p" items="${f.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.id}"/>"/></td>
    <td><c:out value="${p.serviceName}"/></td>
    <td><a href="showWsdlPort.do?id=<c:out value="${p.id}"/>"><c:out value="${p.portName}"/></a></td>
    <td><c:out value="${p.virtualURI}"/></td>
    <td><c:out value="${p.physicalURI}"/></td>
    <td><c:if test="${p.enabled}">x</c:if></td>
    <td><c:forEach var="o" items="${p.operations}">
      <label><input type="checkbox" name="selectedOperations" value="<c:out value="${o.id}"/>"/> <a href="showWsdlOperation.do?operationID=<c:out value="${o.id}"/>"><span class="operation"><c:out value="${o.name}"/></span></a><c:if test="${!o.enabled}"> (<fmt:message key="wsdlPolicy.disabled"/>)</c:if></label><br/>
    </c:forEach></td>
  </tr>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="enablePortsWsdl.do" value="<fmt:message key="wsdlPolicy.enablePorts"/>"/>
  <input type="submit" formaction="disablePortsWsdl.do" value="<fmt:message key="wsdlPolicy.disablePorts"/>"/>
  <input type="submit" formaction="enableOperationsWsdl.do" value="<fmt:message key="wsdlPolicy.enableOperations"/>"/>
  <input type="submit" formaction="disableOperationsWsdl.do" value="<fmt:message key="wsdlPolicy.disableOperations"/>"/>
  <input type="submit" formaction="exportWsdlPolicy.do" value="<fmt:message key="wsdlPolicy.export"/>"/>
</form>
</body>
</html>
