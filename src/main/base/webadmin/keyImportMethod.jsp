<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="keyImport.title"/></title></head>
<body>
<h1><fmt:message key="keyImport.title"/></h1>
<form method="post" action="chooseKeyImportMethod.do">
<c:forEach var="m" items="file,text,url,ldap">
  <label><input type="radio" name="method" value="<c:out value="${m}"/>" <c:if test="${keyImportForm.method == m}">checked="checked"</c:if>/> <fmt:message key="keyImport.method.${m}"/></label><br/>
</c:forEach>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
