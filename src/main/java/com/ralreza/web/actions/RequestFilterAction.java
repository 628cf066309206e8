/*
 * Edits one request filter inside a request filter policy through Struts. For "new", `execute`
 * marks the form as a new filter and fills in defaults. For "save" or "apply" it validates and
 * saves, and for any other command it loads the filter at the form's index. `getRequestFilters`
 * appends a new enabled filter for a new form and points the form's index at it.
 * `saveRequestFilter` validates the form and writes it into the filter at that index. The policy
 * is updated and persisted only when no error was added.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.listener.mime.FormDataArgs;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.RequestFilterForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Lets the user modify request filters.
 */
public final class RequestFilterAction extends Action
{
	/**
	 * Constructs a new instance.
	 */
	public RequestFilterAction()
	{
		super();
	}

	/**
	 * Handles request filter requests.
	 * 
	 * @param mapping struts mapping
	 * @param form action form
	 * @param request http request
	 * @param response http response
	 * @return forward
	 */
	@Override
	public final ActionForward execute(final ActionMapping mapping, final ActionForm form,
		final HttpServletRequest request, final HttpServletResponse response)
	{
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		final RequestFilterForm requestFilterForm = (RequestFilterForm)form;
		final String command = mapping.getParameter();

		if ("new".equals(command))
		{
			// When creating new, initialize the form
			requestFilterForm.setNewFilter(true);
			// For a new filter `populateForm` only sets the policy name and turns on automatic
			// expression generation.
			populateForm(requestFilterForm);
		}
		else if ("save".equals(command) || "apply".equals(command))
		{
			// Validate and save the filter
			save(requestFilterForm, errors);
		}
		else
		{
			populateForm(requestFilterForm);
		}
		// The forward is chosen from the collected errors, so a failed save returns to the input
		// page.
		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Populates the form with request filter data.
	 * 
	 * @param requestFilterForm request filter form
	 */
	private final void populateForm(final RequestFilterForm requestFilterForm)
	{
		// The policy is looked up by the form's name, and the form's name is then replaced with
		// the policy's reference name.
		final RequestFilterPolicy policy = RequestManager.getInstance()
			.getRequestFilterPolicy(requestFilterForm.getName());
		final RequestFilter[] filters = policy.getRequestFilters();

		requestFilterForm.setName(policy.getReferenceName());
		if (requestFilterForm.isNewFilter())
		{
			requestFilterForm.setAutomatic(true);
		}
		else if (filters != null)
		{
			// The form's index selects which filter in the policy is being edited.
			final RequestFilter requestFilter = filters[requestFilterForm.getIndex()];
			requestFilterForm.setFilterName(requestFilter.getName());
			final RequestHandlerType requestHandlerType = requestFilter.getRequestHandlerType();
			// A filter with no handler type is shown as the simple type.
			requestFilterForm.setFormat(requestHandlerType == null
				? RequestHandlerType.SIMPLE.getId()
					: requestHandlerType.getId());
			requestFilterForm.setDescription(requestFilter.getDescription());
			final String expression = requestFilter.getExpression();
			requestFilterForm.setExpression(expression);
			// A filter with an empty expression is shown as automatic, which matches what
			// `saveRequestFilter` does when it generates one.
			requestFilterForm.setAutomatic(StringUtils.isEmpty(expression));
			// The handler arguments are parsed into the parameter and the map-to-attributes flag
			// that the form shows separately.
			FormDataArgs args = FormDataArgs.create(requestFilter.getHandlerArgs());
			requestFilterForm.setParameter(args.getParameter());
			requestFilterForm.setMapToAttributes(args.isMapToAttributes());
			// An encoding is shown only when conversion is turned on; otherwise the field is
			// blank.
			requestFilterForm.setContentEncoding(requestFilter.isConvertEncoding() 
				? requestFilter.getEncoding() : "");
			requestFilterForm.setClientContentEncoding(requestFilter.isClientConvertEncoding() 
				? requestFilter.getClientEncoding() : "");
		}
	}

	/**
	 * Saves the request filter data.
	 */
	private final void save(final RequestFilterForm requestFilterForm,
		final ActionErrors errors)
	{
		final RequestManager requestManager = RequestManager.getInstance();
		final RequestFilterPolicy requestFilterPolicy = requestManager.getRequestFilterPolicy(
			requestFilterForm.getName());
		try
		{
			// `getRequestFilters` must run first, because for a new filter it grows the array and
			// moves the form's index to the new slot that `saveRequestFilter` writes into.
			RequestFilter[] requestFilters = getRequestFilters(requestFilterForm,
				requestFilterPolicy.getRequestFilters());
			saveRequestFilter(requestFilterForm, errors, requestFilters);

			// The policy is given the filter array and persisted only when validation added no
			// errors.
			if (errors.isEmpty())
			{
				requestFilterPolicy.setRequestFilters(requestFilters);
				requestManager.modifyRequestFilterPolicy(requestFilterPolicy);
			}
		}
		catch (Exception e)
		{
			WebUtils.addError(errors, e);
		}
	}

	/**
	 * Returns the filters to edit, with a new enabled filter appended when
	 * the form is for a new filter.
	 */
	public final static RequestFilter[] getRequestFilters(RequestFilterForm requestFilterForm, RequestFilter[] filters)
	{
		RequestFilter[] requestFilters;
		final RequestFilter filter;
		// For example, with 3 existing filters a 4-element array is built, the new filter goes at
		// index 3, and the form's index becomes 3.
		if (requestFilterForm.isNewFilter())
		{
			// Add the request filter
			filter = new RequestFilter();
			final int length = filters.length;
			requestFilters = new RequestFilter[length + 1];
			System.arraycopy(filters, 0, requestFilters, 0, length);
			requestFilters[length] = filter;
			// Enable the new request filter
			filter.setEnabled(true);
			// Update the index to the new one
			requestFilterForm.setIndex(length);
		}
		else
		{
			requestFilters = filters;
		}
		return requestFilters;
	}

	/**
	 * Validates the form and copies its values into the filter at the form's index.
	 */
	public final static void saveRequestFilter(RequestFilterForm requestFilterForm,
		final ActionErrors errors, RequestFilter[] requestFilters)
	{
		final int requestFilterIndex = requestFilterForm.getIndex();
		// The form's index must be valid for this array; for a new filter it was just set to the
		// last slot.
		final RequestFilter requestFilter = requestFilters[requestFilterIndex];

		if (StringUtils.isEmpty(requestFilterForm.getFilterName()))
		{
			errors.add("filterName", new ActionMessage("common.error.required"));
		}
		else
		{
			// Check for duplicate names
			for (int index = 0; index < requestFilters.length; index++)
			{
				final RequestFilter tempRequestFilter = requestFilters[index];
				if (requestFilterIndex != index && requestFilterForm.getFilterName().equals(
					tempRequestFilter.getName()))
				{
					errors.add("filterName", new ActionMessage("common.error.nameAlreadyInUse"));
				}
			}
		}
		// The form's values are copied into the filter even when errors were added; the caller
		// decides whether to persist them.
		requestFilter.setName(requestFilterForm.getFilterName());
		final RequestHandlerType requestHandlerType = RequestHandlerType.getById(
			requestFilterForm.getFormat());
		requestFilter.setRequestHandlerType(requestHandlerType);

		requestFilter.setDescription(requestFilterForm.getDescription());
		String expression;
		// In automatic mode the expression is built from the selected content types and methods
		// and written back to the form, so the user sees it.
		if (requestFilterForm.isAutomatic())
		{
			expression = generateExpression(requestFilterForm);
			requestFilterForm.setExpression(expression);
		}
		else
		{
			expression = requestFilterForm.getExpression();
		}

		try
		{
			// An expression that fails validation is not stored, so the filter keeps its previous
			// expression, and the exception is attached to the error.
			RequestManager.validateExpression(expression);
			requestFilter.setExpression(expression);
		} catch (Exception e)
		{
			errors.add("expression", new ActionMessage("requestFilter.invalidExpression", e));
		}

		String parameter = requestFilterForm.getParameter();
		// Form and form-data handlers both need a parameter name.
		if (requestHandlerType == RequestHandlerType.FORM || requestHandlerType == RequestHandlerType.FORM_DATA)
		{
			if (StringUtils.isEmpty(parameter))
			{
				errors.add("parameter", new ActionMessage("common.error.required"));
			}
		}
		// Form-data handlers store a JSON object holding the parameter and the map flag; every
		// other type stores the raw parameter.
		requestFilter.setHandlerArgs(requestHandlerType == RequestHandlerType.FORM_DATA
			? createJSON(requestFilterForm, parameter) : parameter);

		// An empty encoding only turns conversion off and leaves the stored encoding as it was.
		if (StringUtils.isEmpty(requestFilterForm.getContentEncoding()))
		{
			requestFilter.setConvertEncoding(false);
		}
		else
		{
			requestFilter.setConvertEncoding(true);
			requestFilter.setEncoding(requestFilterForm.getContentEncoding());
		}
		if (StringUtils.isEmpty(requestFilterForm.getClientContentEncoding()))
		{
			requestFilter.setClientConvertEncoding(false);
		}
		else
		{
			requestFilter.setClientConvertEncoding(true);
			requestFilter.setClientEncoding(requestFilterForm.getClientContentEncoding());
		}
	}

	private static String createJSON(RequestFilterForm form, String parameter)
	{
		FormDataArgs args = new FormDataArgs(parameter, form.isMapToAttributes());
		return FormDataArgs.toJson(args);
	}

	/**
	 * Generates an expression.
	 * 
	 * @return expression
	 */
	private static final String generateExpression(RequestFilterForm form)
	{
		// For example, content type text/xml with methods GET and POST gives (Content-Type ==~
		// "text/xml") &&  ((method == "GET") || (method == "POST")). With nothing selected the
		// result is empty.
		final StringBuilder builder = new StringBuilder();
		final String[] contentTypes = form.getSelectedContentTypes();

		if (contentTypes != null)
		{
			appendExpressions(builder, contentTypes, "==~", "Content-Type");
		}
		final String[] methods = form.getSelectedMethods();
		if (methods != null)
		{
			if (builder.length() > 0 && methods.length > 0)
			{
				builder.append(" &&  ");
			}
			appendExpressions(builder, methods, "==", "method");
		}

		return builder.toString();
	}

	/**
	 * Appends expressions to a buffer.
	 * 
	 * @param expression buffer where the expressions are appended
	 * @param values values of the expressions
	 * @param operator comparison operator
	 * @param var variable
	 */
	private static final void appendExpressions(final StringBuilder expression,
		final String[] values, final String operator, final String var)
	{
		// More than one value gets outer parentheses, so the OR group binds before the && that
		// joins content types and methods.
		if (values.length > 1)
		{
			expression.append("(");
		}

		// The starting length is taken after the opening parenthesis, so " || " goes only between
		// values and never before the first one.
		int initialLength = expression.length();
		for (String value : values)
		{
			if (expression.length() > initialLength)
			{
				expression.append(" || ");
			}
			expression.append("(").append(var).append(" ").append(operator).append(" ");
			expression.append("\"").append(value).append("\"").append(")");
		}
		if (values.length > 1)
		{
			expression.append(")");
		}
	}
}
