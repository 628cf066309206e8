<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="user.title"/></title></head>
<body>
<p><a href="showUserList.do"><fmt:message key="userList.title"/></a></p>
<h1><fmt:message key="user.title"/> <c:out value="${userForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="saveUser.do?name=<c:out value="${userForm.name}"/>">
  <input type="hidden" name="dnEncoded" value="<c:out value="${userForm.dnEncoded}"/>"/>
  <table>
  <tr><td><fmt:message key="user.password"/></td><td><input type="password" name="password"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="user.confirmPassword"/></td><td><input type="password" name="confirmPassword"/> <fs:error inputName="confirmPassword"/></td></tr>
  <tr><td><fmt:message key="user.storeCleartextPassword"/></td><td><input type="checkbox" name="storeCleartextPassword" value="true" <c:if test="${userForm.storeCleartextPassword}">checked</c:if>/> <fs:error inputName="storeCleartextPassword"/></td></tr>
  <tr><td><fmt:message key="user.superUser"/></td><td><input type="checkbox" name="superUser" value="true" <c:if test="${userForm.superUser}">checked</c:if> <c:if test="${userForm.currentUser}">disabled</c:if>/> <fs:error inputName="superUser"/></td></tr>
  <tr><td><fmt:message key="user.locked"/></td><td><input type="checkbox" name="locked" value="true" <c:if test="${userForm.locked}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="user.resetPassword"/></td><td><input type="checkbox" name="resetPassword" value="true" <c:if test="${userForm.resetPassword}">checked</c:if>/></td></tr>
  <tr><td><fmt:message key="user.passwordExpires"/></td><td><input type="checkbox" name="passwordExpires" value="true" <c:if test="${userForm.passwordExpires}">checked</c:if>/>
    <input type="text" name="expirationDate" value="<c:out value="${userForm.expirationDate}"/>"/> <fs:error inputName="expirationDate"/></td></tr>
  <tr><td><fmt:message key="user.email"/></td><td><input type="text" name="email" value="<c:out value="${userForm.email}"/>"/> <fs:error inputName="email"/></td></tr>
  <tr><td><fmt:message key="user.dnAlias"/></td><td><input type="text" name="dnAlias" value="<c:out value="${userForm.dnAlias}"/>"/> <fs:error inputName="dnAlias"/>
    <a href="listDnAliases.do?name=<c:out value="${userForm.name}"/>"><fmt:message key="user.chooseDnAlias"/></a></td></tr>
  <tr><td><fmt:message key="user.signingKey"/></td><td><select name="signingKey"><c:forEach var="k" items="${userForm.signingKeysDropdown}"><option <c:if test="${k == userForm.signingKey}">selected</c:if>><c:out value="${k}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="user.sshPublicKey"/></td><td><select name="sshPublicKey"><option value=""></option><c:forEach var="k" items="${userForm.sshKeyDropdown}"><option value="<c:out value="${k.first}"/>" <c:if test="${k.first == userForm.sshPublicKey}">selected</c:if>><c:out value="${k.second}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="user.restrictMenus"/></td><td><input type="checkbox" name="restrictMenus" value="true" <c:if test="${userForm.restrictMenus}">checked</c:if>/>
    <select name="rolePolicy"><c:forEach var="r" items="${userForm.rolePolicies}"><option value="<c:out value="${r.first}"/>" <c:if test="${r.first == userForm.rolePolicy}">selected</c:if>><c:out value="${r.second}"/></option></c:forEach></select></td></tr>
  </table>
  <h2><fmt:message key="user.groups"/></h2>
  <c:forEach var="g" items="${userForm.list}">
    <label><input type="checkbox" name="selected" value="<c:out value="${g.value}"/>" <c:forEach var="s" items="${userForm.selected}"><c:if test="${s == g.value}">checked</c:if></c:forEach>/> <c:out value="${g.contents}" escapeXml="false"/></label><br/>
  </c:forEach>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
</form>
</body>
</html>
