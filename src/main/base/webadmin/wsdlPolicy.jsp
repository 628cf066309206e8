<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlPolicyForm}"/>
<html>
<head><title><fmt:message key="wsdlPolicy.title"/></title></head>
<body>
<p><a href="showWsdlPolicyList.do"><fmt:message key="wsdlPolicyList.title"/></a>
 | <a href="showWsdlLogging.do?policyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="xmlPolicy.logging.settings"/></a>
 | <a href="upgradeWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>&amp;policyName=<c:out value="${f.policyName}"/>"><fmt:message key="wsdlPolicy.upgrade"/></a></p>
<h1><fmt:message key="wsdlPolicy.title"/> <c:out value="${f.policyName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveWsdlPolicy.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPolicy.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${f.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  <tr><td><fmt:message key="xmlPolicy.labels"/></td><td><input type="text" name="labels" value="<c:out value="${f.labels}"/>"/> <fs:error inputName="labels"/></td></tr>
  </table>
  <h2><fmt:message key="wsdlPolicy.ports"/></h2>
  <table>
  <tr><th></th><th><fmt:message key="wsdlPolicy.service"/></th><th><fmt:message key="xmlPort.portName"/></th><th><fmt:message key="xmlPort.virtualURI"/></th><th><fmt:message key="xmlPort.physicalURI"/></th><th><fmt:message key="common.enabled"/></th><th><fmt:message key="wsdlPolicy.operations"/></th></tr>
  <c:forEach var="p" items="${f.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.id}"/>"/></td>
    <td><c:out value="${p.serviceName}"/></td>
    <td><c:out value="${p.portName}"/></td>
    <td><c:out value="${p.virtualURI}"/></td>
    <td><c:out value="${p.physicalURI}"/></td>
    <td><c:if test="${p.enabled}">x</c:if></td>
    <td><c:forEach var="o" items="${p.operations}">
      <label><input type="checkbox" name="selectedOperations" value="<c:out value="${o.id}"/>"/> <span class="operation"><c:out value="${o.name}"/></span><c:if test="${!o.enabled}"> (<fmt:message key="wsdlPolicy.disabled"/>)</c:if></label><br/>
    </c:forEach></td>
  </tr>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="enablePortsWsdl.do" value="<fmt:message key="wsdlPolicy.enablePorts"/>"/>
  <input type="submit" formaction="disablePortsWsdl.do" value="<fmt:message key="wsdlPolicy.disablePorts"/>"/>
  <input type="submit" formaction="enableOperationsWsdl.do" value="<fmt:message key="wsdlPolicy.enableOperations"/>"/>
  <input type="submit" formaction="disableOperationsWsdl.do" value="<fmt:message key="wsdlPolicy.disableOperations"/>"/>
  <input type="submit" formaction="exportWsdlPolicy.do" value="<fmt:message key="wsdlPolicy.export"/>"/>
</form>
</body>
</html>
