<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${gettingStartedForm2}"/>
<html>
<head><title><fmt:message key="gettingStarted.title"/></title></head>
<body>
<p><a href="showGettingStarted.do"><fmt:message key="gettingStarted.title"/></a></p>
<h1><a href="<c:out value="${f.linkUrl}"/>"><c:out value="${f.policyName}"/></a></h1>
<fs:ifErrors messageKey="common.error.form"/>
<p><c:out value="${f.remoteUrl}"/></p>
<form method="post" action="updateGettingStartedNfsCloud.do" enctype="multipart/form-data">
<input type="hidden" name="policyName" value="<c:out value="${f.policyName}"/>"/>
<table>
  <tr><td><fmt:message key="gettingStarted.action"/></td><td><select name="action">
    <option value="1"><fmt:message key="gettingStarted.action.1"/></option><option value="2"><fmt:message key="gettingStarted.action.2"/></option>
    <option value="3"><fmt:message key="gettingStarted.action.3"/></option><option value="4"><fmt:message key="gettingStarted.action.4"/></option>
    <option value="5"><fmt:message key="gettingStarted.action.5"/></option><option value="6"><fmt:message key="gettingStarted.action.6"/></option>
    <option value="7"><fmt:message key="gettingStarted.action.7"/></option><option value="8"><fmt:message key="gettingStarted.action.8"/></option>
    <option value="9"><fmt:message key="gettingStarted.action.9"/></option><option value="10"><fmt:message key="gettingStarted.action.10"/></option>
    <option value="11"><fmt:message key="gettingStarted.action.11"/></option><option value="12"><fmt:message key="gettingStarted.action.12"/></option>
    <option value="13"><fmt:message key="gettingStarted.action.13"/></option><option value="14"><fmt:message key="gettingStarted.action.14"/></option>
    <option value="16"><fmt:message key="gettingStarted.action.16"/></option><option value="17"><fmt:message key="gettingStarted.action.17"/></option>
  </select></td></tr>
  <tr><td><fmt:message key="gettingStarted.bucket"/></td><td><input type="text" name="bucket" value="<c:out value="${f.bucket}"/>"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.accessKey"/></td><td><input type="text" name="newAccessKey"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.secretKey"/></td><td><input type="password" name="newSecretKey"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.credentialFile"/></td><td><input type="file" name="credentialFile"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.algorithm"/></td><td><select name="newAlgorithm"><c:forEach var="a" items="${f.algorithms}"><option<c:if test="${a == f.newAlgorithm}"> selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="gettingStarted.target"/></td><td><select name="newTarget"><c:forEach var="t" items="${f.targets}"><option><c:out value="${t}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="gettingStarted.symmetricKey"/></td><td><input type="text" name="newSymmetricKey"/></td></tr>
  <tr><td><fmt:message key="gettingStarted.step"/></td><td><input type="text" name="step"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<h2><fmt:message key="gettingStarted.storage"/></h2>
<p><fmt:message key="gettingStarted.encryptBucket"/>: <c:out value="${f.encryptBucket}"/> <c:out value="${f.newBucket}"/></p>
<ul><c:forEach var="s" items="${f.storagePolicies}"><li><c:out value="${s.target}"/>: <c:out value="${s.algorithm}"/> <c:out value="${s.encryptionPolicy.referenceName}"/></li></c:forEach></ul>
<h2><fmt:message key="gettingStarted.credentials"/></h2>
<ul><c:forEach var="c" items="${f.credentials}"><li><c:out value="${c.accessKey}"/></li></c:forEach></ul>
<h2><fmt:message key="gettingStarted.transport"/></h2>
<ul><c:forEach var="t" items="${f.transportPolicies}"><li><a href="<c:out value="${t.linkUrl}"/>"><c:out value="${t.policyName}"/></a> <c:out value="${t.signerGroup}"/></li></c:forEach></ul>
<h2><fmt:message key="gettingStarted.nfs"/></h2>
<c:choose>
<c:when test="${!empty f.nfsPolicy.name}">
<p><a href="<c:out value="${f.nfsPolicy.linkUrl}"/>"><c:out value="${f.nfsPolicy.name}"/></a> <c:out value="${f.nfsPolicy.ipAddress}"/>:<c:out value="${f.nfsPolicy.port}"/> <c:out value="${f.nfsPolicy.ipAcl}"/></p>
<form method="post" action="updateGettingStartedNfs.do"><input type="hidden" name="policyName" value="<c:out value="${f.nfsPolicy.name}"/>"/>
<select name="action"><option value="1"><fmt:message key="gettingStarted.action.1"/></option><option value="2"><fmt:message key="gettingStarted.action.2"/></option><option value="15"><fmt:message key="gettingStarted.action.15"/></option></select>
<input type="text" name="newNfsIpAddress" value="<c:out value="${f.newNfsIpAddress}"/>"/> <input type="text" name="newNfsPort" value="<c:out value="${f.newNfsPort}"/>"/>
<input type="submit" value="<fmt:message key="common.button.save"/>"/></form>
</c:when>
<c:otherwise>
<form method="post" action="newGettingStartedNfs.do"><input type="hidden" name="policyName" value="<c:out value="${f.policyName}"/>"/>
<input type="text" name="newNfsPolicyName" value="<c:out value="${f.newNfsPolicyName}"/>"/> <input type="text" name="newNfsIpAddress" value="<c:out value="${f.newNfsIpAddress}"/>"/> <input type="text" name="newNfsPort" value="<c:out value="${f.newNfsPort}"/>"/>
<input type="submit" value="<fmt:message key="common.button.create"/>"/></form>
</c:otherwise>
</c:choose>
</body>
</html>
