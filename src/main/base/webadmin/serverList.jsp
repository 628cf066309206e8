<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="serverList.title"/></title></head>
<body>
<h1><fmt:message key="serverList.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="get" action="showServerList.do">
  <label><fmt:message key="serverList.search"/> <input type="text" name="search" value="<c:out value="${serverListForm.search}"/>"/></label>
  <input type="submit" value="<fmt:message key="serverList.button.search"/>"/>
</form>
<form method="post" name="serverListForm" action="showServerList.do">
<c:forEach var="label" items="${serverListForm.list}">
<h2><c:out value="${label.name}"/></h2>
<table>
  <tr><th></th><th><fmt:message key="serverList.name"/></th><th><fmt:message key="serverList.type"/></th><th><fmt:message key="serverList.uri"/></th><th><fmt:message key="serverList.enabled"/></th><th><fmt:message key="serverList.modified"/></th><th><fmt:message key="serverList.virtualDirectories"/></th></tr>
<c:forEach var="s" items="${label.listenerPolicies}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${s.name}"/>"/></td>
    <td><a href="<c:out value="${s.uiPolicy.linkUrl}"/>"><c:out value="${s.uiPolicy.displayName}"/></a></td>
    <td><c:out value="${s.uiPolicy.displayType}"/></td>
    <td><c:out value="${s.uiPolicy.uri}"/></td>
    <td><c:if test="${s.uiPolicy.enabled}">x</c:if></td>
    <td><c:out value="${s.dateModified}"/></td>
    <td><c:forEach var="vd" items="${s.virtualDirectoryList}"><a href="<c:out value="${vd.policyLink}"/>"><c:out value="${vd.policyName}"/></a> <c:out value="${vd.path}"/><br/></c:forEach></td>
  </tr>
</c:forEach>
<c:forEach var="s" items="${label.remotePolicies}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${s.name}"/>"/></td>
    <td><a href="<c:out value="${s.uiPolicy.linkUrl}"/>"><c:out value="${s.uiPolicy.displayName}"/></a></td>
    <td><c:out value="${s.uiPolicy.displayType}"/></td>
    <td><c:out value="${s.uiPolicy.uri}"/></td>
    <td><c:if test="${s.uiPolicy.enabled}">x</c:if></td>
    <td><c:out value="${s.dateModified}"/></td>
    <td><c:forEach var="vd" items="${s.virtualDirectoryList}"><a href="<c:out value="${vd.policyLink}"/>"><c:out value="${vd.policyName}"/></a> <c:out value="${vd.path}"/><br/></c:forEach></td>
  </tr>
</c:forEach>
<c:forEach var="s" items="${label.groupListenerPolicies}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${s.name}"/>"/></td>
    <td><a href="<c:out value="${s.uiPolicy.linkUrl}"/>"><c:out value="${s.uiPolicy.displayName}"/></a></td>
    <td><c:out value="${s.uiPolicy.displayType}"/></td>
    <td><c:out value="${s.uiPolicy.uri}"/></td>
    <td><c:if test="${s.uiPolicy.enabled}">x</c:if></td>
    <td><c:out value="${s.dateModified}"/></td>
    <td><c:forEach var="vd" items="${s.virtualDirectoryList}"><a href="<c:out value="${vd.policyLink}"/>"><c:out value="${vd.policyName}"/></a> <c:out value="${vd.path}"/><br/></c:forEach></td>
  </tr>
</c:forEach>
<c:forEach var="s" items="${label.groupRemotePolicies}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${s.name}"/>"/></td>
    <td><a href="<c:out value="${s.uiPolicy.linkUrl}"/>"><c:out value="${s.uiPolicy.displayName}"/></a></td>
    <td><c:out value="${s.uiPolicy.displayType}"/></td>
    <td><c:out value="${s.uiPolicy.uri}"/></td>
    <td><c:if test="${s.uiPolicy.enabled}">x</c:if></td>
    <td><c:out value="${s.dateModified}"/></td>
    <td><c:forEach var="vd" items="${s.virtualDirectoryList}"><a href="<c:out value="${vd.policyLink}"/>"><c:out value="${vd.policyName}"/></a> <c:out value="${vd.path}"/><br/></c:forEach></td>
  </tr>
</c:forEach>
<c:forEach var="s" items="${label.otherPolicies}">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${s.name}"/>"/></td>
    <td><a href="<c:out value="${s.uiPolicy.linkUrl}"/>"><c:out value="${s.uiPolicy.displayName}"/></a></td>
    <td><c:out value="${s.uiPolicy.displayType}"/></td>
    <td><c:out value="${s.uiPolicy.uri}"/></td>
    <td><c:if test="${s.uiPolicy.enabled}">x</c:if></td>
    <td><c:out value="${s.dateModified}"/></td>
    <td><c:forEach var="vd" items="${s.virtualDirectoryList}"><a href="<c:out value="${vd.policyLink}"/>"><c:out value="${vd.policyName}"/></a> <c:out value="${vd.path}"/><br/></c:forEach></td>
  </tr>
</c:forEach>
</table>
</c:forEach>
<input type="submit" onclick="this.form.action='enableServer.do'" value="<fmt:message key="serverList.button.enable"/>"/>
<input type="submit" onclick="this.form.action='disableServer.do'" value="<fmt:message key="serverList.button.disable"/>"/>
<input type="submit" onclick="this.form.action='copyServer.do'" value="<fmt:message key="serverList.button.copy"/>"/>
<input type="submit" onclick="this.form.action='deleteServer.do'" value="<fmt:message key="common.button.delete"/>"/>
</form>
<p><a href="serverNew.jsp"><fmt:message key="common.button.new"/></a></p>
</body>
</html>
