<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="requestFilterPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="requestFilterPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteRequestFilterPolicies.do">
<ul>
<c:forEach var="p" items="${requestFilterPolicyListForm.list}">
  <li><input type="checkbox" name="selected" value="<c:out value="${p.referenceId}"/>"/>
    <a href="showRequestFilterPolicy.do?name=<c:out value="${p.referenceId}"/>"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="copyRequestFilterPolicies.do" value="<fmt:message key="common.button.copy"/>"/>
<input type="submit" formaction="reloadRequestFilterPolicies.do" value="<fmt:message key="requestFilterPolicyList.reload"/>"/>
</form>
<form method="get" action="newRequestFilterPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
