<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="group.title"/></title></head>
<body>
<p><a href="showGroupList.do"><fmt:message key="groupList.title"/></a></p>
<h1><fmt:message key="group.title"/> <c:out value="${param.fullName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="<c:url value="removeGroupUsers.do"><c:param name="fullName" value="${param.fullName}"/></c:url>">
  <input type="hidden" name="fullName" value="<c:out value="${param.fullName}"/>"/>
  <h2><fmt:message key="group.members"/></h2>
  <c:forEach var="u" items="${groupForm.groupUsersList}">
    <label><input type="checkbox" name="selectedInGroup" value="<c:out value="${u.name}"/>"/> <c:out value="${u.name}"/></label><br/>
  </c:forEach>
  <input type="submit" value="<fmt:message key="group.remove"/>"/>
</form>
<form method="post" action="<c:url value="addGroupUsers.do"><c:param name="fullName" value="${param.fullName}"/></c:url>">
  <input type="hidden" name="fullName" value="<c:out value="${param.fullName}"/>"/>
  <h2><fmt:message key="group.otherUsers"/></h2>
  <c:forEach var="u" items="${groupForm.remainingUsersList}">
    <label><input type="checkbox" name="selectedRemaining" value="<c:out value="${u.name}"/>"/> <c:out value="${u.name}"/></label><br/>
  </c:forEach>
  <input type="submit" value="<fmt:message key="group.add"/>"/>
</form>
</body>
</html>
