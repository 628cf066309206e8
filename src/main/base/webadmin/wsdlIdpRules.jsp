<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlIDPRuleListForm}"/>
<html>
<head><title><fmt:message key="wsdlIdpRules.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/> <c:out value="${f.uiFSProjectNode.displayName}"/></a></p>
<h1><fmt:message key="wsdlIdpRules.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveWsdlIdpRules.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <fmt:message key="wsdlOperation.idpGroup"/>
  <select name="idpGroup"><option value=""></option><c:forEach var="g" items="${f.idpGroupDropdown}"><option value="<c:out value="${g.referenceId}"/>" <c:if test="${g.referenceId == f.idpGroup}">selected</c:if>><c:out value="${g.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
