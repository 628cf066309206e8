/*
 * Adapts a manager class, checked through its ManagedBy annotation, to ManagedObjectManagerProxy
 * for one managed class. The constructor builds a JDK dynamic proxy whose handler forwards each
 * interface call to the matching public method of the object returned by the manager's static
 * getInstance. Exactly one of two proxies is created: a singleton proxy when the managed class's
 * ObjectType annotation says singleton, otherwise the ordinary one. The public methods branch on
 * which proxy exists and wrap the manager's checked exceptions in ManagerException.
 */
package com.ralreza.server.management;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.error.DuplicateTemplateException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.reporting.ReportingException;
import com.ralreza.util.DeepObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Exposes a manager class as a {@link ManagedObjectManagerProxy} for one managed object type, calling the manager's
 * methods by reflection.
 */
public final class ManagerAdapter<T extends ManagedObject> implements ManagedObjectManagerProxy<T>
{
	private final Class<?> managerClass;
	private final Class<T> managedClass;

	/**
	 * Exactly one of these is non-null, fixed at construction; singletonProxy != null is the test
	 * each method branches on.
	 */
	private final ManagedObjectManagerProxy<T> proxy;
	private final ManagedObjectManagerSingletonProxy<T> singletonProxy;

	@SuppressWarnings("unchecked")
	public ManagerAdapter(Class<?> managerClass, Class<T> managedClass)
	{
		this.managerClass = managerClass;
		this.managedClass = managedClass;

		ManagedBy annotation = managerClass.getAnnotation(ManagedBy.class);
		// Rejects a manager that lacks ManagedBy or does not list the managed class in it, so no
		// adapter exists for an unrelated pair.
		if ( annotation == null )
		{
			throw new IllegalArgumentException( managerClass.getSimpleName() + " does not have required annotation: " + ManagedBy.class.getName() );
		}
		else if ( !Arrays.asList( annotation.value() ).contains( managedClass ) )
		{
			throw new IllegalArgumentException( managerClass.getSimpleName() + "'s " + ManagedBy.class.getName() + " annotation does not specify " + managedClass );
		}

		ManagedObjectManagerProxy<T> proxy = null;
		ManagedObjectManagerSingletonProxy<T> singletonProxy = null;
		if ( managedClass.getAnnotation( ObjectType.class ) != null && managedClass.getAnnotation( ObjectType.class ).isSingleton() )
		{
			singletonProxy = (ManagedObjectManagerSingletonProxy<T>) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { ManagedObjectManagerSingletonProxy.class }, new ManagedObjectInvocationHandler() );
		}
		else
		{
			proxy = (ManagedObjectManagerProxy<T>) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { ManagedObjectManagerProxy.class }, new ManagedObjectInvocationHandler() );
		}

		this.proxy = proxy;
		this.singletonProxy = singletonProxy;
	}

	private final class ManagedObjectInvocationHandler implements InvocationHandler
	{
		@Override
		public final Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
		{
			// The interface method name is mapped through ManagedObjectMethods.resolveMethodName
			// for the managed class. The manager method is then found by that name and the same
			// parameter types; getMethod throws NoSuchMethodException when none matches.
			String name = ManagedObjectMethods.resolveMethodName( method, managedClass );

			Method delegateMethod = managerClass.getMethod( name, method.getParameterTypes() );
			// The manager instance is fetched on every call via its static getInstance, invoked
			// with a null target.
			Object managedInstance = managerClass.getMethod( "getInstance", (Class<?>[]) null ).invoke( null, (Object[]) null );

			try
			{
				return delegateMethod.invoke( managedInstance, args );
			}
			catch ( InvocationTargetException e )
			{
				// Rethrows the manager's own exception instead of the reflection wrapper, so the
				// public methods can catch its checked types.
				throw e.getCause();
			}
			catch ( IllegalAccessException | IllegalArgumentException e )
			{
				// A failed reflective access or argument mismatch yields null instead of an
				// exception.
				return null;
			}
		}
	}

	public final boolean hasManagedObject( String referenceName )
	{
		// Relies on getManagedObject returning null both for a missing object and for a lookup
		// that threw.
		return getManagedObject( referenceName ) != null;
	}

	@Override
	public final void addManagedObject( T entry ) throws ManagerException, ValidationException
	{
		// A singleton has exactly one instance, so add, remove and create are refused; modify and
		// get still go through singletonProxy.
		if ( singletonProxy != null )
		{
			throw new UnsupportedOperationException( managedClass.getSimpleName() + " is a singleton" );
		}

		try
		{
			proxy.addManagedObject( entry );
		}
		catch ( ListenerException | DuplicateTemplateException | ReportingException e )
		{
			throw new ManagerException( e.getMessage(), e );
		}
	}

	@Override
	public final void modifyManagedObject( T entry ) throws ManagerException, ValidationException
	{
		if ( singletonProxy != null )
		{
			singletonProxy.modifyManagedObject( entry );
		}
		else
		{
			try
			{
				proxy.modifyManagedObject( entry );
			}
			catch ( PolicyNotFoundException | ListenerException | DependencyException | DuplicateTemplateException | ReportingException e )
			{
				throw new ManagerException( e.getMessage(), e );
			}
		}
	}

	@Override
	public final void removeManagedObject( String referenceName ) throws ManagerException, DependencyException
	{
		if ( singletonProxy != null )
		{
			throw new UnsupportedOperationException( managedClass.getSimpleName() + " is a singleton" );
		}

		try
		{
			proxy.removeManagedObject( referenceName );
		}
		catch ( PolicyNotFoundException | ListenerException | ValidationException e )
		{
			throw new ManagerException( e.getMessage(), e );
		}
	}

	@Override
	public final T createManagedObject()
	{
		if ( singletonProxy != null )
		{
			throw new UnsupportedOperationException( managedClass.getSimpleName() + " is a singleton" );
		}
		return proxy.createManagedObject();
	}

	@Override
	public final String getManagedObjectReferenceName( String displayName )
	{
		// A singleton has one object, which is found without its name.
		if ( singletonProxy != null )
		{
			return singletonProxy.getManagedObject().getReferenceName();
		}
		return proxy.getManagedObjectReferenceName( displayName );
	}

	@Override
	public final T getManagedObject( String referenceName )
	{
		if ( singletonProxy != null )
		{
			return singletonProxy.getManagedObject();
		}
		else
		{
			try
			{
				return proxy.getManagedObject( referenceName );
			}
			catch ( PolicyNotFoundException | ValidationException e )
			{
				// A lookup that throws PolicyNotFoundException or ValidationException is reported
				// as absent.
				return null;
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final T[] getManagedObjects()
	{
		if ( singletonProxy != null )
		{
			// Array.newInstance gives the array the managed class as its runtime component type,
			// so the unchecked cast to T[] holds; the result always has length 1.
			final T[] instance = (T[]) Array.newInstance( managedClass, 1 );
			instance[0] = singletonProxy.getManagedObject();
			return instance;
		}
		else
		{
			return proxy.getManagedObjects();
		}
	}

	@Override
	public Class<?> getManagerClass()
	{
		return managerClass;
	}

	@Override
	public final int hashCode()
	{
		return DeepObjects.hashAll( managerClass, managedClass );
	}

	@Override
	public final boolean equals( Object other )
	{
		if ( other instanceof ManagerAdapter<?> )
		{
			ManagerAdapter<?> otherAdapter = (ManagerAdapter<?>) other;
			// Equal when DeepObjects.sameClass accepts both manager classes and the managed
			// classes are the same Class object; hashCode mixes the same two values.
			return DeepObjects.sameClass( managerClass, otherAdapter.managerClass ) && ( managedClass == otherAdapter.managedClass );
		}
		return false;
	}

	@Override
	public final String toString()
	{
		return ManagerAdapter.class.getSimpleName() + ": " + managedClass.getSimpleName() + " (manager: " + managerClass.getName() + ")";
	}
}
