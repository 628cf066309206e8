<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="dataSourcesList.title"/></title></head>
<body>
<h1><fmt:message key="dataSourcesList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteDataSources.do">
<table>
  <tr><th></th><th><fmt:message key="dataSource.displayName"/></th><th><fmt:message key="dataSource.server"/></th><th><fmt:message key="dataSource.database"/></th><th><fmt:message key="common.enabled"/></th></tr>
<c:forEach var="d" items="${dataSourcesListForm.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${d.referenceName}"/>"/></td>
    <td><a href="showDataSource.do?referenceName=<c:out value="${d.referenceName}"/>"><c:out value="${d.displayName}"/></a></td>
    <td><c:out value="${d.address}"/></td>
    <td><c:out value="${d.database}"/></td>
    <td><c:if test="${d.enabled}">x</c:if></td>
  </tr>
</c:forEach>
</table>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="enableDataSources.do" value="<fmt:message key="common.button.enable"/>"/>
<input type="submit" formaction="disableDataSources.do" value="<fmt:message key="common.button.disable"/>"/>
<input type="submit" formaction="clearDataSourceQueue.do" value="<fmt:message key="dataSourcesList.clearQueue"/>"/>
</form>
<form method="get" action="newDataSource.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
