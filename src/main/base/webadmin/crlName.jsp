<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="crl.title"/></title></head>
<body>
<h1><fmt:message key="crl.title"/>: <c:out value="${crlForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveCrlName.do">
  <input type="hidden" name="newPolicy" value="<c:out value="${crlForm.newPolicy}"/>"/>
  <input type="hidden" name="oldName" value="<c:out value="${crlForm.oldName}"/>"/>
  <label><fmt:message key="crl.name"/> <input type="text" name="name" value="<c:out value="${crlForm.name}"/>"/></label> <fs:error inputName="name"/><br/>
  <c:if test="${crlForm.newPolicy}">
  <c:forEach var="t" items="local,url,ldap,xkms">
    <label><input type="radio" name="type" value="<c:out value="${t}"/>" <c:if test="${crlForm.type == t}">checked="checked"</c:if>/> <fmt:message key="crl.type.${t}"/></label><br/>
  </c:forEach>
  </c:if>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
