<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.web.actions.AuthSshKeysAction" %>
<% pageContext.setAttribute("keys", AuthSshKeysAction.getSshPublicKeyDropdown()); %>
<html>
<head><title><fmt:message key="authSshKeysList.title"/></title></head>
<body>
<h1><fmt:message key="authSshKeysList.title"/></h1>
<ul>
<c:forEach var="k" items="${keys}">
  <li><a href="showAuthSshKeys.do?name=<c:out value="${k.first}"/>"><c:out value="${k.second}"/></a></li>
</c:forEach>
</ul>
<form method="get" action="newKey.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
