<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="idpAction.title"/></title></head>
<body>
<p><a href="showIdpActionList.do"><fmt:message key="idpActionList.title"/></a></p>
<h1><fmt:message key="idpAction.title"/> <c:out value="${idpActionForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveIdpAction.do">
  <input type="hidden" name="newForm" value="<c:out value="${idpActionForm.newForm}"/>"/>
  <input type="hidden" name="referenceId" value="<c:out value="${idpActionForm.referenceId}"/>"/>
  <table>
  <tr><td><fmt:message key="idpAction.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${idpActionForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="idpAction.description"/></td><td><input type="text" name="description" value="<c:out value="${idpActionForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="idpAction.abort"/></td><td><input type="checkbox" name="abort" value="true" <c:if test="${idpActionForm.abort}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="idpAction.stealth"/></td><td><input type="checkbox" name="stealth" value="true" <c:if test="${idpActionForm.stealth}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="idpAction.logging"/></td><td><input type="checkbox" name="logging" value="true" <c:if test="${idpActionForm.logging}">checked</c:if>/>
    <fmt:message key="idpAction.wait"/> <input type="text" name="loggingWait" value="<c:out value="${idpActionForm.loggingWait}"/>"/> <fs:error inputName="loggingWait"/></td></tr>
  <tr><td><fmt:message key="idpAction.useAlert"/></td><td><input type="checkbox" name="useAlert" value="true" <c:if test="${idpActionForm.useAlert}">checked</c:if>/>
    <select name="userPolicy"><option value=""></option><c:forEach var="o" items="${idpActionForm.userPolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpActionForm.userPolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select>
    <fmt:message key="idpAction.wait"/> <input type="text" name="alertWait" value="<c:out value="${idpActionForm.alertWait}"/>"/> <fs:error inputName="alertWait"/></td></tr>
  <tr><td><fmt:message key="idpAction.snmpTrapAlert"/></td><td><input type="checkbox" name="snmpTrapAlert" value="true" <c:if test="${idpActionForm.snmpTrapAlert}">checked</c:if>/>
    <fmt:message key="idpAction.wait"/> <input type="text" name="snmpTrapWait" value="<c:out value="${idpActionForm.snmpTrapWait}"/>"/> <fs:error inputName="snmpTrapWait"/></td></tr>
  <tr><td><fmt:message key="idpAction.processAlert"/></td><td><input type="checkbox" name="processAlert" value="true" <c:if test="${idpActionForm.processAlert}">checked</c:if>/>
    <select name="processType"><c:forEach var="o" items="TASK_LIST_GROUP,TASK_LIST"><option value="<c:out value="${o}"/>" <c:if test="${o == idpActionForm.processType}">selected</c:if>><fmt:message key="idpAction.processType.${o}"/></option></c:forEach></select>
    <select name="processName"><option value=""></option><c:forEach var="o" items="${idpActionForm.processNames}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpActionForm.processName}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpAction.useQuarantineToDatabase"/></td><td><input type="checkbox" name="useQuarantineToDatabase" value="true" <c:if test="${idpActionForm.useQuarantineToDatabase}">checked</c:if>/>
    <select name="quarantineDatabasePolicy"><option value=""></option><c:forEach var="o" items="${idpActionForm.databasePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpActionForm.quarantineDatabasePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpAction.useQuarantineToRemotePolicy"/></td><td><input type="checkbox" name="useQuarantineToRemotePolicy" value="true" <c:if test="${idpActionForm.useQuarantineToRemotePolicy}">checked</c:if>/>
    <select name="quarantineRemotePolicy"><option value=""></option><c:forEach var="o" items="${idpActionForm.remotePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpActionForm.quarantineRemotePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select>
    <fmt:message key="idpAction.path"/> <input type="text" name="quarantineRemotePolicyPath" value="<c:out value="${idpActionForm.quarantineRemotePolicyPath}"/>"/></td></tr>
  <tr><td><fmt:message key="idpAction.useAuditDatabase"/></td><td><input type="checkbox" name="useAuditDatabase" value="true" <c:if test="${idpActionForm.useAuditDatabase}">checked</c:if>/>
    <select name="auditDatabasePolicy"><option value=""></option><c:forEach var="o" items="${idpActionForm.databasePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpActionForm.auditDatabasePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpAction.accessRestriction"/></td><td><select name="accessRestriction"><c:forEach var="o" items="NONE,THROTTLE,BLOCK"><option value="<c:out value="${o}"/>" <c:if test="${o == idpActionForm.accessRestriction}">selected</c:if>><fmt:message key="idpAction.restriction.${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpAction.accessRestrictionPeriod"/></td><td><input type="text" name="accessRestrictionPeriod" value="<c:out value="${idpActionForm.accessRestrictionPeriod}"/>"/> <fs:error inputName="accessRestrictionPeriod"/></td></tr>
  <tr><td><fmt:message key="idpAction.throttlePercent"/></td><td><input type="text" name="throttlePercent" value="<c:out value="${idpActionForm.throttlePercent}"/>"/> <fs:error inputName="throttlePercent"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
