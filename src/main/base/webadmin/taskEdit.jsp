<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="java.beans.PropertyDescriptor, java.util.*, org.apache.struts.action.ActionMapping, com.ralreza.web.forms.TaskForm" %>
<%
  // One page for every task editor without a page of its own: the form of the mapping, its own
  // plain fields, and the save/apply actions named after the mapping's path.
  ActionMapping mapping = (ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY);
  Object bean = "session".equals(mapping.getScope()) ? session.getAttribute(mapping.getAttribute()) : request.getAttribute(mapping.getAttribute());
  String editor = mapping.getPath().substring(1).replaceFirst("^(new|show|save|apply)", "");
  Set<String> common = new HashSet<String>();
  for (PropertyDescriptor p : java.beans.Introspector.getBeanInfo(TaskForm.class).getPropertyDescriptors()) common.add(p.getName());
  List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
  if (!(bean instanceof com.ralreza.web.forms.TaskSettingsForm)) {
    for (PropertyDescriptor p : org.apache.commons.beanutils.PropertyUtils.getPropertyDescriptors(bean)) {
      Class<?> t = p.getPropertyType();
      if (p.getReadMethod() == null || p.getWriteMethod() == null || common.contains(p.getName()) || t == null
          || !(t == String.class || t == boolean.class || t == int.class || t == long.class
          || t == org.apache.struts.upload.FormFile.class)) continue;
      Map<String, Object> f = new HashMap<String, Object>();
      f.put("name", p.getName());
      f.put("value", p.getReadMethod().invoke(bean));
      f.put("kind", t == boolean.class ? "boolean" : t == String.class || t.isPrimitive() ? "text" : "file");
      fields.add(f);
    }
  }
  pageContext.setAttribute("form", bean);
  if (bean instanceof com.ralreza.web.forms.TaskSettingsForm) pageContext.setAttribute("settingsForm", bean);
  if (bean instanceof com.ralreza.web.forms.TaskMatchForm) pageContext.setAttribute("matchForm", bean);
  pageContext.setAttribute("editor", editor);
  pageContext.setAttribute("fields", fields);
%>
<html>
<head><title><c:out value="${form.taskType}"/></title></head>
<body>
<p><a href="showTaskLists.do"><fmt:message key="taskLists.title"/></a> &gt;
<a href="showTaskList.do?referenceName=<c:out value="${form.taskListReferenceName}"/>"><c:out value="${form.taskListDisplayName}"/></a></p>
<h1><c:out value="${form.taskType}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" enctype="multipart/form-data" action="apply<c:out value="${editor}"/>.do">
  <input type="hidden" name="taskListReferenceName" value="<c:out value="${form.taskListReferenceName}"/>"/>
  <input type="hidden" name="taskReferenceName" value="<c:out value="${form.taskReferenceName}"/>"/>
  <input type="hidden" name="index" value="<c:out value="${form.index}"/>"/>
  <input type="hidden" name="new" value="<c:out value="${form.new}"/>"/>
  <table>
  <tr><td><fmt:message key="task.displayName"/></td><td><input type="text" name="taskDisplayName" value="<c:out value="${form.taskDisplayName}"/>"/> <fs:error inputName="taskDisplayName"/></td></tr>
  <c:forEach var="f" items="${fields}">
  <tr><td><c:out value="${f.name}"/></td><td>
    <c:choose>
    <c:when test="${f.kind == 'file'}"><input type="file" name="<c:out value="${f.name}"/>"/></c:when>
    <c:when test="${f.kind == 'boolean'}"><input type="checkbox" name="<c:out value="${f.name}"/>" value="true" <c:if test="${f.value}">checked</c:if>/></c:when>
    <c:otherwise><input type="text" name="<c:out value="${f.name}"/>" value="<c:out value="${f.value}"/>"/></c:otherwise>
    </c:choose> <fs:error inputName="${f.name}"/></td></tr>
  </c:forEach>
  <c:forEach var="s" items="${settingsForm.settings}">
  <c:set var="kind" value="${settingsForm.kinds[s.key]}"/>
  <tr><td><c:out value="${s.key}"/></td><td>
    <c:choose>
    <c:when test="${kind == 'boolean'}"><input type="checkbox" name="setting(<c:out value="${s.key}"/>)" value="true" <c:if test="${s.value == 'true'}">checked</c:if>/></c:when>
    <c:when test="${kind == 'textarea'}"><textarea name="setting(<c:out value="${s.key}"/>)" rows="10" cols="80"><c:out value="${s.value}"/></textarea></c:when>
    <c:when test="${kind == 'choice'}"><select name="setting(<c:out value="${s.key}"/>)"><c:forEach var="o" items="${settingsForm.choices[s.key]}"><option <c:if test="${o == s.value}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select></c:when>
    <c:otherwise><input type="text" name="setting(<c:out value="${s.key}"/>)" value="<c:out value="${s.value}"/>"/></c:otherwise>
    </c:choose></td></tr>
  </c:forEach>
  <tr><td><fmt:message key="task.onError"/></td><td>
    <label><input type="radio" name="onError" value="0" <c:if test="${form.onError == 0}">checked</c:if>/> <fmt:message key="task.onError.halt"/></label>
    <label><input type="radio" name="onError" value="1" <c:if test="${form.onError == 1}">checked</c:if>/> <fmt:message key="task.onError.continue"/></label></td></tr>
  <tr><td><fmt:message key="task.errorTemplate"/></td><td><select name="errorTemplateName"><option value=""></option><c:forEach var="n" items="${form.errorTemplateDropdown}"><option <c:if test="${n == form.errorTemplateName}">selected</c:if>><c:out value="${n}"/></option></c:forEach></select></td></tr>
  </table>
  <c:if test="${matchForm != null && !matchForm.new}">
  <h2><fmt:message key="taskMatchFilter.title"/></h2>
  <c:set var="task" value="taskListReferenceName=${matchForm.taskListReferenceName}&taskReferenceName=${matchForm.taskReferenceName}"/>
  <c:forEach var="h" items="${matchForm.headerFilters}" varStatus="s">
    <a href="showTaskMatchFilter.do?<c:out value="${task}"/>&amp;filterIndex=<c:out value="${s.index}"/>"><c:out value="${h.filterType}"/> <c:out value="${h.headerName}"/> <c:out value="${h.policyName}"/></a><br/>
  </c:forEach>
  <a href="newTaskMatchFilter.do?<c:out value="${task}"/>"><fmt:message key="common.button.new"/></a>
  </c:if>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="save<c:out value="${editor}"/>.do?referenceName=<c:out value="${form.taskListReferenceName}"/>" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
