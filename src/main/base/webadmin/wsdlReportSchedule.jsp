<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="wsdlReportSchedule.title"/></title></head>
<body>
<c:set var="f" value="${wsdlReportScheduleForm}"/>
<h1><fmt:message key="wsdlReportSchedule.title"/> <c:out value="${f.reportName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveWsdlReportSchedule.do">
  <input type="hidden" name="policyID" value="<c:out value="${f.policyID}"/>"/>
  <table>
  <tr><td><fmt:message key="wsdlReportSchedule.format"/></td><td>
    <c:forTokens var="v" items="CHART,CSV,XML" delims=","><label><input type="checkbox" name="format" value="<c:out value="${v}"/>" <c:forEach var="s" items="${f.format}"><c:if test="${s == v}">checked</c:if></c:forEach>/> <c:out value="${v}"/></label></c:forTokens></td></tr>
  <tr><td><fmt:message key="wsdlReportSchedule.frequency"/></td><td>
    <c:forTokens var="v" items="none,daily,weekly,monthly" delims=","><label><input type="radio" name="frequency" value="<c:out value="${v}"/>" <c:if test="${v == f.frequency}">checked</c:if>/> <fmt:message key="wsdlReportSchedule.${v}"/></label></c:forTokens></td></tr>
  <tr><td><fmt:message key="wsdlReportSchedule.dayOfWeek"/></td><td><select name="dayOfWeek"><c:forEach var="d" items="${f.daysOfWeekDropdown}"><option value="<c:out value="${d.first}"/>" <c:if test="${d.first == f.dayOfWeek}">selected</c:if>><c:out value="${d.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="wsdlReportSchedule.dayOfMonth"/></td><td><input type="text" name="dayOfMonth" value="<c:out value="${f.dayOfMonth}"/>"/> <fs:error inputName="dayOfMonth"/></td></tr>
  <tr><td><fmt:message key="wsdlReportSchedule.time"/></td><td><input type="text" name="time" value="<c:out value="${f.time}"/>"/>
    <select name="amPm"><c:forEach var="a" items="${f.amPmDropdown}"><option value="<c:out value="${a.first}"/>" <c:if test="${a.first == f.amPm}">selected</c:if>><c:out value="${a.second}"/></option></c:forEach></select> <fs:error inputName="time"/></td></tr>
  <tr><td><fmt:message key="wsdlReportSchedule.systemUsers"/></td><td><select name="systemUsers" multiple="multiple"><c:forEach var="u" items="${f.userDropdown}"><option <c:forEach var="s" items="${f.systemUsers}"><c:if test="${s == u}">selected</c:if></c:forEach>><c:out value="${u}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="wsdlReportSchedule.otherEmails"/></td><td><input type="text" name="otherEmails" value="<c:out value="${f.otherEmails}"/>"/> <fs:error inputName="otherEmails"/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
<p><a href="showWsdlReportCriteria.do?policyID=<c:out value="${f.policyID}"/>"><fmt:message key="wsdlReportCriteria.title"/></a></p>
</body>
</html>
