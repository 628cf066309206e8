<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="wafValueType.title"/></title></head>
<body>
<p><a href="showWafValueTypeList.do"><fmt:message key="wafValueTypeList.title"/></a></p>
<h1><fmt:message key="wafValueType.title"/> <c:out value="${wafValueTypeForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveWafValueType.do">
  <input type="hidden" name="referenceName" value="<c:out value="${wafValueTypeForm.referenceName}"/>"/>
  <input type="hidden" name="new" value="<c:out value="${wafValueTypeForm['new']}"/>"/>
  <table>
  <tr><td><fmt:message key="wafValueType.name"/></td><td><input type="text" name="name" value="<c:out value="${wafValueTypeForm.name}"/>"/> <fs:error inputName="name"/></td></tr>
  <tr><td><fmt:message key="wafValueType.category"/></td><td><select name="category"><c:forEach var="o" items="${wafValueTypeForm.categoryDropdown}"><option <c:if test="${o == wafValueTypeForm.category}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select>
    <input type="text" name="newCategory" value="<c:out value="${wafValueTypeForm.newCategory}"/>"/> <fs:error inputName="category"/></td></tr>
  <tr><td><fmt:message key="wafValueType.expression"/></td><td><input type="text" name="expression" size="60" value="<c:out value="${wafValueTypeForm.expression}"/>"/> <fs:error inputName="expression"/></td></tr>
  <tr><td><fmt:message key="wafValueType.deny"/></td><td><input type="checkbox" name="deny" value="true" <c:if test="${wafValueTypeForm.deny}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="wafValueType.caseSensitive"/></td><td><input type="checkbox" name="caseSensitive" value="true" <c:if test="${wafValueTypeForm.caseSensitive}">checked</c:if>/></td></tr>
  </table>
  <c:if test="${!wafValueTypeForm.readOnly}"><input type="submit" value="<fmt:message key="common.button.save"/>"/></c:if>
</form>
</body>
</html>
