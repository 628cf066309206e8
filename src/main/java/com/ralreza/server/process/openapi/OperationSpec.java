/*
 * Built once per operation through OperationBuilder: the builder's setters chain, build passes the
 * builder to the private constructor that copies its current fields into a new spec, and the spec
 * exposes them read-only through getters. The list fields are never null, since the builder starts
 * them as empty immutable lists and turns a null argument into one; a non-null list is kept as
 * given, not copied, so later changes to it show in the spec.
 */
package com.ralreza.server.process.openapi;

import java.util.Collections;
import java.util.List;

/**
 * One operation read from an OpenAPI document: its path and method, texts, the content types it
 * consumes and produces, and the status codes of its responses.
 */
public final class OperationSpec
{
    private final String _path;
    private final String _method;
    private final String _description;
    private final String _summary;
    private final List<String> _consumes;
    private final List<String> _produces;
    private final List<String> _statusCodes;

    /**
     * Reads the builder's private fields directly, which the nesting of the classes allows.
     */
    private OperationSpec(OperationBuilder builder)
    {
        _path = builder._path;
        _method = builder._method;
        _description = builder._description;
        _summary = builder._summary;
        _consumes = builder._consumes;
        _produces = builder._produces;
        _statusCodes = builder._statusCodes;
    }

    public String getPath()
    {
        return _path;
    }

    public String getMethod()
    {
        return _method;
    }

    /**
     * @return the name of the operation, as used for its node: the method and the path
     */
    public String getName()
    {
        // The name is derived on each call, not stored: path "/pets" with method "get" gives "GET
        // /pets", and a null part becomes an empty string.
        return OpenApiOperation.formatName(_path, _method);
    }

    public String getDescription()
    {
        return _description;
    }

    public String getSummary()
    {
        return _summary;
    }

    public List<String> getConsumes()
    {
        return _consumes;
    }

    public List<String> getProduces()
    {
        return _produces;
    }

    public List<String> getStatusCodes()
    {
        return _statusCodes;
    }

    /**
     * Collects the parts of an operation while the document is read.
     */
    public static final class OperationBuilder
    {
        /**
         * Path, method, description and summary stay null unless set.
         */
        private String _path;
        private String _method;
        private String _description;
        private String _summary;
        private List<String> _consumes = Collections.emptyList();
        private List<String> _produces = Collections.emptyList();
        private List<String> _statusCodes = Collections.emptyList();

        public OperationBuilder setPath(String path)
        {
            _path = path;
            return this;
        }

        public OperationBuilder setMethod(String method)
        {
            _method = method;
            return this;
        }

        public OperationBuilder setDescription(String description)
        {
            _description = description;
            return this;
        }

        public OperationBuilder setSummary(String summary)
        {
            _summary = summary;
            return this;
        }

        public OperationBuilder setConsumes(List<String> consumes)
        {
            _consumes = consumes == null ? Collections.<String>emptyList() : consumes;
            return this;
        }

        public OperationBuilder setProduces(List<String> produces)
        {
            _produces = produces == null ? Collections.<String>emptyList() : produces;
            return this;
        }

        public OperationBuilder setStatusCodes(List<String> statusCodes)
        {
            _statusCodes = statusCodes == null ? Collections.<String>emptyList() : statusCodes;
            return this;
        }

        /**
         * Each call makes a new spec from the current fields, so one builder can be reused, but
         * specs built from it share any list that was passed in.
         */
        public OperationSpec build()
        {
            return new OperationSpec(this);
        }
    }
}
