<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<body>
<p><fmt:message key="top.activeDomain"/> <c:out value="${activeDomainForm.activeDomain}"/></p>
<ul><c:forEach var="l" items="${activeDomainForm.localesDropdown}"><li><c:out value="${l.displayName}"/></li></c:forEach></ul>
</body>
</html>
