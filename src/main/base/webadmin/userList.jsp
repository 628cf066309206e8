<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="userList.title"/></title></head>
<body>
<h1><fmt:message key="userList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteUser.do">
<table>
  <tr><th></th><th><fmt:message key="user.name"/></th><th><fmt:message key="user.superUser"/></th><th><fmt:message key="user.locked"/></th></tr>
<c:forEach var="u" items="${userListForm.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${u.referenceName}"/>"/></td>
    <td><a href="showUser.do?name=<c:out value="${u.referenceName}"/>"><c:out value="${u.referenceName}"/></a></td>
    <td><c:if test="${u.superUser}">x</c:if></td>
    <td><c:if test="${u.locked}">x</c:if></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<h2><fmt:message key="userList.new"/></h2>
<form method="post" action="createUser.do">
  <label><fmt:message key="user.name"/> <input type="text" name="name" value="<c:out value="${userListForm.name}"/>"/></label> <fs:error inputName="name"/>
  <label><fmt:message key="user.password"/> <input type="password" name="password"/></label> <fs:error inputName="password"/>
  <label><fmt:message key="user.confirmPassword"/> <input type="password" name="confirmPassword"/></label> <fs:error inputName="confirmPassword"/>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</body>
</html>
