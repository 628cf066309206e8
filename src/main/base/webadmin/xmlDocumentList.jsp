<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${xmlDocumentListForm}"/>
<html>
<head><title><fmt:message key="xmlDocumentList.title"/></title></head>
<body>
<p><a href="showXmlPolicy.do?xmlPolicyID=<c:out value="${f.xmlPolicyID}"/>&amp;nodeType=<c:out value="${f.uiFSProjectNode.nodeType}"/>"><fmt:message key="xmlPolicy.title"/> <c:out value="${f.uiFSProjectNode.displayName}"/></a></p>
<h1><fmt:message key="xmlDocumentList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" enctype="multipart/form-data" action="saveXmlDocumentList.do">
  <input type="hidden" name="xmlPolicyID" value="<c:out value="${f.xmlPolicyID}"/>"/>
  <input type="hidden" name="openApiFilename" value="<c:out value="${f.openApiFilename}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlDocumentList.openApiFile"/></td><td><c:out value="${f.openApiFilename}"/> <input type="file" name="openApiFile"/> <fs:error inputName="openApiFile"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="portalEnabled" value="true" <c:if test="${f.portalEnabled}">checked</c:if>/> <fmt:message key="xmlDocumentList.portalEnabled"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="subscriptionEnabled" value="true" <c:if test="${f.subscriptionEnabled}">checked</c:if>/> <fmt:message key="xmlDocumentList.subscriptionEnabled"/></label></td></tr>
  <tr><td><fmt:message key="xmlDocumentList.documents"/></td><td><c:forEach var="d" items="${f.list}"><c:out value="${d.displayName}"/><br/></c:forEach></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
