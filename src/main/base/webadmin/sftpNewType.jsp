<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<html>
<head><title><fmt:message key="serverNew.title"/></title></head>
<body>
<p><a href="showServerList.do"><fmt:message key="serverList.title"/></a> / <a href="serverNew.jsp"><fmt:message key="serverNew.title"/></a></p>
<h1><fmt:message key="sftpNewType.title"/></h1>
<form method="get" name="sftpNewTypeForm" onsubmit="for (var i = 0; i &lt; this.next.length; i++) if (this.next[i].checked) location.href = this.next[i].value; return false;">
  <label><input type="radio" name="next" id="listener" checked="checked" value="<c:out value="${param.lnext}"/>"/> <fmt:message key="sftpNewType.listener"/></label><br/>
  <label><input type="radio" name="next" id="policy" value="<c:out value="${param.pnext}"/>"/> <fmt:message key="sftpNewType.policy"/></label><br/>
  <label><input type="radio" name="next" id="remote" value="<c:out value="${param.rnext}"/>"/> <fmt:message key="sftpNewType.remote"/></label><br/>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
