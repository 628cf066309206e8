<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlAggregateWsdlDetailsForm}"/>
<html>
<head><title><fmt:message key="wsdlAggregateWsdlDetails.title"/></title></head>
<body>
<p><a href="showWsdlAggregate.do?id=<c:out value="${f.aggregateId}"/>"><fmt:message key="wsdlAggregate.title"/></a></p>
<h1><fmt:message key="wsdlAggregateWsdlDetails.title"/> <c:out value="${f.wsdlName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<ul>
<c:forEach var="d" items="${f.list}">
  <li><a href="showWsdlAggregateWsdlDocument.do?aggregateId=<c:out value="${f.aggregateId}"/>&amp;wsdlName=<c:out value="${f.wsdlName}"/>&amp;documentIndex=<c:out value="${d.index}"/>"><c:out value="${d.name}"/></a></li>
</c:forEach>
</ul>
</body>
</html>
