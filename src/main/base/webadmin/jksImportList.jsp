<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="jksImportList.title"/></title></head>
<body>
<h1><fmt:message key="jksImportList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="importJksKeys.do">
<table>
  <tr><th></th><th><fmt:message key="jksImportList.alias"/></th><th><fmt:message key="jksImportList.keyType"/></th><th><fmt:message key="jksImportList.policyAlias"/></th><th><fmt:message key="jksImportList.passphrase"/></th></tr>
<c:forEach var="k" items="${sessionScope.jksImportKeys}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${k.fingerprint}"/>" checked="checked"/></td>
    <td><c:out value="${k.alias}"/></td>
    <td><c:out value="${k.keyType}"/></td>
    <td><input type="text" name="policyAlias_<c:out value="${k.fingerprint}"/>" value="<c:out value="${k.alias}"/>"/> <fs:error inputName="policyAlias_${k.fingerprint}"/></td>
    <td><input type="password" name="passphrase_<c:out value="${k.fingerprint}"/>"/> <fs:error inputName="passphrase_${k.fingerprint}"/></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
</body>
</html>
