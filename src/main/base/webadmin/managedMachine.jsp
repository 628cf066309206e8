<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.server.security.SecurityPolicyManager" %>
<% pageContext.setAttribute("sslPolicies", SecurityPolicyManager.getInstance().getSslInitiationPolicies()); %>
<html>
<head><title><fmt:message key="gdmManagedMachine.title"/></title></head>
<body>
<h1><fmt:message key="gdmManagedMachine.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveManagedMachine.do">
<input type="hidden" name="referenceName" value="<c:out value="${managedMachineForm.referenceName}"/>"/>
<c:if test="${managedMachineForm.newMachine}"><input type="hidden" name="newMachine" value="true"/></c:if>
<table>
  <tr><td><fmt:message key="gdmManagedMachine.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${managedMachineForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.host"/></td><td><input type="text" name="host" value="<c:out value="${managedMachineForm.host}"/>"/> <fs:error inputName="host"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.webAdminPort"/></td><td><input type="text" name="webAdminPort" value="<c:out value="${managedMachineForm.webAdminPort}"/>"/> <fs:error inputName="webAdminPort"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.gdmPort"/></td><td><input type="text" name="gdmPort" value="<c:out value="${managedMachineForm.gdmPort}"/>"/> <fs:error inputName="gdmPort"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.gdmUser"/></td><td><input type="text" name="gdmUser" value="<c:out value="${managedMachineForm.gdmUser}"/>"/> <fs:error inputName="gdmUser"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.gdmPassword"/></td><td><input type="password" name="gdmPassword" value="<c:out value="${managedMachineForm.gdmPassword}"/>"/> <fs:error inputName="gdmPassword"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.sslInitiationPolicy"/></td><td><select name="sslInitiationPolicy"><c:forEach var="p" items="${sslPolicies}"><option value="<c:out value="${p.referenceName}"/>" <c:if test="${p.referenceName == managedMachineForm.sslInitiationPolicy}">selected</c:if>><c:out value="${p.displayName}"/></option></c:forEach></select> <fs:error inputName="sslInitiationPolicy"/></td></tr>
  <tr><td><fmt:message key="gdmManagedMachine.excludeAgents"/></td><td><input type="checkbox" name="excludeAgents" value="true" <c:if test="${managedMachineForm.excludeAgents}">checked</c:if>/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
<input type="submit" formaction="testManagedMachine.do" value="<fmt:message key="gdmManagedMachine.button.test"/>"/>
</form>
</body>
</html>
