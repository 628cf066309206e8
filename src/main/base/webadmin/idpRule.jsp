<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="idpRule.title"/></title></head>
<body>
<p><a href="showIdpRuleList.do"><fmt:message key="idpRuleList.title"/></a></p>
<h1><fmt:message key="idpRule.title"/> <c:out value="${idpRuleForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveIdpRule.do">
  <input type="hidden" name="referenceId" value="<c:out value="${idpRuleForm.referenceId}"/>"/>
  <input type="hidden" name="newIdpRule" value="<c:out value="${idpRuleForm.newIdpRule}"/>"/>
  <table>
  <tr><td><fmt:message key="idpRule.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${idpRuleForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="idpRule.description"/></td><td><input type="text" name="description" value="<c:out value="${idpRuleForm.description}"/>"/></td></tr>
  <tr><td><fmt:message key="idpRule.criterion"/></td><td><select name="criterion"><c:forEach var="o" items="${idpRuleForm.criterionDropdown}"><option value="<c:out value="${o.id}"/>" <c:if test="${o.id == idpRuleForm.criterion}">selected</c:if>><c:out value="${o.description}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpRule.value"/></td><td><input type="text" name="value" value="<c:out value="${idpRuleForm.value}"/>"/> <fs:error inputName="value"/></td></tr>
  <tr><td><fmt:message key="idpRule.period"/></td><td><input type="text" name="period" value="<c:out value="${idpRuleForm.period}"/>"/></td></tr>
  <tr><td><fmt:message key="idpRule.multiplier"/></td><td><input type="text" name="multiplier" value="<c:out value="${idpRuleForm.multiplier}"/>"/></td></tr>
  <tr><td><fmt:message key="idpRule.idpSchedule"/></td><td><select name="idpSchedule"><c:forEach var="o" items="${idpRuleForm.idpScheduleDropdown}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == idpRuleForm.idpSchedule}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpRule.idpAction"/></td><td><select name="idpAction"><c:forEach var="o" items="${idpRuleForm.idpActionDropdown}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == idpRuleForm.idpAction}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpRule.restrictToGroupPolicy"/></td><td><input type="checkbox" name="restrictToGroupPolicy" value="true" <c:if test="${idpRuleForm.restrictToGroupPolicy}">checked</c:if>/> <fs:error inputName="restrictToGroupPolicy"/>
    <select name="groupPolicy"><c:forEach var="o" items="${idpRuleForm.groupPolicyDropdown}"><option value="<c:out value="${o.referenceId}"/>" <c:if test="${o.referenceId == idpRuleForm.groupPolicy}">selected</c:if>><c:out value="${o.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="idpRule.enforceByIp"/></td><td><input type="checkbox" name="enforceByIp" value="true" <c:if test="${idpRuleForm.enforceByIp}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="idpRule.enforceByUser"/></td><td><input type="checkbox" name="enforceByUser" value="true" <c:if test="${idpRuleForm.enforceByUser}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="idpRule.abortMessage"/></td><td><input type="text" name="abortMessage" value="<c:out value="${idpRuleForm.abortMessage}"/>"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applyIdpRule.do" value="<fmt:message key="common.button.apply"/>"/>
  <c:if test="${!idpRuleForm.newIdpRule}"><input type="submit" formaction="restoreIdpRule.do" value="<fmt:message key="idpRule.restore"/>"/></c:if>
</form>
</body>
</html>
