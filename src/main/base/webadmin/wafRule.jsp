<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="wafRule.title"/></title></head>
<body>
<p><a href="showWafPolicy.do?referenceName=<c:out value="${wafRuleForm.referenceName}"/>"><c:out value="${wafRuleForm.name}"/></a></p>
<h1><fmt:message key="wafRule.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveWafRule.do">
  <input type="hidden" name="referenceName" value="<c:out value="${wafRuleForm.referenceName}"/>"/>
  <input type="hidden" name="index" value="<c:out value="${wafRuleForm.index}"/>"/>
  <input type="hidden" name="newRule" value="<c:out value="${wafRuleForm.newRule}"/>"/>
  <table>
  <tr><td><fmt:message key="wafRule.ruleType"/></td><td><select name="ruleType">
    <c:forEach var="t" items="PARAMETER,HEADER,PARAMETER_NAME,HEADER_NAME,HTTP_METHOD,REQUEST_URI,FILE_EXTENSION,CONTENT_TYPE,USER_AGENT"><option <c:if test="${t == wafRuleForm.ruleType}">selected</c:if>><c:out value="${t}"/></option></c:forEach>
  </select> <fs:error inputName="ruleType"/></td></tr>
  <tr><td><fmt:message key="wafRule.path"/></td><td><input type="text" name="path" value="<c:out value="${wafRuleForm.path}"/>"/></td></tr>
  <tr><td><fmt:message key="wafRule.parameter"/></td><td><input type="text" name="parameter" value="<c:out value="${wafRuleForm.parameter}"/>"/> <fs:error inputName="parameter"/></td></tr>
  <tr><td><fmt:message key="wafRule.valueType"/></td><td><select name="valueType"><option value=""></option><c:forEach var="o" items="${wafRuleForm.valueTypeDropdown}"><option value="<c:out value="${o.first}"/>" <c:if test="${o.first == wafRuleForm.valueType}">selected</c:if>><c:out value="${o.second}"/></option></c:forEach></select> <fs:error inputName="valueType"/></td></tr>
  <tr><td><fmt:message key="wafRule.required"/></td><td><input type="checkbox" name="required" value="true" <c:if test="${wafRuleForm.required}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="common.enabled"/></td><td><input type="checkbox" name="enabled" value="true" <c:if test="${wafRuleForm.enabled}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applyWafRule.do" value="<fmt:message key="common.button.apply"/>"/>
</form>
</body>
</html>
