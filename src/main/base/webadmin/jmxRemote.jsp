<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="jmxRemote.title"/></title></head>
<body>
<h1><fmt:message key="jmxRemote.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveJmxRemote.do">
  <table>
  <tr><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${jmxRemoteForm.enabled}">checked</c:if>/> <fmt:message key="jmxRemote.enabled"/></label></td><td></td></tr>
  <tr><td><fmt:message key="jmxRemote.port"/></td><td><input type="text" name="port" value="<c:out value="${jmxRemoteForm.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="jmxRemote.secondaryPort"/></td><td><input type="text" name="secondaryPort" value="<c:out value="${jmxRemoteForm.secondaryPort}"/>"/> <fs:error inputName="secondaryPort"/></td></tr>
  <tr><td><fmt:message key="jmxRemote.urlSuffix"/></td><td><input type="text" name="urlSuffix" value="<c:out value="${jmxRemoteForm.urlSuffix}"/>"/></td></tr>
  <tr><td><label><input type="checkbox" name="useBasicAuth" value="true" <c:if test="${jmxRemoteForm.useBasicAuth}">checked</c:if>/> <fmt:message key="jmxRemote.useBasicAuth"/></label></td><td></td></tr>
  <tr><td><label><input type="checkbox" name="useSsl" value="true" <c:if test="${jmxRemoteForm.useSsl}">checked</c:if>/> <fmt:message key="jmxRemote.useSsl"/></label></td>
    <td><select name="sslPolicy"><option value=""></option><c:forEach var="p" items="${jmxRemoteForm.sslPolicyDropdown}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == jmxRemoteForm.sslPolicy}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
