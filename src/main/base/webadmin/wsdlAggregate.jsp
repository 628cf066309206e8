<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlAggregateForm}"/>
<html>
<head><title><fmt:message key="wsdlAggregate.title"/></title></head>
<body>
<p><a href="showWsdlAggregateList.do"><fmt:message key="wsdlAggregateList.title"/></a></p>
<h1><fmt:message key="wsdlAggregate.title"/> <c:out value="${f.aggregateName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveWsdlAggregate.do">
  <input type="hidden" name="id" value="<c:out value="${f.id}"/>"/>
  <input type="hidden" name="newPolicy" value="<c:out value="${f.newPolicy}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPolicy.policyName"/></td><td><c:choose><c:when test="${f.newPolicy}"><input type="text" name="aggregateDisplayName" value="<c:out value="${f.aggregateDisplayName}"/>"/></c:when>
    <c:otherwise><c:out value="${f.aggregateDisplayName}"/><input type="hidden" name="aggregateDisplayName" value="<c:out value="${f.aggregateDisplayName}"/>"/></c:otherwise></c:choose> <fs:error inputName="aggregateDisplayName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  </table>
  <c:if test="${!f.newPolicy}">
  <h2><fmt:message key="wsdlAggregate.wsdls"/></h2>
  <table>
  <c:forEach var="w" items="${f.list}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${w.name}"/>"/></td><td><a href="showWsdlAggregateWsdlDetails.do?aggregateId=<c:out value="${f.id}"/>&amp;wsdlName=<c:out value="${w.name}"/>"><c:out value="${w.name}"/></a></td><td><c:out value="${w.description}"/></td>
    <td><a href="upgradeWsdlAggregateWsdl.do?id=<c:out value="${f.id}"/>&amp;wsdlName=<c:out value="${w.name}"/>"><fmt:message key="wsdlAggregate.upgrade"/></a></td></tr>
  </c:forEach>
  </table>
  <p><a href="newWsdlAggregateWsdl.do?id=<c:out value="${f.id}"/>"><fmt:message key="wsdlAggregateAdd.title"/></a></p>
  <input type="submit" formaction="removeWsdlAggregateWsdls.do" value="<fmt:message key="common.button.delete"/>"/>
  </c:if>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
