<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="idpSchedule.title"/></title></head>
<body>
<p><a href="showIdpScheduleList.do"><fmt:message key="idpScheduleList.title"/></a></p>
<h1><fmt:message key="idpSchedule.title"/> <c:out value="${idpScheduleForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveIdpSchedule.do">
  <input type="hidden" name="newForm" value="<c:out value="${idpScheduleForm.newForm}"/>"/>
  <input type="hidden" name="referenceId" value="<c:out value="${idpScheduleForm.referenceId}"/>"/>
  <p><fmt:message key="idpSchedule.displayName"/> <input type="text" name="displayName" value="<c:out value="${idpScheduleForm.displayName}"/>"/> <fs:error inputName="displayName"/></p>
  <p><fmt:message key="idpSchedule.description"/> <input type="text" name="description" value="<c:out value="${idpScheduleForm.description}"/>"/></p>
  <table>
  <tr><th><fmt:message key="idpSchedule.day"/></th><th><fmt:message key="idpSchedule.start"/></th><th><fmt:message key="idpSchedule.end"/></th></tr>
  <c:forEach var="d" begin="0" end="6">
  <tr><td><input type="checkbox" name="days" value="<c:out value="${d}"/>" <c:forEach var="s" items="${idpScheduleForm.days}"><c:if test="${s == d}">checked</c:if></c:forEach>/> <fmt:message key="idpSchedule.day.${d}"/></td>
    <td><input type="text" name="startHour" size="2" value="<c:out value="${idpScheduleForm.startHour[d]}"/>"/>:<input type="text" name="startMinute" size="2" value="<c:out value="${idpScheduleForm.startMinute[d]}"/>"/></td>
    <td><input type="text" name="endHour" size="2" value="<c:out value="${idpScheduleForm.endHour[d]}"/>"/>:<input type="text" name="endMinute" size="2" value="<c:out value="${idpScheduleForm.endMinute[d]}"/>"/></td></tr>
  </c:forEach>
  </table>
  <fs:error inputName="times"/>
  <p><input type="checkbox" name="useDateRange" value="true" <c:if test="${idpScheduleForm.useDateRange}">checked</c:if>/> <fmt:message key="idpSchedule.useDateRange"/>
    <input type="text" name="startDate" value="<c:out value="${idpScheduleForm.startDate}"/>"/> - <input type="text" name="endDate" value="<c:out value="${idpScheduleForm.endDate}"/>"/></p>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
