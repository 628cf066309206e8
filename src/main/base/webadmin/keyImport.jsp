<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="keyImport.title"/></title></head>
<body>
<h1><fmt:message key="keyImport.title"/>: <fmt:message key="keyImport.type.${keyImportForm.type}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:set var="t" value="${keyImportForm.type}"/>
<c:set var="file" value="${keyImportForm.method == 'file' || t == 'PKCS12' || t == 'JKS'}"/>
<form method="post" action="importKey.do" enctype="multipart/form-data">
  <input type="hidden" name="type" value="<c:out value="${t}"/>"/>
  <input type="hidden" name="method" value="<c:out value="${keyImportForm.method}"/>"/>
<c:if test="${t != 'JKS' && t != 'PGP_BATCH_KEY_FILE'}">
  <label><fmt:message key="keyImport.name"/> <input type="text" name="name" value="<c:out value="${keyImportForm.name}"/>"/></label> <fs:error inputName="name"/><br/>
</c:if>
<c:choose>
<c:when test="${t == 'PKCS12'}">
  <label><fmt:message key="keyImport.privateKeyAndPublicCertFile"/> <input type="file" name="privateKeyAndPublicCertFile"/></label> <fs:error inputName="privateKeyAndPublicCertFile"/><br/>
  <label><fmt:message key="keyImport.privateKeyPassphrase"/> <input type="password" name="privateKeyPassphrase"/></label><br/>
  <label><fmt:message key="keyImport.fileIntegrityPassword"/> <input type="password" name="fileIntegrityPassword"/></label><br/>
  <label><input type="checkbox" name="createSignerGroup" value="true" checked="checked"/> <fmt:message key="keyImport.createSignerGroup"/></label><br/>
</c:when>
<c:when test="${t == 'JKS'}">
  <label><fmt:message key="keyImport.jksFile"/> <input type="file" name="jksFile"/></label> <fs:error inputName="jksFile"/><br/>
  <label><fmt:message key="keyImport.jksPassword"/> <input type="password" name="jksPassword"/></label> <fs:error inputName="jksPassword"/><br/>
</c:when>
<c:when test="${t == 'PGP_BATCH_KEY_FILE'}">
  <c:choose><c:when test="${file}"><input type="file" name="batchKeyFile"/></c:when><c:otherwise><textarea name="batchKeyText" rows="10" cols="70"></textarea></c:otherwise></c:choose> <fs:error inputName="pgpBatchKeyFile"/><br/>
  <label><fmt:message key="keyImport.comment"/> <input type="text" name="comment"/></label><br/>
</c:when>
<c:when test="${t == 'SSH_PUBLIC_KEY'}">
  <c:choose><c:when test="${file}"><input type="file" name="sshPublicKeyFile"/></c:when><c:otherwise><textarea name="sshPublicKeyText" rows="6" cols="70"></textarea></c:otherwise></c:choose> <fs:error inputName="sshPublicKeyFile"/><br/>
</c:when>
<c:when test="${t == 'SSH_KEY_PAIR'}">
  <c:choose><c:when test="${file}"><input type="file" name="sshKeyPairFile"/></c:when><c:otherwise><textarea name="sshKeyPairText" rows="10" cols="70"></textarea></c:otherwise></c:choose> <fs:error inputName="sshKeyPairFile"/><br/>
  <label><fmt:message key="keyImport.privateKeyPassphrase"/> <input type="password" name="sshKeyPairPassphrase"/></label><br/>
</c:when>
<c:otherwise>
  <c:choose>
  <c:when test="${keyImportForm.method == 'url'}">
    <label><fmt:message key="keyImport.host"/> <input type="text" name="host" value="<c:out value="${keyImportForm.host}"/>"/></label> <fs:error inputName="host"/>
    <label><fmt:message key="keyImport.port"/> <input type="text" name="urlPort" value="<c:out value="${keyImportForm.urlPort}"/>"/></label> <fs:error inputName="urlPort"/> <fs:error inputName="port"/><br/>
  </c:when>
  <c:when test="${keyImportForm.method == 'ldap'}">
    <label><fmt:message key="keyImport.ldapPolicy"/> <input type="text" name="ldapPolicy"/></label> <fs:error inputName="ldapPolicy"/>
    <label><fmt:message key="keyImport.ldapUser"/> <input type="text" name="ldapUser"/></label> <fs:error inputName="ldapUser"/><br/>
  </c:when>
  <c:when test="${file}">
    <label><fmt:message key="keyImport.publicCertificateFile"/> <input type="file" name="publicCertificateFile"/></label> <fs:error inputName="publicCertificateFile"/><br/>
    <c:if test="${t == 'PKCS1_OR_PKCS8' || t == 'PGP_KEY_PAIR'}"><label><fmt:message key="keyImport.privateKeyFile"/> <input type="file" name="privateKeyFile"/></label> <fs:error inputName="privateKeyFile"/><br/></c:if>
    <c:if test="${t == 'PGP_KEY_PAIR'}"><label><fmt:message key="keyImport.privateKeyAndPublicCertFile"/> <input type="file" name="privateKeyAndPublicCertFile"/></label><br/></c:if>
  </c:when>
  <c:otherwise>
    <label><fmt:message key="keyImport.publicCertificateText"/><br/><textarea name="publicCertificateText" rows="10" cols="70"></textarea></label> <fs:error inputName="publicCertificateText"/><br/>
    <c:if test="${t == 'PKCS1_OR_PKCS8' || t == 'PGP_KEY_PAIR'}"><label><fmt:message key="keyImport.privateKeyText"/><br/><textarea name="privateKeyText" rows="10" cols="70"></textarea></label> <fs:error inputName="privateKeyText"/><br/></c:if>
    <c:if test="${t == 'PGP_KEY_PAIR'}"><label><fmt:message key="keyImport.privateKeyAndPublicCertText"/><br/><textarea name="privateKeyAndPublicCertText" rows="10" cols="70"></textarea></label><br/></c:if>
  </c:otherwise>
  </c:choose>
  <c:if test="${t == 'PKCS1_OR_PKCS8' || t == 'PGP_KEY_PAIR'}"><label><fmt:message key="keyImport.privateKeyPassphrase"/> <input type="password" name="privateKeyPassphrase"/></label><br/></c:if>
  <c:if test="${t == 'PGP_PUBLIC_KEY' || t == 'PGP_KEY_PAIR'}"><label><fmt:message key="keyImport.comment"/> <input type="text" name="comment"/></label><br/></c:if>
  <c:if test="${t == 'X509_OR_PKCS7' || t == 'PKCS1_OR_PKCS8'}"><label><input type="checkbox" name="createSignerGroup" value="true" checked="checked"/> <fmt:message key="keyImport.createSignerGroup"/></label><br/></c:if>
</c:otherwise>
</c:choose>
  <input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
</body>
</html>
