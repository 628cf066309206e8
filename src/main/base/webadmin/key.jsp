<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="key.title"/></title></head>
<body>
<h1><fmt:message key="key.title"/>: <c:out value="${keyForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveKey.do">
  <input type="hidden" name="name" value="<c:out value="${keyForm.name}"/>"/>
  <table>
    <tr><td><fmt:message key="key.algorithm"/></td><td><c:out value="${keyForm.algorithm}"/></td></tr>
    <tr><td><fmt:message key="key.keySize"/></td><td><c:out value="${keyForm.keySize}"/></td></tr>
    <tr><td><fmt:message key="key.sha1PublicKeyFingerprint"/></td><td><c:out value="${keyForm.sha1PublicKeyFingerprint}"/></td></tr>
    <tr><td><fmt:message key="key.status"/></td><td><c:if test="${keyForm.statusMessageKey != null}"><fmt:message key="${keyForm.statusMessageKey}"/></c:if></td></tr>
  </table>
  <label><fmt:message key="key.labels"/> <input type="text" name="labels" value="<c:out value="${keyForm.labels}"/>"/></label> <fs:error inputName="labels"/><br/>
  <label><input type="checkbox" name="ocspOverride" value="true" <c:if test="${keyForm.ocspOverride}">checked="checked"</c:if>/> <fmt:message key="key.ocspUri"/></label> <input type="text" name="ocspUri" value="<c:out value="${keyForm.ocspUri}"/>"/> <fs:error inputName="ocspUri"/><br/>
  <label><input type="checkbox" name="cdpOverride" value="true" <c:if test="${keyForm.cdpOverride}">checked="checked"</c:if>/> <fmt:message key="key.cdpUri"/></label> <input type="text" name="cdpUri" value="<c:out value="${keyForm.cdpUri}"/>"/> <fs:error inputName="cdpUri"/><br/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<h2><fmt:message key="key.certificates"/></h2>
<c:if test="${keyForm.privateKeyPresent}">
<c:forEach var="cert" items="${keyForm.uiFSTrusted.uiCertificateChain}" varStatus="st">
  <p><c:out value="${cert.subject}"/> / <c:out value="${cert.issuer}"/> / <c:out value="${cert.notAfter}"/>
  <a href="exportKey.do?name=<c:out value="${keyForm.name}"/>&amp;index=<c:out value="${st.index}"/>&amp;fieldName=pem"><fmt:message key="key.exportPem"/></a>
  <a href="exportKey.do?name=<c:out value="${keyForm.name}"/>&amp;index=<c:out value="${st.index}"/>&amp;fieldName=der"><fmt:message key="key.exportDer"/></a></p>
</c:forEach>
</c:if>
<c:if test="${!keyForm.privateKeyPresent && keyForm.uiFSTrusted != null}">
  <p><c:out value="${keyForm.uiFSTrusted.uiCertificate.subject}"/>
  <a href="exportKey.do?name=<c:out value="${keyForm.name}"/>&amp;fieldName=pem"><fmt:message key="key.exportPem"/></a></p>
</c:if>
<c:if test="${keyForm.privateKeyPresent}">
<p><a href="showCSR.do?name=<c:out value="${keyForm.name}"/>"><fmt:message key="key.csr"/></a>
 <a href="showCertificateImport.do?name=<c:out value="${keyForm.name}"/>"><fmt:message key="key.importCertificate"/></a></p>
</c:if>
</body>
</html>
