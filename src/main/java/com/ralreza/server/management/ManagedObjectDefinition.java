package com.ralreza.server.management;

/**
 * Holds the type, name and data of a managed object instance.
 *
 * @param <T> the type of the instance
 */
class ManagedObjectDefinition<T>
{
	private final Class<T> type;
	private final String name;
	/**
	 * Keeps the caller's array as given; getBytes returns that same array, so changes show
	 * through.
	 */
	private final byte[] bytes;

	public ManagedObjectDefinition(Class<T> type, String name, byte[] bytes)
	{
		this.type = type;
		this.name = name;
		this.bytes = bytes;
	}

	public Class<T> getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
