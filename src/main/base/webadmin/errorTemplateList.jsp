<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="errorTemplateList.title"/></title></head>
<body>
<h1><fmt:message key="errorTemplateList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteErrorTemplates.do">
<c:forEach var="t" items="${errorTemplateListForm.list}">
  <input type="checkbox" name="selected" value="<c:out value="${t.referenceId}"/>" <c:if test="${t.systemDefault}">disabled="disabled"</c:if>/>
  <a href="showErrorTemplate.do?oldName=<c:out value="${t.referenceId}"/>"><c:out value="${t.displayName}"/></a><br/>
</c:forEach>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="restoreErrorTemplates.do" value="<fmt:message key="errorTemplateList.restore"/>"/>
</form>
<form method="get" action="newErrorTemplate.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
