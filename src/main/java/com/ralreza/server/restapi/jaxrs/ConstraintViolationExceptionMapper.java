package com.ralreza.server.restapi.jaxrs;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.restapi.FSPortNode;
import com.ralreza.server.restapi.jaxrs.handler.policy.PolicyHandler;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.BeanValidationSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mapper for ConstraintViolationException to build descriptive exception elements that can be serialized as a response object.
 *
 */
public final class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException>
	{

	/**
	 * JAX-RS injects the request and the URI info for each call.
	 */
	@Context
	private HttpServletRequest request;

	@Context
	private UriInfo uriInfo;
	
	@Override
	public final Response toResponse(ConstraintViolationException ex)
		{
		Response.ResponseBuilder builder = Response.status(getStatus(ex));
		// The content type is chosen from the request, so the error body uses the same format as
		// the call.
		builder.type(PolicyHandler.getResponseContentType(request));

		List<ValidationError> validationErrors = new ArrayList<ValidationError>();

		for (ConstraintViolation<?> violation : ex.getConstraintViolations())
			{
			String param = null;

			// handle root object added to constraint violation exception
			Object leafBean = violation.getInvalidValue();
			// When the invalid value is the root virtual directory or port node, the "id" path
			// parameter is used as a prefix. If there is no such parameter, no prefix is added.
			if (leafBean instanceof FSVirtualDirectoryNode ||
				leafBean instanceof FSPortNode)
				{
				param = uriInfo.getPathParameters().getFirst("id");
				}

			// add a new ValidationError element
			ValidationError error = new ValidationError();
			error.setMessage(violation.getMessage());
			error.setLocation(describeValue(violation, param));
			error.setProperty(getPropertyPathText(violation));
			validationErrors.add(error);
			}

		// GenericEntity with an anonymous GenericType keeps the List<ValidationError> element
		// type, which erasure would otherwise drop, so the message writer can serialise the list.
		builder.entity(new GenericEntity<List<ValidationError>>(validationErrors,
			new GenericType<List<ValidationError>>()
				{
				}.getType()));

		return builder.build();
		}

	/**
	 * Returns a string that represents the value of the property causing the violation.
	 *
	 * @param violation Current violation.
	 * @param param     Path parameter id prefixed to the description, or null.
	 *
	 * @return A string describing the location of the cause of the violation.
	 */
	private static final String describeValue(ConstraintViolation<?> violation, String param)
		{
		Object invalidValue = violation.getInvalidValue();
		Object leafBean = violation.getLeafBean();
		
		String description = null;

		// Don't describe null values
		if (invalidValue != null)
			{
			// Suppress passwords
			if (BeanValidationSupport.isConstrainedAnnotated(violation))
				{
				// A fixed mask is used, so the constrained value never appears in the response.
				description = "********";
				}
			else
				{
				StringBuilder sb = new StringBuilder();
				if (param != null)
					{
					// Example: id "7" gives a location of the form "7/" followed by the
					// description.
					sb.append(param).append("/"); 
					}
				

				// Return any managed object using its standard descriptive string.
				if (invalidValue instanceof ManagedObject)
					{
					sb.append(ManagedObjectUtil.describe((ManagedObject) invalidValue));
					}
				// Generate and return a deep string of everything else including arrays.
				else
					{
					if (leafBean instanceof PolicyHandler)
						{
						try
							{
							sb.append(((PolicyHandler) leafBean).getManagedObjectClass().newInstance());
							}
						catch (InstantiationException | IllegalAccessException e)
							{
							e.printStackTrace();
							}
						}
					else
						{
						sb.append(DeepObjects.toDeepString(invalidValue));
						}
					}
				
				description = sb.toString();
				}
			}

		return description;
		}

	/**
	 * Returns a property path for this constraint violation, using the XmlRootElement names
	 * of the root and leaf beans in addition to the path nodes.
	 *
	 * @param violation The constraint violation to be examined for a property path.
	 *
	 * @return A property path for this constraint violation.
	 */
	private static final String getPropertyPathText(ConstraintViolation<?> violation)
		{
		// Example: root name "policy", PROPERTY nodes "port" then "name", and leaf name "node"
		// give "policy.port.node.name". The leaf name goes before the last property segment.
		String rootElement = getXmlRootName(violation.getRootBean());
		String leafElement = getXmlRootName(violation.getLeafBean());
		StringBuilder sb = new StringBuilder();
		appendSegment(sb, rootElement);

		Iterator<Path.Node> iter = violation.getPropertyPath().iterator();
		while (iter.hasNext())
			{
			Path.Node node = iter.next();
			String segment = node.toString();
			if (!StringUtils.isEmpty(segment))
				{
				switch (node.getKind())
					{
					case PROPERTY:
						if (!iter.hasNext())
							{
							appendSegment(sb, leafElement);
							}
						appendSegment(sb, segment);
						break;
					case PARAMETER:
						// Parameter names starting with "arg", such as "arg0", are left out. A
						// final parameter node is followed by the leaf name.
						if (!segment.startsWith("arg"))
							{
							appendSegment(sb, segment);
							}
						if (!iter.hasNext())
							{
							appendSegment(sb, leafElement);
							}
						break;
					// Other node kinds, such as METHOD or RETURN_VALUE, add nothing to the path.
					default:
						break;
					}
				}
			}

		return sb.toString();
		}

	/**
	 * Returns the name attribute of an XmlRootElement annotation, if present.
	 *
	 * @param obj Object to be examined.
	 *
	 * @return The name attribute of an XmlRootElement annotation, if present or null.
	 */
	private static String getXmlRootName(Object obj)
		{
		String name = null;
		if (obj != null)
			{
			// A Class argument is examined directly; any other object is examined through its
			// runtime class.
			Class<?> clazz = (obj instanceof Class<?>) ? (Class<?>) obj : obj.getClass();
			XmlRootElement root = clazz.getAnnotation(XmlRootElement.class);
			if (root != null)
				{
				name = root.name();
				}
			}
		return name;
		}

	/**
	 * Appends a text segment to the contents of a buffer.
	 *
	 * @param sb     Buffer to which text is to be appended.
	 * @param segment Text segment to be appended.
	 */
	private static final void appendSegment(StringBuilder sb, String segment)
		{
		// Null or empty segments are skipped, and a dot is added only between segments: "a" then
		// "b" gives "a.b".
		if (!StringUtils.isEmpty(segment))
			{
			if (sb.length() > 0)
				{
				sb.append(".");
				}
			sb.append(segment);
			}
		}

	/**
	 * Returns the appropriate HTTP response status based on an analysis of method validation errors.
	 *
	 * @param ex Current ConstraintViolationException exception.
	 *
	 * @return The appropriate HTTP response status based on an analysis of method validation errors.
	 */
	private static final Response.Status getStatus(ConstraintViolationException ex)
		{
		// Defaults to 400. A RETURN_VALUE node in the path means the server produced the invalid
		// value, which gives 500.
		Response.Status status = Response.Status.BAD_REQUEST;

		for (ConstraintViolation<?> cv : ex.getConstraintViolations())
			{
			for (Path.Node node : cv.getPropertyPath())
				{
				ElementKind kind = node.getKind();
				if (ElementKind.RETURN_VALUE.equals(kind))
					{
					status = Response.Status.INTERNAL_SERVER_ERROR;
					break;
					}
				}
			break;
			}

		return status;
		}
	}
