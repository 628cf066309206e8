<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${xmlPortForm}"/>
<html>
<head><title><fmt:message key="xmlPort.title"/></title></head>
<body>
<p><a href="showXmlPolicy.do?xmlPolicyID=<c:out value="${f.xmlPolicyID}"/>&amp;nodeType=<c:out value="${f.nodeType}"/>"><fmt:message key="xmlPolicy.title"/></a></p>
<h1><fmt:message key="xmlPort.title"/> <c:out value="${f.portName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyXmlPort.do">
  <input type="hidden" name="id" value="<c:out value="${f.id}"/>"/>
  <input type="hidden" name="xmlPolicyID" value="<c:out value="${f.xmlPolicyID}"/>"/>
  <input type="hidden" name="nodeType" value="<c:out value="${f.nodeType}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPort.portName"/></td><td><input type="text" name="portName" value="<c:out value="${f.portName}"/>"/> <fs:error inputName="portName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  <tr><td><fmt:message key="xmlPort.listenerPolicy"/></td><td><select name="listenerPolicy"><option value=""></option><c:forEach var="l" items="${f.listenerPolicyDropdown}"><option value="<c:out value="${l.name}"/>" <c:if test="${l.name == f.listenerPolicy}">selected</c:if>><c:out value="${l.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualHost"/></td><td><input type="text" name="virtualHost" value="<c:out value="${f.virtualHost}"/>"/> <fs:error inputName="virtualHost"/></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualPath"/></td><td><input type="text" name="virtualPath" value="<c:out value="${f.virtualPath}"/>"/> <fs:error inputName="virtualPath"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="sendToRemote" value="true" <c:if test="${f.sendToRemote}">checked</c:if>/> <fmt:message key="xmlPort.sendToRemote"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.remotePolicy"/></td><td><select name="remotePolicy"><option value=""></option><c:forEach var="r" items="${f.remotePolicyDropdown}"><option value="<c:out value="${r.name}"/>" <c:if test="${r.name == f.remotePolicy}">selected</c:if>><c:out value="${r.displayName}"/></option></c:forEach></select> <fs:error inputName="remotePolicy"/></td></tr>
  <tr><td><fmt:message key="xmlPort.physicalPath"/></td><td><input type="text" name="physicalPath" value="<c:out value="${f.physicalPath}"/>"/> <fs:error inputName="physicalPath"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enableVirtualHostRegExp" value="true" <c:if test="${f.enableVirtualHostRegExp}">checked</c:if>/> <fmt:message key="xmlPort.enableVirtualHostRegExp"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="virtualPathCaseInsensitive" value="true" <c:if test="${f.virtualPathCaseInsensitive}">checked</c:if>/> <fmt:message key="xmlPort.virtualPathCaseInsensitive"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useListenerAuth" value="true" <c:if test="${f.useListenerAuth}">checked</c:if>/> <fmt:message key="xmlPort.useListenerAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useBasicAuth" value="true" <c:if test="${f.useBasicAuth}">checked</c:if>/> <fmt:message key="xmlPort.useBasicAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useDigestAuth" value="true" <c:if test="${f.useDigestAuth}">checked</c:if>/> <fmt:message key="xmlPort.useDigestAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useCookieAuth" value="true" <c:if test="${f.useCookieAuth}">checked</c:if>/> <fmt:message key="xmlPort.useCookieAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useFormAuth" value="true" <c:if test="${f.useFormAuth}">checked</c:if>/> <fmt:message key="xmlPort.useFormAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useKerberosAuth" value="true" <c:if test="${f.useKerberosAuth}">checked</c:if>/> <fmt:message key="xmlPort.useKerberosAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="requireAuth" value="true" <c:if test="${f.requireAuth}">checked</c:if>/> <fmt:message key="xmlPort.requireAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useAltLocation" value="true" <c:if test="${f.useAltLocation}">checked</c:if>/> <fmt:message key="xmlPort.useAltLocation"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="discardResponse" value="true" <c:if test="${f.discardResponse}">checked</c:if>/> <fmt:message key="xmlPort.discardResponse"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.hostHeader"/></td><td><input type="text" name="hostHeader" value="<c:out value="${f.hostHeader}"/>"/> <fs:error inputName="hostHeader"/></td></tr>
  <tr><td><fmt:message key="xmlPort.filterExpression"/></td><td><input type="text" name="filterExpression" value="<c:out value="${f.filterExpression}"/>"/> <fs:error inputName="filterExpression"/></td></tr>
  <tr><td><fmt:message key="xmlPort.replaceExpression"/></td><td><input type="text" name="replaceExpression" value="<c:out value="${f.replaceExpression}"/>"/> <fs:error inputName="replaceExpression"/></td></tr>
  <tr><td><fmt:message key="xmlPort.usernameParameter"/></td><td><input type="text" name="usernameParameter" value="<c:out value="${f.usernameParameter}"/>"/> <fs:error inputName="usernameParameter"/></td></tr>
  <tr><td><fmt:message key="xmlPort.passwordParameter"/></td><td><input type="text" name="passwordParameter" value="<c:out value="${f.passwordParameter}"/>"/> <fs:error inputName="passwordParameter"/></td></tr>
  <tr><td><fmt:message key="xmlPort.passwordAuthRealm"/></td><td><input type="text" name="passwordAuthRealm" value="<c:out value="${f.passwordAuthRealm}"/>"/> <fs:error inputName="passwordAuthRealm"/></td></tr>
  <tr><td><fmt:message key="xmlPort.altProtocol"/></td><td><input type="text" name="altProtocol" value="<c:out value="${f.altProtocol}"/>"/> <fs:error inputName="altProtocol"/></td></tr>
  <tr><td><fmt:message key="xmlPort.altHost"/></td><td><input type="text" name="altHost" value="<c:out value="${f.altHost}"/>"/> <fs:error inputName="altHost"/></td></tr>
  <tr><td><fmt:message key="xmlPort.altPort"/></td><td><input type="text" name="altPort" value="<c:out value="${f.altPort}"/>"/> <fs:error inputName="altPort"/></td></tr>
  <tr><td><fmt:message key="xmlPort.ipAcl"/></td><td><input type="text" name="ipAcl" value="<c:out value="${f.ipAcl}"/>"/> <fs:error inputName="ipAcl"/></td></tr>
  <tr><td><fmt:message key="xmlPort.hostAcl"/></td><td><input type="text" name="hostAcl" value="<c:out value="${f.hostAcl}"/>"/> <fs:error inputName="hostAcl"/></td></tr>
  <tr><td><fmt:message key="xmlPort.acl"/></td><td><input type="text" name="acl" value="<c:out value="${f.acl}"/>"/> <fs:error inputName="acl"/></td></tr>
  <tr><td><fmt:message key="xmlPort.xacmlPolicy"/></td><td><input type="text" name="xacmlPolicy" value="<c:out value="${f.xacmlPolicy}"/>"/> <fs:error inputName="xacmlPolicy"/></td></tr>
  <tr><td><fmt:message key="xmlPort.redirectPolicy"/></td><td><input type="text" name="redirectPolicy" value="<c:out value="${f.redirectPolicy}"/>"/> <fs:error inputName="redirectPolicy"/></td></tr>
  <tr><td><fmt:message key="xmlPort.errorTemplate"/></td><td><input type="text" name="errorTemplate" value="<c:out value="${f.errorTemplate}"/>"/> <fs:error inputName="errorTemplate"/></td></tr>
  <tr><td><fmt:message key="xmlPort.requestFilterPolicy"/></td><td><input type="text" name="requestFilterPolicy" value="<c:out value="${f.requestFilterPolicy}"/>"/> <fs:error inputName="requestFilterPolicy"/></td></tr>
  <tr><td><fmt:message key="xmlPort.googleAnalyticPolicy"/></td><td><input type="text" name="googleAnalyticPolicy" value="<c:out value="${f.googleAnalyticPolicy}"/>"/> <fs:error inputName="googleAnalyticPolicy"/></td></tr>
  <tr><td><fmt:message key="xmlPort.requestProcess"/></td><td><select name="requestProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.requestProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="requestProcess" value="<c:out value="${f.requestProcess}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.responseProcess"/></td><td><select name="responseProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.responseProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="responseProcess" value="<c:out value="${f.responseProcess}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.samlMetadataProcess"/></td><td><select name="samlMetadataProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.samlMetadataProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <input type="text" name="samlMetadataProcess" value="<c:out value="${f.samlMetadataProcess}"/>"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${f.enabled}">checked</c:if>/> <fmt:message key="common.enabled"/></label></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="saveXmlPort.do" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
