<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="errorTemplate.title"/></title></head>
<body>
<h1><fmt:message key="errorTemplate.title"/>: <c:out value="${errorTemplateForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose><c:when test="${errorTemplateForm.newTemplate}"><c:set var="act" value="createErrorTemplate.do"/></c:when><c:otherwise><c:set var="act" value="saveErrorTemplate.do"/></c:otherwise></c:choose>
<form method="post" action="<c:out value="${act}"/>">
  <input type="hidden" name="oldName" value="<c:out value="${errorTemplateForm.oldName}"/>"/>
  <label><fmt:message key="errorTemplate.name"/> <input type="text" name="name" value="<c:out value="${errorTemplateForm.name}"/>"/></label> <fs:error inputName="name"/><br/>
  <label><fmt:message key="errorTemplate.httpErrorCode"/> <input type="text" name="httpErrorCode" value="<c:out value="${errorTemplateForm.httpErrorCode}"/>"/></label> <fs:error inputName="httpErrorCode"/><br/>
  <label><fmt:message key="errorTemplate.contentType"/> <input type="text" name="contentType" value="<c:out value="${errorTemplateForm.contentType}"/>"/></label> <fs:error inputName="contentType"/><br/>
  <label><fmt:message key="errorTemplate.defaultFormat"/><br/><textarea name="defaultFormat" rows="8" cols="80"><c:out value="${errorTemplateForm.defaultFormat}"/></textarea></label> <fs:error inputName="defaultFormat"/><br/>
  <label><fmt:message key="errorTemplate.soapFaultDetailFormat"/><br/><textarea name="soapFaultDetailFormat" rows="4" cols="80"><c:out value="${errorTemplateForm.soapFaultDetailFormat}"/></textarea></label><br/>
  <label><fmt:message key="errorTemplate.soapHeaderFaultDetailFormat"/><br/><textarea name="soapHeaderFaultDetailFormat" rows="4" cols="80"><c:out value="${errorTemplateForm.soapHeaderFaultDetailFormat}"/></textarea></label><br/>
  <label><input type="checkbox" name="suppressFaultHandling" value="true" <c:if test="${errorTemplateForm.suppressFaultHandling}">checked="checked"</c:if>/> <fmt:message key="errorTemplate.suppressFaultHandling"/></label>
  <label><input type="checkbox" name="useRequestFilter" value="true" <c:if test="${errorTemplateForm.useRequestFilter}">checked="checked"</c:if>/> <fmt:message key="errorTemplate.useRequestFilter"/></label><br/>
  <label><fmt:message key="errorTemplate.processType"/> <select name="processType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == errorTemplateForm.processType}">selected="selected"</c:if>><c:out value="${t}"/></option></c:forEach></select></label>
  <label><fmt:message key="errorTemplate.process"/> <select name="process"><option value=""></option><c:forEach var="g" items="${errorTemplateForm.taskListGroupDropdown}"><option value="<c:out value="${g.first}"/>" <c:if test="${g.first == errorTemplateForm.process}">selected="selected"</c:if>><c:out value="${g.second}"/></option></c:forEach></select></label><br/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
