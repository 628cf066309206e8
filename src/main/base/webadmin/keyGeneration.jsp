<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="keyGeneration.title"/></title></head>
<body>
<h1><fmt:message key="keyGeneration.title"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<form method="post" action="generateKeyPair.do">
  <label><fmt:message key="keyGeneration.name"/> <input type="text" name="name" value="<c:out value="${keyGenerationForm.name}"/>"/></label> <fs:error inputName="name"/><br/>
  <label><fmt:message key="keyGeneration.labels"/> <input type="text" name="labels" value="<c:out value="${keyGenerationForm.labels}"/>"/></label> <fs:error inputName="labels"/><br/>
  <label><fmt:message key="keyGeneration.algorithm"/> <select name="algorithm"><option value="RSA">RSA</option><option value="DSA">DSA</option><option value="EC">EC</option></select></label> <fs:error inputName="algorithm"/><br/>
  <label><fmt:message key="keyGeneration.keySize"/> <select name="keySize"><option>2048</option><option>3072</option><option>4096</option><option>1024</option><option>256</option><option value="custom"><fmt:message key="keyGeneration.custom"/></option></select></label>
  <input type="text" name="keySizeCustom" value="<c:out value="${keyGenerationForm.keySizeCustom}"/>"/> <fs:error inputName="keySizeCustom"/><br/>
  <label><fmt:message key="keyGeneration.seedEntry"/> <input type="text" name="seedEntry"/></label> <fs:error inputName="seedEntry"/><br/>
  <input type="submit" value="<fmt:message key="common.button.create"/>"/>
</form>
</body>
</html>
