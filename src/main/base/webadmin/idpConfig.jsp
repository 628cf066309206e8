<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="idpConfig.title"/></title></head>
<body>
<h1><fmt:message key="idpConfig.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveIdpConfig.do">
  <table>
  <tr><td><fmt:message key="idpConfig.operationMode"/></td><td><select name="operationMode"><c:forEach var="o" items="STANDALONE,AGENT,ENFORCER"><option value="<c:out value="${o}"/>" <c:if test="${o == idpConfigForm.operationMode}">selected</c:if>><fmt:message key="idpConfig.mode.${o}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpConfig.remotePolicyName"/></td><td><select name="remotePolicyName"><option value=""></option><c:forEach var="o" items="${idpConfigForm.remotePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpConfigForm.remotePolicyName}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpConfig.ignoreFailures"/></td><td><input type="checkbox" name="ignoreFailures" value="true" <c:if test="${idpConfigForm.ignoreFailures}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="idpConfig.listenerPolicyName"/></td><td><select name="listenerPolicyName"><option value=""></option><c:forEach var="o" items="${idpConfigForm.listenerPolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == idpConfigForm.listenerPolicyName}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpConfig.quotaIncludesLocalErrors"/></td><td><input type="checkbox" name="quotaIncludesLocalErrors" value="true" <c:if test="${idpConfigForm.quotaIncludesLocalErrors}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
