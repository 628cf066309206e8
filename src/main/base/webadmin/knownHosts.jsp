<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="knownHosts.title"/></title></head>
<body>
<h1><fmt:message key="knownHosts.title"/>: <c:out value="${knownHostsForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:choose><c:when test="${knownHostsForm.new}"><c:set var="act" value="createKnownHosts.do"/></c:when><c:otherwise><c:set var="act" value="saveKnownHosts.do"/></c:otherwise></c:choose>
<form method="post" action="<c:out value="${act}"/>">
  <input type="hidden" name="new" value="<c:out value="${knownHostsForm.new}"/>"/>
  <label><fmt:message key="knownHosts.name"/> <input type="text" name="name" value="<c:out value="${knownHostsForm.name}"/>" <c:if test="${!knownHostsForm.new}">readonly="readonly"</c:if>/></label> <fs:error inputName="name"/>
<table>
  <tr><th></th><th><fmt:message key="knownHosts.sshKey"/></th><th><fmt:message key="knownHosts.host"/></th></tr>
<c:forEach var="h" items="${knownHostsForm.list}" varStatus="st">
  <tr>
    <td><input type="checkbox" name="selected" value="<c:out value="${h.sshKey}"/>" <c:forEach var="s" items="${knownHostsForm.selected}"><c:if test="${s == h.sshKey}">checked="checked"</c:if></c:forEach>/></td>
    <td><c:out value="${h.sshKey}"/></td>
    <td><input type="text" name="list[<c:out value="${st.index}"/>].host" value="<c:out value="${h.host}"/>"/> <fs:error inputName="${h.sshKey}"/></td>
  </tr>
</c:forEach>
</table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
