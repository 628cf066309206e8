<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="coreSv.title"/></title></head>
<body>
<h1><fmt:message key="coreSv.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveCoreSv.do">
  <table>
  <tr><td><fmt:message key="coreSv.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${coreSvForm.enabled}">checked</c:if>/> <fs:error inputName="enabled"/></td></tr>
  <tr><td><fmt:message key="coreSv.host"/></td><td><input type="text" name="host" value="<c:out value="${coreSvForm.host}"/>"/> <fs:error inputName="host"/></td></tr>
  <tr><td><fmt:message key="coreSv.port"/></td><td><input type="text" name="port" value="<c:out value="${coreSvForm.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="coreSv.path"/></td><td><input type="text" name="path" value="<c:out value="${coreSvForm.path}"/>"/> <fs:error inputName="path"/></td></tr>
  <tr><td><fmt:message key="coreSv.componentID"/></td><td><input type="text" name="componentID" value="<c:out value="${coreSvForm.componentID}"/>"/> <fs:error inputName="componentID"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="testCoreSv.do" value="<fmt:message key="common.button.test"/>"/>
</form>
</body>
</html>
