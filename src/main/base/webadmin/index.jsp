<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="index.title"/></title></head>
<frameset rows="60,*">
  <frame name="top" src="showTop.do"/>
  <frameset cols="250,*">
    <frame name="menu" src="menu.jsp"/>
    <frame name="main" src="home.jsp"/>
  </frameset>
</frameset>
</html>
