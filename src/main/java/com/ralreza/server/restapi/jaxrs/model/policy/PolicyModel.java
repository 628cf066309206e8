package com.ralreza.server.restapi.jaxrs.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.ralreza.util.ManagedObjectUtil;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Name and description shared by policy models; the managed object class is fixed at construction.
 */
@ManagedOperation
@XmlTransient
public class PolicyModel<T extends ManagedObject> extends BaseModel
{
	private final Class<T> _managedObjectClass;
	private String _name;
	private String _description;

	/**
	 * Holds the name and description of a policy. This data can be
	 * initialized from the managed object.
	 *
	 * @param managedObjectClass Class associated with the object represented by this model.
	 */
	protected PolicyModel(Class<T> managedObjectClass)
	{
		_managedObjectClass = managedObjectClass;
	}

	/**
	 *
	 * @param managedObjectClass Class of the source object.
	 * @param source Source object that implements the ManagedObject interface, which allows us to initialize this Model. Must not be null.
	 */
	protected PolicyModel(Class<T> managedObjectClass, T source)
	{
		// Source must not be null, since its description is read directly.
		this(managedObjectClass);
		_name = ManagedObjectUtil.getNameOrReference(source);
		_description = source.getDescription();
	}

	/**
	 * Negative positions list name and then description ahead of subclass properties that keep the
	 * default position.
	 */
	@ApiModelProperty(position = -2)
	@XmlElement
	public String getName()
	{
		return _name;
	}

	public final void setName(String name)
	{
		_name = name;
	}

	@ApiModelProperty(position = -1)
	@XmlElement
	public String getDescription()
	{
		return _description;
	}

	public final void setDescription(String description)
	{
		_description = description;
	}

	@Override
	public String toString()
	{
		// Uses the runtime subclass, e.g. a subclass without XmlRootElement named Foo gives
		// "Foo{...}"; field values are never included.
		Class<?> cls = getClass();
		XmlRootElement rootElement = cls.getAnnotation(XmlRootElement.class);
		String name = (rootElement == null) ? cls.getSimpleName() : rootElement.name();
		return name + "{...}";
	}

	/**
	 * Kept out of JSON output; the class is only used on the server side.
	 */
	@JsonIgnore
	public final Class<? extends T> getManagedObjectClass()
	{
		return _managedObjectClass;
	}
}
