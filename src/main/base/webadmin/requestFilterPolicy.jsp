<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="requestFilterPolicy.title"/></title></head>
<body>
<p><a href="showRequestFilterPolicyList.do"><fmt:message key="requestFilterPolicyList.title"/></a></p>
<h1><fmt:message key="requestFilterPolicy.title"/> <c:out value="${requestFilterPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveRequestFilterPolicy.do">
  <input type="hidden" name="name" value="<c:out value="${requestFilterPolicyForm.name}"/>"/>
  <input type="hidden" name="newPolicy" value="<c:out value="${requestFilterPolicyForm.newPolicy}"/>"/>
  <label><fmt:message key="requestFilterPolicy.displayName"/> <input type="text" name="displayName" value="<c:out value="${requestFilterPolicyForm.displayName}"/>"/></label> <fs:error inputName="displayName"/>
  <table>
  <tr><th></th><th><fmt:message key="requestFilter.filterName"/></th><th><fmt:message key="requestFilter.format"/></th><th><fmt:message key="requestFilter.description"/></th><th><fmt:message key="common.enabled"/></th></tr>
  <c:forEach var="f" items="${requestFilterPolicyForm.list}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${f.index}"/>"/><input type="hidden" name="requestFilterIndices" value="<c:out value="${f.index}"/>"/></td>
    <td><a href="showRequestFilter.do?name=<c:out value="${requestFilterPolicyForm.name}"/>&amp;index=<c:out value="${f.index}"/>"><c:out value="${f.name}"/></a></td>
    <td><c:out value="${f.format}"/></td><td><c:out value="${f.description}"/></td><td><c:if test="${f.enabled}">x</c:if></td></tr>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <c:if test="${!requestFilterPolicyForm.newPolicy}">
  <input type="submit" formaction="deleteRequestFilters.do" value="<fmt:message key="common.button.delete"/>"/>
  <input type="submit" formaction="enableRequestFilters.do" value="<fmt:message key="common.button.enable"/>"/>
  <input type="submit" formaction="disableRequestFilters.do" value="<fmt:message key="common.button.disable"/>"/>
  <c:if test="${requestFilterPolicyForm.systemDefault}"><input type="submit" formaction="restoreRequestFilters.do" value="<fmt:message key="idpRule.restore"/>"/></c:if>
  </c:if>
</form>
<c:if test="${!requestFilterPolicyForm.newPolicy}"><form method="get" action="newRequestFilter.do"><input type="hidden" name="name" value="<c:out value="${requestFilterPolicyForm.name}"/>"/><input type="submit" value="<fmt:message key="requestFilter.new"/>"/></form></c:if>
</body>
</html>
