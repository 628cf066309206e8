<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlOperationForm}"/>
<html>
<head><title><fmt:message key="wsdlOperation.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/></a>
  <a href="showWsdlPort.do?id=<c:out value="${f.portID}"/>"><c:out value="${f.serviceName}"/> / <c:out value="${f.portName}"/></a></p>
<h1><fmt:message key="wsdlOperation.title"/> <c:out value="${f.operationName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveWsdlOperation.do">
  <input type="hidden" name="operationID" value="<c:out value="${f.operationID}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPort.remotePolicy"/></td><td><c:out value="${f.remotePolicy}"/> <c:out value="${f.physicalURI}"/></td></tr>
  <tr><td><fmt:message key="xmlPort.acl"/></td><td><select name="acl"><option value=""></option><c:forEach var="a" items="${f.aclDropdown}"><option <c:if test="${a == f.acl}">selected</c:if>><c:out value="${a}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="wsdlOperation.idpGroup"/></td><td><select name="idpGroup"><option value=""></option><c:forEach var="g" items="${f.idpGroupDropdown}"><option value="<c:out value="${g.referenceId}"/>" <c:if test="${g.referenceId == f.idpGroup}">selected</c:if>><c:out value="${g.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="wsdlOperation.messages"/></td><td><c:forEach var="m" items="${f.uiMessageNodes}"><a href="showWsdlMessage.do?messageID=<c:out value="${m.id}"/>"><c:out value="${m.displayName}"/></a><br/></c:forEach></td></tr>
  <tr><td><fmt:message key="wsdlOperation.faults"/></td><td><c:forEach var="m" items="${f.faults}"><c:out value="${m.name}"/><br/></c:forEach></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
