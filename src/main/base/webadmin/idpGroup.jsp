<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="idpGroup.title"/></title></head>
<body>
<p><a href="showIdpGroupList.do"><fmt:message key="idpGroupList.title"/></a></p>
<h1><fmt:message key="idpGroup.title"/> <c:out value="${idpGroupForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose>
<c:when test="${empty idpGroupForm.referenceId}">
<form method="post" action="createIdpGroup.do">
  <label><fmt:message key="idpGroup.displayName"/> <input type="text" name="displayName" value="<c:out value="${idpGroupForm.displayName}"/>"/></label>
  <select name="idpGroupType">
    <option value="3"><fmt:message key="idpGroup.type.XML_POLICY"/></option>
    <option value="1"><fmt:message key="idpGroup.type.WSDL_POLICY"/></option>
    <option value="2"><fmt:message key="idpGroup.type.WSDL_OPERATION"/></option>
    <option value="4"><fmt:message key="idpGroup.type.HTML_POLICY"/></option>
    <option value="5"><fmt:message key="idpGroup.type.JSON_POLICY"/></option>
    <option value="6"><fmt:message key="idpGroup.type.REST_POLICY"/></option>
    <option value="7"><fmt:message key="idpGroup.type.OPENAPI_POLICY"/></option>
  </select>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</c:when>
<c:otherwise>
<p><c:out value="${idpGroupForm.idpGroupDisplayType}"/></p>
<form method="post" action="saveIdpGroup.do">
  <input type="hidden" name="referenceId" value="<c:out value="${idpGroupForm.referenceId}"/>"/>
  <label><fmt:message key="idpGroup.displayName"/> <input type="text" name="displayName" value="<c:out value="${idpGroupForm.displayName}"/>"/></label>
  <label><fmt:message key="idpGroup.description"/> <input type="text" name="description" value="<c:out value="${idpGroupForm.description}"/>"/></label>
  <table>
  <tr><th><fmt:message key="idpGroup.rule"/></th><th><fmt:message key="idpGroup.request"/></th><th><fmt:message key="idpGroup.response"/></th></tr>
  <c:forEach var="r" items="${idpGroupForm.uiIdpRules}">
  <tr><td><c:out value="${r.displayName}"/></td>
    <td><input type="checkbox" name="selectedRequestIdpRules" value="<c:out value="${r.referenceId}"/>" <c:if test="${r.selectDisabled}">disabled</c:if> <c:forEach var="s" items="${idpGroupForm.selectedRequestIdpRules}"><c:if test="${s == r.referenceId}">checked</c:if></c:forEach>/></td>
    <td><input type="checkbox" name="selectedResponseIdpRules" value="<c:out value="${r.referenceId}"/>" <c:if test="${r.selectDisabled}">disabled</c:if> <c:forEach var="s" items="${idpGroupForm.selectedResponseIdpRules}"><c:if test="${s == r.referenceId}">checked</c:if></c:forEach>/></td></tr>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applyIdpGroup.do" value="<fmt:message key="common.button.apply"/>"/>
  <c:if test="${idpGroupForm.systemDefault}"><input type="submit" formaction="resetIdpGroup.do" value="<fmt:message key="idpRule.restore"/>"/></c:if>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
