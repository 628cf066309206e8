<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="login.title"/></title></head>
<body>
<h1><c:out value="${loginForm.systemName}"/></h1>
<c:if test="${sessionExpired}"><p><fmt:message key="login.sessionExpired"/></p></c:if>
<fs:ifErrors messageKey="login.failed"/>
<fs:ifMessages/>
<c:choose>
<c:when test="${loginForm.newPinRequired}">
<form method="post" action="newPin.do">
  <label><fmt:message key="login.pin"/> <input type="password" name="pin"/></label>
  <label><fmt:message key="login.pinConfirmation"/> <input type="password" name="pinConfirmation"/></label>
  <input type="submit" value="<fmt:message key="login.submit"/>"/>
</form>
</c:when>
<c:when test="${loginForm.nextTokenRequired}">
<form method="post" action="nextToken.do">
  <label><fmt:message key="login.nextToken"/> <input type="password" name="nextToken"/></label>
  <input type="submit" value="<fmt:message key="login.submit"/>"/>
</form>
</c:when>
<c:otherwise>
<form method="post" action="authenticateUser.do">
  <input type="hidden" name="referer" value="<c:out value="${loginForm.referer}"/>"/>
  <label><fmt:message key="login.user"/> <input type="text" name="user" value="<c:out value="${loginForm.user}"/>"/></label>
  <label><fmt:message key="login.password"/> <input type="password" name="password"/></label>
  <input type="submit" value="<fmt:message key="login.submit"/>"/>
</form>
<c:if test="${loginForm.oktaConfigured}"><p><a href="/webadmin/login/okta"><fmt:message key="login.okta"/></a></p></c:if>
</c:otherwise>
</c:choose>
<c:if test="${loginForm.licenseExpiresSoon}"><p><fmt:message key="login.licenseExpiresSoon"/></p></c:if>
</body>
</html>
