<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlAggregateAddForm}"/>
<html>
<head><title><fmt:message key="wsdlAggregateAdd.title"/></title></head>
<body>
<p><a href="showWsdlAggregate.do?id=<c:out value="${f.id}"/>"><fmt:message key="wsdlAggregate.title"/></a></p>
<h1><fmt:message key="wsdlAggregateAdd.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="importWsdlAggregateWsdl.do" enctype="multipart/form-data">
  <input type="hidden" name="id" value="<c:out value="${f.id}"/>"/>
  <input type="hidden" name="upgrade" value="<c:out value="${f.upgrade}"/>"/>
  <input type="hidden" name="more" value="<c:out value="${f.more}"/>"/>
  <table>
  <tr><td><fmt:message key="wsdlAggregateAdd.wsdlName"/></td><td><c:choose><c:when test="${f.upgrade || f.more}"><c:out value="${f.wsdlName}"/><input type="hidden" name="wsdlName" value="<c:out value="${f.wsdlName}"/>"/></c:when>
    <c:otherwise><input type="text" name="wsdlName" value="<c:out value="${f.wsdlName}"/>"/></c:otherwise></c:choose> <fs:error inputName="wsdlName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><input type="text" name="wsdlDescription" value="<c:out value="${f.wsdlDescription}"/>"/></td></tr>
  <c:if test="${!empty f.nextFile}"><tr><td><fmt:message key="wsdlAggregateAdd.nextFile"/></td><td><c:out value="${f.nextFile}"/></td></tr></c:if>
  <tr><td><label><input type="radio" name="wsdlSource" value="file" <c:if test="${f.wsdlSource != 'url' && f.wsdlSource != 'zip'}">checked</c:if>/> <fmt:message key="newWsdlPolicy.file"/></label></td>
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
  </table>
  <input type="submit" value="<fmt:message key="common.button.finish"/>"/>
</form>
</body>
</html>
