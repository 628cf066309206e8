/*
 * Renders a task list picker: when the tag closes it reads the task lists and task list groups
 * from the TaskListManager singleton and groups each set by label into a JSON map. It then writes
 * a script call to TaskListWidget.init, followed by a table of three empty div placeholders whose
 * ids share one suffix. The suffix, target, typeTarget and disabled attributes are resolved
 * through TagUtils when set and passed into that call. getLabelMap builds each map through
 * updateMap and addLabelMap.
 */
package com.ralreza.web.taglib;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.codehaus.jackson.map.ObjectMapper;

public class TaskListWidgetTag extends BodyTagSupport {
	private static final String TASK_LIST_GROUPS_SYSTEM_LABEL = "taskListGroups.systemLabel";
	private static final String NO_LABELS = "noLabels";
	private static final long serialVersionUID = 1L;
	private String _name = "";
	private String _suffix = "";
	private String _target = "";
	private String _typeTarget = "";
	private boolean _disabled = false;

	public void setName(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getSuffix() {
		return _suffix;
	}

	public void setSuffix(String suffix) throws JspException {
		// The attribute is evaluated against pageContext when it is set, so the field holds the
		// resolved string rather than the raw attribute text.
		this._suffix = TagUtils.evaluate("suffix", suffix, String.class, this, pageContext);
	}

	public String getTarget() {
		return _target;
	}

	public void setTarget(String target) throws JspException {
		this._target = TagUtils.evaluate("target", target, String.class, this, pageContext);
	}

	public String getTypeTarget() {
		return _typeTarget;
	}

	public void setTypeTarget(String typeTarget) throws JspException {
		this._typeTarget = TagUtils.evaluate("typeTarget", typeTarget, String.class, this, pageContext);
	}
	public String getDisabled() {
		return Boolean.toString(_disabled);
	}
	
	public void setDisabled(String disabled) throws JspException {
		this._disabled = TagUtils.evaluate("disabled", disabled, Boolean.class, this, pageContext);
	}
	
	
	public int doStartTag() throws JspException {
		// The body is buffered, but doEndTag never reads or writes it, so content inside the tag
		// does not reach the page.
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * @return EVAL_PAGE to continue evaluating the page, 
	 * since we have already written all we want from the Tag
	 */
	public int doEndTag() throws JspException {
		StringBuilder sb = new StringBuilder();
		String objectStr = "";
		String itemsJson = "";
		// An empty suffix becomes "_default", so with no suffix init receives "_default" and the
		// divs get ids such as select_combo_box_default.
		String suffix = StringUtils.isEmpty(getSuffix()) ? "_default" : getSuffix();

		//Add the typeSelect options
		List<Pair<String,String>> typeOptions = new ArrayList<Pair<String,String>>();
		// The options "0" and "1" carry the localized task list and task list group captions, and
		// are serialized together as one JSON array.
		typeOptions.add(new Pair<String, String>("0", WebUtils.lookupMessage("tasklists")));
		typeOptions.add(new Pair<String, String>("1", WebUtils.lookupMessage("taskListGroups.taskListGroups")));
		String jsonOptions = "";
		ObjectMapper mapper = new ObjectMapper();
		try {
			jsonOptions = mapper.writeValueAsString(typeOptions);
		} catch (IOException e) {
			e.printStackTrace();
		}

		TaskListManager mgr = TaskListManager.getInstance();
		TaskListGroup[] taskListGroups = mgr.getTaskListGroups();
		TaskList[] taskLists = mgr.getTaskLists();

		try {
			// Each label-map JSON carries its own trailing comma so it can be appended directly as
			// an init argument; task lists feed objectStr and groups feed itemsJson.
			objectStr = mapper.writeValueAsString(getLabelMap(taskLists)) + ",";
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			itemsJson = mapper.writeValueAsString(getLabelMap(taskListGroups)) + ",";
		} catch (IOException e) {
			e.printStackTrace();
		}

        sb.append("<script type=\"text/javascript\" src=\"static/fsWidgets/taskListWidget.js\"></script>");
		sb.append("\n<input type=\"hidden\" name=\"itemToAdd\" value=\"\" />");
		sb.append("<input type=\"hidden\" name=\"isAdd\" value=\"no\" />\n");

		sb.append("<script type=\"text/javascript\">\n");
		sb.append("var jq = jQuery.noConflict();\n");
		sb.append("jq(document).ready(function () {\n");
		sb.append("   TaskListWidget.init(");
		sb.append("\"").append(suffix).append("\",");
		sb.append(jsonOptions).append(",\n");
		// The init arguments go in this order: suffix, type options, group label map, task list
		// label map, target, typeTarget, disabled.
		sb.append(itemsJson);
		sb.append(objectStr);
		sb.append("\"").append(_target).append("\",");
		sb.append("\"").append(_typeTarget).append("\",");
		// Written as a bare true or false literal, not quoted like the two targets.
		sb.append(_disabled);

		sb.append(");\n");
		sb.append("});\n");
		sb.append("</script>\n");

		sb.append("<table class=\"taskListWidget\">\n");
		sb.append("<tr>\n");
		sb.append("<td style=\"padding-left:0px\" >");
		sb.append("<div id='select_combo_box").append(suffix).append("'></div>");
		sb.append("</td>");

		sb.append("<td style=\"padding-left:0px\"><div id=\"label_combo_box").append(suffix).append("\"></div></td>");

		sb.append("<td style=\"padding-left:0px\"><div id=\"item_combo_box").append(suffix).append("\"");
		sb.append("style='display: inline-block;'></div></td>\n");

		sb.append("</tr>\n");
		sb.append("</table>");

		try {
			// A write failure here is rethrown as JspException, whereas the earlier serialization
			// failures are only printed.
			pageContext.getOut().print(sb.toString());
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}

	/**
	 * Puts each object's pair of reference name and display name under every label it carries,
	 * then adds a (none, none) pair under the localized no-labels key, so that key exists even
	 * when every object has labels. For example, one object labelled A and B plus one unlabelled
	 * non-default object give keys A and B with one pair each and the no-labels key with two
	 * pairs.
	 */
	public Map<String, ArrayList<Pair<String, String>>> getLabelMap(ManagedObject[] managed) {
		String noLabelMsg = WebUtils.lookupMessage(NO_LABELS);
		java.util.Map<String,ArrayList<Pair<String, String>>> map = new HashMap<String,ArrayList<Pair<String, String>>>();
		for( ManagedObject tl : managed ) {
			updateMap(map, tl);
		}
		String noneFilter = WebUtils.lookupMessage("common.option.none");
		addLabel(noLabelMsg, new Pair<String, String>(noneFilter, noneFilter), map);
		return map;
	}

	private void updateMap( Map<String,ArrayList<Pair<String, String>>> map, ManagedObject managedObject ) {
		Pair<String, String> p = new Pair<String, String>(managedObject.getReferenceName(),managedObject.getDisplayName());
		List<String> labels = managedObject.getLabels();
		// A null or empty label list takes the else branch: system-default objects go under the
		// system label message, and all others go under the same no-labels message that
		// getLabelMap uses.
		if( labels != null && labels.size() >= 1 ) {
			for( String label : labels ) {
				addLabel(label,p,map);
			}
		} else {
			String labelStr = WebUtils.lookupMessage((managedObject.isSystemDefault()) ? TASK_LIST_GROUPS_SYSTEM_LABEL : NO_LABELS);
			addLabel(labelStr,p,map);
		}
	}

	public void addLabel(String label, Pair<String, String> p, Map<String,ArrayList<Pair<String, String>>> map){
		addLabelMap(label, p, map);
	}

	public static void addLabelMap(String k, Pair<String, String> v, Map<String, ArrayList<Pair<String, String>>> m ){
		// A key mapped to null counts as absent and gets a new one-element list; a repeated label
		// appends another entry, so duplicates are kept.
		if( m.get(k) != null ) { m.get(k).add(v); }
		else {
			ArrayList<Pair<String, String>> l = new ArrayList<Pair<String, String>>();
			l.add(v);
			m.put(k, l);
		}
	}
}
