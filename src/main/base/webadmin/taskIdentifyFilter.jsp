<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<% pageContext.setAttribute("filterTypes", com.ralreza.web.forms.TaskIdentifyFilterForm.FILTER_TYPE_DROPDOWN);
   pageContext.setAttribute("comparators", com.ralreza.server.process.task.IdentifyHeaderCondition.Comparator.values()); %>
<c:set var="f" value="${taskIdentifyFilterForm}"/>
<html>
<head><title><fmt:message key="taskMatchFilter.title"/></title></head>
<body>
<p><a href="showTaskList.do?referenceName=<c:out value="${f.taskListReferenceName}"/>"><c:out value="${f.taskListDisplayName}"/></a> &gt;
<a href="showTaskIdentify.do?taskListReferenceName=<c:out value="${f.taskListReferenceName}"/>&amp;taskReferenceName=<c:out value="${f.taskReferenceName}"/>"><c:out value="${f.taskDisplayName}"/></a></p>
<h1><fmt:message key="taskMatchFilter.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveTaskIdentifyFilter.do">
  <input type="hidden" name="taskListReferenceName" value="<c:out value="${f.taskListReferenceName}"/>"/>
  <input type="hidden" name="taskReferenceName" value="<c:out value="${f.taskReferenceName}"/>"/>
  <input type="hidden" name="filterIndex" value="<c:out value="${f.filterIndex}"/>"/>
  <input type="hidden" name="newFilter" value="<c:out value="${f.newFilter}"/>"/>
  <table>
  <tr><td><fmt:message key="taskMatchFilter.filterType"/></td><td><select name="filterType"><c:forEach var="t" items="${filterTypes}"><option <c:if test="${t == f.filterType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <fs:error inputName="filterType"/></td></tr>
  <tr><td><fmt:message key="taskMatchFilter.headerName"/></td><td><input type="text" name="headerName" value="<c:out value="${f.headerName}"/>"/> <fs:error inputName="headerName"/></td></tr>
  <tr><td><fmt:message key="taskIdentify.comparator"/></td><td><select name="comparator"><c:forEach var="o" items="${comparators}"><option <c:if test="${o == f.comparator}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="comparator"/></td></tr>
  <tr><td><fmt:message key="taskIdentify.valueType"/></td><td><select name="valueType"><c:forEach var="t" items="${filterTypes}"><option <c:if test="${t == f.valueType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select> <fs:error inputName="valueType"/></td></tr>
  <tr><td><fmt:message key="taskIdentify.value"/></td><td><input type="text" name="value" value="<c:out value="${f.value}"/>"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${f.enabled}">checked</c:if>/> <fmt:message key="common.enabled"/></label></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
