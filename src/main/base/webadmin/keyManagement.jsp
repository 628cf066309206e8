<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="keyManagement.title"/></title></head>
<body>
<h1><fmt:message key="keyManagement.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" name="keyManagementForm" action="saveKeyManagement.do">
<table>
  <tr><td><fmt:message key="keyManagement.pgpAdvanceAlert"/></td><td><input type="text" name="pgpAdvanceAlert" value="<c:out value="${keyManagementForm.pgpAdvanceAlert}"/>"/> <fs:error inputName="pgpAdvanceAlert"/></td></tr>
  <tr><td><fmt:message key="keyManagement.pkcsAdvanceAlert"/></td><td><input type="text" name="pkcsAdvanceAlert" value="<c:out value="${keyManagementForm.pkcsAdvanceAlert}"/>"/> <fs:error inputName="pkcsAdvanceAlert"/></td></tr>
  <tr><td><fmt:message key="keyManagement.pgpKeyCount"/></td><td><c:out value="${keyManagementForm.pgpKeyCount}"/></td></tr>
  <tr><td><fmt:message key="keyManagement.time"/></td><td><input type="text" name="time" value="<c:out value="${keyManagementForm.time}"/>"/> <select name="timePeriod"><c:forEach var="o" begin="0" end="1"><option value="<c:out value="${o}"/>"<c:if test="${o == keyManagementForm.timePeriod}"> selected="selected"</c:if>><fmt:message key="keyManagement.timePeriod.${o}"/></option></c:forEach></select> <fs:error inputName="time"/></td></tr>
  <tr><td><fmt:message key="keyManagement.singleEmail"/></td><td><input type="checkbox" name="singleEmail" value="true"<c:if test="${keyManagementForm.singleEmail}"> checked="checked"</c:if>/> <fs:error inputName="singleEmail"/></td></tr>
  <tr><td><fmt:message key="keyManagement.emailAddress"/></td><td><input type="text" name="emailAddress" value="<c:out value="${keyManagementForm.emailAddress}"/>"/> <fs:error inputName="emailAddress"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
