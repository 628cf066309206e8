<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<% pageContext.setAttribute("valueTypes", com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType.values()); %>
<c:set var="f" value="${taskHeaderMapperEntryForm}"/>
<html>
<head><title><fmt:message key="taskHeaderMapperEntry.title"/></title></head>
<body>
<p><a href="showTaskList.do?referenceName=<c:out value="${f.taskListReferenceName}"/>"><c:out value="${f.taskListDisplayName}"/></a> &gt;
<a href="showHeaderMapper.do?taskListReferenceName=<c:out value="${f.taskListReferenceName}"/>&amp;taskReferenceName=<c:out value="${f.taskReferenceName}"/>"><c:out value="${f.taskDisplayName}"/></a></p>
<h1><fmt:message key="taskHeaderMapperEntry.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveHeaderMapperEntry.do">
  <input type="hidden" name="taskListReferenceName" value="<c:out value="${f.taskListReferenceName}"/>"/>
  <input type="hidden" name="taskReferenceName" value="<c:out value="${f.taskReferenceName}"/>"/>
  <table>
  <tr><td><fmt:message key="taskHeaderMapper.sourceType"/></td><td><select name="sourceType"><c:forEach var="t" items="${valueTypes}"><option <c:if test="${t == f.sourceType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <fs:error inputName="sourceType"/></td></tr>
  <tr><td><fmt:message key="taskHeaderMapper.sourceName"/></td><td><input type="text" name="sourceName" value="<c:out value="${f.sourceName}"/>"/> <fs:error inputName="sourceName"/></td></tr>
  <tr><td><fmt:message key="taskHeaderMapper.targetType"/></td><td><select name="targetType"><c:forEach var="t" items="${valueTypes}"><option <c:if test="${t == f.targetType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <fs:error inputName="targetType"/></td></tr>
  <tr><td><fmt:message key="taskHeaderMapper.targetName"/></td><td><input type="text" name="targetName" value="<c:out value="${f.targetName}"/>"/> <fs:error inputName="targetName"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
