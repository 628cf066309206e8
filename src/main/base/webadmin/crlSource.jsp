<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="crl.title"/></title></head>
<body>
<h1><fmt:message key="crl.title"/>: <c:out value="${crlForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveCrlSource.do" enctype="multipart/form-data">
  <input type="hidden" name="newPolicy" value="<c:out value="${crlForm.newPolicy}"/>"/>
  <input type="hidden" name="oldName" value="<c:out value="${crlForm.oldName}"/>"/>
<c:choose>
<c:when test="${crlForm.type == 'local'}">
  <c:forEach var="s" items="upload,paste,http"><label><input type="radio" name="fileSourceType" value="<c:out value="${s}"/>" <c:if test="${crlForm.fileSourceType == s}">checked="checked"</c:if>/> <fmt:message key="crl.fileSourceType.${s}"/></label> </c:forEach><br/>
  <input type="file" name="crlFile"/> <fs:error inputName="crlFile"/><br/>
  <textarea name="crlText" rows="8" cols="70"><c:out value="${crlForm.crlText}"/></textarea> <fs:error inputName="crlText"/><br/>
  <label><fmt:message key="crl.crlUrl"/> <input type="text" name="crlUrl" value="<c:out value="${crlForm.crlUrl}"/>"/></label> <fs:error inputName="crlUrl"/><br/>
  <label><fmt:message key="crl.crlSerialNumbers"/><br/><textarea name="crlSerialNumbers" rows="4" cols="70"><c:out value="${crlForm.crlSerialNumbers}"/></textarea></label> <fs:error inputName="crlSerialNumbers"/><br/>
  <label><fmt:message key="crl.crlSigningKeyPair"/> <select name="crlSigningKeyPair"><option value=""></option><c:forEach var="k" items="${crlForm.crlSigningKeyPairDropdown}"><option value="<c:out value="${k.referenceId}"/>" <c:if test="${k.referenceId == crlForm.crlSigningKeyPair}">selected="selected"</c:if>><c:out value="${k.displayName}"/></option></c:forEach></select></label> <fs:error inputName="crlSigningKeyPair"/><br/>
</c:when>
<c:when test="${crlForm.type == 'url'}">
  <label><fmt:message key="crl.url"/> <input type="text" name="url" value="<c:out value="${crlForm.url}"/>"/></label> <fs:error inputName="url"/><br/>
</c:when>
<c:when test="${crlForm.type == 'xkms'}">
  <label><fmt:message key="crl.xkmsRemotePolicy"/> <select name="xkmsRemotePolicy"><c:forEach var="r" items="${crlForm.remotePolicyDropdown}"><option value="<c:out value="${r.name}"/>" <c:if test="${r.name == crlForm.xkmsRemotePolicy}">selected="selected"</c:if>><c:out value="${r.displayName}"/></option></c:forEach></select></label> <fs:error inputName="xkmsRemotePolicy"/>
  <label><fmt:message key="crl.xkmsRemotePath"/> <input type="text" name="xkmsRemotePath" value="<c:out value="${crlForm.xkmsRemotePath}"/>"/></label><br/>
  <label><input type="checkbox" name="xkmsSign" value="true" <c:if test="${crlForm.xkmsSign}">checked="checked"</c:if>/> <fmt:message key="crl.xkmsSign"/></label>
  <select name="xkmsSigPolicy"><option value=""></option><c:forEach var="p" items="${crlForm.sigPolicyDropdown}"><option value="<c:out value="${p.name}"/>" <c:if test="${p.name == crlForm.xkmsSigPolicy}">selected="selected"</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select><br/>
  <label><input type="checkbox" name="xkmsSignatureRequired" value="true" <c:if test="${crlForm.xkmsSignatureRequired}">checked="checked"</c:if>/> <fmt:message key="crl.xkmsSignatureRequired"/></label>
  <select name="xkmsVerPolicy"><option value=""></option><c:forEach var="p" items="${crlForm.verPolicyDropdown}"><option value="<c:out value="${p.name}"/>" <c:if test="${p.name == crlForm.xkmsVerPolicy}">selected="selected"</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select><br/>
</c:when>
<c:when test="${crlForm.type == 'cdp'}"><p><fmt:message key="crl.cdp"/></p></c:when>
<c:otherwise>
  <label><fmt:message key="crl.ldapServer"/> <input type="text" name="ldapServer" value="<c:out value="${crlForm.ldapServer}"/>"/></label> <fs:error inputName="ldapServer"/>
  <label><fmt:message key="crl.ldapPort"/> <input type="text" name="ldapPort" value="<c:out value="${crlForm.ldapPort}"/>"/></label> <fs:error inputName="ldapPort"/><br/>
</c:otherwise>
</c:choose>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
