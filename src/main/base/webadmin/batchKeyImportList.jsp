<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="batchKeyImportList.title"/></title></head>
<body>
<h1><fmt:message key="batchKeyImportList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="importBatchKeys.do">
<table>
  <tr><th></th><th><fmt:message key="batchKeyImportList.fingerprint"/></th><th><fmt:message key="batchKeyImportList.keyType"/></th><th><fmt:message key="batchKeyImportList.alias"/></th><th><fmt:message key="batchKeyImportList.passphrase"/></th></tr>
<c:forEach var="k" items="${sessionScope.pgpBatchKeyListObj}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${k.fingerprintWithoutSpaces}"/>" checked="checked"/></td>
    <td><c:out value="${k.fingerprintWithoutSpaces}"/></td>
    <td><c:out value="${k.keyType}"/></td>
    <td><input type="text" name="alias_<c:out value="${k.fingerprintWithoutSpaces}"/>"/> <fs:error inputName="alias_${k.fingerprintWithoutSpaces}"/></td>
    <td><input type="password" name="passphrase_<c:out value="${k.fingerprintWithoutSpaces}"/>"/> <fs:error inputName="passphrase_${k.fingerprintWithoutSpaces}"/></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
</body>
</html>
