<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="cloudPolicy.title"/></title></head>
<body>
<p><a href="showCloudList.do"><fmt:message key="cloudList.title"/></a></p>
<h1><fmt:message key="cloudPolicy.title"/> <c:out value="${cloudPolicyForm.displayName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" name="cloudPolicyForm" action="saveCloudPolicy.do">
<input type="hidden" name="referenceName" value="<c:out value="${cloudPolicyForm.referenceName}"/>"/>
<input type="hidden" name="newForm" value="<c:out value="${cloudPolicyForm.newForm}"/>"/>
<table>
  <tr><td><fmt:message key="cloudPolicy.displayName"/></td><td><input type="text" name="displayName" value="<c:out value="${cloudPolicyForm.displayName}"/>"/> <fs:error inputName="displayName"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.type"/></td><td><select name="type">
<c:forEach var="t" begin="0" end="4"><option value="<c:out value="${t}"/>"<c:if test="${t == cloudPolicyForm.type}"> selected="selected"</c:if>><fmt:message key="cloudPolicy.type.${t}"/></option></c:forEach>
  </select></td></tr>
  <tr><td><fmt:message key="cloudPolicy.userName"/></td><td><input type="text" name="userName" value="<c:out value="${cloudPolicyForm.userName}"/>"/> <fs:error inputName="userName"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.password"/></td><td><input type="password" name="password" value="<c:out value="${cloudPolicyForm.password}"/>"/> <fs:error inputName="password"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.imageId"/></td><td><input type="text" name="imageId" value="<c:out value="${cloudPolicyForm.imageId}"/>" list="imageIdList"/><datalist id="imageIdList"><c:forEach var="o" items="${cloudPolicyForm.imageIdList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="imageId"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.minServers"/></td><td><input type="text" name="minServers" value="<c:out value="${cloudPolicyForm.minServers}"/>"/> <fs:error inputName="minServers"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.maxServers"/></td><td><input type="text" name="maxServers" value="<c:out value="${cloudPolicyForm.maxServers}"/>"/> <fs:error inputName="maxServers"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.region"/></td><td><input type="text" name="region" value="<c:out value="${cloudPolicyForm.region}"/>" list="regionList"/><datalist id="regionList"><c:forEach var="o" items="${cloudPolicyForm.regionList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="region"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.keyName"/></td><td><input type="text" name="keyName" value="<c:out value="${cloudPolicyForm.keyName}"/>" list="keyNameList"/><datalist id="keyNameList"><c:forEach var="o" items="${cloudPolicyForm.keyNameList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="keyName"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.securityGroup"/></td><td><input type="text" name="securityGroup" value="<c:out value="${cloudPolicyForm.securityGroup}"/>" list="securityGroupList"/><datalist id="securityGroupList"><c:forEach var="o" items="${cloudPolicyForm.securityGroupList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="securityGroup"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.availabilityZone"/></td><td><input type="text" name="availabilityZone" value="<c:out value="${cloudPolicyForm.availabilityZone}"/>" list="availabilityZoneList"/><datalist id="availabilityZoneList"><c:forEach var="o" items="${cloudPolicyForm.availabilityZoneList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="availabilityZone"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.instanceType"/></td><td><input type="text" name="instanceType" value="<c:out value="${cloudPolicyForm.instanceType}"/>" list="instanceTypeList"/><datalist id="instanceTypeList"><c:forEach var="o" items="${cloudPolicyForm.instanceTypeList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="instanceType"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.kernelId"/></td><td><input type="text" name="kernelId" value="<c:out value="${cloudPolicyForm.kernelId}"/>" list="kernelIdList"/><datalist id="kernelIdList"><c:forEach var="o" items="${cloudPolicyForm.kernelIdList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="kernelId"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.ramDiskId"/></td><td><input type="text" name="ramDiskId" value="<c:out value="${cloudPolicyForm.ramDiskId}"/>" list="ramDiskIdList"/><datalist id="ramDiskIdList"><c:forEach var="o" items="${cloudPolicyForm.ramDiskIdList}"><option value="<c:out value="${o.first}"/>"><c:out value="${o.second}"/></option></c:forEach></datalist> <fs:error inputName="ramDiskId"/></td></tr>
  <tr><td><fmt:message key="cloudPolicy.userData"/></td><td><textarea name="userData"><c:out value="${cloudPolicyForm.userData}"/></textarea> <fs:error inputName="userData"/></td></tr>
</table>
<input type="submit" value="<fmt:message key="common.button.save"/>"/>
<input type="submit" onclick="this.form.action='applyCloudPolicy.do'" value="<fmt:message key="cloudPolicy.button.apply"/>"/>
<input type="submit" onclick="this.form.action='testCloudPolicy.do'" value="<fmt:message key="cloudPolicy.button.test"/>"/>
<c:if test="${!cloudPolicyForm.newForm}">
<input type="submit" onclick="this.form.action='newCloudPolicyInstance.do'" value="<fmt:message key="cloudPolicy.button.newInstance"/>"/>
<input type="submit" onclick="this.form.action='deleteCloudPolicyInstance.do'" value="<fmt:message key="cloudPolicy.button.deleteInstance"/>"/>
<input type="submit" onclick="this.form.action='cloudPolicySettings.do'" value="<fmt:message key="cloudPolicy.button.settings"/>"/>
</c:if>
</form>
</body>
</html>
