<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="domain.title"/></title></head>
<body>
<p><a href="showDomainList.do"><fmt:message key="domainList.title"/></a></p>
<h1><fmt:message key="domain.title"/> <c:out value="${domainForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveDomain.do">
  <input type="hidden" name="name" value="<c:out value="${domainForm.name}"/>"/>
  <table>
  <tr><th><fmt:message key="domain.group"/></th><th><fmt:message key="domain.read"/></th><th><fmt:message key="domain.write"/></th></tr>
  <c:forEach var="g" items="${domainForm.groups}">
  <c:set var="rk" value="r-${g.escapedFullName}"/><c:set var="wk" value="w-${g.escapedFullName}"/>
  <tr><td><c:out value="${g.displayName}"/></td>
    <td><input type="checkbox" name="readWriteAccess" value="<c:out value="${rk}"/>" <c:forEach var="a" items="${domainForm.readWriteAccess}"><c:if test="${a == rk}">checked</c:if></c:forEach>/></td>
    <td><input type="checkbox" name="readWriteAccess" value="<c:out value="${wk}"/>" <c:forEach var="a" items="${domainForm.readWriteAccess}"><c:if test="${a == wk}">checked</c:if></c:forEach>/></td></tr>
  </c:forEach>
  </table>
  <label><input type="checkbox" name="restrictMenus" value="true" <c:if test="${domainForm.restrictMenus}">checked</c:if>/> <fmt:message key="domain.restrictMenus"/></label>
  <select name="rolePolicy"><c:forEach var="r" items="${domainForm.rolePolicies}"><option value="<c:out value="${r.first}"/>" <c:if test="${r.first == domainForm.rolePolicy}">selected</c:if>><c:out value="${r.second}"/></option></c:forEach></select>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
