<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="syslogList.title"/></title></head>
<body>
<h1><fmt:message key="syslogList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteSyslog.do">
<table>
  <tr><th></th><th><fmt:message key="syslog.policyName"/></th><th><fmt:message key="syslogList.enabled"/></th></tr>
<c:forEach var="s" items="${syslogListForm.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${s.policyName}"/>"/></td>
    <td><a href="showSyslogDestination.do?oldPolicyName=<c:out value="${s.policyName}"/>"><c:out value="${s.policyName}"/></a></td>
    <td><c:if test="${s.enabled}">x</c:if></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" value="<fmt:message key="syslogList.enable"/>" onclick="this.form.action='enableSyslog.do'"/>
<input type="submit" value="<fmt:message key="syslogList.disable"/>" onclick="this.form.action='disableSyslog.do'"/>
</form>
<p><a href="newSyslogDestination.do"><fmt:message key="syslogList.new"/></a></p>
</body>
</html>
