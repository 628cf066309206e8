<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<body>
<h1><fmt:message key="errorMessage.title"/></h1>
<fs:ifErrors/>
<c:if test="${messageKey != null}"><p><fmt:message key="${messageKey}"><c:forEach var="a" items="${messageArgs}"><fmt:param value="${a}"/></c:forEach></fmt:message></p></c:if>
<c:if test="${message != null}"><p><c:out value="${message}"/></p></c:if>
</body>
</html>
