<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${oauthPolicyForm}"/>
<html>
<head><title><fmt:message key="oauthPolicy.title"/></title></head>
<body>
<p><a href="showOAuthPolicyList.do"><fmt:message key="oauthPolicyList.title"/></a>
<c:if test="${!f.new}"> | <a href="showOAuthLogging.do?policyID=<c:out value="${f.oauthPolicyId}"/>"><fmt:message key="xmlPolicy.logging.settings"/></a></c:if></p>
<h1><fmt:message key="oauthPolicy.title"/> <c:out value="${f.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="<c:choose><c:when test="${f.new}">createOAuthPolicy.do</c:when><c:otherwise>saveOAuthPolicy.do</c:otherwise></c:choose>">
  <input type="hidden" name="oauthPolicyId" value="<c:out value="${f.oauthPolicyId}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPolicy.policyName"/></td><td><input type="text" name="displayName" value="<c:out value="${f.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  <tr><td><fmt:message key="xmlPolicy.labels"/></td><td><input type="text" name="labels" value="<c:out value="${f.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  </table>
  <c:if test="${!f.new}">
  <h2><fmt:message key="wsdlPolicy.ports"/></h2>
  <table>
  <tr><th></th><th><fmt:message key="xmlPort.portName"/></th><th><fmt:message key="xmlPort.virtualURI"/></th><th><fmt:message key="common.enabled"/></th></tr>
  <c:forEach var="p" items="${f.list}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.id}"/>"/></td><td><a href="showOAuthPort.do?id=<c:out value="${p.id}"/>"><c:out value="${p.portName}"/></a></td><td><c:out value="${p.virtualURI}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
  </c:forEach>
  </table>
  <input type="submit" formaction="newOAuthPolicyPort.do" value="<fmt:message key="common.button.new"/>"/>
  <input type="submit" formaction="enableOAuthPorts.do" value="<fmt:message key="wsdlPolicy.enablePorts"/>"/>
  <input type="submit" formaction="disableOAuthPorts.do" value="<fmt:message key="wsdlPolicy.disablePorts"/>"/>
  <input type="submit" formaction="deleteOAuthPorts.do" value="<fmt:message key="common.button.delete"/>"/>
  </c:if>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
