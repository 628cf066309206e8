<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.web.actions.AgentGroupListAction" %>
<% pageContext.setAttribute("groups", AgentGroupListAction.getAgentGroupList()); %>
<html>
<head><title><fmt:message key="gdmAgentGroupList.title"/></title></head>
<body>
<h1><fmt:message key="gdmAgentGroupList.title"/></h1>
<ul>
<c:forEach var="g" items="${groups}">
  <li><c:out value="${g.second}"/></li>
</c:forEach>
</ul>
</body>
</html>
