<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="upgradeSoftware.title"/></title></head>
<body>
<h1><fmt:message key="upgradeSoftware.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="upgradeSoftware.do" enctype="multipart/form-data">
<table>
  <tr><td><fmt:message key="upgradeSoftware.imageFile"/></td><td><input type="file" name="imageFile"/> <fs:error inputName="imageFile"/></td></tr>
  <tr><td><fmt:message key="upgradeSoftware.fingerprintFile"/></td><td><input type="file" name="fingerprintFile"/> <fs:error inputName="fingerprintFile"/></td></tr>
  <tr><td><fmt:message key="upgradeSoftware.imageURLString"/></td><td><input type="text" name="imageURLString" value="<c:out value="${upgradeForm.imageURLString}"/>"/> <fs:error inputName="imageURLString"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="upgradeSoftware.button.upgrade"/>"/>
</form>
</body>
</html>
