<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${xmlTaskListsForm}"/>
<html>
<head><title><fmt:message key="xmlTaskLists.title"/></title></head>
<body>
<p><a href="showXmlPolicy.do?xmlPolicyID=<c:out value="${f.xmlPolicyID}"/>&amp;nodeType=<c:out value="${param.nodeType}"/>"><fmt:message key="xmlPolicy.title"/></a></p>
<h1><fmt:message key="xmlTaskLists.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveXmlTaskLists.do">
  <input type="hidden" name="xmlPolicyID" value="<c:out value="${f.xmlPolicyID}"/>"/>
  <table>
  <tr><td><fmt:message key="xmlTaskLists.request"/></td>
    <td><select name="requestProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.requestProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select>
    <input type="text" name="requestProcess" value="<c:out value="${f.requestProcess}"/>"/></td></tr>
  <tr><td><fmt:message key="xmlTaskLists.response"/></td>
    <td><select name="responseProcessType"><c:forEach var="t" items="NONE,TASK_LIST,TASK_LIST_GROUP"><option <c:if test="${t == f.responseProcessType}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select>
    <input type="text" name="responseProcess" value="<c:out value="${f.responseProcess}"/>"/></td></tr>
  </table>
  <p><fmt:message key="xmlTaskLists.groups"/> <c:forEach var="g" items="${f.taskListGroupDropdown}"><c:out value="${g.first}"/> </c:forEach></p>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
