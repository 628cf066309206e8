<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="xmlVerification.title"/></title></head>
<body>
<h1><fmt:message key="xmlVerification.title"/>: <c:out value="${xmlVerificationForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose><c:when test="${xmlVerificationForm.newPolicy}"><c:set var="act" value="createXmlVerificationPolicy.do"/></c:when><c:otherwise><c:set var="act" value="saveXmlVerificationPolicy.do"/></c:otherwise></c:choose>
<form method="post" action="<c:out value="${act}"/>">
  <input type="hidden" name="newPolicy" value="<c:out value="${xmlVerificationForm.newPolicy}"/>"/>
  <label><fmt:message key="xmlVerification.name"/> <input type="text" name="name" value="<c:out value="${xmlVerificationForm.name}"/>" <c:if test="${!xmlVerificationForm.newPolicy}">readonly="readonly"</c:if>/></label> <fs:error inputName="name"/><br/>
  <fmt:message key="xmlVerification.certificateSource"/>:
  <c:forEach var="s" items="EMBEDDED,PRESTORED,ATTRIBUTE,INTERNAL,SYMMETRIC"><label><input type="radio" name="certificateSource" value="<c:out value="${s}"/>" <c:if test="${s == xmlVerificationForm.certificateSource}">checked="checked"</c:if>/> <fmt:message key="xmlVerification.certificateSource.${s}"/></label> </c:forEach><br/>
  <label><fmt:message key="xmlVerification.preStoredCertificate"/> <select name="preStoredCertificate"><option value=""></option><c:forEach var="k" items="${xmlVerificationForm.certificateDropdown}"><option <c:if test="${k == xmlVerificationForm.preStoredCertificate}">selected="selected"</c:if>><c:out value="${k}"/></option></c:forEach></select></label> <fs:error inputName="preStoredCertificate"/><br/>
  <label><fmt:message key="xmlVerification.certificateAttributeName"/> <input type="text" name="certificateAttributeName" value="<c:out value="${xmlVerificationForm.certificateAttributeName}"/>"/></label> <fs:error inputName="certificateAttributeName"/><br/>
  <label><fmt:message key="xmlVerification.signerGroup"/> <select name="signerGroup"><option value=""></option><c:forEach var="g" items="${xmlVerificationForm.signerGroupDropdown}"><option <c:if test="${g == xmlVerificationForm.signerGroup}">selected="selected"</c:if>><c:out value="${g}"/></option></c:forEach></select></label><br/>
  <label><input type="checkbox" name="digitalSignature" value="true" <c:if test="${xmlVerificationForm.digitalSignature}">checked="checked"</c:if>/> <fmt:message key="xmlVerification.digitalSignature"/></label>
  <label><input type="checkbox" name="nonRepudiation" value="true" <c:if test="${xmlVerificationForm.nonRepudiation}">checked="checked"</c:if>/> <fmt:message key="xmlVerification.nonRepudiation"/></label><br/>
  <label><input type="checkbox" name="signatureAlgorithmType" value="true" <c:if test="${xmlVerificationForm.signatureAlgorithmType}">checked="checked"</c:if>/> <fmt:message key="xmlVerification.signatureAlgorithmType"/></label>
  <label><fmt:message key="xmlVerification.asymmetricAlgorithms"/> <select name="asymmetricAlgorithms"><c:forEach var="a" items="${xmlVerificationForm.asymmetricAlgorithmDropdown}"><option <c:if test="${a == xmlVerificationForm.asymmetricAlgorithms}">selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></label>
  <label><fmt:message key="xmlVerification.symmetricAlgorithm"/> <select name="symmetricAlgorithm"><c:forEach var="a" items="${xmlVerificationForm.symmetricAlgorithmDropdown}"><option <c:if test="${a == xmlVerificationForm.symmetricAlgorithm}">selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="xmlVerification.digestAlgorithms"/> <select name="digestAlgorithms"><c:forEach var="a" items="${xmlVerificationForm.digestAlgorithmDropdown}"><option <c:if test="${a == xmlVerificationForm.digestAlgorithms}">selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="xmlVerification.symmetricKey"/> <input type="password" name="symmetricKey" value="<c:out value="${xmlVerificationForm.symmetricKey}"/>"/></label> <fs:error inputName="symmetricKey"/>
  <label><input type="checkbox" name="allowShortKey" value="true" <c:if test="${xmlVerificationForm.allowShortKey}">checked="checked"</c:if>/> <fmt:message key="xmlVerification.allowShortKey"/></label><br/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
