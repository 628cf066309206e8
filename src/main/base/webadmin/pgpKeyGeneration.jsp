<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<jsp:useBean id="pgpKeyGenerationForm" class="com.ralreza.web.forms.PgpKeyGenerationForm" scope="request"/>
<html>
<head><title><fmt:message key="pgpKeyGeneration.title"/></title></head>
<body>
<h1><fmt:message key="pgpKeyGeneration.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="generatePgpKey.do">
  <label><fmt:message key="pgpKeyGeneration.keyName"/> <input type="text" name="keyName" value="<c:out value="${pgpKeyGenerationForm.keyName}"/>"/></label> <fs:error inputName="keyName"/><br/>
  <label><fmt:message key="pgpKeyGeneration.labels"/> <input type="text" name="labels" value="<c:out value="${pgpKeyGenerationForm.labels}"/>"/></label> <fs:error inputName="labels"/><br/>
  <label><fmt:message key="pgpKeyGeneration.userName"/> <input type="text" name="userName" value="<c:out value="${pgpKeyGenerationForm.userName}"/>"/></label> <fs:error inputName="userName"/><br/>
  <label><fmt:message key="pgpKeyGeneration.email"/> <input type="text" name="email" value="<c:out value="${pgpKeyGenerationForm.email}"/>"/></label> <fs:error inputName="email"/><br/>
  <label><fmt:message key="pgpKeyGeneration.algorithm"/> <select name="algorithm"><c:forEach var="a" items="${pgpKeyGenerationForm.algorithmDropdown}"><option <c:if test="${a == pgpKeyGenerationForm.algorithm}">selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="pgpKeyGeneration.size"/> <select name="size"><c:forEach var="z" items="${pgpKeyGenerationForm.sizeDropdown}"><option <c:if test="${z == pgpKeyGenerationForm.size}">selected="selected"</c:if>><c:out value="${z}"/></option></c:forEach></select></label><br/>
  <label><fmt:message key="pgpKeyGeneration.expiration"/> <input type="text" name="expiration" value="<c:out value="${pgpKeyGenerationForm.expiration}"/>"/></label> <fs:error inputName="expiration"/>
  <label><input type="checkbox" name="neverExpires" value="true" <c:if test="${pgpKeyGenerationForm.neverExpires}">checked="checked"</c:if>/> <fmt:message key="pgpKeyGeneration.neverExpires"/></label><br/>
  <label><fmt:message key="pgpKeyGeneration.comment"/> <input type="text" name="comment" value="<c:out value="${pgpKeyGenerationForm.comment}"/>"/></label><br/>
  <label><fmt:message key="pgpKeyGeneration.passphrase"/> <input type="password" name="passphrase"/></label> <fs:error inputName="passphrase"/><br/>
  <label><fmt:message key="pgpKeyGeneration.confirmPassphrase"/> <input type="password" name="confirmPassphrase"/></label> <fs:error inputName="confirmPassphrase"/><br/>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</body>
</html>
