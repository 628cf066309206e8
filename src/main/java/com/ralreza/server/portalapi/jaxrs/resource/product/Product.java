/*
 * Describes a portal product and builds one on demand from the cached APIs. getProduct resolves
 * the id through Api.getApiByRef and, when an API matches, wraps the id in a Document with one
 * entry. No product is stored, so each call builds new objects from the cache as it stands at that
 * moment.
 */
package com.ralreza.server.portalapi.jaxrs.resource.product;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.portalapi.jaxrs.resource.api.Api;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A product of the portal: what applications subscribe to, offering a set of APIs. The gateway
 * offers each of its APIs as a product of its own, with the API's name as the product id, so a
 * subscription to a product gives access to exactly that API.
 */
@ManagedOperation
@XmlRootElement(name = "product")
public final class Product
{
    private String _id;
    private String _name;
    private Document _document;

    public Product()
    {
    }

    @ApiModelProperty
    @XmlElement
    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    @ApiModelProperty
    @XmlElement
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    /** The product's definition: the APIs it offers. */
    @ApiModelProperty
    @XmlElement
    public Document getDocument()
    {
        return _document;
    }

    public void setDocument(Document document)
    {
        _document = document;
    }

    /**
     * @param id a product id, which is the reference name (or name or path) of an API
     * @return the product offering that API, or null when there is no such API
     */
    public static Product getProduct(final String id)
    {
        // The id is matched by reference name, then by name, then by normalised path, so orders/
        // can find the API at /orders.
        final Api api = Api.getApiByRef(id);
        if (api == null)
        {
            return null;
        }
        final ApiRef ref = new ApiRef();
        // The reference keeps the id as passed, not the API's reference name or path; for the id
        // orders/ it stays orders/.
        ref.setName(id);
        final Document document = new Document();
        document.setApis(new ApiRef[] { ref });
        final Product product = new Product();
        product.setId(id);
        // The product name falls back to the id when the directory has no name.
        product.setName(api.getName() != null ? api.getName() : id);
        product.setDocument(document);
        return product;
    }

    /**
     * The definition of a product.
     */
    @XmlRootElement(name = "productDocument")
    public static final class Document
    {
        /**
         * Starts empty, and setApis turns null into an empty array, so getApis never returns null.
         */
        private ApiRef[] _apis = new ApiRef[0];

        @ApiModelProperty
        @XmlElement
        public ApiRef[] getApis()
        {
            return _apis;
        }

        public void setApis(ApiRef[] apis)
        {
            _apis = apis == null ? new ApiRef[0] : apis;
        }
    }
}
