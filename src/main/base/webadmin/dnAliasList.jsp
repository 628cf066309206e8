<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="user.chooseDnAlias"/></title></head>
<body>
<h1><fmt:message key="user.chooseDnAlias"/></h1>
<table>
  <tr><th><fmt:message key="user.certificate"/></th><th><fmt:message key="user.dnAlias"/></th></tr>
<c:forEach var="a" items="${userForm.dnAliases}">
  <tr><td><c:out value="${a.name}"/></td>
    <td><form method="post" action="chooseDnAlias.do?name=<c:out value="${param.name}"/>"><input type="hidden" name="dnEncoded" value="<c:out value="${a.dnEncoded}"/>"/><input type="submit" value="<c:out value="${a.dn}"/>"/></form></td></tr>
</c:forEach>
</table>
</body>
</html>
