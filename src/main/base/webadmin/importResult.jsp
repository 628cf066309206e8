<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<html>
<head><title><fmt:message key="import.title"/></title>
<script type="text/javascript">
function poll() {
  var r = new XMLHttpRequest();
  r.open("GET", "importLogs.do", true);
  r.onload = function() {
    var t = r.responseText, log = document.getElementById("log"), i = t.search(/(done|error|needsRedirect)=/);
    log.innerHTML += i < 0 ? t : t.substring(0, i);
    if (i < 0) { setTimeout(poll, 1000); return; }
    var end = t.substring(i);
    if (end.indexOf("needsRedirect=") == 0) { window.top.location = end.substring(14); }
    else if (end.indexOf("error=") == 0) { document.getElementById("status").innerHTML = end.substring(6); }
    else { document.getElementById("status").innerHTML = "<fmt:message key="import.done"/>"; }
  };
  r.send();
}
</script></head>
<body onload="poll()">
<h1><fmt:message key="import.title"/></h1>
<div id="log"></div>
<p id="status"><fmt:message key="import.running"/></p>
<p><a href="showImport.do"><fmt:message key="import.back"/></a></p>
</body>
</html>
