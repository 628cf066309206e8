<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlPolicyNewForm}"/>
<html>
<head><title><fmt:message key="newWsdlPolicy.title"/></title></head>
<body>
<p><a href="showWsdlPolicyList.do"><fmt:message key="wsdlPolicyList.title"/></a></p>
<h1><fmt:message key="newWsdlPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="importWsdlPolicy.do" enctype="multipart/form-data">
  <input type="hidden" name="upgrade" value="<c:out value="${f.upgrade}"/>"/>
  <input type="hidden" name="more" value="<c:out value="${f.more}"/>"/>
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPolicy.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${f.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.labels"/></td><td><input type="text" name="labels" value="<c:out value="${f.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  <tr><td><label><input type="radio" name="wsdlSource" value="file" <c:if test="${f.wsdlSource != 'url' && f.wsdlSource != 'zip' && f.wsdlSource != 'aggregate'}">checked</c:if>/> <fmt:message key="newWsdlPolicy.file"/></label></td>
    <td><input type="file" name="file"/> <fs:error inputName="file"/></td></tr>
  <tr><td><label><input type="radio" name="wsdlSource" value="url" <c:if test="${f.wsdlSource == 'url'}">checked</c:if>/> <fmt:message key="newWsdlPolicy.url"/></label></td>
    <td><input type="text" name="url" value="<c:out value="${f.url}"/>"/> <fs:error inputName="url"/>
    <label><input type="checkbox" name="autoLoad" value="true"/> <fmt:message key="newWsdlPolicy.autoLoad"/></label>
    <fmt:message key="newWsdlPolicy.baUser"/> <input type="text" name="baUser" value="<c:out value="${f.baUser}"/>"/>
    <fmt:message key="newWsdlPolicy.baPass"/> <input type="password" name="baPass"/></td></tr>
  <c:if test="${!empty f.zipEntryNames}">
  <tr><td><label><input type="radio" name="wsdlSource" value="zip" <c:if test="${f.wsdlSource == 'zip'}">checked</c:if>/> <fmt:message key="newWsdlPolicy.zip"/></label></td>
    <td><select name="zipEntryName"><c:forEach var="z" items="${f.zipEntryNames}"><option><c:out value="${z}"/></option></c:forEach></select></td></tr>
  </c:if>
  <c:if test="${!empty f.wsdlAggregateDropdown}">
  <tr><td><label><input type="radio" name="wsdlSource" value="aggregate" <c:if test="${f.wsdlSource == 'aggregate'}">checked</c:if>/> <fmt:message key="newWsdlPolicy.aggregate"/></label></td>
    <td><select name="wsdlAggregateId"><c:forEach var="a" items="${f.wsdlAggregateDropdown}"><option value="<c:out value="${a.first}"/>" <c:if test="${a.first == f.wsdlAggregateId}">selected</c:if>><c:out value="${a.second}"/></option></c:forEach></select></td></tr>
  </c:if>
  </table>
  <input type="submit" value="<fmt:message key="common.button.finish"/>"/>
</form>
</body>
</html>
