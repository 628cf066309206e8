/*
 * Static helpers used by the builders and other Swagger code: the conversion methods turn Java
 * lists and maps into Scala collections and Java nulls into Scala options, and each create method
 * feeds its arguments through them into one Swagger model constructor. No state is kept; every
 * call builds fresh objects.
 */
package com.ralreza.server.restapi.jaxrs;

import com.wordnik.swagger.model.AllowableListValues;
import com.wordnik.swagger.model.AllowableRangeValues;
import com.wordnik.swagger.model.AllowableValues;
import com.wordnik.swagger.model.AnyAllowableValues$;
import com.wordnik.swagger.model.ApiDescription;
import com.wordnik.swagger.model.ApiInfo;
import com.wordnik.swagger.model.ApiListingReference;
import com.wordnik.swagger.model.Authorization;
import com.wordnik.swagger.model.AuthorizationScope;
import com.wordnik.swagger.model.AuthorizationType;
import com.wordnik.swagger.model.ModelProperty;
import com.wordnik.swagger.model.ModelRef;
import com.wordnik.swagger.model.Operation;
import com.wordnik.swagger.model.ResourceListing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.ListMap;
import scala.collection.immutable.ListMap$;

/**
 * Builds the Swagger 1.2 model objects (Scala case classes of swagger-core) from Java values:
 * Java lists become immutable Scala lists, nulls become <code>None</code> where the model takes
 * an option, and missing allowable values become "any value".
 */
public final class SwaggerFactory
{
    /**
     * Private, so the class is used only through its static methods.
     */
    private SwaggerFactory()
    {
    }

    // ---- conversions --------------------------------------------------------------------------

    /** An immutable Scala list with the elements of the Java list; empty for null. */
    public static <T> scala.collection.immutable.List<T> toScalaList(final List<T> list)
    {
        // The copy into a new ArrayList and the final toList detach the result, so later changes
        // to the caller's list do not show in it.
        final List<T> source = list == null ? Collections.<T>emptyList() : list;
        return JavaConverters.asScalaBufferConverter(new ArrayList<T>(source)).asScala().toList();
    }

    /** An immutable Scala map in the iteration order of the Java map; empty for null. */
    public static <K, V> scala.collection.immutable.Map<K, V> toScalaMap(final Map<K, V> map)
    {
        ListMap<K, V> result = ListMap$.MODULE$.<K, V>empty();
        if (map != null)
        {
            for (Map.Entry<K, V> e : map.entrySet())
            {
                // $plus is Scala's + method: it returns a new map and leaves the old one
                // unchanged, so the result must be reassigned on every entry, or the empty map
                // would be returned.
                result = result.<V>$plus(new Tuple2<K, V>(e.getKey(), e.getValue()));
            }
        }
        return result;
    }

    /** A mutable Scala linked map in the iteration order of the Java map; empty for null. */
    public static <K, V> scala.collection.mutable.LinkedHashMap<K, V> toScalaLinkedMap(final Map<K, V> map)
    {
        // Entries are put in the Java map's iteration order, which the linked map keeps; a HashMap
        // source therefore gives no fixed order.
        final scala.collection.mutable.LinkedHashMap<K, V> result = new scala.collection.mutable.LinkedHashMap<K, V>();
        if (map != null)
        {
            for (Map.Entry<K, V> e : map.entrySet())
            {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /** <code>Some(value)</code>, or <code>None</code> for null. */
    public static <T> Option<T> option(final T value)
    {
        // Option.apply returns None for null and Some otherwise, so a null never reaches the model
        // as a value.
        return Option.apply(value);
    }

    /** The given values, or "any value" for null. */
    public static AllowableValues orAny(final AllowableValues values)
    {
        // AnyAllowableValues$.MODULE$ is how Java reaches the single instance of the Scala object.
        return values == null ? AnyAllowableValues$.MODULE$ : values;
    }

    // ---- model objects ------------------------------------------------------------------------

    /**
     * The index of the API documentation. Only the authorization types among the given
     * authorizations are kept.
     */
    public static ResourceListing createResourceListing(final String apiVersion, final String swaggerVersion,
        final List<ApiListingReference> apis, final List<?> authorizations, final ApiInfo info)
    {
        final List<AuthorizationType> types = new ArrayList<>();
        if (authorizations != null)
        {
            // Elements of other types are dropped without error; for example, a list holding one
            // AuthorizationType and one String yields a one-element list.
            for (Object o : authorizations)
            {
                if (o instanceof AuthorizationType)
                {
                    types.add((AuthorizationType) o);
                }
            }
        }
        // The info becomes None when null, while the two version strings are passed as given.
        return new ResourceListing(apiVersion, swaggerVersion, toScalaList(apis), toScalaList(types), option(info));
    }

    public static ApiListingReference createApiListingReference(final String path, final String description, final int position)
    {
        return new ApiListingReference(path, option(description), position);
    }

    public static ApiDescription createApiDescription(final String path, final String description, final List<Operation> operations)
    {
        // The last constructor argument is fixed to false for every description built here.
        return new ApiDescription(path, option(description), toScalaList(operations), false);
    }

    public static AuthorizationScope createAuthorizationScope(final String description, final String scope)
    {
        // The parameters come in the reverse of the constructor's order, so callers pass the
        // description first and the scope second.
        return new AuthorizationScope(scope, description);
    }

    public static Authorization createAuthorization(final String type, final AuthorizationScope[] scopes)
    {
        // A null array becomes an empty one; a non-null array is passed on without being copied
        // here.
        return new Authorization(type, scopes == null ? new AuthorizationScope[0] : scopes);
    }

    public static ModelProperty createModelProperty(final String type, final String qualifiedType, final int position,
        final boolean required, final String description, final AllowableValues allowableValues, final ModelRef items)
    {
        return new ModelProperty(type, qualifiedType, position, required, option(description), orAny(allowableValues),
            option(items));
    }

    public static AllowableValues createRangeValues(final String min, final String max)
    {
        // Both bounds stay text; nothing here parses them or checks that min is below max.
        return new AllowableRangeValues(min, max);
    }

    public static AllowableValues createValueList(final List<String> values, final String valueType)
    {
        return new AllowableListValues(toScalaList(values), valueType);
    }

    /**
     * @param type the item type, for primitive items
     * @param ref the referenced model, for model items (or the format of a primitive)
     * @param qualifiedType the Java class name of the items
     */
    public static ModelRef createModelRef(final String type, final String ref, final String qualifiedType)
    {
        // Only the type is passed as given; a null ref or qualified type becomes None.
        return new ModelRef(type, option(ref), option(qualifiedType));
    }
}
