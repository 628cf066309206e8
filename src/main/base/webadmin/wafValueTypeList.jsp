<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="wafValueTypeList.title"/></title></head>
<body>
<h1><fmt:message key="wafValueTypeList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showWafValueTypeList.do">
  <select name="category"><c:forEach var="o" items="${wafValueTypeListForm.categoryDropdown}"><option <c:if test="${o == wafValueTypeListForm.category}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select>
  <input type="submit" value="<fmt:message key="wafValueTypeList.filter"/>"/>
</form>
<form method="post" action="deleteWafValueTypes.do">
<table>
  <tr><th></th><th><fmt:message key="wafValueType.name"/></th><th><fmt:message key="wafValueType.category"/></th><th><fmt:message key="wafValueType.expression"/></th></tr>
<c:forEach var="v" items="${wafValueTypeListForm.list}">
  <tr>
    <td><c:if test="${!v.builtIn}"><input type="checkbox" name="selected" value="<c:out value="${v.referenceName}"/>"/></c:if></td>
    <td><a href="showWafValueType.do?referenceName=<c:out value="${v.referenceName}"/>"><c:out value="${v.displayName}"/></a></td>
    <td><c:out value="${v.category}"/></td>
    <td><c:out value="${v.description}"/></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="reloadWafValueTypes.do" value="<fmt:message key="wafValueTypeList.reload"/>"/>
</form>
<form method="get" action="newWafValueType.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
