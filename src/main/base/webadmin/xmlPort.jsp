<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${xmlPortForm}"/>
<html>
<head><title><fmt:message key="xmlPort.title"/></title></head>
<body>
<p><a href="showXmlPolicy.do?xmlPolicyID=<c:out value="${f.xmlPolicyID}"/>&amp;nodeType=<c:out value="${f.nodeType}"/>"><fmt:message key="xmlPolicy.title"/></a></p>
<h1><fmt:message key="xmlPort.title"/> <c:out value="${f.portName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="applyXmlPort.do">
  <input type="hidden" name="id" value="<c:out value="${f.id}"/>"/>
  <input type="hidden" name="xmlPolicyID" value="<c:out value="${f.xmlPolicyID}"/>"/>
  <input type="hidden" name="nodeType" value="<c:out value="${f.nodeType}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlPort.portName"/></td><td><input type="text" name="portName" value="<c:out value="${f.portName}"/>"/> <fs:error inputName="portName"/></td></tr>
  <tr><td><fmt:message key="xmlPolicy.description"/></td><td><textarea name="description"><c:out value="${f.description}"/></textarea></td></tr>
  <tr><td><fmt:message key="xmlPort.listenerPolicy"/></td><td><select name="listenerPolicy"><option value=""></option><c:forEach var="l" items="${f.listenerPolicyDropdown}"><option value="<c:out value="${l.name}"/>" <c:if test="${l.name == f.listenerPolicy}">selected</c:if>><c:out value="${l.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualHost"/></td><td><input type="text" name="virtualHost" value="<c:out value="${f.virtualHost}"/>"/> <fs:error inputName="virtualHost"/></td></tr>
  <tr><td><fmt:message key="xmlPort.virtualPath"/></td><td><input type="text" name="virtualPath" value="<c:out value="${f.virtualPath}"/>"/> <fs:error inputName="virtualPath"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="sendToRemote" value="true" <c:if test="${f.sendToRemote}">checked</c:if>/> <fmt:message key="xmlPort.sendToRemote"/></label></td></tr>
  <tr><td><fmt:message key="xmlPort.remotePolicy"/></td><td><select name="remotePolicy"><option value=""></option><c:forEach var="r" items="${f.remotePolicyDropdown}"><option value="<c:out value="${r.name}"/>" <c:if test="${r.name == f.remotePolicy}">selected</c:if>><c:out value="${r.displayName}"/></option></c:forEach></select> <fs:error inputName="remotePolicy"/></td></tr>
  <tr><td><fmt:message key="xmlPort.physicalPath"/></td><td><input type="text" name="physicalPath" value="<c:out value="${f.physicalPath}"/>"/> <fs:error inputName="physicalPath"/></td></tr>
  <tr><td></td><td><label><input type="checkbox" name="enabled" value="true" <c:if test="${f.enabled}">checked</c:if>/> <fmt:message key="common.enabled"/></label></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="saveXmlPort.do" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
