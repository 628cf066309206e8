<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="requestFilter.title"/></title></head>
<body>
<p><a href="showRequestFilterPolicy.do?name=<c:out value="${requestFilterForm.name}"/>"><c:out value="${requestFilterForm.name}"/></a></p>
<h1><fmt:message key="requestFilter.title"/> <c:out value="${requestFilterForm.filterName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveRequestFilter.do">
  <input type="hidden" name="name" value="<c:out value="${requestFilterForm.name}"/>"/>
  <input type="hidden" name="index" value="<c:out value="${requestFilterForm.index}"/>"/>
  <input type="hidden" name="newFilter" value="<c:out value="${requestFilterForm.newFilter}"/>"/>
  <table>
  <tr><td><fmt:message key="requestFilter.filterName"/></td><td><input type="text" name="filterName" value="<c:out value="${requestFilterForm.filterName}"/>"/> <fs:error inputName="filterName"/></td></tr>
  <tr><td><fmt:message key="requestFilter.description"/></td><td><input type="text" name="description" value="<c:out value="${requestFilterForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="requestFilter.format"/></td><td><select name="format"><option value="0" <c:if test="${requestFilterForm.format == 0}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_SIMPLE"/></option><option value="1" <c:if test="${requestFilterForm.format == 1}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_FORM"/></option><option value="2" <c:if test="${requestFilterForm.format == 2}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_SWA"/></option><option value="3" <c:if test="${requestFilterForm.format == 3}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_DIME"/></option><option value="4" <c:if test="${requestFilterForm.format == 4}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_FORM_DATA"/></option><option value="5" <c:if test="${requestFilterForm.format == 5}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_STREAMING"/></option><option value="6" <c:if test="${requestFilterForm.format == 6}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_REST"/></option><option value="7" <c:if test="${requestFilterForm.format == 7}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_MTOM"/></option><option value="8" <c:if test="${requestFilterForm.format == 8}">selected</c:if>><fmt:message key="REQUEST_HANDLER_TYPE_RAW"/></option></select></td></tr>
  <tr><td><fmt:message key="requestFilter.automatic"/></td><td><input type="checkbox" name="automatic" value="true" <c:if test="${requestFilterForm.automatic}">checked</c:if>/>
    <fmt:message key="requestFilter.methods"/> <input type="text" name="selectedMethods" value=""/> <fmt:message key="requestFilter.contentTypes"/> <input type="text" name="selectedContentTypes" value=""/></td></tr>
  <tr><td><fmt:message key="requestFilter.expression"/></td><td><input type="text" name="expression" size="60" value="<c:out value="${requestFilterForm.expression}"/>"/> <fs:error inputName="expression"/></td></tr>
  <tr><td><fmt:message key="requestFilter.parameter"/></td><td><input type="text" name="parameter" value="<c:out value="${requestFilterForm.parameter}"/>"/> <fs:error inputName="parameter"/>
    <input type="checkbox" name="mapToAttributes" value="true" <c:if test="${requestFilterForm.mapToAttributes}">checked</c:if>/> <fmt:message key="requestFilter.mapToAttributes"/></td></tr>
  <tr><td><fmt:message key="requestFilter.contentEncoding"/></td><td><input type="text" name="contentEncoding" value="<c:out value="${requestFilterForm.contentEncoding}"/>"/></td></tr>
  <tr><td><fmt:message key="requestFilter.clientContentEncoding"/></td><td><input type="text" name="clientContentEncoding" value="<c:out value="${requestFilterForm.clientContentEncoding}"/>"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applyRequestFilter.do" value="<fmt:message key="common.button.apply"/>"/>
</form>
</body>
</html>
