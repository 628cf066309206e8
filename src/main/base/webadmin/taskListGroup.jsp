<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="taskListGroup.title"/></title>
<script type="text/javascript">
// The group's lists in the order of their positions, as the action reads them.
function collect(form) {
  var rows = [], boxes = form.querySelectorAll("tr.list");
  for (var i = 0; i < boxes.length; i++) {
    var r = boxes[i];
    if (r.querySelector(".remove").checked) continue;
    rows.push({position: parseFloat(r.querySelector(".position").value), referenceName: r.getAttribute("data-ref"),
      isEnabled: String(r.querySelector(".enabled").checked)});
  }
  if (form.itemToAdd.value) rows.push({position: 1e9, referenceName: form.itemToAdd.value, isEnabled: "true"});
  rows.sort(function(a, b) { return a.position - b.position; });
  var group = [{taskListGroupSize: String(rows.length)}];
  for (var j = 0; j < rows.length; j++) {
    group.push({referenceName: rows[j].referenceName, isEnabled: rows[j].isEnabled, id: String(j + 1), parentId: "0"});
  }
  form.taskListTreeJSON.value = JSON.stringify({group: JSON.stringify(group)});
  return true;
}
</script>
</head>
<body>
<p><a href="showTaskListGroups.do"><fmt:message key="taskListGroups.title"/></a></p>
<h1><fmt:message key="taskListGroup.title"/> <c:out value="${taskListGroupForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyTaskListGroup.do" onsubmit="return collect(this)">
  <input type="hidden" name="referenceName" value="<c:out value="${taskListGroupForm.referenceName}"/>"/>
  <input type="hidden" name="taskListTreeJSON"/>
  <table>
  <tr><td><fmt:message key="taskListGroup.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${taskListGroupForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="taskListGroup.description"/></td><td><input type="text" name="description" value="<c:out value="${taskListGroupForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="taskListGroup.labels"/></td><td><input type="text" name="labels" value="<c:out value="${taskListGroupForm.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><fmt:message key="taskListGroup.processAll"/></td><td><input type="checkbox" name="processAll" value="true" <c:if test="${taskListGroupForm.processAll}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="taskListGroup.locked"/></td><td><input type="checkbox" name="locked" value="true" <c:if test="${taskListGroupForm.locked}">checked</c:if>/></td></tr>
  </table>
  <h2><fmt:message key="taskListGroup.taskLists"/></h2>
  <table>
  <tr><th><fmt:message key="taskListGroup.position"/></th><th><fmt:message key="taskList.displayName"/></th><th><fmt:message key="taskList.enabled"/></th><th><fmt:message key="common.button.delete"/></th></tr>
  <c:forEach var="l" items="${taskListGroupForm.taskLists}" varStatus="status">
  <tr class="list" data-ref="<c:out value="${l.referenceName}"/>">
    <td><input class="position" type="text" size="3" value="<c:out value="${status.index + 1}"/>"/></td>
    <td><a href="showTaskList.do?referenceName=<c:out value="${l.referenceName}"/>"><c:out value="${l.name}"/></a>
      (<a href="showTaskListDetails.do?referenceName=<c:out value="${l.referenceName}"/>"><fmt:message key="taskList.tasks"/></a>)</td>
    <td><input class="enabled" type="checkbox" <c:if test="${l.enabled}">checked</c:if>/></td>
    <td><input class="remove" type="checkbox"/></td>
  </tr>
  </c:forEach>
  </table>
  <label><fmt:message key="taskListGroup.add"/> <select name="itemToAdd"><option value=""></option><c:forEach var="p" items="${taskListGroupForm.allowedItems}"><option value="<c:out value="${p.first}"/>"><c:out value="${p.second}"/></option></c:forEach></select></label>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
</form>
</body>
</html>
