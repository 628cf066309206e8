/*
 * Renders a form select whose options come from a collection of beans or, when useJqxComboBox is
 * set, a wrapper div plus a script that builds a jqxComboBox from a JSON config. All the work
 * happens in doEndTag: it resolves the name, id and onChange, writes the select, and takes the
 * current value from the value attribute or else from the enclosing FormTag. It then writes
 * options or the combo-box script. getLabel, getValue and isSelected serve both paths. An optional
 * edit link follows, with a generated JavaScript function that updates its href from the selection
 * and hides it when nothing is selected.
 */
package com.ralreza.web.taglib;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates an HTML <code>SELECT</code> tag.
 */
public class SelectTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * Used as both the lower bound and the fallback for the combo-box width, in pixels.
	 */
	private static final int JQX_DEFAULT_WIDTH = 200;

    public static final int PX_TO_FONT_MULTIPLIER = 10;
	
	/** Name of bean */
	private String _name;

	/** Name of collection */
	private String _collection;

	/** Name of label property of collection members */
	private String _labelProperty;

	/** Name of property that equates to label message key */
	private String _labelMessageKeyProperty;

	/** Name of value property of collection members */
	private String _valueProperty;

	/** Message key for null entry */
	private String _nullMessageKey;

	/** Multiple selection (if true) */
	private boolean _multiple;

	/** Number of items to display */
	private Integer _size;

	/**	disable items */
	private String _disabled;

	/**	onChange Javascript call */
	private String _onChange;

	/** Text width specification */
	private String _width;

	/** Value(s) for select */
	private String _value;

    /** Replace the select with a jqxComboBox widget */
    private boolean _useJqxComboBox;

    /**
     * Edit HREF, base of link to use, when a current item is selected,
     * to then add "value" based on current selection 
     */
	private String _editHref;

    /**
     * Function to invoke to generate an edit URL, if the item is selected 
     */
    private String _editFunction;

	/**	set the _name variable */
	public void setName(String name) {
		this._name = name;
	}

	/**	sets the property that should be evaluated as collection */
	public void setCollection(String collection) {
		this._collection = collection;
	}

	/**	set the property that should be used to get labels */
	public void setLabelProperty(String labelProperty) {
		this._labelProperty = labelProperty;
	}

	/** set the property that should be used to get label message keys */
	public void setLabelMessageKeyProperty(String labelMessageKeyProperty) {
		this._labelMessageKeyProperty = labelMessageKeyProperty;
	}

	/**	set the property that should be used to get values */
	public void setValueProperty(String valueProperty) {
		this._valueProperty = valueProperty;
	}

	/**	some message key to describe the null option */
	public void setNullMessageKey(String nullMessageKey) {
		this._nullMessageKey = nullMessageKey;
	}

	/**	set if there should be multiple selection */
	public void setMultiple(String multiple) {
		// Converted at set time with TagUtils.toBoolean and not evaluated as an expression, unlike
		// disabled.
		_multiple = TagUtils.toBoolean(multiple);
	}

	/**	set the size of the browser */
	public void setSize(Integer size) { this._size = size; }

	/**	set wether there should be a disabled option */
	public void setDisabled(String disabled) {
		// Kept as raw text; doEndTag evaluates it with the page context before treating it as a
		// boolean.
		this._disabled = disabled;
	}

	/**	set JS onChange call string */
	public void setOnChange(String onChange) {
		_onChange = onChange;
	}

	/**	set width attribute */
	public void setWidth(String width) { _width = width; }

	/** Set the value(s) (if any) */
	public void setValue(String value) { this._value = value; }

    /** Enables replacement with a jqxComboBox widget  */
    public void setUseJqxComboBox(boolean useJqxComboBox) {
        this._useJqxComboBox = useJqxComboBox;
    }

    /** True when jqxComboBox widget is used in place */
    public boolean isUseJqxComboBox() {
        return this._useJqxComboBox;
    }

	/** Return Edit HREF */
	public final String getEditHref() { return _editHref; }

	/** Set Edit HREF */
	public final void setEditHref(final String aLinkMapName) {
	    // Holds the base of the edit URL. The URL-encoded selected value is appended to it, both
	    // on the server and in the generated script.
	    _editHref = aLinkMapName;
	}


    /** Return accessor to name of JS function which generates the Edit href. */
    public final String getEditFunction() { return _editFunction; }

    /**
     * Set name of JS function which generates the Edit href.
     */
    public final void setEditFunction(final String aFunctionName) {
        _editFunction = aFunctionName;
    }
	/**
	 * End of tag
	 */
	@Override
	public int doEndTag() throws JspException {
	    // Evaluate the name attribute for getting bean
	    _name = TagUtils.evaluate("name", _name, String.class, this, pageContext);
		// From here on _name holds the evaluated name. The id falls back to that name when absent,
		// so at least one of the two must be given, because cleanId cannot take null.
		try {
			JspWriter out = pageContext.getOut();
			
			// Write the select tag
            String idVal = TagUtils.evaluate("id", getId(), String.class, this, pageContext);
            // If the id is not present, base the id on the name
            if (idVal == null)
                idVal = _name;
            // The cleaned id names generated JavaScript functions and variables. For example, id
            // "user.role-id" gives "userrole_id" and, with no brackets in it, the function name
            // "showuserrole_idEditLink".
            String cleanedIdVal = cleanId(idVal);
            // Append "EditLink" is the naming approach used to automatically assign the list jsp menu ID.
            final String editLinkFuncName = "show" + StringUtils.replaceBrackets(cleanedIdVal) + "EditLink";
            
            // In combo-box mode the div takes the name and the raw id. The select inside it gets
            // neither, and also no onchange or multiple attribute, but size, disabled and width
            // still go on the select.
            if (isUseJqxComboBox()) {
                out.print("<div ");
                out.print(TagUtils.attribute("name", _name));
                out.print(TagUtils.attribute("id", idVal));
                out.print(TagUtils.attribute("class", "inline-block"));
                out.println(">");
            } 
            
			out.print("<select ");
			if (!isUseJqxComboBox()) {
				out.print(TagUtils.attribute("name", _name));
				out.print(TagUtils.attribute("id", idVal)); 
			}
			out.print(TagUtils.attribute("size", _size));
			String onChangeVal = TagUtils.evaluate("onChange", _onChange, String.class, this, pageContext);

			// A link exists when either editHref or editFunction is set. Its refresh function is
			// then called before any onChange code: onChange "doX()" becomes
			// "showfooEditLink();doX()", and a null onChange becomes just the refresh call.
			final boolean hasLink = !StringUtils.isEmpty(_editHref) || !StringUtils.isEmpty(_editFunction);
			  if (hasLink) {
		            if (onChangeVal == null)
		                onChangeVal = "";
		            onChangeVal = editLinkFuncName + "();" + onChangeVal; 
		        }

        	if (!isUseJqxComboBox()) {
        	    out.print(TagUtils.attribute("onchange", onChangeVal));
        	    if (_multiple)
        	        out.print(TagUtils.attribute("multiple", "multiple"));
			} 
			
			// disabled is resolved through TagUtils.toBoolean with the page context, so it may be
			// an expression.
			if (TagUtils.toBoolean("disabled", _disabled, this, pageContext))
				out.print(TagUtils.attribute("disabled", "disabled"));			
			
			if (!StringUtils.isEmpty(_width)){
				out.print(TagUtils.attribute("style", "width:"+_width));
			}
			
			out.println(">");
			// A non-empty value attribute wins. Only when it is empty and a name is set is the
			// current value taken from the enclosing FormTag, which findAncestorWithClass returns
			// as null when there is none.
			FormTag formTag = (FormTag)findAncestorWithClass(this, FormTag.class);		
			Object currentValues = null;
			
			if (!StringUtils.isEmpty(_value))
				currentValues = TagUtils.evaluate("value", _value, String.class, this, pageContext);
			if (!StringUtils.isEmpty(_name) && (StringUtils.isEmpty(_value)))
			    currentValues = TagUtils.getInputValue(formTag, _name, pageContext);
			
			// The collection attribute is resolved as a Collection. A null result leaves the
			// select with at most the null option.
			Collection<?> coll = TagUtils.evaluate("collection", 
					_collection, Collection.class, this, pageContext);
			// Write options
			if (!isUseJqxComboBox()) {
	            // Combo-box mode writes no option elements; its items go into the JSON config
	            // instead.
	            addOptions(out, currentValues, coll);
            } 
			out.print("</select>");
            if (isUseJqxComboBox())
                out.println("</div>");
			
			// The onChange string passed here already holds the edit-link refresh call, since this
			// path writes no onchange attribute.
			if (isUseJqxComboBox())
                addJqxDropdownScript(cleanedIdVal, onChangeVal, out, coll, currentValues);
			
	        addEditLink(out, idVal, cleanedIdVal, editLinkFuncName, hasLink, currentValues, coll);
		}
		catch(IOException | JSONException e){
			e.printStackTrace();
			throw new JspException(e);
		}
		// TagSupport.doEndTag returns EVAL_PAGE, so the rest of the page is processed.
		return super.doEndTag();
	}

	private void addOptions(JspWriter out, Object currentValues,
            Collection<?> coll) throws IOException, JspException {
        // The null option comes first with value "", so it takes option index 0. addEditLink
        // relies on this when numbering its link entries.
        if (!StringUtils.isEmpty(_nullMessageKey) && !isUseJqxComboBox())
            addOption(out, currentValues, LocaleSupport.getLocalizedMessage(pageContext,_nullMessageKey), "");
        
        if (coll!=null){
        	for (Object elt : coll) {
        	    addOption(out, currentValues, getLabel(elt), getValue(elt));
        	}
        }
    }
	
	/**
	 * The value goes through TagUtils.attribute, while the label is HTML-escaped here. A null
	 * label shows as "null".
	 */
	private void addOption(JspWriter out, Object currentValues, Object label, Object value) throws IOException {
		out.print("<option ");
		out.print(TagUtils.attribute("value", value));
		if (isSelected(value, currentValues))
			out.print(TagUtils.attribute("selected", "selected"));
		out.print(">");
		out.print(StringEscapeUtils.escapeHtml(String.valueOf(label)));
		out.print("</option>");
	}

	private void addEditLink(final JspWriter out, final String idVal, final String cleanedIdVal, final String editLinkFuncName, final boolean hasLink, final Object currentValues, final Collection<?> coll) throws JspException, IOException {
        String hrefVal = null;
        // Check for the editHref, not the function.
        if (hasLink && !StringUtils.isEmpty(_editHref)) {
	        String href = TagUtils.evaluate("editHref", _editHref, String.class, this, pageContext);
	        hrefVal = href;
        }
        
        if (hasLink) {  
			out.print(" <a ");
			// The server-side href is the evaluated editHref plus the UTF-8 URL-encoded current
			// value. With no current value or no editHref it starts empty, and the generated
			// script sets it later.
			final String editLinkHrefVal = hrefVal != null && currentValues != null ? hrefVal + UrlEncoder.encodeUtf8(currentValues.toString()) : "";
			out.print(TagUtils.attribute("href", editLinkHrefVal));
			String editLinkElementId = idVal + "EditLink";
			out.print(TagUtils.attribute("id", editLinkElementId));
			if (isUseJqxComboBox())
			    out.print(TagUtils.attribute("style", "vertical-align: 8px"));
            out.print(TagUtils.attribute("target", "main"));
			out.print(">");
	        out.print(LocaleSupport.getLocalizedMessage(pageContext,"common.link.edit"));
            out.print("</a>");
			
        	// The JavaScript below is written inside the block opened by TagUtils.addScriptTag and
        	// is closed at the end of this branch.
        	TagUtils.addScriptTag(out);
        	if (!StringUtils.isEmpty(_editFunction) && coll != null) { 
        	    final String linksVar = StringUtils.replaceBrackets(cleanedIdVal) + "Links";
        	    out.println("var " + linksVar + " = new Object();");
        	    // The links object is keyed by option index, starting at 1 when a null option
        	    // holds index 0. For example, with a null key and two beans the keys are 1 and 2,
        	    // each holding that bean's linkUrl property. The generated editFunction returns
        	    // the entry at selectBox.selectedIndex.
        	    int index = StringUtils.isEmpty(_nullMessageKey) ? 0 :1;
        	    for (Object elt : coll) {
            	    out.println(linksVar + "[" + index + "]");
            	    index++;
        	        out.println("= '" + TagUtils.getBeanProperty(elt, "linkUrl") + "';");
        	    }
        	    out.println("function " + _editFunction + "(selectBox) {");
        	    out.println("return " + linksVar + "[selectBox.selectedIndex];");
        	    out.println("}");
        	}
        	// The generated refresh function reads the current value (val() on the jQuery-wrapped
        	// combo box, value on a plain select) and rebuilds the link href. It hides the link
        	// when the value is null or empty and shows it inline otherwise.
        	out.println("function " + editLinkFuncName + "() {");
			out.println("var editLink = document.getElementById('" + editLinkElementId + "');");
			out.print("const selectBox = ");
        	if (isUseJqxComboBox())
        	    out.println("jQuery('#" + idVal + "')");
        	else
        	    out.println("document.getElementById('" + idVal + "');");
        	out.println("const value = " + (isUseJqxComboBox() ? "selectBox.val()" : "selectBox.value") + ";"); 
        	// Without an editFunction, the hasLink test guarantees editHref was set, so hrefVal is
        	// non-null in this branch.
        	if (StringUtils.isEmpty(_editFunction))  
        	    out.println("var editLinkHref = '" + hrefVal + "' + encodeURI(value);"); 
        	else
        	    out.println("var editLinkHref = " + _editFunction + "(selectBox);");    
			out.println("editLink.href = editLinkHref;");
        	out.println("var disabled = (value == null) || (value == '');");
        	out.println("const style = disabled ? 'none' : 'inline'");
        	out.println("editLink.style.display = style");
			out.println("}");
			// Only the plain select calls the function once at load to set the initial href and
			// visibility. In combo mode it runs through the onChange value in the config.
			if (!isUseJqxComboBox())
			    out.println(editLinkFuncName + "();");
			out.println("</script>");
		}
    }

    /**
     * Replaces '-' with '_' and drops ':', '/', '.', space and parentheses, keeping every other
     * character; for example, "a-b (c)" becomes "a_bc". anId must not be null, since toCharArray
     * is called on it.
     */
    public static String cleanId(String anId) {
        StringBuilder buff = new StringBuilder();
        for (char c : anId.toCharArray()) {
            switch (c) {
                case '-':
                     buff.append("_");
                     break;
                case ':':
                case '/':
                case '.':
                case ' ':
                case '(':
                case ')':
                    // Skip these characters
                    break;
                default:
                    buff.append(c);
            }
        }
        return buff.toString();
    }

	/**
	 * No current value selects nothing. An Object[] current value selects when any element
	 * deep-equals the option value, so {"1","3"} selects "3". Any other current value must
	 * deep-equal the option value itself.
	 */
	private boolean isSelected(Object val, Object currentValue) {
		if (currentValue==null)
			return false;
		if (currentValue instanceof Object[]) {
			for (Object elt: (Object[]) currentValue)
				if (DeepObjects.deepEquals(elt, val))
						return true;
			return false;
		}
		return (DeepObjects.deepEquals(currentValue, val));
	}

	/**
	 * A label message key property wins over a label property, and without either the bean itself
	 * is the label. The key property must hold a String, as it is cast.
	 */
	private Object getLabel(Object bean) throws JspException {
		Object label = bean;		
		
		if (!StringUtils.isEmpty(_labelMessageKeyProperty)) {			
			String key = (String) TagUtils.getBeanProperty(bean, _labelMessageKeyProperty);
			// JSTL's LocaleSupport returns the key wrapped in ??? when it is missing from the page
			// bundle, and that marker triggers the retry against the logging bundle.
			label = LocaleSupport.getLocalizedMessage(pageContext, key);
			// If the key could not be resolved in the standard place, check in logging.
			if (((String)label).startsWith("???") && ((String)label).endsWith("???"))
				label = LocaleSupport.getLocalizedMessage(pageContext, key, ResourceBundleWrapper.LOGGING.getBaseName());
		} else if (!StringUtils.isEmpty(_labelProperty)) {			
			label = TagUtils.getBeanProperty(bean, _labelProperty);
		} else
			label = bean;
		return label;
	}
	
	/**
	 * Without a valueProperty the bean itself is the option value, as it is for labels.
	 */
	private Object getValue(Object bean) throws JspException {
		if (StringUtils.isEmpty(_valueProperty))
			return bean;
		return TagUtils.getBeanProperty(bean, _valueProperty);
	}

	/**
	 * Writes a script that creates a jqxComboBox from the given options.
	 * @param anHtmlElementName
	 * @param aChangeEventFunctionSignature Javascript function signature.
	 * @param anOut Character stream for outputting data as HTML/JS. 
	 * @param aCollection Items to send to dropdown 
	 * @param aCurrentCollection Selected item(s).
	 * @throws IOException
	 * @throws JspException 
	 * @throws JSONException 
	 */
    private final void addJqxDropdownScript(final String anHtmlElementName, final String aChangeEventFunctionSignature, final JspWriter anOut, final Collection<?> aCollection, final Object aCurrentCollection) throws IOException, JspException, JSONException {
        // Selected values collected by getOptions end up in this set and become the config's
        // selected array.
        final Set<String> selectedItems = new HashSet<String>();
        JSONObject config = new JSONObject();

        try {
            // Convert Java inputs to JSON format
            config.put("id", anHtmlElementName);
            config.put("data", getOptions(aCollection, aCurrentCollection, selectedItems));
            // When _width is signed digits it is raised to at least JQX_DEFAULT_WIDTH: "150" gives
            // 200 and "320" gives 320. Any other text, such as "50%", gives 200.
            final int resultingWidth = StringUtils.isSignedDigits(_width) ? Math.max(Integer.parseInt(_width), JQX_DEFAULT_WIDTH) : JQX_DEFAULT_WIDTH;
            config.put("width", resultingWidth );
            config.put("multiSelect", _multiple);
            config.put("selected", new JSONArray(selectedItems));
            config.put("onChange", aChangeEventFunctionSignature);
            if (!StringUtils.isEmpty(_nullMessageKey))
                config.put("placeHolder", LocaleSupport.getLocalizedMessage(pageContext, _nullMessageKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The dropdown script is referenced from /includes at the server root, without the context
        // path.
        anOut.println("<script type=\"text/javascript\" src=\"/includes/jqxDropdown.js\"></script>");
        anOut.println("<script type=\"text/javascript\">");
        // Wrapping the const in braces gives it block scope, so several combo boxes on one page
        // can each declare config without a redeclaration error.
        anOut.println("{ const config = " + config + ";");
        anOut.println("createJqxComboBox(config);");
        anOut.println("}</script>");
    }

    /** Builds the option list for the jqx combo box and collects the selected values. */
    private JSONArray getOptions(final Collection<?> aCollection, final Object aCurrentCollection, final Set<String> anOutSelectedItems) throws JspException, JSONException {
        JSONArray elements = new JSONArray();

        // For multi-select, a String current value is split on commas, so "1,3" yields {"1","3"}.
        // Single-select passes it on unchanged, so a comma there is part of the value.
        final Object selected = _multiple && aCurrentCollection instanceof String ? ((String) aCurrentCollection).split(",") : aCurrentCollection;

        if (aCollection != null) {
            for (Object elt : aCollection) {
                // Format elt for display 
                final JSONObject extracted = new JSONObject();
                extracted.put("label", getLabel(elt));
                
                // Format elt for selection 
                final Object value = getValue(elt);
                extracted.put("value", value);
                
                elements.put(extracted);
                // Selected values are added as strings to the caller's set.
                if (isSelected(value, selected)) {
                    anOutSelectedItems.add(value.toString());
                }
            }
        }
        return elements;
    }
}
