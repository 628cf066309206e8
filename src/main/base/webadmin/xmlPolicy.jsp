<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${xmlPolicyForm}"/>
<c:set var="q" value="xmlPolicyID=${f.xmlPolicyID}&nodeType=${f.nodeType}"/>
<html>
<head><title><fmt:message key="xmlPolicy.title"/></title></head>
<body>
<p><a href="showXmlPolicyList.do?nodeType=<c:out value="${f.nodeType}"/>"><fmt:message key="xmlPolicyList.title"/></a></p>
<h1><fmt:message key="xmlPolicy.title"/> <c:out value="${f.policyName}"/></h1>
<p><a href="showXmlPolicySettings.do?<c:out value="${q}"/>"><fmt:message key="xmlPolicy.settings"/></a>
 | <a href="showXmlLogging.do?policyID=<c:out value="${f.xmlPolicyID}"/>&amp;nodeType=<c:out value="${f.nodeType}"/>"><fmt:message key="xmlPolicy.logging.settings"/></a>
 | <a href="showXmlTaskLists.do?<c:out value="${q}"/>"><fmt:message key="xmlTaskLists.title"/></a>
 | <a href="showXmlDocumentList.do?xmlPolicyID=<c:out value="${f.xmlPolicyID}"/>"><fmt:message key="xmlDocumentList.title"/></a></p>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="deleteXmlPorts.do">
<input type="hidden" name="xmlPolicyID" value="<c:out value="${f.xmlPolicyID}"/>"/>
<input type="hidden" name="nodeType" value="<c:out value="${f.nodeType}"/>"/>
<table>
  <tr><th></th><th><fmt:message key="xmlPort.portName"/></th><th><fmt:message key="xmlPort.virtualURI"/></th><th><fmt:message key="xmlPort.physicalURI"/></th><th><fmt:message key="common.enabled"/></th></tr>
<c:forEach var="p" items="${f.list}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${p.id}"/>"/></td>
    <td><a href="showXmlPort.do?id=<c:out value="${p.id}"/>&amp;nodeType=<c:out value="${f.nodeType}"/>"><c:out value="${p.portName}"/></a></td>
    <td><c:out value="${p.virtualURI}"/></td>
    <td><c:out value="${p.physicalURI}"/></td>
    <td><c:if test="${p.enabled}">x</c:if></td>
  </tr>
</c:forEach>
</table>
<input type="submit" formaction="enableXmlPorts.do" value="<fmt:message key="common.button.enable"/>"/>
<input type="submit" formaction="disableXmlPorts.do" value="<fmt:message key="common.button.disable"/>"/>
<input type="submit" value="<fmt:message key="common.button.delete"/>"/>
<input type="submit" formaction="newXmlPolicyPort.do" value="<fmt:message key="common.button.new"/>"/>
</form>
</body>
</html>
