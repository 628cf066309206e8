<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="document.title"/></title></head>
<body>
<h1><fmt:message key="document.title"/>: <c:out value="${documentForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveDocument.do">
  <input type="hidden" name="name" value="<c:out value="${documentForm.name}"/>"/>
  <input type="hidden" name="encoding" value="<c:out value="${documentForm.encoding}"/>"/>
  <label><fmt:message key="document.name"/> <input type="text" name="newName" value="<c:out value="${documentForm.newName}"/>"/></label> <fs:error inputName="newName"/><br/>
  <label><fmt:message key="document.labels"/> <input type="text" name="labels" value="<c:out value="${documentForm.labels}"/>"/></label> <fs:error inputName="labels"/><br/>
  <textarea name="paste" rows="20" cols="80"><c:out value="${documentForm.paste}"/></textarea> <fs:error inputName="paste"/><br/>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <a href="viewDocument.do?name=<c:out value="${documentForm.name}"/>"><fmt:message key="document.view"/></a>
</form>
</body>
</html>
