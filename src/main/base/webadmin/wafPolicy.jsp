<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.waf.WafManager" %>
<% pageContext.setAttribute("policy", WafManager.getInstance().getWafPolicy(request.getParameter("referenceName"))); %>
<html>
<head><title><fmt:message key="wafPolicy.title"/></title></head>
<body>
<p><a href="showWafPolicyList.do"><fmt:message key="wafPolicyList.title"/></a></p>
<h1><fmt:message key="wafPolicy.title"/> <c:out value="${policy.displayName}"/></h1>
<table>
  <tr><th><fmt:message key="wafRule.ruleType"/></th><th><fmt:message key="wafRule.path"/></th><th><fmt:message key="wafRule.parameter"/></th><th><fmt:message key="wafRule.valueType"/></th><th><fmt:message key="common.enabled"/></th></tr>
<c:forEach var="r" items="${policy.rules}" varStatus="s">
  <tr>
    <td><a href="showWafRule.do?referenceName=<c:out value="${policy.referenceName}"/>&amp;index=<c:out value="${s.index}"/>"><c:out value="${r.ruleType}"/></a></td>
    <td><c:out value="${r.path}"/></td><td><c:out value="${r.parameter}"/></td><td><c:out value="${r.valueTypeName}"/></td><td><c:if test="${r.enabled}">x</c:if></td>
  </tr>
</c:forEach>
</table>
<form method="get" action="newWafRule.do"><input type="hidden" name="referenceName" value="<c:out value="${policy.referenceName}"/>"/><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
