<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="ssl.title"/></title></head>
<body>
<h1><fmt:message key="ssl.type.termination"/>: <c:out value="${sslForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose><c:when test="${sslForm.newPolicy}"><c:set var="act" value="createSslTerminationPolicy.do"/></c:when><c:otherwise><c:set var="act" value="saveSslTerminationPolicy.do"/></c:otherwise></c:choose>
<form method="post" action="<c:out value="${act}"/>">
  <input type="hidden" name="sslPolicyType" value="termination"/>
  <input type="hidden" name="newPolicy" value="<c:out value="${sslForm.newPolicy}"/>"/>
  <input type="hidden" name="referenceId" value="<c:out value="${sslForm.referenceId}"/>"/>
  <label><fmt:message key="ssl.name"/> <input type="text" name="displayName" value="<c:out value="${sslForm.displayName}"/>" <c:if test="${sslForm.systemDefault}">readonly="readonly"</c:if>/></label> <fs:error inputName="displayName"/><br/>
  <label><fmt:message key="ssl.keyPair"/> <select name="terminationKeyPair"><c:forEach var="k" items="${sslForm.keyPairDropdown}"><option <c:if test="${k == sslForm.terminationKeyPair}">selected="selected"</c:if>><c:out value="${k}"/></option></c:forEach></select></label> <fs:error inputName="terminationKeyPair"/><br/>
  <label><input type="checkbox" name="authenticateClient" value="true" <c:if test="${sslForm.authenticateClient}">checked="checked"</c:if>/> <fmt:message key="ssl.authenticateClient"/></label>
  <label><fmt:message key="ssl.signerGroup"/> <select name="terminationSignerGroup"><option value=""></option><c:forEach var="g" items="${sslForm.signerGroupDropdown}"><option <c:if test="${g == sslForm.terminationSignerGroup}">selected="selected"</c:if>><c:out value="${g}"/></option></c:forEach></select></label> <fs:error inputName="terminationSignerGroup"/><br/>
  <label><input type="checkbox" name="mapUser" value="true" <c:if test="${sslForm.mapUser}">checked="checked"</c:if>/> <fmt:message key="ssl.mapUser"/></label>
  <label><input type="checkbox" name="useUserAttrOnly" value="true" <c:if test="${sslForm.useUserAttrOnly}">checked="checked"</c:if>/> <fmt:message key="ssl.useUserAttrOnly"/></label>
  <label><fmt:message key="ssl.aclPolicy"/> <select name="aclPolicy"><option value=""></option><c:forEach var="a" items="${sslForm.aclDropdown}"><option value="<c:out value="${a.first}"/>" <c:if test="${a.first == sslForm.aclPolicy}">selected="selected"</c:if>><c:out value="${a.second}"/></option></c:forEach></select></label><br/>
  <fmt:message key="ssl.protocols"/>: <c:forEach var="p" items="${sslForm.supportedProtocols}"><label><input type="checkbox" name="enabledProtocols" value="<c:out value="${p}"/>" <c:forEach var="e" items="${sslForm.enabledProtocols}"><c:if test="${e == p}">checked="checked"</c:if></c:forEach>/> <c:out value="${p}"/></label> </c:forEach> <fs:error inputName="enabledProtocols"/><br/>
  <label><input type="checkbox" name="useCipherSuitesOrder" value="true" <c:if test="${sslForm.useCipherSuitesOrder}">checked="checked"</c:if>/> <fmt:message key="ssl.useCipherSuitesOrder"/></label><br/>
  <fmt:message key="ssl.cipherSuites"/>:<br/>
  <c:forEach var="c" items="${sslForm.strongCipherSuitePairList}"><label><input type="checkbox" name="enabledCipherSuites" value="<c:out value="${c.first}"/>" <c:forEach var="e" items="${sslForm.enabledCipherSuites}"><c:if test="${e == c.first}">checked="checked"</c:if></c:forEach>/> <c:out value="${c.second}"/></label><br/></c:forEach>
  <fs:error inputName="enabledCipherSuites"/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
