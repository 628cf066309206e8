<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="document.new.title"/></title></head>
<body>
<h1><fmt:message key="document.new.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveDocumentType.do">
<c:forEach var="s" items="paste,file,url,wsdl">
  <c:if test="${s != 'wsdl' || !documentNewForm.emptyWsdl}">
  <label><input type="radio" name="sourceType" value="<c:out value="${s}"/>" <c:if test="${documentNewForm.sourceType == s}">checked="checked"</c:if>/> <fmt:message key="document.source.${s}"/></label><br/>
  </c:if>
</c:forEach>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
