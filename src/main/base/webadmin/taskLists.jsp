<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ page import="com.ralreza.server.process.task.TaskListManager, com.ralreza.web.WebUtils, java.util.Arrays" %>
<% java.util.List lists = new java.util.ArrayList(Arrays.asList(TaskListManager.getInstance().getTaskLists()));
   WebUtils.sortByProperty(lists, com.ralreza.server.process.task.TaskList.class, "displayName", true);
   pageContext.setAttribute("lists", lists); %>
<html>
<head><title><fmt:message key="taskLists.title"/></title></head>
<body>
<h1><fmt:message key="taskLists.title"/></h1>
<p><a href="showTaskListGroups.do"><fmt:message key="taskListGroups.title"/></a></p>
<table>
  <tr><th><fmt:message key="taskList.displayName"/></th><th><fmt:message key="taskList.description"/></th><th><fmt:message key="taskList.enabled"/></th></tr>
<c:forEach var="l" items="${lists}">
  <tr>
    <td><a href="showTaskList.do?referenceName=<c:out value="${l.referenceName}"/>"><c:out value="${l.displayName}"/></a></td>
    <td><c:out value="${l.description}"/></td>
    <td><c:if test="${l.enabled}">x</c:if></td>
  </tr>
</c:forEach>
</table>
<form method="post" action="newTaskList.do">
  <label><fmt:message key="taskList.displayName"/> <input type="text" name="displayName"/></label>
  <input type="submit" value="<fmt:message key="common.button.new"/>"/>
</form>
</body>
</html>
