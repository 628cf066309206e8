<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="sslList.title"/></title></head>
<body>
<h1><fmt:message key="sslList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteSslPolicies.do">
<h2><fmt:message key="sslList.initiation"/></h2>
<c:forEach var="p" items="${sslListForm.sslInitiationPolicyList}">
  <input type="checkbox" name="selectedInitiation" value="<c:out value="${p.referenceId}"/>" <c:if test="${p.systemDefault}">disabled="disabled"</c:if>/>
  <a href="showSslInitiationPolicy.do?referenceId=<c:out value="${p.referenceId}"/>"><c:out value="${p.displayName}"/></a><br/>
</c:forEach>
<h2><fmt:message key="sslList.termination"/></h2>
<c:forEach var="p" items="${sslListForm.sslTerminationPolicyList}">
  <input type="checkbox" name="selectedTermination" value="<c:out value="${p.referenceId}"/>" <c:if test="${p.systemDefault}">disabled="disabled"</c:if>/>
  <a href="showSslTerminationPolicy.do?referenceId=<c:out value="${p.referenceId}"/>"><c:out value="${p.displayName}"/></a><br/>
</c:forEach>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="copySslPolicies.do" value="<fmt:message key="common.button.copy"/>"/>
</form>
<form method="get" action="newSslPolicyType.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
