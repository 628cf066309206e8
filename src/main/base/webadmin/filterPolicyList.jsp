<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="filterPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="filterPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteFilterPolicy.do">
<table>
  <tr><th></th><th><fmt:message key="filterPolicy.name"/></th><th><fmt:message key="filterPolicy.regex"/></th></tr>
<c:forEach var="p" items="${filterPolicyForm.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.referenceName}"/>"/></td>
    <td><a href="showFilterPolicy.do?name=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td>
    <td><c:forEach var="r" items="${p.orderedRegexArray}"><c:out value="${r}"/> </c:forEach></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<p><a href="newFilterPolicy.do"><fmt:message key="filterPolicyList.new"/></a></p>
</body>
</html>
