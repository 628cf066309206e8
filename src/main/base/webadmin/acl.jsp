<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="acl.title"/></title></head>
<body>
<p><a href="showAclList.do"><fmt:message key="aclList.title"/></a></p>
<h1><fmt:message key="acl.title"/> <c:out value="${aclForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveAcl.do">
  <input type="hidden" name="name" value="<c:out value="${aclForm.name}"/>"/>
  <table>
  <tr><th><fmt:message key="acl.group"/></th><th><fmt:message key="acl.execAccess"/></th></tr>
  <c:forEach var="g" items="${aclForm.groups}">
  <tr><td><c:out value="${g.displayName}"/></td>
    <td><input type="checkbox" name="execAccess" value="<c:out value="${g.escapedFullName}"/>" <c:forEach var="a" items="${aclForm.execAccess}"><c:if test="${a == g.escapedFullName}">checked</c:if></c:forEach>/></td></tr>
  </c:forEach>
  </table>
  <label><input type="checkbox" name="locked" value="true" <c:if test="${aclForm.locked}">checked</c:if>/> <fmt:message key="acl.locked"/></label>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
