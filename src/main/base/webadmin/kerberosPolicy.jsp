<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="kerberosPolicy.title"/></title></head>
<body>
<p><a href="showKerberosPolicyList.do"><fmt:message key="kerberosPolicyList.title"/></a></p>
<h1><fmt:message key="kerberosPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveKerberosPolicy.do" enctype="multipart/form-data">
  <input type="hidden" name="newKerberosPolicy" value="<c:out value="${kerberosForm.newKerberosPolicy}"/>"/>
  <table>
  <tr><td><fmt:message key="kerberosPolicy.name"/></td><td><input type="text" name="name" value="<c:out value="${kerberosForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="kerberosPolicy.service"/></td><td><input type="text" name="service" value="<c:out value="${kerberosForm.service}"/>"/> <fs:error inputName="service"/></td></tr>
  <tr><td><fmt:message key="kerberosPolicy.host"/></td><td><input type="text" name="host" value="<c:out value="${kerberosForm.host}"/>"/> <fs:error inputName="host"/></td></tr>
  <tr><td><fmt:message key="kerberosPolicy.realm"/></td><td><input type="text" name="realm" value="<c:out value="${kerberosForm.realm}"/>"/> <fs:error inputName="realm"/></td></tr>
  <tr><td><fmt:message key="kerberosPolicy.file"/></td><td><input type="file" name="file"/> <fs:error inputName="file"/></td></tr>
  <tr><td><fmt:message key="kerberosPolicy.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${kerberosForm.enabled}">checked</c:if>/> <fs:error inputName="enabled"/></td></tr>
  <tr><td><fmt:message key="kerberosPolicy.legacyMapUser"/></td><td><input type="checkbox" name="legacyMapUser" value="true" <c:if test="${kerberosForm.legacyMapUser}">checked</c:if>/> <fs:error inputName="legacyMapUser"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
