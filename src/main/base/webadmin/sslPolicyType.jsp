<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="ssl.title"/></title></head>
<body>
<h1><fmt:message key="ssl.title"/></h1>
<form method="post" action="newSslPolicy.do">
<c:forEach var="t" items="initiation,termination">
  <label><input type="radio" name="sslPolicyType" value="<c:out value="${t}"/>" <c:if test="${sslForm.sslPolicyType == t}">checked="checked"</c:if>/> <fmt:message key="ssl.type.${t}"/></label><br/>
</c:forEach>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
