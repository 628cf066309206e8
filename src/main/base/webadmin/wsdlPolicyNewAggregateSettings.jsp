<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlPolicyNewForm}"/>
<html>
<head><title><fmt:message key="newWsdlPolicy.title"/></title></head>
<body>
<p><a href="showWsdlPolicyList.do"><fmt:message key="wsdlPolicyList.title"/></a></p>
<h1><fmt:message key="newWsdlPolicy.title"/> <c:out value="${f.policyName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="aggregate2WsdlPolicy.do">
  <input type="hidden" name="policyName" value="<c:out value="${f.policyName}"/>"/>
  <input type="hidden" name="labels" value="<c:out value="${f.labels}"/>"/>
  <input type="hidden" name="upgrade" value="<c:out value="${f.upgrade}"/>"/>
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <input type="hidden" name="wsdlAggregateId" value="<c:out value="${f.wsdlAggregateId}"/>"/>
  <input type="hidden" name="opList" value="<c:out value="${f.opList}"/>"/>
  <input type="hidden" name="definition" value="<c:out value="${f.definition}"/>"/>
  <table>
  <tr><td><fmt:message key="newWsdlPolicy.wsdlNamespace"/></td><td><input type="text" name="wsdlNamespace" list="namespaces" value="<c:out value="${f.wsdlNamespace}"/>"/>
    <datalist id="namespaces"><c:forEach var="n" items="${f.wsdlNamespaceList}"><option value="<c:out value="${n}"/>"/></c:forEach></datalist> <fs:error inputName="wsdlNamespace"/></td></tr>
  <tr><td><fmt:message key="newWsdlPolicy.service"/></td><td><input type="text" name="service" value="<c:out value="${f.service}"/>"/> <fs:error inputName="service"/></td></tr>
  <tr><td><fmt:message key="newWsdlPolicy.port"/></td><td><input type="text" name="port" value="<c:out value="${f.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="newWsdlPolicy.binding"/></td><td><input type="text" name="binding" value="<c:out value="${f.binding}"/>"/> <fs:error inputName="binding"/></td></tr>
  <tr><td><fmt:message key="newWsdlPolicy.portType"/></td><td><input type="text" name="portType" value="<c:out value="${f.portType}"/>"/> <fs:error inputName="portType"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.finish"/>"/>
</form>
</body>
</html>
