<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.waf.WafManager" %>
<% pageContext.setAttribute("policies", WafManager.getInstance().getWafPolicies()); %>
<html>
<head><title><fmt:message key="wafPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="wafPolicyList.title"/></h1>
<ul>
<c:forEach var="p" items="${policies}">
  <li><a href="showWafPolicy.do?referenceName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
</body>
</html>
