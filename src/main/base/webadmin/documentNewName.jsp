<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="document.new.title"/></title></head>
<body>
<h1><fmt:message key="document.new.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="createDocument.do">
  <c:if test="${!documentNewForm.zip}">
  <label><fmt:message key="document.name"/> <input type="text" name="name" value="<c:out value="${documentNewForm.name}"/>"/></label> <fs:error inputName="name"/><br/>
  </c:if>
  <label><fmt:message key="document.labels"/> <input type="text" name="labels" value="<c:out value="${documentNewForm.labels}"/>"/></label> <fs:error inputName="labels"/><br/>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</body>
</html>
