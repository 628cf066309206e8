<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<html>
<head><title><fmt:message key="generalInfo.title"/></title></head>
<body>
<c:set var="f" value="${generalForm}"/>
<h1><fmt:message key="generalInfo.title"/></h1>
<table>
  <tr><td><fmt:message key="generalInfo.monitoring"/></td><td><c:choose><c:when test="${f.enabled}"><fmt:message key="generalInfo.enabled"/></c:when><c:otherwise><a href="showMonitoringConfig.do"><fmt:message key="generalInfo.disabled"/></a></c:otherwise></c:choose></td></tr>
  <tr><td><fmt:message key="generalInfo.memory"/></td><td><c:out value="${f.memory}"/></td></tr>
  <c:if test="${f.linux}"><tr><td><fmt:message key="generalInfo.os"/></td><td>Linux</td></tr></c:if>
  <c:if test="${f.nfastHsm}"><tr><td><fmt:message key="generalInfo.securityWorldID"/></td><td><c:out value="${f.securityWorldID}"/></td></tr></c:if>
</table>
<h2><fmt:message key="generalInfo.supportedFeatures"/></h2>
<ul><c:forEach var="x" items="${f.supportedFeatures}"><li><c:out value="${x.name}"/><c:if test="${x.fipsSupported}"> (FIPS)</c:if></li></c:forEach></ul>
<c:if test="${!empty f.unsupportedFeatures}">
<h2><fmt:message key="generalInfo.unsupportedFeatures"/></h2>
<ul><c:forEach var="x" items="${f.unsupportedFeatures}"><li><c:out value="${x.name}"/><c:if test="${x.fipsSupported}"> (FIPS)</c:if></li></c:forEach></ul>
</c:if>
</body>
</html>
