<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<c:set var="f" value="${wsdlTaskListsForm}"/>
<html>
<head><title><fmt:message key="wsdlTaskLists.title"/></title></head>
<body>
<p><a href="showWsdlPolicy.do?wsdlPolicyID=<c:out value="${f.wsdlPolicyID}"/>"><fmt:message key="wsdlPolicy.title"/> <c:out value="${f.uiFSWsdlProjectNode.displayName}"/></a></p>
<h1><fmt:message key="wsdlTaskLists.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="disassociateWsdlTaskLists.do">
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <table>
  <tr><th></th><th><fmt:message key="wsdlTaskLists.stage"/></th><th><fmt:message key="taskLists.title"/></th></tr>
  <c:forEach var="stage" items="processRequest,postProcessRequest,processResponse,postProcessResponse">
    <c:choose>
      <c:when test="${stage == 'processRequest'}"><c:set var="lists" value="${f.requestTaskLists}"/></c:when>
      <c:when test="${stage == 'postProcessRequest'}"><c:set var="lists" value="${f.postRequestTaskLists}"/></c:when>
      <c:when test="${stage == 'processResponse'}"><c:set var="lists" value="${f.responseTaskLists}"/></c:when>
      <c:otherwise><c:set var="lists" value="${f.postResponseTaskLists}"/></c:otherwise>
    </c:choose>
    <c:if test="${!empty lists}">
    <tr><td><input type="checkbox" name="selected" value="<c:out value="${f.wsdlPolicyID}"/>-<c:out value="${stage}"/>"/></td><td><c:out value="${stage}"/></td>
      <td><c:forEach var="l" items="${lists}"><a href="showTaskList.do?referenceName=<c:out value="${l.referenceName}"/>"><c:out value="${l.displayName}"/></a>
        (<c:forEach var="t" items="${l.tasks}"><c:out value="${t.displayName}"/> </c:forEach>)<br/></c:forEach></td></tr>
    </c:if>
  </c:forEach>
  <c:forEach var="m" items="${f.uiMessageNodeToTaskListsMap}">
    <c:if test="${!empty m.value}">
    <tr><td><input type="checkbox" name="selected" value="<c:out value="${m.key}"/>"/></td><td><a href="showWsdlMessage.do?messageID=<c:out value="${m.key}"/>"><fmt:message key="wsdlMessage.title"/> <c:out value="${m.key}"/></a></td>
      <td><c:forEach var="l" items="${m.value}"><a href="showTaskList.do?referenceName=<c:out value="${l.referenceName}"/>"><c:out value="${l.displayName}"/></a>
        (<c:forEach var="t" items="${l.tasks}"><c:out value="${t.displayName}"/> </c:forEach>)<br/></c:forEach></td></tr>
    </c:if>
  </c:forEach>
  </table>
  <input type="submit" value="<fmt:message key="wsdlTaskLists.disassociate"/>"/>
</form>
</body>
</html>
