<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="xmlSignature.title"/></title></head>
<body>
<h1><fmt:message key="xmlSignature.title"/>: <c:out value="${xmlSignatureForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose><c:when test="${xmlSignatureForm.newPolicy}"><c:set var="act" value="createXmlSignaturePolicy.do"/></c:when><c:otherwise><c:set var="act" value="saveXmlSignaturePolicy.do"/></c:otherwise></c:choose>
<form method="post" action="<c:out value="${act}"/>">
  <input type="hidden" name="newPolicy" value="<c:out value="${xmlSignatureForm.newPolicy}"/>"/>
  <label><fmt:message key="xmlSignature.name"/> <input type="text" name="name" value="<c:out value="${xmlSignatureForm.name}"/>" <c:if test="${!xmlSignatureForm.newPolicy}">readonly="readonly"</c:if>/></label> <fs:error inputName="name"/><br/>
  <label><fmt:message key="xmlSignature.signatureAlgorithm"/> <select name="signatureAlgorithm"><c:forEach var="a" items="${xmlSignatureForm.signatureAlgorithmDropdown}"><option <c:if test="${a == xmlSignatureForm.signatureAlgorithm}">selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></label> <fs:error inputName="signatureAlgorithm"/><br/>
  <label><fmt:message key="xmlSignature.digestAlgorithm"/> <select name="digestAlgorithm"><c:forEach var="a" items="${xmlSignatureForm.digestAlgorithmDropdown}"><option <c:if test="${a == xmlSignatureForm.digestAlgorithm}">selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></label> <fs:error inputName="digestAlgorithm"/><br/>
  <label><fmt:message key="xmlSignature.keyPair"/> <select name="keyPair"><option value=""></option><c:forEach var="k" items="${xmlSignatureForm.keyPairDropdown}"><option <c:if test="${k == xmlSignatureForm.keyPair}">selected="selected"</c:if>><c:out value="${k}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="xmlSignature.symmetricKey"/> <input type="password" name="symmetricKey" value="<c:out value="${xmlSignatureForm.symmetricKey}"/>"/></label> <fs:error inputName="symmetricKey"/>
  <label><input type="checkbox" name="allowShortKey" value="true" <c:if test="${xmlSignatureForm.allowShortKey}">checked="checked"</c:if>/> <fmt:message key="xmlSignature.allowShortKey"/></label><br/>
  <c:if test="${xmlSignatureForm.newPolicy}"><label><input type="checkbox" name="createVerification" value="true"/> <fmt:message key="xmlSignature.createVerification"/></label><br/></c:if>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
