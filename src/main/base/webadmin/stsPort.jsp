<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${stsPortForm}"/>
<html>
<head><title><fmt:message key="stsPort.title"/></title></head>
<body>
<p><a href="showStsPolicy.do?stsPolicyID=<c:out value="${f.stsPolicyID}"/>"><fmt:message key="stsPolicy.title"/></a></p>
<h1><fmt:message key="stsPort.title"/> <c:out value="${f.portName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyStsPort.do">
  <input type="hidden" name="id" value="<c:out value="${f.id}"/>"/>
  <input type="hidden" name="stsPolicyID" value="<c:out value="${f.stsPolicyID}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPort.portName"/></td><td><input type="text" name="portName" value="<c:out value="${f.portName}"/>"/> <fs:error inputName="portName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  <tr><td><fmt:message key="xmlPort.listenerPolicy"/></td><td><select name="listenerPolicy"><option value=""></option><c:forEach var="l" items="${f.listenerPolicyDropdown}"><option value="<c:out value="${l.name}"/>" <c:if test="${l.name == f.listenerPolicy}">selected</c:if>><c:out value="${l.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualHost"/></td><td><input type="text" name="virtualHost" value="<c:out value="${f.virtualHost}"/>"/> <fs:error inputName="virtualHost"/></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualPath"/></td><td><input type="text" name="virtualPath" value="<c:out value="${f.virtualPath}"/>"/> <fs:error inputName="virtualPath"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enableVirtualHostRegExp" value="true" <c:if test="${f.enableVirtualHostRegExp}">checked</c:if>/> <fmt:message key="xmlPort.enableVirtualHostRegExp"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="virtualPathCaseInsensitive" value="true" <c:if test="${f.virtualPathCaseInsensitive}">checked</c:if>/> <fmt:message key="xmlPort.virtualPathCaseInsensitive"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.filterExpression"/></td><td><input type="text" name="filterExpression" value="<c:out value="${f.filterExpression}"/>"/> <fs:error inputName="filterExpression"/></td></tr>
  <tr><td><fmt:message key="xmlPort.useListenerAuth"/></td><td><select name="useListenerAuth"><c:forEach var="o" items="${f.useListenerAuthDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == f.useListenerAuth}">selected</c:if>><fmt:message key="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useBasicAuth" value="true" <c:if test="${f.useBasicAuth}">checked</c:if>/> <fmt:message key="xmlPort.useBasicAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useDigestAuth" value="true" <c:if test="${f.useDigestAuth}">checked</c:if>/> <fmt:message key="xmlPort.useDigestAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useCookieAuth" value="true" <c:if test="${f.useCookieAuth}">checked</c:if>/> <fmt:message key="xmlPort.useCookieAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useFormAuth" value="true" <c:if test="${f.useFormAuth}">checked</c:if>/> <fmt:message key="xmlPort.useFormAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useKerberosAuth" value="true" <c:if test="${f.useKerberosAuth}">checked</c:if>/> <fmt:message key="xmlPort.useKerberosAuth"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="requireAuth" value="true" <c:if test="${f.requireAuth}">checked</c:if>/> <fmt:message key="xmlPort.requireAuth"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.usernameParameter"/></td><td><input type="text" name="usernameParameter" value="<c:out value="${f.usernameParameter}"/>"/> <fs:error inputName="usernameParameter"/></td></tr>
  <tr><td><fmt:message key="xmlPort.passwordParameter"/></td><td><input type="text" name="passwordParameter" value="<c:out value="${f.passwordParameter}"/>"/> <fs:error inputName="passwordParameter"/></td></tr>
  <tr><td><fmt:message key="xmlPort.passwordAuthRealm"/></td><td><input type="text" name="passwordAuthRealm" value="<c:out value="${f.passwordAuthRealm}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlPort.ipAcl"/></td><td><select name="ipAcl"><option value=""></option><c:forEach var="o" items="${f.ipAclDropdown}"><option <c:if test="${o.displayName == f.ipAcl}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.hostAcl"/></td><td><select name="hostAcl"><option value=""></option><c:forEach var="o" items="${f.hostAclDropdown}"><option <c:if test="${o.displayName == f.hostAcl}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.acl"/></td><td><select name="acl"><option value=""></option><c:forEach var="o" items="${f.aclDropdown}"><option <c:if test="${o == f.acl}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.redirectPolicy"/></td><td><select name="redirectPolicy"><option value=""></option><c:forEach var="o" items="${f.redirectPolicyDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == f.redirectPolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.errorTemplate"/></td><td><select name="errorTemplate"><option value=""></option><c:forEach var="o" items="${f.errorTemplateDropdown}"><option <c:if test="${o == f.errorTemplate}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.googleAnalyticPolicy"/></td><td><select name="googleAnalyticPolicy"><option value=""></option><c:forEach var="o" items="${f.googleAnalyticPoliciesDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == f.googleAnalyticPolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${f.enabled}">checked</c:if>/> <fmt:message key="common.enabled"/></label></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="saveStsPort.do" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
