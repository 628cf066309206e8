<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="spectrumProxy.title"/></title></head>
<body>
<h1><fmt:message key="spectrumProxy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="updateSpectrumProxy.do">
  <table>
  <tr><td><fmt:message key="spectrumProxy.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${spectrumProxyForm.enabled}">checked</c:if>/> <fs:error inputName="enabled"/></td></tr>
  <tr><td><fmt:message key="spectrumProxy.enableDiagnostics"/></td><td><input type="checkbox" name="enableDiagnostics" value="true" <c:if test="${spectrumProxyForm.enableDiagnostics}">checked</c:if>/> <fs:error inputName="enableDiagnostics"/></td></tr>
  <tr><td><fmt:message key="spectrumProxy.useSslInitiationPolicy"/></td><td><input type="checkbox" name="useSslInitiationPolicy" value="true" <c:if test="${spectrumProxyForm.useSslInitiationPolicy}">checked</c:if>/> <fs:error inputName="useSslInitiationPolicy"/></td></tr>
  <tr><td><fmt:message key="spectrumProxy.sslInitiationPolicyName"/></td><td><select name="sslInitiationPolicyName"><option value=""></option><c:forEach var="o" items="${spectrumProxyForm.sslInitiationPolicyDropdown}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == spectrumProxyForm.sslInitiationPolicyName}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select> <fs:error inputName="sslInitiationPolicyName"/></td></tr>
  <c:forEach var="d" items="${spectrumProxyForm.destinationList}" varStatus="s">
  <tr><td><fmt:message key="spectrumProxy.destination"/></td><td><input type="text" name="host[<c:out value="${s.index}"/>]" value="<c:out value="${d.host}"/>"/> <input type="text" name="port[<c:out value="${s.index}"/>]" value="<c:out value="${d.port}"/>"/> <fs:error inputName="host[${s.index}]"/> <fs:error inputName="port[${s.index}]"/> <fs:error inputName="destination[${s.index}]"/></td></tr>
  </c:forEach>
  <c:if test="${empty spectrumProxyForm.destinationList}">
  <tr><td><fmt:message key="spectrumProxy.destination"/></td><td><input type="text" name="host[0]"/> <input type="text" name="port[0]"/> <fs:error inputName="host[0]"/> <fs:error inputName="port[0]"/></td></tr>
  </c:if>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
