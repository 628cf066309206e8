<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="firstUser.title"/></title></head>
<body>
<h1><fmt:message key="firstUser.title"/></h1>
<p><fmt:message key="firstUser.description"/></p>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="createFirstUser.do">
  <label><fmt:message key="firstUser.user"/> <input type="text" name="user"/></label> <fs:error inputName="user"/>
  <label><fmt:message key="firstUser.password"/> <input type="password" name="password"/></label> <fs:error inputName="password"/>
  <label><fmt:message key="firstUser.confirmPassword"/> <input type="password" name="confirmPassword"/></label> <fs:error inputName="confirmPassword"/>
  <input type="submit" value="<fmt:message key="firstUser.submit"/>"/>
</form>
</body>
</html>
