<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.pki.PKIManager" %>
<% pageContext.setAttribute("groups", PKIManager.getInstance().getCAGroups()); %>
<html>
<head><title><fmt:message key="signerGroupList.title"/></title></head>
<body>
<h1><fmt:message key="signerGroupList.title"/></h1>
<ul>
<c:forEach var="g" items="${groups}">
  <li><a href="showSignerGroup.do?name=<c:out value="${g.referenceName}"/>"><c:out value="${g.displayName}"/></a></li>
</c:forEach>
</ul>
<form method="get" action="newSignerGroup.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
