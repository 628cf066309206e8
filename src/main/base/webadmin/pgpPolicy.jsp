<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="pgp.title"/></title></head>
<body>
<h1><fmt:message key="pgp.title"/>: <c:out value="${pgpForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose><c:when test="${pgpForm.newPolicy}"><c:set var="act" value="createPgpPolicy.do"/></c:when><c:otherwise><c:set var="act" value="savePgpPolicy.do"/></c:otherwise></c:choose>
<form method="post" action="<c:out value="${act}"/>">
  <label><fmt:message key="pgp.name"/> <input type="text" name="name" value="<c:out value="${pgpForm.name}"/>" <c:if test="${!pgpForm.newPolicy}">readonly="readonly"</c:if>/></label> <fs:error inputName="name"/><br/>
  <label><fmt:message key="pgp.type"/> <select name="type"><c:forEach var="t" items="encrypt,sign,signEncrypt,decrypt,verify,decryptVerify"><option value="<c:out value="${t}"/>" <c:if test="${t == pgpForm.type}">selected="selected"</c:if>><fmt:message key="pgp.type.${t}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="pgp.encryptCertOrKeyPairArray"/> <select name="encryptCertOrKeyPairArray" multiple="multiple"><c:forEach var="k" items="${pgpForm.certAndKeyPairDropdown}"><option <c:forEach var="e" items="${pgpForm.encryptCertOrKeyPairArray}"><c:if test="${e == k}">selected="selected"</c:if></c:forEach>><c:out value="${k}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="pgp.signKeyPair"/> <select name="signKeyPair"><option value=""></option><c:forEach var="k" items="${pgpForm.keyPairDropdown}"><option <c:if test="${k == pgpForm.signKeyPair}">selected="selected"</c:if>><c:out value="${k}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="pgp.decryptKeyPair"/> <select name="decryptKeyPair"><option value=""></option><c:forEach var="k" items="${pgpForm.keyPairDropdown}"><option <c:if test="${k == pgpForm.decryptKeyPair}">selected="selected"</c:if>><c:out value="${k}"/></option></c:forEach></select></label><br/>
  <label><input type="checkbox" name="specifySignerKey" value="true" <c:if test="${pgpForm.specifySignerKey}">checked="checked"</c:if>/> <fmt:message key="pgp.specifySignerKey"/></label>
  <label><fmt:message key="pgp.verifyCertOrKeyPair"/> <select name="verifyCertOrKeyPair"><option value=""></option><c:forEach var="k" items="${pgpForm.certAndKeyPairDropdown}"><option <c:if test="${k == pgpForm.verifyCertOrKeyPair}">selected="selected"</c:if>><c:out value="${k}"/></option></c:forEach></select></label><br/>
  <% pageContext.setAttribute("encodingTypes", com.ralreza.server.security.PgpPolicy.ENCODING_TYPE_LIST); %>
  <label><fmt:message key="pgp.encodingType"/> <select name="encodingType"><c:forEach var="e" items="${encodingTypes}"><option <c:if test="${e == pgpForm.encodingType}">selected="selected"</c:if>><c:out value="${e}"/></option></c:forEach></select></label>
  <label><fmt:message key="pgp.fileExt"/> <input type="text" name="fileExt" value="<c:out value="${pgpForm.fileExt}"/>"/></label><br/>
  <label><input type="checkbox" name="encryptAsciiArmor" value="true" <c:if test="${pgpForm.encryptAsciiArmor}">checked="checked"</c:if>/> <fmt:message key="pgp.encryptAsciiArmor"/></label>
  <label><input type="checkbox" name="signAsciiArmor" value="true" <c:if test="${pgpForm.signAsciiArmor}">checked="checked"</c:if>/> <fmt:message key="pgp.signAsciiArmor"/></label><br/>
  <label><fmt:message key="pgp.comment"/> <input type="text" name="comment" value="<c:out value="${pgpForm.comment}"/>"/></label><br/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
