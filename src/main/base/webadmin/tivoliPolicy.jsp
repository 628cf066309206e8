<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="tivoliPolicy.title"/></title></head>
<body>
<p><a href="showTivoliList.do"><fmt:message key="tivoliList.title"/></a></p>
<h1><fmt:message key="tivoliPolicy.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveTivoliPolicy.do">
  <input type="hidden" name="newForm" value="<c:out value="${tivoliPolicyForm.newForm}"/>"/>
  <table>
  <tr><td><fmt:message key="tivoliPolicy.policyName"/></td><td><input type="text" name="policyName" value="<c:out value="${tivoliPolicyForm.policyName}"/>"/> <fs:error inputName="policyName"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.host"/></td><td><input type="text" name="host" value="<c:out value="${tivoliPolicyForm.host}"/>"/> <fs:error inputName="host"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.port"/></td><td><input type="text" name="port" value="<c:out value="${tivoliPolicyForm.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.resourceName"/></td><td><input type="text" name="resourceName" value="<c:out value="${tivoliPolicyForm.resourceName}"/>"/> <fs:error inputName="resourceName"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.secureHttp"/></td><td><input type="checkbox" name="secureHttp" value="true" <c:if test="${tivoliPolicyForm.secureHttp}">checked</c:if>/> <fs:error inputName="secureHttp"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.sslPolicy"/></td><td><select name="sslPolicy"><option value=""></option><c:forEach var="o" items="${tivoliPolicyForm.sslPolicylist}"><option value="<c:out value="${o}"/>" <c:if test="${o == tivoliPolicyForm.sslPolicy}">selected</c:if>><c:out value="${o}"/></option></c:forEach></select> <fs:error inputName="sslPolicy"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${tivoliPolicyForm.restrictMenus}">checked</c:if>/> <fs:error inputName="restrictMenus"/></td></tr>
  <tr><td><fmt:message key="tivoliPolicy.rolePolicy"/></td><td><select name="rolePolicy"><option value=""></option><c:forEach var="o" items="${tivoliPolicyForm.rolePolicies}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == tivoliPolicyForm.rolePolicy}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="rolePolicy"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
