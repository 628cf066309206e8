<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="upgradeSoftware.title"/></title>
<script type="text/javascript">
function poll() {
  var r = new XMLHttpRequest();
  r.open("GET", "upgradeLogs.do", true);
  r.onload = function() {
    if (r.status >= 500) { document.getElementById("status").innerHTML = "<fmt:message key="upgradeSoftware.failed"/>"; return; }
    document.getElementById("log").textContent += r.responseText;
    setTimeout(poll, 1000);
  };
  r.onerror = function() { document.getElementById("status").innerHTML = "<fmt:message key="upgradeSoftware.restarting"/>"; };
  r.send();
}
</script></head>
<body onload="poll()">
<h1><fmt:message key="upgradeSoftware.title"/></h1>
<pre id="log"></pre>
<p id="status"><fmt:message key="upgradeSoftware.running"/></p>
<p><a href="showUpgrade.do"><fmt:message key="upgradeSoftware.back"/></a></p>
</body>
</html>
