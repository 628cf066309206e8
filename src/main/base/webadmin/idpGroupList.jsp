<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.idp.IdpManager" %>
<% pageContext.setAttribute("groups", IdpManager.getInstance().getIdpGroups()); %>
<html>
<head><title><fmt:message key="idpGroupList.title"/></title></head>
<body>
<h1><fmt:message key="idpGroupList.title"/></h1>
<ul>
<c:forEach var="g" items="${groups}">
  <li><a href="showIdpGroup.do?referenceId=<c:out value="${g.referenceName}"/>"><c:out value="${g.displayName}"/></a> <c:out value="${g.description}"/></li>
</c:forEach>
</ul>
<form method="get" action="newIdpGroup.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
