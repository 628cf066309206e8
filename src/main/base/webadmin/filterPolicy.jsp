<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="filterPolicy.title"/></title></head>
<body>
<p><a href="showFilterPolicyList.do"><fmt:message key="filterPolicyList.title"/></a></p>
<h1><fmt:message key="filterPolicy.title"/> <c:out value="${filterPolicyForm.oldName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveFilterPolicy.do">
  <input type="hidden" name="oldName" value="<c:out value="${filterPolicyForm.oldName}"/>"/>
  <c:if test="${filterPolicyForm.newPolicy}"><input type="hidden" name="newPolicy" value="true"/></c:if>
  <table>
  <tr><td><fmt:message key="filterPolicy.name"/></td><td><c:choose><c:when test="${filterPolicyForm.newPolicy}"><input type="text" name="name" value="<c:out value="${filterPolicyForm.name}"/>"/></c:when><c:otherwise><c:out value="${filterPolicyForm.name}"/></c:otherwise></c:choose> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="filterPolicy.mode"/></td><td><select name="mode"><c:forEach var="v" items="${filterPolicyForm.modeStrings}"><option value="<c:out value="${v}"/>" <c:if test="${v == filterPolicyForm.mode}">selected</c:if>><c:out value="${v}"/></option></c:forEach></select> <fs:error inputName="mode"/></td></tr>
  <tr><td><label><input type="checkbox" name="attachments" value="true" <c:if test="${filterPolicyForm.attachments}">checked</c:if>/> <fmt:message key="filterPolicy.attachments"/></label></td><td></td></tr>
  <tr><td><label><input type="checkbox" name="deny" value="true" <c:if test="${filterPolicyForm.deny}">checked</c:if>/> <fmt:message key="filterPolicy.deny"/></label></td><td></td></tr>
  </table>
  <table>
  <tr><th><fmt:message key="filterPolicy.regex"/></th><th><fmt:message key="filterPolicy.replacement"/></th></tr>
  <c:forEach var="r" items="${filterPolicyForm.regex}" varStatus="s">
  <tr><td><input type="text" name="regex" value="<c:out value="${r}"/>"/></td><td><input type="text" name="replacement" value="<c:out value="${filterPolicyForm.replacement[s.index]}"/>"/></td></tr>
  </c:forEach>
  </table>
  <fs:error inputName="regex"/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
