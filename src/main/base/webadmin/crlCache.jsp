<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="crl.title"/></title></head>
<body>
<h1><fmt:message key="crl.title"/>: <c:out value="${crlForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<c:if test="${!crlForm.newPolicy}"><p><a href="showCrlName.do?oldName=<c:out value="${crlForm.oldName}"/>"><fmt:message key="crl.name"/></a> <a href="showCrlSource.do"><fmt:message key="crl.source"/></a>
 <a href="clearCrlCache.do"><fmt:message key="crl.clearCache"/></a> <a href="clearCrlDatabase.do"><fmt:message key="crl.clearDatabase"/></a></p></c:if>
<form method="post" action="saveCrlCache.do">
  <input type="hidden" name="newPolicy" value="<c:out value="${crlForm.newPolicy}"/>"/>
  <input type="hidden" name="oldName" value="<c:out value="${crlForm.oldName}"/>"/>
  <c:if test="${crlForm.type != 'local'}">
  <label><input type="checkbox" name="useExpiration" value="true" <c:if test="${crlForm.useExpiration}">checked="checked"</c:if>/> <fmt:message key="crl.useExpiration"/></label><br/>
  <label><fmt:message key="crl.cacheTimeout"/> <input type="text" name="cacheTimeout" value="<c:out value="${crlForm.cacheTimeout}"/>"/></label>
  <select name="multiplier"><c:forEach var="m" items="1,60,3600,86400"><option <c:if test="${m == crlForm.multiplier}">selected="selected"</c:if>><c:out value="${m}"/></option></c:forEach></select> <fs:error inputName="cacheTimeout"/><br/>
  <label><input type="checkbox" name="cacheRefresh" value="true" <c:if test="${crlForm.cacheRefresh}">checked="checked"</c:if>/> <fmt:message key="crl.cacheRefresh"/></label><br/>
  <label><input type="checkbox" name="useDatabase" value="true" <c:if test="${crlForm.useDatabase}">checked="checked"</c:if>/> <fmt:message key="crl.useDatabase"/></label>
  <label><fmt:message key="crl.databasePolicy"/> <input type="text" name="databasePolicy" value="<c:out value="${crlForm.databasePolicy}"/>"/></label> <fs:error inputName="databasePolicy"/><br/>
  </c:if>
  <label><input type="checkbox" name="allowStaleCrls" value="true" <c:if test="${crlForm.allowStaleCrls}">checked="checked"</c:if>/> <fmt:message key="crl.allowStaleCrls"/></label>
  <input type="text" name="staleLimit" value="<c:out value="${crlForm.staleLimit}"/>"/> <select name="staleMultiplier"><c:forEach var="m" items="1,60,3600,86400"><option <c:if test="${m == crlForm.staleMultiplier}">selected="selected"</c:if>><c:out value="${m}"/></option></c:forEach></select> <fs:error inputName="staleLimit"/><br/>
  <label><input type="checkbox" name="allowFutureCrls" value="true" <c:if test="${crlForm.allowFutureCrls}">checked="checked"</c:if>/> <fmt:message key="crl.allowFutureCrls"/></label>
  <input type="text" name="futureLimit" value="<c:out value="${crlForm.futureLimit}"/>"/> <select name="futureMultiplier"><c:forEach var="m" items="1,60,3600,86400"><option <c:if test="${m == crlForm.futureMultiplier}">selected="selected"</c:if>><c:out value="${m}"/></option></c:forEach></select> <fs:error inputName="futureLimit"/><br/>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
<c:forEach var="crl" items="${crlForm.crls}">
  <h2><c:out value="${crl.issuer}"/></h2>
  <ul><c:forEach var="e" items="${crl.entries}"><li><c:out value="${e.serialNumber}"/> <c:out value="${e.revocationDate}"/></li></c:forEach></ul>
</c:forEach>
</body>
</html>
