<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="newKey.title"/></title></head>
<body>
<h1><fmt:message key="newKey.title"/></h1>
<form method="post" action="chooseNewKey.do">
  <label><input type="radio" name="type" value="pkcs" checked="checked"/> <fmt:message key="newKey.pkcs"/></label><br/>
  <label><input type="radio" name="type" value="pgp"/> <fmt:message key="newKey.pgp"/></label><br/>
  <label><input type="radio" name="type" value="import"/> <fmt:message key="newKey.import"/></label><br/>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
