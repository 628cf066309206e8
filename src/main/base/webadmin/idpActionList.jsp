<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.idp.IdpManager" %>
<% pageContext.setAttribute("items", IdpManager.getInstance().getIdpActions()); %>
<html>
<head><title><fmt:message key="idpActionList.title"/></title></head>
<body>
<h1><fmt:message key="idpActionList.title"/></h1>
<ul>
<c:forEach var="p" items="${items}">
  <li><c:out value="${p.displayName}"/> <c:out value="${p.description}"/></li>
</c:forEach>
</ul>
</body>
</html>
