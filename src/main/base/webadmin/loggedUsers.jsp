<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="loggedUsers.title"/></title></head>
<body>
<h1><fmt:message key="loggedUsers.title"/></h1>
<fs:ifErrors/>
<form method="post" action="logoutLoggedUsers.do">
<table>
  <tr><th></th><th><fmt:message key="loggedUsers.userName"/></th><th><fmt:message key="loggedUsers.type"/></th><th><fmt:message key="loggedUsers.iface"/></th>
    <th><fmt:message key="loggedUsers.remoteAddress"/></th><th><fmt:message key="loggedUsers.loginTime"/></th><th><fmt:message key="loggedUsers.sessionId"/></th></tr>
<c:forEach var="s" items="${loggedUsersForm.list}">
  <tr>
    <td><c:if test="${!s.currentUser}"><input type="checkbox" name="selected" value="<c:out value="${s.sessionId}"/>"/></c:if></td>
    <td><c:choose><c:when test="${s.href != ''}"><a href="<c:out value="${s.href}"/>"><c:out value="${s.userName}"/></a></c:when><c:otherwise><c:out value="${s.userName}"/></c:otherwise></c:choose></td>
    <td><c:out value="${s.type}"/></td>
    <td><c:out value="${s.iface}"/></td>
    <td><c:out value="${s.remoteAddress}"/></td>
    <td><c:out value="${s.loginTime}"/></td>
    <td><c:out value="${s.displaySessionId}"/></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="loggedUsers.logout"/>"/>
</form>
</body>
</html>
