<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<% com.ralreza.web.forms.TaskForm menu = new com.ralreza.web.forms.TaskForm();
   pageContext.setAttribute("taskMenuGroups", java.util.Arrays.asList(menu.getConditionalIdentification(),
      menu.getUserIdentityAndAccessControl(), menu.getCredentialGeneration(), menu.getMediationAndTransformation(),
      menu.getFlowControl(), menu.getValidationAndConformance(), menu.getSecurityProcessing(),
      menu.getAttributeMapping(), menu.getLoggingAndArchiving())); %>
<html>
<head><title><fmt:message key="taskList.title"/></title></head>
<body>
<p><a href="showTaskLists.do"><fmt:message key="taskLists.title"/></a></p>
<h1><fmt:message key="taskList.title"/> <c:out value="${taskListForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveTaskList.do">
  <input type="hidden" name="referenceName" value="<c:out value="${taskListForm.referenceName}"/>"/>
  <input type="hidden" name="sourcePolicyType" value="<c:out value="${taskListForm.sourcePolicyType}"/>"/>
  <input type="hidden" name="sourceReferenceName" value="<c:out value="${taskListForm.sourceReferenceName}"/>"/>
  <table>
  <tr><td><fmt:message key="taskList.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${taskListForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="taskList.description"/></td><td><input type="text" name="description" value="<c:out value="${taskListForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="taskList.labels"/></td><td><input type="text" name="labels" value="<c:out value="${taskListForm.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><fmt:message key="taskList.sampleDocument"/></td><td><select name="sampleDocument"><c:forEach var="d" items="${taskListForm.documentsDropdown}"><option value="<c:out value="${d.first}"/>" <c:if test="${d.first == taskListForm.sampleDocument}">selected</c:if>><c:out value="${d.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="taskList.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${taskListForm.enabled}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="taskList.asynchronous"/></td><td><input type="checkbox" name="asynchronous" value="true" <c:if test="${taskListForm.asynchronous}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="taskList.locked"/></td><td><input type="checkbox" name="locked" value="true" <c:if test="${taskListForm.locked}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<c:if test="${!taskListForm.new}">
<h2><fmt:message key="taskList.tasks"/> (<c:out value="${taskListForm.numTasks}"/>)</h2>
<form method="post" action="enableTasks.do">
  <input type="hidden" name="referenceName" value="<c:out value="${taskListForm.referenceName}"/>"/>
  <table>
  <tr><th></th><th>#</th><th><fmt:message key="taskList.taskName"/></th><th><fmt:message key="taskList.taskType"/></th><th><fmt:message key="taskList.enabled"/></th><th><fmt:message key="taskList.locked"/></th></tr>
  <c:forEach var="t" items="${taskListForm.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${t.referenceName}"/>"/></td>
    <td><c:out value="${t.index + 1}"/></td>
    <td><a href="<c:out value="${t.action}"/>?taskListReferenceName=<c:out value="${taskListForm.referenceName}"/>&index=<c:out value="${t.index}"/>"><c:out value="${t.name}"/></a></td>
    <td><c:out value="${t.type}"/></td>
    <td><c:if test="${t.enabled}">x</c:if></td>
    <td><c:if test="${t.locked}">x</c:if></td>
  </tr>
  </c:forEach>
  </table>
  <input type="submit" formaction="enableTasks.do" value="<fmt:message key="common.button.enable"/>"/>
  <input type="submit" formaction="disableTasks.do" value="<fmt:message key="common.button.disable"/>"/>
  <input type="submit" formaction="lockTasks.do" value="<fmt:message key="taskList.lock"/>"/>
  <input type="submit" formaction="unlockTasks.do" value="<fmt:message key="taskList.unlock"/>"/>
  <input type="submit" formaction="deleteTasks.do" value="<fmt:message key="common.button.delete"/>"/>
</form>
<h2><fmt:message key="taskList.newTask"/></h2>
<ul>
<c:forEach var="group" items="${taskMenuGroups}">
  <c:forEach var="n" items="${group}">
  <li><c:choose><c:when test="${n.licensed}"><a href="<c:out value="${n.action}"/>?taskListReferenceName=<c:out value="${taskListForm.referenceName}"/>&new=true&index=<c:out value="${taskListForm.numTasks}"/>"><fmt:message key="${n.key}"/></a></c:when><c:otherwise><fmt:message key="${n.key}"/></c:otherwise></c:choose></li>
  </c:forEach>
</c:forEach>
</ul>
<h2><fmt:message key="taskList.run"/></h2>
<c:if test="${taskListForm.needsCredentials >= 0}"><p><fmt:message key="taskList.needsCredentials"/></p></c:if>
<form method="post" action="taskListCredentials.do">
  <input type="hidden" name="referenceName" value="<c:out value="${taskListForm.referenceName}"/>"/>
  <input type="hidden" name="nextAction" value="check"/>
  <table>
  <tr><td><fmt:message key="taskList.user"/></td><td><input type="text" name="user"/></td></tr>
  <tr><td><fmt:message key="taskList.password"/></td><td><input type="password" name="password"/></td></tr>
  <tr><td><fmt:message key="taskList.resource"/></td><td><input type="text" name="resource" value="<c:out value="${taskListForm.resource}"/>"/></td></tr>
  <tr><td><fmt:message key="taskList.certificate"/></td><td><select name="certificate"><option value=""></option><c:forEach var="n" items="${taskListForm.certificateDropdown}"><option <c:if test="${n == taskListForm.certificate}">selected</c:if>><c:out value="${n}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="taskList.samplePolicy"/></td><td><select name="samplePolicy"><c:forEach var="p" items="${taskListForm.policyDropdown}"><option value="<c:out value="${p.second}"/>" <c:if test="${p.second == taskListForm.samplePolicy}">selected</c:if>><c:out value="${p.first}"/></option></c:forEach></select> <fs:error inputName="samplePolicy"/></td></tr>
  <tr><td><fmt:message key="taskList.disableValidation"/></td><td><input type="checkbox" name="disableValidation" value="true" <c:if test="${taskListForm.disableValidation}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="taskList.check"/>"/>
</form>
<c:if test="${taskListForm.runTaskList}"><p><a href="runTaskList.do?referenceName=<c:out value="${taskListForm.referenceName}"/>"><fmt:message key="taskList.result"/></a></p></c:if>
</c:if>
</body>
</html>
