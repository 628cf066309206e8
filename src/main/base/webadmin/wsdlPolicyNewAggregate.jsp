<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="/WEB-INF/fs.tld" prefix="fs" %>
<%@ page import="java.util.*,com.ralreza.web.forms.WsdlPolicyNewForm,com.ralreza.web.taglib.TreeNode" %>
<c:set var="f" value="${wsdlPolicyNewForm}"/>
<html>
<head><title><fmt:message key="newWsdlPolicy.title"/></title></head>
<body>
<p><a href="showWsdlPolicyList.do"><fmt:message key="wsdlPolicyList.title"/></a></p>
<h1><fmt:message key="newWsdlPolicy.title"/> <c:out value="${f.policyName}"/></h1>
<fs:ifErrors messageKey="common.error.form"/>
<fs:ifMessages/>
<form method="post" action="aggregateWsdlPolicy.do">
  <input type="hidden" name="policyName" value="<c:out value="${f.policyName}"/>"/>
  <input type="hidden" name="labels" value="<c:out value="${f.labels}"/>"/>
  <input type="hidden" name="upgrade" value="<c:out value="${f.upgrade}"/>"/>
  <input type="hidden" name="wsdlPolicyID" value="<c:out value="${f.wsdlPolicyID}"/>"/>
  <input type="hidden" name="wsdlAggregateId" value="<c:out value="${f.wsdlAggregateId}"/>"/>
  <h2><fmt:message key="newWsdlPolicy.aggregateOperations"/> <c:out value="${f.wsdlAggregateName}"/></h2>
<%
  // the library's tree as rows of (node, depth): library folder, service, port, operation
  WsdlPolicyNewForm form = (WsdlPolicyNewForm) pageContext.getAttribute("f");
  List<Map.Entry<TreeNode, Integer>> rows = new ArrayList<>();
  Deque<Map.Entry<TreeNode, Integer>> stack = new ArrayDeque<>();
  List<TreeNode> roots = form.getAggregateWsdlNodeList() == null ? new ArrayList<TreeNode>() : form.getAggregateWsdlNodeList();
  for (int i = roots.size() - 1; i >= 0; i--) stack.push(new AbstractMap.SimpleEntry<>(roots.get(i), 0));
  while (!stack.isEmpty()) {
    Map.Entry<TreeNode, Integer> row = stack.pop();
    rows.add(row);
    List<TreeNode> children = new ArrayList<>();
    for (Iterator<TreeNode> it = row.getKey().children(); it.hasNext();) children.add(it.next());
    for (int i = children.size() - 1; i >= 0; i--) stack.push(new AbstractMap.SimpleEntry<>(children.get(i), row.getValue() + 1));
  }
  pageContext.setAttribute("rows", rows);
  pageContext.setAttribute("selected", Arrays.asList(form.getSelectedOperations() == null ? new String[0] : form.getSelectedOperations()));
%>
  <c:forEach var="r" items="${rows}">
  <div style="margin-left:<c:out value="${2 * r.value}"/>em"><c:choose><c:when test="${!empty r.key.name}"><label><input type="checkbox" name="<c:out value="${r.key.name}"/>" value="<c:out value="${r.key.value}"/>" <c:forEach var="s" items="${selected}"><c:if test="${s == r.key.value}">checked</c:if></c:forEach>/> <c:out value="${r.key.contents}"/></label></c:when>
    <c:otherwise><c:out value="${r.key.contents}"/></c:otherwise></c:choose></div>
  </c:forEach>
  <input type="submit" value="<fmt:message key="common.button.next"/>"/>
</form>
</body>
</html>
