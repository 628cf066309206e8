<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="cnipa.title"/></title></head>
<body>
<h1><fmt:message key="cnipa.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="updateCnipa.do">
  <p><label><input type="checkbox" name="enabled" value="true" <c:if test="${cnipaForm.enabled}">checked</c:if>/> <fmt:message key="common.enabled"/></label></p>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
