<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="soapAuthList.title"/></title></head>
<body>
<h1><fmt:message key="soapAuthList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="deleteSoapAuthPolicies.do">
<table>
  <tr><th></th><th><fmt:message key="soapAuthList.displayName"/></th><th><fmt:message key="soapAuthList.remotePolicyName"/></th><th><fmt:message key="soapAuthList.remotePath"/></th><th><fmt:message key="soapAuthList.enabled"/></th></tr>
<c:forEach var="p" items="${soapAuthListForm.list}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${p.referenceName}"/>"/></td><td><a href="showSoapAuthPolicy.do?referenceName=<c:out value="${p.referenceName}"/>"><c:out value="${p.displayName}"/></a></td><td><c:out value="${p.remotePolicyName}"/></td><td><c:out value="${p.remotePath}"/></td><td><c:if test="${p.enabled}">x</c:if></td></tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="enableSoapAuthPolicies.do" value="<fmt:message key="common.button.enable"/>"/>
<input type="submit" formaction="disableSoapAuthPolicies.do" value="<fmt:message key="common.button.disable"/>"/>
</form>
<form method="get" action="newSoapAuthPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
