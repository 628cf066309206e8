<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlSchemaTighteningForm}"/>
<html>
<head><title><fmt:message key="wsdlSchemaTightening.title"/></title></head>
<body>
<p><a href="showWsdlPort.do?id=<c:out value="${f.portID}"/>"><c:out value="${f.serviceName}"/> / <c:out value="${f.portName}"/></a>
  <a href="showWsdlOperation.do?operationID=<c:out value="${f.operationID}"/>"><c:out value="${f.operationName}"/></a>
  <a href="showWsdlMessage.do?messageID=<c:out value="${f.messageID}"/>"><c:out value="${f.messageName}"/></a></p>
<h1><fmt:message key="wsdlSchemaTightening.title"/> <c:out value="${f.messageName}"/> (<c:out value="${f.messageType}"/>)</h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:if test="${!f.validateBody}"><p><fmt:message key="wsdlSchemaTightening.bodyValidationOff"/></p></c:if>
<form method="post" action="saveWsdlSchemaTightening.do">
  <input type="hidden" name="messageID" value="<c:out value="${f.messageID}"/>"/>
  <c:forEach var="e" items="${f.facetedElements}" varStatus="s">
    <c:out value="${e.preTags}" escapeXml="false"/><span class="element<c:if test="${e.validationError}"> inputErrorMessage</c:if>"><c:out value="${e.name}"/></span>
    <c:forEach var="n" items="${e.allowedFacets}">
      <label><c:out value="${n}"/> <input type="text" name="facetedElements[<c:out value="${s.index}"/>].facet(<c:out value="${n}"/>)" value="<c:out value="${e.facets[n]}"/>"/></label>
    </c:forEach>
    <c:out value="${e.postTags}" escapeXml="false"/>
  </c:forEach>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
