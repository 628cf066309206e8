<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="dataSource.title"/></title></head>
<body>
<p><a href="showDataSourcesList.do"><fmt:message key="dataSourcesList.title"/></a></p>
<h1><fmt:message key="dataSource.title"/> <c:out value="${dataSourceForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="saveDataSource.do">
  <input type="hidden" name="referenceName" value="<c:out value="${dataSourceForm.referenceName}"/>"/>
  <input type="hidden" name="new" value="<c:out value="${dataSourceForm['new']}"/>"/>
  <table>
  <tr><td><fmt:message key="dataSource.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${dataSourceForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="dataSource.type"/></td><td><select name="type">
    <option value="0" <c:if test="${dataSourceForm.type == 0}">selected</c:if>><fmt:message key="DB_ORACLE"/></option>
    <option value="1" <c:if test="${dataSourceForm.type == 1}">selected</c:if>><fmt:message key="DB_MYSQL"/></option>
    <option value="2" <c:if test="${dataSourceForm.type == 2}">selected</c:if>><fmt:message key="DB_DB2"/></option>
    <option value="3" <c:if test="${dataSourceForm.type == 3}">selected</c:if>><fmt:message key="DB_SQLSERVER"/></option>
    <option value="5" <c:if test="${dataSourceForm.type == 5}">selected</c:if>><fmt:message key="DB_ORACLE_RAC"/></option>
    <option value="6" <c:if test="${dataSourceForm.type == 6}">selected</c:if>><fmt:message key="DB_POSTGRE_SQL"/></option>
  </select></td></tr>
  <tr><td><fmt:message key="dataSource.server"/></td><td><input type="text" name="server" value="<c:out value="${dataSourceForm.server}"/>"/> <fs:error inputName="server"/></td></tr>
  <tr><td><fmt:message key="dataSource.port"/></td><td><input type="text" name="port" value="<c:out value="${dataSourceForm.port}"/>"/> <fs:error inputName="port"/></td></tr>
  <tr><td><fmt:message key="dataSource.database"/></td><td><input type="text" name="database" value="<c:out value="${dataSourceForm.database}"/>"/> <fs:error inputName="database"/></td></tr>
  <tr><td><fmt:message key="dataSource.schema"/></td><td><input type="text" name="schema" value="<c:out value="${dataSourceForm.schema}"/>"/> <fs:error inputName="schema"/></td></tr>
  <tr><td><fmt:message key="dataSource.connectDescriptor"/></td><td><textarea name="connectDescriptor" rows="3" cols="60"><c:out value="${dataSourceForm.connectDescriptor}"/></textarea> <fs:error inputName="connectDescriptor"/></td></tr>
  <tr><td><fmt:message key="dataSource.user"/></td><td><input type="text" name="user" value="<c:out value="${dataSourceForm.user}"/>"/> <fs:error inputName="user"/></td></tr>
  <tr><td><fmt:message key="dataSource.password"/></td><td><input type="password" name="password" value="<c:out value="${dataSourceForm.password}"/>"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="dataSource.maxConnections"/></td><td><input type="text" name="maxConnections" value="<c:out value="${dataSourceForm.maxConnections}"/>"/> <fs:error inputName="maxConnections"/></td></tr>
  <tr><td><fmt:message key="dataSource.sslEnabled"/></td><td><input type="checkbox" name="sslEnabled" value="true" <c:if test="${dataSourceForm.sslEnabled}">checked</c:if>/> <fs:error inputName="sslEnabled"/>
    <select name="sslInitiationPolicy"><c:forEach var="s" items="${dataSourceForm.sslInitiationPolicyDropdown}"><option value="<c:out value="${s.referenceId}"/>" <c:if test="${s.referenceId == dataSourceForm.sslInitiationPolicy}">selected</c:if>><c:out value="${s.displayName}"/></option></c:forEach></select></td></tr>
  <tr><td><fmt:message key="dataSource.synchronous"/></td><td><input type="checkbox" name="synchronous" value="true" <c:if test="${dataSourceForm.synchronous}">checked</c:if>/></td></tr>
  </table>
  <input type="submit" value="<fmt:message key="common.button.save"/>"/>
  <input type="submit" formaction="applyDataSource.do" value="<fmt:message key="common.button.apply"/>"/>
  <input type="submit" formaction="testDataSource.do" value="<fmt:message key="common.button.test"/>"/>
  <c:if test="${!dataSourceForm['new']}"><input type="submit" formaction="copyDataSource.do" value="<fmt:message key="common.button.copy"/>"/></c:if>
</form>
</body>
</html>
