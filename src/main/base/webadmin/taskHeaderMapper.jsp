<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${taskHeaderMapperForm}"/>
<html>
<head><title><c:out value="${f.taskType}"/></title></head>
<body>
<p><a href="showTaskLists.do"><fmt:message key="taskLists.title"/></a> &gt;
<a href="showTaskList.do?referenceName=<c:out value="${f.taskListReferenceName}"/>"><c:out value="${f.taskListDisplayName}"/></a></p>
<h1><c:out value="${f.taskType}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyHeaderMapper.do">
  <input type="hidden" name="taskListReferenceName" value="<c:out value="${f.taskListReferenceName}"/>"/>
  <input type="hidden" name="taskReferenceName" value="<c:out value="${f.taskReferenceName}"/>"/>
  <input type="hidden" name="index" value="<c:out value="${f.index}"/>"/>
  <input type="hidden" name="new" value="<c:out value="${f.new}"/>"/>
  <table>
  <tr><td><fmt:message key="task.displayName"/></td><td><input type="text" name="taskDisplayName" value="<c:out value="${f.taskDisplayName}"/>"/> <fs:error inputName="taskDisplayName"/></td></tr>
  <tr><td><fmt:message key="task.onError"/></td><td>
    <label><input type="radio" name="onError" value="0" <c:if test="${f.onError == 0}">checked</c:if>/> <fmt:message key="task.onError.halt"/></label>
    <label><input type="radio" name="onError" value="1" <c:if test="${f.onError == 1}">checked</c:if>/> <fmt:message key="task.onError.continue"/></label></td></tr>
  <tr><td><fmt:message key="task.errorTemplate"/></td><td><select name="errorTemplateName"><option value=""></option><c:forEach var="n" items="${f.errorTemplateDropdown}"><option <c:if test="${n == f.errorTemplateName}">selected</c:if>><c:out value="${n}"/></option></c:forEach></select></td></tr>
  </table>
  <h2><fmt:message key="taskHeaderMapper.entries"/></h2>
  <table>
  <tr><th></th><th><fmt:message key="taskHeaderMapper.sourceType"/></th><th><fmt:message key="taskHeaderMapper.sourceName"/></th><th><fmt:message key="taskHeaderMapper.targetType"/></th><th><fmt:message key="taskHeaderMapper.targetName"/></th><th><fmt:message key="common.enabled"/></th><th></th></tr>
  <c:forEach var="h" items="${f.headers}" varStatus="s">
  <tr>
    <td><input type="checkbox" name="selectedHeaders" value="<c:out value="${s.index}"/>"/></td>
    <td><c:out value="${h.sourceType}"/></td><td><c:out value="${h.sourceName}"/></td>
    <td><c:out value="${h.targetType}"/></td><td><c:out value="${h.targetName}"/></td>
    <td><c:if test="${h.enabled}">x</c:if></td>
    <td><c:if test="${h.displayUpArrow}"><button type="submit" formaction="moveHeaderMapperEntry.do?headerIndex=<c:out value="${s.index}"/>&amp;direction=up">&uarr;</button></c:if>
      <c:if test="${h.displayDownArrow}"><button type="submit" formaction="moveHeaderMapperEntry.do?headerIndex=<c:out value="${s.index}"/>&amp;direction=down">&darr;</button></c:if></td>
  </tr>
  </c:forEach>
  </table>
  <input type="submit" formaction="newHeaderMapperEntry.do" value="<fmt:message key="common.button.new"/>"/>
  <c:if test="${!f.new}">
  <input type="submit" formaction="enableHeaderMapperEntries.do" value="<fmt:message key="common.button.enable"/>"/>
  <input type="submit" formaction="disableHeaderMapperEntries.do" value="<fmt:message key="common.button.disable"/>"/>
  <input type="submit" formaction="deleteHeaderMapperEntries.do" value="<fmt:message key="common.button.delete"/>"/>
  </c:if>
  <br/>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="saveHeaderMapper.do?referenceName=<c:out value="${f.taskListReferenceName}"/>" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
