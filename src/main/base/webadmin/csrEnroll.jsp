<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="csr.title"/></title></head>
<body>
<h1><fmt:message key="csr.title"/>: <c:out value="${csrForm.name}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<pre><c:out value="${csrForm.csr}"/></pre>
<form method="post" action="saveCSR.do"><input type="submit" value="<fmt:message key="csr.saveToFile"/>"/></form>
<p><a href="showCertificateImport.do?name=<c:out value="${csrForm.name}"/>"><fmt:message key="key.importCertificate"/></a>
 <a href="showKey.do?name=<c:out value="${csrForm.name}"/>"><fmt:message key="key.title"/></a></p>
</body>
</html>
