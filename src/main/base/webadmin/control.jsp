<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="control.title"/></title></head>
<body>
<h1><fmt:message key="control.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<c:if test="${controlForm.rebooting}"><p><fmt:message key="control.rebooting"/></p></c:if>
<form method="post" action="shutdown.do"><input type="submit" value="<fmt:message key="control.button.shutdown"/>"/></form>
<form method="post" action="reboot.do"><input type="submit" value="<fmt:message key="control.button.reboot"/>"/></form>
<p><a href="showFailover.do"><fmt:message key="failover.title"/></a></p>
</body>
</html>
