<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="pgpKeyGeneration.title"/></title>
<c:choose>
<c:when test="${sessionScope.pgpKeyGeneration_done}"><meta http-equiv="refresh" content="0;url=showKeyList.do"/></c:when>
<c:otherwise><meta http-equiv="refresh" content="2;url=pgpKeyGenerationWait.jsp"/></c:otherwise>
</c:choose>
</head>
<body>
<fs:ifErrors messageKey="common.error.form"/>
<p><fmt:message key="pgpKeyGeneration.wait"/></p>
</body>
</html>
