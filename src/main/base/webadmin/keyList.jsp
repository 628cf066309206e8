<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="keyList.title"/></title></head>
<body>
<h1><fmt:message key="keyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showKeyList.do">
  <input type="text" name="search" value="<c:out value="${keyListForm.search}"/>"/>
  <input type="submit" value="<fmt:message key="keyList.search"/>"/>
</form>
<form method="post" action="deleteKeys.do">
<table>
  <tr><th></th><th><fmt:message key="keyList.name"/></th><th><fmt:message key="keyList.type"/></th><th><fmt:message key="keyList.size"/></th><th><fmt:message key="keyList.expiration"/></th></tr>
<c:forEach var="k" items="${keyListForm.list}">
  <tr>
    <td><c:if test="${!k.systemDefault}"><input type="checkbox" name="selected" value="<c:out value="${k.descriptor}"/>"/></c:if></td>
    <td><c:choose><c:when test="${k.pgp}"><a href="showPgpKey.do?name=<c:out value="${k.name}"/>"><c:out value="${k.name}"/></a></c:when><c:when test="${k.ssh}"><c:out value="${k.name}"/></c:when><c:otherwise><a href="showKey.do?name=<c:out value="${k.name}"/>"><c:out value="${k.name}"/></a></c:otherwise></c:choose></td>
    <td><c:if test="${k.typeMessageKey != null}"><fmt:message key="${k.typeMessageKey}"/></c:if></td>
    <td><c:out value="${k.size}"/></td>
    <td><c:out value="${k.expiration}"/></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newKey.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
