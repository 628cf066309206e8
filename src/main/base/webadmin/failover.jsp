<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="failover.title"/></title></head>
<body>
<h1><fmt:message key="failover.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveFailover.do">
<fmt:message key="failover.mode"/>
<select name="mode">
  <option value="10" <c:if test="${failoverForm.mode == 10}">selected</c:if>><fmt:message key="failover.mode.standalone"/></option>
  <option value="20" <c:if test="${failoverForm.mode == 20}">selected</c:if>><fmt:message key="failover.mode.master"/></option>
  <option value="30" <c:if test="${failoverForm.mode == 30}">selected</c:if>><fmt:message key="failover.mode.standby"/></option>
</select>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<form method="post" action="synchronizeFailover.do"><input type="submit" value="<fmt:message key="failover.button.synchronize"/>"/></form>
</body>
</html>
