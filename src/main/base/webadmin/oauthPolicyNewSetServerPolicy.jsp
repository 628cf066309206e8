<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${oauthPolicyNewSetServerPolicyForm}"/>
<html>
<head><title><fmt:message key="xmlPolicyNewSetServerPolicy.title"/></title></head>
<body>
<p><a href="showOAuthPolicy.do?oauthPolicyId=<c:out value="${f.oauthPolicyId}"/>"><fmt:message key="oauthPolicy.title"/></a></p>
<h1><fmt:message key="xmlPolicyNewSetServerPolicy.title"/> <c:out value="${f.port}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveOAuthPolicySetServerPolicy.do">
  <input type="hidden" name="oauthPolicyId" value="<c:out value="${f.oauthPolicyId}"/>"/>
  <input type="hidden" name="portNodeID" value="<c:out value="${f.portNodeID}"/>"/>
  <c:if test="${f.hasAccess}">
  <h2><fmt:message key="xmlPolicyNewSetServerPolicy.listener"/></h2>
  <label><input type="radio" name="newListenerPolicy" value="false" <c:if test="${!f.newListenerPolicy}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.existing"/></label>
  <select name="existingListenerPolicyName"><c:forEach var="l" items="${f.listenerPolicyDropdown}"><option value="<c:out value="${l.referenceId}"/>" <c:if test="${l.referenceId == f.existingListenerPolicyName}">selected</c:if>><c:out value="${l.displayName}"/></option></c:forEach></select><br/>
  <label><input type="radio" name="newListenerPolicy" value="true" <c:if test="${f.newListenerPolicy}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.new"/></label>
  <input type="text" name="listenerPolicyName" value="<c:out value="${f.listenerPolicyName}"/>"/>
  <label><fmt:message key="xmlPolicyNewSetServerPolicy.host"/> <input type="text" name="listenerHost" value="<c:out value="${f.listenerHost}"/>"/></label> <fs:error inputName="listenerHost"/>
  <label><input type="checkbox" name="useDeviceIp" value="true" <c:if test="${f.useDeviceIp}">checked</c:if>/> <fmt:message key="xmlPolicyNewSetServerPolicy.useDeviceIp"/></label>
  <label><fmt:message key="xmlPolicyNewSetServerPolicy.port"/> <input type="text" name="listenerPort" value="<c:out value="${f.listenerPort}"/>"/></label> <fs:error inputName="listenerPort"/>
  </c:if>
  <h2><fmt:message key="xmlPolicyNewSetServerPolicy.path"/></h2>
  <input type="text" name="virtualDirectoryPath" value="<c:out value="${f.virtualDirectoryPath}"/>"/> <fs:error inputName="virtualDirectoryPath"/>
  <input type="submit" value="<fmt:message key="common.button.finish"/>"/>
</form>
</body>
</html>
