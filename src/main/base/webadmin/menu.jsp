<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="com.ralreza.web.menus.Menu, com.ralreza.web.menus.MenuManager, java.util.ArrayList, java.util.List" %>
<%
  // The menus the current user's role and the licence allow.
  List<Menu> shown = new ArrayList<Menu>();
  for (Menu m : MenuManager.getInstance().getAllMenus()) {
    if (m.canShow()) shown.add(m);
  }
  pageContext.setAttribute("menus", shown);
%>
<html>
<body>
<ul>
<c:forEach var="m" items="${menus}">
  <li><a href="<c:out value="${m.urlPath}"/>" target="main"><c:out value="${m.name}"/></a></li>
</c:forEach>
</ul>
</body>
</html>
