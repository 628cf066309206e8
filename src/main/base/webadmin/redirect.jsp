<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><meta http-equiv="refresh" content="<c:out value="${delay}"/>;url=<c:out value="${url}"/>"/></head>
<body>
<p><fmt:message key="${messageKey}"><fmt:param value="${url}"/></fmt:message></p>
</body>
</html>
