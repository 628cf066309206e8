<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="perfUtility.title"/></title></head>
<body>
<h1><fmt:message key="perfUtility.title"/> <c:out value="${perfUtilityForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="savePerfUtility.do">
  <input type="hidden" name="referenceName" value="<c:out value="${perfUtilityForm.referenceName}"/>"/>
  <input type="hidden" name="newTest" value="<c:out value="${perfUtilityForm.newTest}"/>"/>
  <table>
  <tr><td><fmt:message key="perfUtility.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${perfUtilityForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="perfUtility.remotePolicy"/></td><td><select name="remotePolicy"><option value=""></option><c:forEach var="r" items="${perfUtilityForm.remotePolicyDropdown}"><option value="<c:out value="${r.referenceName}"/>" <c:if test="${r.referenceName == perfUtilityForm.remotePolicy}">selected</c:if>><c:out value="${r.name}"/></option></c:forEach></select> <fs:error inputName="remotePolicy"/> <c:out value="${perfUtilityForm.remoteUri}"/></td></tr>
  <tr><td><fmt:message key="perfUtility.remotePath"/></td><td><input type="text" name="remotePath" value="<c:out value="${perfUtilityForm.remotePath}"/>"/></td></tr>
  <tr><td><fmt:message key="perfUtility.taskList"/></td><td><input type="text" name="taskList" value="<c:out value="${perfUtilityForm.taskList}"/>"/></td></tr>
  <tr><td><fmt:message key="perfUtility.virtualClients"/></td><td><input type="text" name="virtualClients" value="<c:out value="${perfUtilityForm.virtualClients}"/>"/> <fs:error inputName="virtualClients"/></td></tr>
  <tr><td><fmt:message key="perfUtility.testMode"/></td><td><select name="testMode"><c:forTokens var="v" items="ITERATIONS,TIME" delims=","><option value="<c:out value="${v}"/>" <c:if test="${v == perfUtilityForm.testMode}">selected</c:if>><c:out value="${v}"/></option></c:forTokens></select></td></tr>
  <tr><td><fmt:message key="perfUtility.iterations"/></td><td><input type="text" name="iterations" value="<c:out value="${perfUtilityForm.iterations}"/>"/> <fs:error inputName="iterations"/></td></tr>
  <tr><td><fmt:message key="perfUtility.duration"/></td><td><input type="text" name="duration" value="<c:out value="${perfUtilityForm.duration}"/>"/> <fs:error inputName="duration"/></td></tr>
  <tr><td><fmt:message key="perfUtility.document"/></td><td><input type="text" name="document" value="<c:out value="${perfUtilityForm.document}"/>"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" value="<fmt:message key="perfUtility.test"/>" onclick="this.form.action='testPerfUtility.do'"/>
  <input type="submit" value="<fmt:message key="perfUtility.run"/>" onclick="this.form.action='runPerfUtility.do'"/>
  <input type="submit" value="<fmt:message key="perfUtility.cancel"/>" onclick="this.form.action='cancelPerfUtility.do'"/>
</form>
<p><a href="newPerfUtility.do"><fmt:message key="perfUtility.new"/></a></p>
<c:if test="${perfUtilityForm.showResults}">
<h2><fmt:message key="perfUtility.results"/> <c:out value="${perfUtilityForm.results.displayString}"/></h2>
<table>
  <tr><td><fmt:message key="perfUtility.requests"/></td><td><c:out value="${perfUtilityForm.results.requests}"/></td></tr>
  <tr><td><fmt:message key="perfUtility.errors"/></td><td><c:out value="${perfUtilityForm.results.errors}"/></td></tr>
  <tr><td><fmt:message key="perfUtility.times"/></td><td><c:out value="${perfUtilityForm.results.minTime}"/> / <c:out value="${perfUtilityForm.results.averageTime}"/> / <c:out value="${perfUtilityForm.results.maxTime}"/></td></tr>
  <tr><td><fmt:message key="perfUtility.throughput"/></td><td><c:out value="${perfUtilityForm.results.throughput}"/></td></tr>
</table>
<c:if test="${perfUtilityForm.test}">
<h3><fmt:message key="perfUtility.request"/></h3><pre><c:out value="${perfUtilityForm.request}" escapeXml="false"/></pre>
<h3><fmt:message key="perfUtility.response"/></h3><pre><c:out value="${perfUtilityForm.response}" escapeXml="false"/></pre>
</c:if>
</c:if>
</body>
</html>
