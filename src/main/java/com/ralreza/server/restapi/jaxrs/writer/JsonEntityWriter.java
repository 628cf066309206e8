/*
 * Serializes ManagedObject entities by having MOXy write JSON into a buffer, then reshaping that
 * JSON with org.json before it reaches the client. writeTo keeps only keys that match a bean
 * property's XML name, and swaps the values of enum getters marked EnumValue for their localized
 * names. It emits the result as XML when the media type is XML-compatible, otherwise as JSON.
 * getRootElementName supplies the root tag for the XML output.
 */
package com.ralreza.server.restapi.jaxrs.writer;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.restapi.jaxrs.reader.ManagedObjectBodyReader;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.EnumLookup;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.EnumValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.persistence.jaxb.rs.MOXyJsonProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Custom JSON formatting
 */
@Provider
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
    MediaType.APPLICATION_FORM_URLENCODED})
public class JsonEntityWriter<T extends ManagedObject> implements MessageBodyWriter<T>
{
    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
                               MediaType mediaType)
    {
        // Any ManagedObject subtype qualifies, whatever the media type.
        return ManagedObject.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(T t, Class<?> type, Type genericType, Annotation[] annotations,
                               MediaType mediaType)
    {
        return 0;
    }

    @Override
    public void writeTo(T t, Class<?> type, Type genericType, Annotation[] annotations,
                        MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                        OutputStream entityStream) throws IOException, WebApplicationException
    {
        MOXyJsonProvider provider = new MOXyJsonProvider();
        // The output is buffered rather than written straight to entityStream, because the JSON
        // must be parsed and edited first.
        ByteArrayOutputStream moxyOutputStream = new ByteArrayOutputStream();

        // Let MOXy produce the JSON first, then post-process it below.
        provider.writeTo(t, type, genericType, annotations, mediaType, httpHeaders, moxyOutputStream);

        // Properties of the type, keyed by their XML name; other keys are dropped.
        Map<String, BeanIntrospector.BeanProperty> additionalProperties =
            BeanIntrospector.getPropertiesByXmlName(type, true);
        try
        {
            JSONObject moxyJson = new JSONObject(moxyOutputStream.toString("UTF-8"));

            Iterator<?> propertyNames = moxyJson.keys();
            // Keys are removed through the iterator itself, so the walk over the remaining keys
            // stays valid; the put below only replaces the value of a key that already exists.
            while (propertyNames.hasNext())
            {
                String propertyName = (String)propertyNames.next();
                if (additionalProperties.containsKey(propertyName))
                {
                    // Replace enum value having localized name
                    BeanIntrospector.BeanProperty property = additionalProperties.get(propertyName);
                    Method readMethod = property.getReadMethod();
                    if (readMethod.isAnnotationPresent(EnumValue.class) &&
                        Enum.class.isAssignableFrom(readMethod.getReturnType()))
                    {
                        // The stored string is turned back into a constant of the getter's enum
                        // type, so that the constant's localized name can replace it in the JSON.
                        Enum<?> enumValue = ManagedObjectBodyReader.enumValueOf(
                            readMethod.getReturnType(), (String)moxyJson.get(propertyName));
                        moxyJson.put(propertyName, EnumLookup.localizedName(enumValue));
                    }
                }
                else
                {
                    // Drop properties that are not known bean properties.
                    propertyNames.remove();
                }

            }

            String data;
            if (mediaType.isCompatible(MediaType.APPLICATION_XML_TYPE))
            {
                // The edited object becomes XML under the entity's root element name, indented by
                // two spaces per level.
                data = XML.toString(moxyJson, getRootElementName(t), 2);
            }
            else
            {
                // Form-encoded and JSON requests both get the JSON text.
                data = moxyJson.toString();
            }


            entityStream.write(StringUtils.getUtf8Bytes(data));
        }
        catch (JSONException e)
        {
            // On a JSON parse failure the stack trace is printed and nothing is written to
            // entityStream.
            e.printStackTrace();
        }
    }

    public static String getRootElementName(Object dto)
    {
        final Class<?> type = dto.getClass();
        XmlRootElement rootElementAnnotation = type.getAnnotation(XmlRootElement.class);
        
        // "##default" is the JAXB marker for an unnamed XmlRootElement. For example, a class
        // Widget with @XmlRootElement and no name gives "Widget", while name "widget" gives
        // "widget".
        if (rootElementAnnotation == null || "##default".equals(rootElementAnnotation.name()))
        {
            return type.getSimpleName();
        }
        
        return rootElementAnnotation.name();
    }
}
