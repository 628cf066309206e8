<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="stsPolicyList.title"/></title></head>
<body>
<h1><fmt:message key="stsPolicyList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="deleteStsPolicy.do">
<c:forEach var="label" items="${stsPolicyListForm.list}">
<h2><c:out value="${label.name}"/></h2>
<table>
  <tr><th></th><th><fmt:message key="xmlPolicy.policyName"/></th><th><fmt:message key="xmlPolicy.description"/></th><th><fmt:message key="xmlPolicyList.ports"/></th><th><fmt:message key="xmlPolicyList.dateModified"/></th></tr>
<c:forEach var="p" items="${label.items}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.nodeId}"/>"/></td>
    <td><a href="showStsPolicy.do?stsPolicyID=<c:out value="${p.nodeId}"/>"><c:out value="${p.name}"/></a></td>
    <td><c:out value="${p.description}"/></td>
    <td><c:forEach var="port" items="${p.portList}"><c:out value="${port.name}"/> <c:out value="${port.virtualUri}"/><br/></c:forEach></td>
    <td><c:out value="${p.dateModified}"/></td>
  </tr>
</c:forEach>
</table>
</c:forEach>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
</form>
<form method="get" action="newStsPolicy.do"><input type="submit" value="<fmt:message key="common.button.new"/>"/></form>
</body>
</html>
