<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlMessageForm}"/>
<html>
<head><title><fmt:message key="wsdlMessage.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/></a>
  <a href="showWsdlPort.do?id=<c:out value="${f.portID}"/>"><c:out value="${f.serviceName}"/> / <c:out value="${f.portName}"/></a>
  <a href="showWsdlOperation.do?operationID=<c:out value="${f.operationID}"/>"><c:out value="${f.operationName}"/></a>
 | <a href="showWsdlSchemaTightening.do?messageID=<c:out value="${f.messageID}"/>"><fmt:message key="wsdlSchemaTightening.title"/></a></p>
<h1><fmt:message key="wsdlMessage.title"/> <c:out value="${f.messageName}"/> (<c:out value="${f.messageType}"/>)</h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveWsdlMessage.do">
  <input type="hidden" name="messageID" value="<c:out value="${f.messageID}"/>"/>
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <table>
  <tr><td></td><td><label><input type="checkbox" name="usePolicySettings" value="true" <c:if test="${f.usePolicySettings}">checked</c:if>/> <fmt:message key="wsdlMessage.usePolicySettings"/></label></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateEnvelope" value="true" <c:if test="${f.validateEnvelope}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateEnvelope"/></label> (<c:out value="${f.defaultValidateEnvelope}"/>)</td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateHeaders" value="true" <c:if test="${f.validateHeaders}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateHeaders"/></label> (<c:out value="${f.defaultValidateHeaders}"/>)</td></tr>
  <tr><td></td><td><label><input type="checkbox" name="allowAdditionalHeaders" value="true" <c:if test="${f.allowAdditionalHeaders}">checked</c:if>/> <fmt:message key="wsdlPolicy.allowAdditionalHeaders"/></label> (<c:out value="${f.defaultAllowAdditionalHeaders}"/>)</td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateBody" value="true" <c:if test="${f.validateBody}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateBody"/></label> (<c:out value="${f.defaultValidateBody}"/>)</td></tr>
  <tr><td></td><td><label><input type="checkbox" name="validateWSI" value="true" <c:if test="${f.validateWSI}">checked</c:if>/> <fmt:message key="wsdlPolicy.validateWSI"/></label> (<c:out value="${f.defaultValidateWSI}"/>)</td></tr>
  <tr><td><fmt:message key="wsdlMessage.process"/></td><td><select name="processType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.processType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select>
    <select name="process"><option value=""></option><c:forEach var="g" items="${f.taskListGroupDropdown}"><option value="<c:out value="${g.first}"/>" <c:if test="${g.first == f.process}">selected</c:if>><c:out value="${g.second}"/></option></c:forEach></select></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="createWsdlMessageTaskList.do" value="<fmt:message key="wsdlMessage.createTaskList"/>"/>
  <input type="submit" formaction="createWsdlMessageDocument.do" value="<fmt:message key="wsdlMessage.createDocument"/>"/>
</form>
</body>
</html>
