<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="document.new.title"/></title></head>
<body>
<h1><fmt:message key="document.new.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveDocumentSource.do" enctype="multipart/form-data">
<c:choose>
<c:when test="${documentNewForm.sourceType == 'file'}">
  <label><fmt:message key="document.sampleXml"/> <input type="file" name="sampleXml"/></label> <fs:error inputName="sampleXml"/><br/>
</c:when>
<c:when test="${documentNewForm.sourceType == 'url'}">
  <label><fmt:message key="document.url"/> <input type="text" name="url" value="<c:out value="${documentNewForm.url}"/>"/></label> <fs:error inputName="url"/><br/>
</c:when>
<c:when test="${documentNewForm.sourceType == 'wsdl'}">
  <label><fmt:message key="document.wsdlId"/> <input type="text" name="wsdlId"/></label>
  <label><fmt:message key="document.wsdlMessageId"/> <input type="text" name="wsdlMessageId"/></label><br/>
</c:when>
<c:otherwise>
  <label><fmt:message key="document.paste"/><br/><textarea name="paste" rows="15" cols="80"><c:out value="${documentNewForm.paste}"/></textarea></label> <fs:error inputName="paste"/><br/>
</c:otherwise>
</c:choose>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
