<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="gdmPublish.title"/></title>
<c:if test="${empty sessionScope.gdmPublishDone && empty sessionScope.gdmPublishError}"><meta http-equiv="refresh" content="2;url=gdmPublishResult.do"/></c:if>
</head>
<body>
<h1><fmt:message key="gdmPublish.title"/></h1>
<pre><c:out value="${sessionScope.gdmPublishStatus}"/></pre>
<c:choose>
  <c:when test="${!empty sessionScope.gdmPublishDone}"><p id="status"><fmt:message key="gdmPublish.done"/></p></c:when>
  <c:when test="${!empty sessionScope.gdmPublishError}"><p id="status"><c:out value="${sessionScope.gdmPublishError}" escapeXml="false"/></p></c:when>
  <c:otherwise><p id="status"><fmt:message key="gdmPublish.running"/></p></c:otherwise>
</c:choose>
</body>
</html>
