<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="xmlPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="xmlPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showXmlPolicyList.do">
  <input type="hidden" name="nodeType" value="<c:out value="${xmlPolicyListForm.nodeType}"/>"/>
  <input type="text" name="search" value="<c:out value="${xmlPolicyListForm.search}"/>"/>
  <input type="submit" value="<fmt:message key="common.button.search"/>"/>
</form>
<form method="post" action="deleteXmlPolicy.do">
<input type="hidden" name="nodeType" value="<c:out value="${xmlPolicyListForm.nodeType}"/>"/>
<c:forEach var="e" items="${xmlPolicyListForm.displayListMap}">
<h2><c:out value="${e.key}"/></h2>
<table>
  <tr><th></th><th><fmt:message key="xmlPolicy.policyName"/></th><th><fmt:message key="xmlPolicy.description"/></th><th><fmt:message key="xmlPolicyList.ports"/></th><th><fmt:message key="xmlPolicyList.dateModified"/></th></tr>
<c:forEach var="p" items="${e.value}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.nodeId}"/>"/></td>
    <td><a href="showXmlPolicy.do?xmlPolicyID=<c:out value="${p.nodeId}"/>&amp;nodeType=<c:out value="${xmlPolicyListForm.nodeType}"/>"><c:out value="${p.name}"/></a></td>
    <td><c:out value="${p.description}"/></td>
    <td><c:forEach var="port" items="${p.portList}"><c:out value="${port.name}"/> <c:out value="${port.virtualUri}"/> &rarr; <c:out value="${port.remoteUri}"/><br/></c:forEach></td>
    <td><c:out value="${p.dateModified}"/></td>
  </tr>
</c:forEach>
</table>
</c:forEach>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="copyXmlPolicy.do" value="<fmt:message key="common.button.copy"/>"/>
</form>
<form method="get" action="newXmlPolicy.do">
  <input type="hidden" name="nodeType" value="<c:out value="${xmlPolicyListForm.nodeType}"/>"/>
  <input type="submit" value="<fmt:message key="common.button.new"/>"/>
</form>
</body>
</html>
