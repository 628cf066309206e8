<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="index.title"/></title></head>
<body style="background-color:<c:out value="${activeDomainForm.bannerColor}"/>">
<form method="post" action="logout.do" target="_top" style="float:right">
  <input type="hidden" name="selected" value="<c:out value="${pageContext.session.id}"/>"/>
  <input type="submit" value="<fmt:message key="top.logout"/>"/>
</form>
<a href="/webadmin/changepassword" target="main"><fmt:message key="top.changePassword"/></a>
<a href="help.do<c:if test="${helpPath != null}">?path=<c:out value="${helpPath}"/></c:if>" target="_blank"><fmt:message key="top.help"/></a>
<span><fmt:message key="top.activeDomain"/> <c:out value="${activeDomainForm.activeDomain}"/></span>
<form method="get" action="showActiveDomain.do" target="main" style="display:inline">
  <select name="domain"><c:forEach var="d" items="${activeDomainForm.domainsDropdown}"><option><c:out value="${d}"/></option></c:forEach></select>
  <input type="submit" value="<fmt:message key="top.switchDomain"/>"/>
</form>
</body>
</html>
