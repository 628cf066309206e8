<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="xmlPolicyNew.title"/></title></head>
<body>
<p><a href="showXmlPolicyList.do?nodeType=<c:out value="${xmlPolicyNewForm.nodeType}"/>"><fmt:message key="xmlPolicyList.title"/></a></p>
<h1><fmt:message key="xmlPolicyNew.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="createXmlPolicy.do">
  <input type="hidden" name="nodeType" value="<c:out value="${xmlPolicyNewForm.nodeType}"/>"/>
  <label><fmt:message key="xmlPolicy.policyName"/> <input type="text" name="policyName" value="<c:out value="${xmlPolicyNewForm.policyName}"/>"/></label> <fs:error inputName="policyName"/>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
