<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="importFind.title"/></title></head>
<body>
<h1><fmt:message key="importFind.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="importChoose.do">
<table>
  <tr><th></th><th><fmt:message key="importFind.name"/></th><th><fmt:message key="importFind.type"/></th><th><fmt:message key="importFind.password"/></th></tr>
<c:forEach var="c" items="${exportForm.configurations}">
  <tr><td><input type="checkbox" name="selected" value="<c:out value="${c.id}"/>"/></td><td><c:out value="${c.name}"/></td><td><c:out value="${c.type}"/></td>
    <td><input type="password" name="configPassword(<c:out value="${c.id}"/>)"/> <fs:error inputName="configPassword(${c.id})"/></td></tr>
</c:forEach>
</table>
<input type="hidden" name="fsx" value="<c:out value="${exportForm.fsx}"/>"/>
<input type="submit" value="<fmt:message key="importFind.button.choose"/>"/>
<input type="submit" formaction="importCompare.do" value="<fmt:message key="importFind.button.compare"/>"/>
<input type="submit" formaction="importDelete.do" value="<fmt:message key="common.button.delete"/>"/>
</form>
</body>
</html>
