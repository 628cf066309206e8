<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="siteMinderList.title"/></title></head>
<body>
<h1><fmt:message key="siteMinderList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="deleteSiteMinderPolicies.do">
<table>
  <tr><th></th><th><fmt:message key="siteMinderList.policyName"/></th><th><fmt:message key="siteMinderList.agentName"/></th><th><fmt:message key="siteMinderList.policyServer"/></th><th><fmt:message key="siteMinderList.enabled"/></th></tr>
<c:forEach var="p" items="${siteMinderListForm.list}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.policyName}"/>"/></td><td><a href="showSiteMinderPolicy.do?policyName=<c:out value="${p.policyName}"/>"><c:out value="${p.policyName}"/></a></td><td><c:out value="${p.agentName}"/></td><td><c:out value="${p.policyServer}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="enableSiteMinderPolicies.do" value="<fmt:message key="common.button.enable"/>"/>
<input type="submit" formaction="disableSiteMinderPolicies.do" value="<fmt:message key="common.button.disable"/>"/>
</form>
<form method="get" action="newSiteMinderPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
