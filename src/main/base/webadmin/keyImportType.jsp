<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="keyImport.title"/></title></head>
<body>
<h1><fmt:message key="keyImport.title"/></h1>
<form method="post" action="importKeyType.do">
<c:forEach var="t" items="X509_OR_PKCS7,PKCS12,PKCS1_OR_PKCS8,JKS,PGP_PUBLIC_KEY,PGP_KEY_PAIR,PGP_BATCH_KEY_FILE,SSH_PUBLIC_KEY,SSH_KEY_PAIR">
  <label><input type="radio" name="type" value="<c:out value="${t}"/>" <c:if test="${keyImportForm.type == t}">checked="checked"</c:if>/> <fmt:message key="keyImport.type.${t}"/></label><br/>
</c:forEach>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
