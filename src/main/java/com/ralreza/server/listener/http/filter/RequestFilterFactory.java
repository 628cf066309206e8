/*
 * Turns each RequestFilterType constant into a fresh RequestFilter by copying its name,
 * description, expression, handler type and enabled flag; createRequestFilters does this for a
 * whole list and keeps its order. The expressions are strings in the grammar that
 * FilterExpressionParser reads.
 */
package com.ralreza.server.listener.http.filter;

import java.util.List;

/**
 * Makes the request filters the gateway installs: those of the default request filter policies
 * and those the WSDL and OpenAPI importers add to a virtual directory.
 */
public final class RequestFilterFactory
{
    /**
     * Pieces of expression text reused by the constants below; MULTIPART_RELATED is joined to a
     * second test with && in each multipart filter.
     */
    private static final String XML_TYPES = "(Content-Type ==~ \"text/xml\") || (Content-Type ==~ \"application/xml\")";
    private static final String MULTIPART_RELATED = "(Content-Type ==~ \"multipart/related\")";

    /**
     * The filters that can be installed. A disabled variant has the name of its filter, so that it
     * stands for that filter in a policy.
     */
    public enum RequestFilterType
    {
        XML_DEFAULT("XML", "XML documents", XML_TYPES, RequestHandlerType.SIMPLE, true),
        HTTP_GET("HTTP GET", "Requests without a body", "method == \"GET\"", RequestHandlerType.SIMPLE, true),
        HTTP_POST("HTTP POST", "Posted documents", "method == \"POST\"", RequestHandlerType.SIMPLE, true),
        /**
         * The first test fixes the media type with ==~; the second uses =~, a regular expression,
         * which is what tells this SOAP 1.1 filter apart from the 1.2 one below with the same
         * media type.
         */
        MULTIPART("Multipart SOAP 1.1", "SOAP 1.1 messages with attachments",
            MULTIPART_RELATED + " && (Content-Type =~ \"text/xml\")", RequestHandlerType.SWA, true),
        /**
         * Declared after MULTIPART because the copying constructor reads MULTIPART's fields;
         * naming a constant declared later would be an illegal forward reference.
         */
        MULTIPART_DISABLED(MULTIPART, false),
        /**
         * The source text \\\\+ becomes the string \\+, the lexer's escape rule turns that into
         * \+, and the regular expression then matches a literal plus sign in application/soap+xml.
         */
        MULTIPART_1_2("Multipart SOAP 1.2", "SOAP 1.2 messages with attachments",
            MULTIPART_RELATED + " && (Content-Type =~ \"application/soap\\\\+xml\")", RequestHandlerType.SWA, true),
        DIME("DIME", "SOAP messages with DIME attachments", "Content-Type ==~ \"application/dime\"",
            RequestHandlerType.DIME, true),
        DIME_DISABLED(DIME, false),
        STREAMING_DISABLED("Streaming", "Binary documents passed on without being read",
            "Content-Type ==~ \"application/octet-stream\"", RequestHandlerType.STREAMING, false),
        MTOM("MTOM", "SOAP messages with MTOM/XOP attachments",
            MULTIPART_RELATED + " && (Content-Type =~ \"application/xop\\\\+xml\")", RequestHandlerType.MTOM, true),
        MTOM_DISABLED(MTOM, false),
        SMTP_TEXT_DISABLED("SMTP Text", "Plain text mail", "Content-Type ==~ \"text/plain\"",
            RequestHandlerType.SIMPLE, false),
        SMTP_MIME_DISABLED("SMTP MIME", "Mail with attachments", "Content-Type ==~ \"multipart/mixed\"",
            RequestHandlerType.SWA, false),
        WEB_FORM("Web Form", "Posted web forms", "Content-Type ==~ \"application/x-www-form-urlencoded\"",
            RequestHandlerType.FORM, true),
        WEB_FORM_DATA("Web Form Data", "Posted multipart web forms", "Content-Type ==~ \"multipart/form-data\"",
            RequestHandlerType.FORM_DATA, true),
        JSON("JSON", "JSON documents", "Content-Type ==~ \"application/json\"", RequestHandlerType.SIMPLE, true),
        REST_DISABLED("REST", "REST requests whose document is a parameter", "method == \"GET\"",
            RequestHandlerType.REST, false),
        CRUD("CRUD", "Create, read, update and delete requests",
            "(method == \"GET\") || (method == \"POST\") || (method == \"PUT\") || (method == \"PATCH\") || (method == \"DELETE\")",
            RequestHandlerType.SIMPLE, true),
        REST_RAW("REST API", "Every request, passed on as it is", "method != \"\"", RequestHandlerType.RAW, true),
        SOAP_1_1("SOAP 1.1", "SOAP 1.1 messages", "Content-Type ==~ \"text/xml\"", RequestHandlerType.SIMPLE, true),
        /**
         * Unlike MULTIPART_1_2, the plus sign needs no escape here because ==~ compares media
         * types rather than running a regular expression.
         */
        SOAP_1_2("SOAP 1.2", "SOAP 1.2 messages", "Content-Type ==~ \"application/soap+xml\"",
            RequestHandlerType.SIMPLE, true),
        /**
         * The number is written as a quoted string because the grammar allows only a STRING after
         * a comparison.
         */
        ONE_WAY("One Way Response", "Responses without a body", "Content-Length == \"0\"",
            RequestHandlerType.SIMPLE, true),
        HTML("HTML", "HTML documents", "Content-Type ==~ \"text/html\"", RequestHandlerType.SIMPLE, true);

        private final String _name;
        private final String _description;
        private final String _expression;
        private final RequestHandlerType _handlerType;
        private final boolean _enabled;

        RequestFilterType(String name, String description, String expression, RequestHandlerType handlerType,
                          boolean enabled)
        {
            _name = name;
            _description = description;
            _expression = expression;
            _handlerType = handlerType;
            _enabled = enabled;
        }

        /**
         * A variant of another filter, enabled or not.
         */
        RequestFilterType(RequestFilterType filter, boolean enabled)
        {
            // Delegates to the full constructor with the source filter's own fields, so a change
            // to MULTIPART's expression also reaches MULTIPART_DISABLED.
            this(filter._name, filter._description, filter._expression, filter._handlerType, enabled);
        }

        /**
         * @return the name of the filter in a policy
         */
        public String getName()
        {
            return _name;
        }
    }

    private RequestFilterFactory()
    {
    }

    /**
     * @param type the filter
     * @return a new filter of that type
     */
    public static RequestFilter createFilter(RequestFilterType type)
    {
        // Each call makes a new RequestFilter, so callers may change the result without touching
        // the constant or other filters made from it.
        RequestFilter filter = new RequestFilter();
        filter.setName(type._name);
        filter.setDescription(type._description);
        filter.setExpression(type._expression);
        filter.setRequestHandlerType(type._handlerType);
        filter.setEnabled(type._enabled);
        return filter;
    }

    /**
     * @param types the filters, in priority order
     * @return new filters of those types, in that order
     */
    public static RequestFilter[] createRequestFilters(List<RequestFilterType> types)
    {
        // An empty list gives an empty array; positions match, so the first type in the list
        // becomes the first filter tried.
        RequestFilter[] filters = new RequestFilter[types.size()];
        for (int i = 0; i < filters.length; i++)
        {
            filters[i] = createFilter(types.get(i));
        }
        return filters;
    }
}
