<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><c:choose><c:when test="${apiPolicyForm.portal}"><fmt:message key="portalApi.title"/></c:when><c:otherwise><fmt:message key="restApi.title"/></c:otherwise></c:choose></title></head>
<body>
<h1><c:choose><c:when test="${apiPolicyForm.portal}"><fmt:message key="portalApi.title"/></c:when><c:otherwise><fmt:message key="restApi.title"/></c:otherwise></c:choose></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="<c:choose><c:when test="${apiPolicyForm.portal}">savePortalApi.do</c:when><c:otherwise>saveRestApi.do</c:otherwise></c:choose>">
  <table>
  <tr><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${apiPolicyForm.enabled}">checked</c:if>/> <fmt:message key="apiPolicy.enabled"/></label></td><td></td></tr>
  <tr><td><fmt:message key="apiPolicy.listenerPolicy"/></td><td><select name="listenerPolicy"><option value=""></option><c:forEach var="p" items="${apiPolicyForm.listenerDropdown}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == apiPolicyForm.listenerPolicy}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="apiPolicy.domainPolicy"/></td><td><select name="domainPolicy"><c:forEach var="p" items="${apiPolicyForm.domainDropdown}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == apiPolicyForm.domainPolicy}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select></td></tr>
  <c:if test="${apiPolicyForm.portal}">
  <tr><td><fmt:message key="apiPolicy.databasePolicyName"/></td><td><select name="databasePolicyName"><option value=""></option><c:forEach var="p" items="${apiPolicyForm.databaseDropdown}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == apiPolicyForm.databasePolicyName}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="apiPolicy.aclPolicyName"/></td><td><select name="aclPolicyName"><option value=""></option><c:forEach var="p" items="${apiPolicyForm.aclDropdown}"><option value="<c:out value="${p.first}"/>" <c:if test="${p.first == apiPolicyForm.aclPolicyName}">selected</c:if>><c:out value="${p.second}"/></option></c:forEach></select></td></tr>
  </c:if>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
