<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="log.title"/></title></head>
<body>
<h1><fmt:message key="log.title"/> <c:out value="${logForm.logDate}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showLog.do">
  <label><fmt:message key="log.fileName"/> <input type="text" name="fileName" value="<c:out value="${param.fileName}"/>"/></label>
  <label><fmt:message key="log.search"/> <input type="text" name="search" value="<c:out value="${logForm.search}"/>"/></label>
  <label><fmt:message key="log.logLevel"/> <select name="logLevel"><c:forTokens var="v" items="ALL,FINEST,FINER,FINE,CONFIG,INFO,WARNING,SEVERE" delims=","><option value="<c:out value="${v}"/>" <c:if test="${v == logForm.logLevel}">selected</c:if>><c:out value="${v}"/></option></c:forTokens></select></label>
  <label><fmt:message key="log.startTime"/> <input type="text" name="startTime" size="12" value="<c:out value="${logForm.startTime}"/>"/></label> <fs:error inputName="startTime"/>
  <label><fmt:message key="log.endTime"/> <input type="text" name="endTime" size="12" value="<c:out value="${logForm.endTime}"/>"/></label>
  <label><fmt:message key="log.policy"/> <select name="policy"><option value=""></option><c:forEach var="p" items="${logForm.policies}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == logForm.policy}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select></label>
  <label><input type="checkbox" name="local" value="true" <c:if test="${logForm.local}">checked</c:if>/> <fmt:message key="log.local"/></label>
  <input type="submit" value="<fmt:message key="log.show"/>"/>
</form>
<form method="post" action="saveMultipleLogs.do">
<input type="hidden" name="fileName" value="<c:out value="${param.fileName}"/>"/>
<input type="hidden" name="local" value="<c:out value="${logForm.local}"/>"/>
<table>
  <tr><th></th><th><fmt:message key="log.date"/></th><th><fmt:message key="log.level"/></th><th><fmt:message key="log.session"/></th><th><fmt:message key="log.code"/></th><th><fmt:message key="log.message"/></th></tr>
<c:forEach var="r" items="${logForm.paginatedList.list}">
  <tr>
    <td><input type="checkbox" name="selectedTransactions" value="<c:out value="${r.session}"/>"/></td>
    <td><c:out value="${r.date}"/></td><td><c:out value="${r.level}"/></td><td><c:out value="${r.session}"/></td>
    <td><c:out value="${r.messageCode}"/></td><td><c:out value="${r.message}"/></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="log.saveSelected"/>"/>
</form>
<p>
<a href="downloadLog.do?local=<c:out value="${logForm.local}"/>&fileName=<c:out value="${param.fileName}"/>"><fmt:message key="log.download"/></a>
<a href="downloadLog.do?compress=true&local=<c:out value="${logForm.local}"/>&fileName=<c:out value="${param.fileName}"/>"><fmt:message key="log.downloadCompressed"/></a>
</p>
<c:if test="${!logForm.audit}">
<form method="post" action="resetLog.do?fileName=<c:out value="${param.fileName}"/>"><input type="hidden" name="local" value="<c:out value="${logForm.local}"/>"/><input type="submit" value="<fmt:message key="log.reset"/>"/></form>
</c:if>
</body>
</html>
