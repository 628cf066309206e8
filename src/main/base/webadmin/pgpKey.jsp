<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="pgpKey.title"/></title></head>
<body>
<h1><fmt:message key="pgpKey.title"/>: <c:out value="${pgpKeyForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<table>
  <tr><td><fmt:message key="pgpKey.keyId"/></td><td><c:out value="${pgpKeyForm.keyId}"/></td></tr>
  <tr><td><fmt:message key="pgpKey.fingerprint"/></td><td><c:out value="${pgpKeyForm.fingerprint}"/></td></tr>
  <tr><td><fmt:message key="pgpKey.algorithm"/></td><td><c:out value="${pgpKeyForm.algorithm}"/></td></tr>
  <tr><td><fmt:message key="pgpKey.created"/></td><td><c:out value="${pgpKeyForm.created}"/></td></tr>
  <tr><td><fmt:message key="pgpKey.expires"/></td><td><c:out value="${pgpKeyForm.expires}"/></td></tr>
</table>
<form method="post" action="savePgpKey.do">
  <input type="hidden" name="name" value="<c:out value="${pgpKeyForm.name}"/>"/>
  <label><fmt:message key="pgpKey.labels"/> <input type="text" name="labels" value="<c:out value="${pgpKeyForm.labels}"/>"/></label> <fs:error inputName="labels"/><br/>
  <label><fmt:message key="pgpKey.comment"/> <input type="text" name="comment" value="<c:out value="${pgpKeyForm.comment}"/>"/></label> <fs:error inputName="comment"/><br/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<form method="post" action="exportPgpKey.do">
  <input type="hidden" name="name" value="<c:out value="${pgpKeyForm.name}"/>"/>
  <label><input type="checkbox" name="exportPrivateKey" value="true"/> <fmt:message key="pgpKey.exportPrivateKey"/></label>
  <input type="submit" value="<fmt:message key="pgpKey.export"/>"/>
</form>
<form method="post" action="validatePgpKey.do">
  <input type="hidden" name="name" value="<c:out value="${pgpKeyForm.name}"/>"/>
  <input type="submit" value="<fmt:message key="pgpKey.validate"/>"/>
</form>
</body>
</html>
