<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="clam.test"/></title></head>
<body>
<p><a href="showClam.do"><fmt:message key="clam.title"/></a></p>
<h1><fmt:message key="clam.test"/></h1>
<p><fmt:message key="clam.testResult"/> <c:out value="${clamScanForm.testResult}"/></p>
</body>
</html>
