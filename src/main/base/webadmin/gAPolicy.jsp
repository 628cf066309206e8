<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="gA.title"/></title></head>
<body>
<h1><fmt:message key="gA.title"/> <c:out value="${gAPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveGAPolicy.do">
  <input type="hidden" name="referenceName" value="<c:out value="${gAPolicyForm.referenceName}"/>"/>
  <table>
  <tr><td><fmt:message key="gA.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${gAPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="gA.trackingID"/></td><td><input type="text" name="trackingID" value="<c:out value="${gAPolicyForm.trackingID}"/>"/> <fs:error inputName="trackingID"/></td></tr>
  <tr><td colspan="2"><label><input type="checkbox" name="isDiagnosticsEnabled" value="true" <c:if test="${gAPolicyForm.isDiagnosticsEnabled}">checked</c:if>/> <fmt:message key="gA.diagnostics"/></label></td></tr>
  <tr><td><fmt:message key="gA.ipOverride"/></td><td>
    <c:forTokens var="v" items="clientIP,sentryIP,constantIP" delims=","><label><input type="radio" name="ipOverrideRadioGroup" value="<c:out value="${v}"/>" <c:if test="${v == gAPolicyForm.ipOverrideRadioGroup}">checked</c:if>/> <fmt:message key="gA.${v}"/></label></c:forTokens>
    <input type="text" name="constantIP" value="<c:out value="${gAPolicyForm.constantIP}"/>"/> <fs:error inputName="constantIP"/></td></tr>
  <tr><td><fmt:message key="gA.clientId"/></td><td>
    <c:forTokens var="v" items="clientCookie,clientConstant" delims=","><label><input type="radio" name="clientRadioGroup" value="<c:out value="${v}"/>" <c:if test="${v == gAPolicyForm.clientRadioGroup}">checked</c:if>/> <fmt:message key="gA.${v}"/></label></c:forTokens>
    <input type="text" name="constantClient" value="<c:out value="${gAPolicyForm.constantClient}"/>"/> <fs:error inputName="clientConstant"/>
    <input type="submit" value="<fmt:message key="gA.generate"/>" onclick="this.form.action='generateUUIDv4GAPolicy.do'"/></td></tr>
  <tr><td><fmt:message key="gA.path"/></td><td>
    <c:forTokens var="v" items="documentHostNameAndPath,documentURL" delims=","><label><input type="radio" name="pathRadioGroup" value="<c:out value="${v}"/>" <c:if test="${v == gAPolicyForm.pathRadioGroup}">checked</c:if>/> <fmt:message key="gA.${v}"/></label></c:forTokens></td></tr>
  <tr><td><fmt:message key="gA.parameters"/></td><td>
    <c:forEach var="p" items="${gAPolicyForm.optionalSentryConfigurable}"><label><input type="checkbox" name="selectedSentryConfigurable" value="<c:out value="${p.key}"/>" <c:if test="${p.value}">checked</c:if>/> <c:out value="${p.key}"/></label> </c:forEach></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" value="<fmt:message key="common.button.apply"/>" onclick="this.form.action='applyGAPolicy.do'"/>
  <input type="submit" value="<fmt:message key="common.button.test"/>" onclick="this.form.action='testGAPolicy.do'"/>
</form>
</body>
</html>
