<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="wsdlPolicyList.title"/></title></head>
<body>
<p><a href="showWsiDisableWsdl.do"><fmt:message key="wsiDisable.wsdlTitle"/></a></p>
<h1><fmt:message key="wsdlPolicyList.title"/> <c:out value="${wsdlPolicyListForm.webServiceTypePolicyDisplayNamePlural}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showWsdlPolicyList.do">
  <input type="hidden" name="webServiceType" value="<c:out value="${wsdlPolicyListForm.webServiceType}"/>"/>
  <input type="text" name="search" value="<c:out value="${wsdlPolicyListForm.search}"/>"/>
  <input type="submit" value="<fmt:message key="common.button.search"/>"/>
</form>
<form method="post" action="deleteWsdlPolicy.do">
<input type="hidden" name="webServiceType" value="<c:out value="${wsdlPolicyListForm.webServiceType}"/>"/>
<c:forEach var="label" items="${wsdlPolicyListForm.list}">
<h2><c:out value="${label.name}"/></h2>
<table>
  <tr><th></th><th><fmt:message key="xmlPolicy.policyName"/></th><th><fmt:message key="xmlPolicy.description"/></th><th><fmt:message key="xmlPolicyList.ports"/></th><th><fmt:message key="xmlPolicyList.dateModified"/></th></tr>
<c:forEach var="p" items="${label.items}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.nodeId}"/>"/></td>
    <td><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${p.nodeId}"/>"><c:out value="${p.name}"/></a></td>
    <td><c:out value="${p.description}"/></td>
    <td><c:forEach var="port" items="${p.portList}"><c:out value="${port.name}"/> <c:out value="${port.virtualUri}"/> &rarr; <c:out value="${port.remoteUri}"/>
      (<c:forEach var="o" items="${port.operationList}"><c:out value="${o.name}"/> </c:forEach>)<br/></c:forEach></td>
    <td><c:out value="${p.dateModified}"/></td>
  </tr>
</c:forEach>
</table>
</c:forEach>
<input type="submit" formaction="enableWsdlPolicy.do" value="<fmt:message key="common.button.enable"/>"/>
<input type="submit" formaction="disableWsdlPolicy.do" value="<fmt:message key="common.button.disable"/>"/>
<input type="submit" formaction="copyWsdlPolicy.do" value="<fmt:message key="common.button.copy"/>"/>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newWsdlPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
