<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="sshKey.title"/></title></head>
<body>
<h1><fmt:message key="sshKey.title"/>: <c:out value="${sshKeyForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<table>
  <tr><td><fmt:message key="sshKey.algorithm"/></td><td><c:out value="${sshKeyForm.algorithm}"/></td></tr>
  <tr><td><fmt:message key="sshKey.length"/></td><td><c:out value="${sshKeyForm.length}"/></td></tr>
  <tr><td><fmt:message key="sshKey.fingerprint"/></td><td><c:out value="${sshKeyForm.fingerprint}"/></td></tr>
  <tr><td>MD5</td><td><c:out value="${sshKeyForm.md5}"/></td></tr>
  <tr><td>SHA-1</td><td><c:out value="${sshKeyForm.sha1}"/></td></tr>
</table>
<c:if test="${keyContents != null}"><pre><c:out value="${keyContents}"/></pre></c:if>
<form method="post" action="saveSshKey.do">
  <input type="hidden" name="name" value="<c:out value="${sshKeyForm.name}"/>"/>
  <label><fmt:message key="sshKey.labels"/> <input type="text" name="labels" value="<c:out value="${sshKeyForm.labels}"/>"/></label> <fs:error inputName="labels"/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<c:if test="${!sshKeyForm.private}">
<p><a href="showSshKeyEncoded.do?name=<c:out value="${sshKeyForm.name}"/>"><fmt:message key="sshKey.showEncoded"/></a>
 <a href="exportSshKey.do?name=<c:out value="${sshKeyForm.name}"/>"><fmt:message key="sshKey.export"/></a></p>
</c:if>
</body>
</html>
