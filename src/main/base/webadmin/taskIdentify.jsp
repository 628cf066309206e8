<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="java.util.Iterator, com.ralreza.web.taglib.TreeNode, com.ralreza.web.forms.TaskIdentifyForm" %>
<%!
  // The chooser tree: a check box for each node that can be chosen, a mark for a node a condition already names.
  private static void tree(javax.servlet.jsp.JspWriter out, Iterator<TreeNode> nodes, String indent) throws java.io.IOException {
    while (nodes.hasNext()) {
      TreeNode n = nodes.next();
      out.print(indent + (n.isUseIcon() ? "* " : n.isSelectable() ? "<input type=\"checkbox\" name=\"" + n.getName() + "\" value=\"" + n.getValue() + "\"/> " : "") + n.getContents() + "<br/>\n");
      tree(out, n.children(), indent + "&nbsp;&nbsp;&nbsp;&nbsp;");
    }
  }
%>
<% TaskIdentifyForm form = (TaskIdentifyForm) request.getAttribute("taskIdentifyForm");
   pageContext.setAttribute("comparators", com.ralreza.server.process.XPathCondition.OPERATOR_NAME_LIST); %>
<c:set var="f" value="${taskIdentifyForm}"/>
<html>
<head><title><c:out value="${f.taskType}"/></title></head>
<body>
<p><a href="showTaskLists.do"><fmt:message key="taskLists.title"/></a> &gt;
<a href="showTaskList.do?referenceName=<c:out value="${f.taskListReferenceName}"/>"><c:out value="${f.taskListDisplayName}"/></a></p>
<h1><c:out value="${f.taskType}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyTaskIdentify.do">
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
  <h2><fmt:message key="taskIdentify.selectElements"/></h2>
  <p><% if (form.getNodeList() != null) tree(out, form.getNodeList().iterator(), ""); %></p>
  <h2><fmt:message key="taskIdentify.conditions"/></h2>
  <table>
  <tr><th></th><th><fmt:message key="taskIdentify.xpath"/></th><th><fmt:message key="taskIdentify.comparator"/></th><th><fmt:message key="taskIdentify.value"/></th></tr>
  <c:forEach var="e" items="${f.expressionList}" varStatus="s">
  <c:set var="comparator" value="${e.comparator}"/>
  <tr>
    <td><input type="checkbox" name="selectedExpressions" value="<c:out value="${s.index}"/>"/></td>
    <td><input type="text" name="xpath[<c:out value="${s.index}"/>]" value="<c:out value="${e.XPath}"/>"/>
      <input type="hidden" name="namespaces[<c:out value="${s.index}"/>]" value="<%= form.getNamespaces(((javax.servlet.jsp.jstl.core.LoopTagStatus) pageContext.getAttribute("s")).getIndex()) %>"/></td>
    <td><select name="comparator[<c:out value="${s.index}"/>]"><c:forEach var="o" items="${comparators}"><option <c:if test="${o == comparator}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select></td>
    <td><input type="text" name="value[<c:out value="${s.index}"/>]" value="<c:out value="${e.value}"/>"/></td>
  </tr>
  </c:forEach>
  </table>
  <c:if test="${!f.new}">
  <input type="submit" formaction="removeTaskIdentifyExpressions.do" value="<fmt:message key="common.button.remove"/>"/>
  <input type="submit" formaction="testTaskIdentify.do" value="<fmt:message key="common.button.test"/>"/>
  <h2><fmt:message key="taskMatchFilter.title"/></h2>
  <table>
  <tr><th></th><th><fmt:message key="taskMatchFilter.filterType"/></th><th><fmt:message key="taskMatchFilter.headerName"/></th><th><fmt:message key="taskIdentify.comparator"/></th><th><fmt:message key="taskIdentify.valueType"/></th><th><fmt:message key="taskIdentify.value"/></th><th><fmt:message key="common.enabled"/></th></tr>
  <c:set var="task" value="taskListReferenceName=${f.taskListReferenceName}&taskReferenceName=${f.taskReferenceName}"/>
  <c:forEach var="h" items="${f.headerFilters}" varStatus="s">
  <tr>
    <td><input type="checkbox" name="selectedFilters" value="<c:out value="${s.index}"/>"/></td>
    <td><a href="showTaskIdentifyFilter.do?<c:out value="${task}"/>&amp;filterIndex=<c:out value="${s.index}"/>"><c:out value="${h.filterType}"/></a></td><td><c:out value="${h.headerName}"/></td><td><c:out value="${h.comparator}"/></td>
    <td><c:out value="${h.valueType}"/></td><td><c:out value="${h.value}"/></td><td><c:if test="${h.enabled}">x</c:if></td>
  </tr>
  </c:forEach>
  </table>
  <a href="newTaskIdentifyFilter.do?<c:out value="${task}"/>"><fmt:message key="common.button.new"/></a>
  <input type="submit" formaction="enableTaskIdentifyFilters.do" value="<fmt:message key="common.button.enable"/>"/>
  <input type="submit" formaction="disableTaskIdentifyFilters.do" value="<fmt:message key="common.button.disable"/>"/>
  <input type="submit" formaction="deleteTaskIdentifyFilters.do" value="<fmt:message key="common.button.delete"/>"/>
  </c:if>
  <br/>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="saveTaskIdentify.do?referenceName=<c:out value="${f.taskListReferenceName}"/>" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
