<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsiDisableListForm}"/>
<html>
<head><title><fmt:message key="wsiDisable.title"/></title></head>
<body>
<c:choose>
<c:when test="${f.message}">
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/></a></p>
<h1><fmt:message key="wsiDisable.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:if test="${disableDone}"><p><fmt:message key="wsiDisable.saved"/></p></c:if>
<form method="post" action="saveWsiDisable.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
</c:when>
<c:otherwise>
<p><a href="showWsdlPolicyList.do"><fmt:message key="wsdlPolicyList.title"/></a></p>
<h1><fmt:message key="wsiDisable.wsdlTitle"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveWsiDisableWsdl.do">
  <label><input type="checkbox" name="version11" value="true" <c:if test="${f.version11}">checked</c:if>/> <fmt:message key="wsiDisable.version11"/></label>
</c:otherwise>
</c:choose>
  <table>
  <tr><th><fmt:message key="common.enabled"/></th><th><fmt:message key="wsiDisable.assertion"/></th></tr>
  <c:forEach var="a" items="${f.list}">
    <c:set var="on" value="false"/>
    <c:forEach var="s" items="${f.selected}"><c:if test="${s == a}"><c:set var="on" value="true"/></c:if></c:forEach>
    <tr><td><input type="checkbox" name="selected" value="<c:out value="${a}"/>" <c:if test="${on}">checked</c:if>/></td><td><c:out value="${a}"/></td></tr>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
