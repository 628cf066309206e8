<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="certificateImport.title"/></title></head>
<body>
<h1><fmt:message key="certificateImport.title"/>: <c:out value="${param.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="importCertificateFile.do" enctype="multipart/form-data">
  <input type="hidden" name="name" value="<c:out value="${param.name}"/>"/>
  <input type="file" name="file"/> <input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
<form method="post" action="importCertificatePaste.do">
  <input type="hidden" name="name" value="<c:out value="${param.name}"/>"/>
  <textarea name="pastedCertificate" rows="10" cols="70"></textarea> <input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
<form method="post" action="importCertificateHttp.do">
  <input type="hidden" name="name" value="<c:out value="${param.name}"/>"/>
  <label><input type="checkbox" name="useSSL" value="true"/> https://</label> <input type="text" name="url"/> <fs:error inputName="url"/>
  <label><fmt:message key="certificateImport.user"/> <input type="text" name="user"/></label> <label><fmt:message key="certificateImport.password"/> <input type="password" name="password"/></label>
  <input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
<form method="post" action="importCertificateLdap.do">
  <input type="hidden" name="name" value="<c:out value="${param.name}"/>"/>
  <label><fmt:message key="keyImport.ldapPolicy"/> <input type="text" name="ldapPolicy"/></label> <fs:error inputName="ldapPolicy"/>
  <label><fmt:message key="keyImport.ldapUser"/> <input type="text" name="ldapUser"/></label> <fs:error inputName="ldapUser"/>
  <input type="submit" value="<fmt:message key="keyImport.import"/>"/>
</form>
</body>
</html>
