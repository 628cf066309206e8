<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="domainList.title"/></title></head>
<body>
<h1><fmt:message key="domainList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteDomain.do">
<ul>
<c:forEach var="d" items="${domainListForm.list}">
  <li><c:if test="${!d.readOnly}"><input type="checkbox" name="selected" value="<c:out value="${d.name}"/>"/></c:if>
    <a href="showDomain.do?name=<c:out value="${d.name}"/>"><c:out value="${d.name}"/></a></li>
</c:forEach>
</ul>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="post" action="createDomain.do">
  <label><fmt:message key="domainList.newDomains"/><br/><textarea name="newDomains" rows="4" cols="40"><c:out value="${domainListForm.newDomains}"/></textarea></label> <fs:error inputName="newDomains"/>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</body>
</html>
