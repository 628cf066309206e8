<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${uddiPublishForm}"/>
<html>
<head><title><fmt:message key="uddiPublish.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/> <c:out value="${f.uiFSWsdlProjectNode.displayName}"/></a></p>
<h1><fmt:message key="uddiPublish.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="submitUddiPublish.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <table>
  <tr><td><fmt:message key="uddiPublish.uri"/></td><td><input type="text" name="uddiPublishUri" value="<c:out value="${f.uddiPublishUri}"/>"/></td></tr>
  <tr><td><fmt:message key="uddiPublish.user"/></td><td><input type="text" name="uddiPublishUser" value="<c:out value="${f.uddiPublishUser}"/>"/></td></tr>
  <tr><td><fmt:message key="uddiPublish.password"/></td><td><input type="password" name="uddiPublishPwd"/></td></tr>
  <tr><td><fmt:message key="uddiPublish.businessName"/></td><td><input type="text" name="businessName" value="<c:out value="${f.businessName}"/>"/></td></tr>
  <tr><td><fmt:message key="uddiPublish.businessDesc"/></td><td><input type="text" name="businessDesc" value="<c:out value="${f.businessDesc}"/>"/></td></tr>
  <tr><td><fmt:message key="uddiPublish.businessKey"/></td><td><input type="text" name="businessKey" value="<c:out value="${f.businessKey}"/>"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="useWsdlPortUrl" value="true" <c:if test="${f.useWsdlPortUrl}">checked</c:if>/> <fmt:message key="uddiPublish.useWsdlPortUrl"/></label></td></tr>
  <tr><td><label><input type="checkbox" name="useAcls" value="true" <c:if test="${f.useAcls}">checked</c:if>/> <fmt:message key="uddiPublish.useAcls"/></label></td>
    <td><input type="text" name="acls" value="<c:out value="${f.acls}"/>"/> <c:forEach var="a" items="${f.aclDropdown}"><c:out value="${a}"/> </c:forEach></td></tr>
  <tr><td><fmt:message key="uddiPublish.services"/></td><td><c:forEach var="s" items="${f.serviceList}"><c:out value="${s.wsdlServiceName}"/><br/></c:forEach></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="uddiPublish.publish"/>"/>
</form>
</body>
</html>
