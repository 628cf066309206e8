<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.process.task.TaskListManager, com.ralreza.web.WebUtils, java.util.Arrays" %>
<% java.util.List groups = new java.util.ArrayList(Arrays.asList(TaskListManager.getInstance().getTaskListGroups()));
   WebUtils.sortByProperty(groups, com.ralreza.server.process.task.TaskListGroup.class, "displayName", true);
   pageContext.setAttribute("groups", groups); %>
<html>
<head><title><fmt:message key="taskListGroups.title"/></title></head>
<body>
<h1><fmt:message key="taskListGroups.title"/></h1>
<p><a href="showTaskLists.do"><fmt:message key="taskLists.title"/></a></p>
<fs:ifErrors messageKey="common.error.form"/>
<ul>
<c:forEach var="g" items="${groups}">
  <li><a href="showTaskListGroup.do?referenceName=<c:out value="${g.referenceName}"/>"><c:out value="${g.displayName}"/></a> <c:out value="${g.description}"/></li>
</c:forEach>
</ul>
<form method="post" action="createTaskListGroup.do">
  <label><fmt:message key="taskListGroup.displayName"/> <input type="text" name="displayName" value="<c:out value="${taskListGroupForm.displayName}"/>"/></label> <fs:error inputName="displayName"/>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</body>
</html>
