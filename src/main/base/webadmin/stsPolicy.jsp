<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${stsPolicyForm}"/>
<html>
<head><title><fmt:message key="stsPolicy.title"/></title></head>
<body>
<p><a href="showStsPolicyList.do"><fmt:message key="stsPolicyList.title"/></a>
<c:if test="${!f.new}"> | <a href="showStsLogging.do?policyID=<c:out value="${f.stsPolicyID}"/>"><fmt:message key="xmlPolicy.logging.settings"/></a></c:if></p>
<h1><fmt:message key="stsPolicy.title"/> <c:out value="${f.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="<c:choose><c:when test="${f.new}">createStsPolicy.do</c:when><c:otherwise>saveStsPolicy.do</c:otherwise></c:choose>">
  <input type="hidden" name="stsPolicyID" value="<c:out value="${f.stsPolicyID}"/>"/>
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
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.id}"/>"/></td><td><a href="showStsPort.do?id=<c:out value="${p.id}"/>"><c:out value="${p.portName}"/></a></td><td><c:out value="${p.virtualURI}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
  </c:forEach>
  </table>
  <input type="submit" formaction="newStsPolicyPort.do" value="<fmt:message key="common.button.new"/>"/>
  <input type="submit" formaction="enableStsPorts.do" value="<fmt:message key="wsdlPolicy.enablePorts"/>"/>
  <input type="submit" formaction="disableStsPorts.do" value="<fmt:message key="wsdlPolicy.disablePorts"/>"/>
  <input type="submit" formaction="deleteStsPorts.do" value="<fmt:message key="common.button.delete"/>"/>
  </c:if>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
