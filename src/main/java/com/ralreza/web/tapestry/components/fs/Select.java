/*
 * Wraps Tapestry's core Select so it lists the managed objects of one class. At setup render, if
 * no object array was bound, it loads every object from the registry's store for that class. It
 * keeps those whose runtime type is assignable to the class and that pass the optional predicate,
 * then builds a select model from them when none was bound. After render it maps each object's
 * reference name to its link in JSON and starts the "fs/select" script with the inner select's
 * client id and an allocated "edit" id. The Field and ClientElement methods delegate to the inner
 * select.
 */
package com.ralreza.web.tapestry.components.fs;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.util.Arrays;
import java.util.function.Predicate;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.ClientElement;
import org.apache.tapestry5.Field;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.data.BlankOption;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * A select component for the managed objects of a given class.
 */
public class Select implements ClientElement, Field {

    /**
     * Used both to pick the store and to filter by runtime type, so instances of subclasses also
     * pass the filter.
     */
    @Parameter(required = true, allowNull = false)
    private Class<ManagedObject> _clazz;

    @Parameter
    @Property
    private SelectModel _model;

    @Parameter(value = "NEVER", defaultPrefix = "literal")
    @Property
    private BlankOption _blankOption;

    @Environmental
    private JavaScriptSupport _javaScriptSupport;

    /**
     * When bound, this array is used as given: neither the class check nor the predicate is
     * applied to it.
     */
    @Parameter
    private ManagedObject[] _managedObjects;

    @Parameter(defaultPrefix = BindingConstants.LITERAL)
    private String _clientId;

    @Component(publishParameters = "context, encoder, ensureClientIdUnique, raw, secure, zone, label")
    private org.apache.tapestry5.corelib.components.Select _select;

    @Parameter(required = true)
    private Object _value;

    @Parameter(defaultPrefix = BindingConstants.MESSAGE)
    private String _blankLabel;

    @Property
    private String editLinkClientId;

    @Parameter(defaultPrefix = BindingConstants.VALIDATE)
    private FieldValidator<Object> validate;

    @Parameter("false")
    private boolean disabled;

    /**
     * Optional extra filter, combined with the class check by and, so an object must pass both.
     */
    @Parameter
    private Predicate<ManagedObject> predicate;

    @SetupRender
    void setupRender() {
        final ManagedObjectStore store = ManagedObjectRegistry.getInstance().getStore(_clazz);
        if(_managedObjects == null) {
            // This local shadows the field; because it runs first and and short-circuits, the
            // extra predicate only sees objects of the right type.
            Predicate<ManagedObject> predicate = (ManagedObject object) -> _clazz.isAssignableFrom(object.getClass());
            if(this.predicate != null) {
                predicate = predicate.and(this.predicate);
            }
            // The result is stored in the parameter field, so afterRender iterates the same array;
            // an empty store gives an empty array and an empty JSON map.
            _managedObjects = Arrays.stream(store.getAll()).filter(predicate).toArray(ManagedObject[]::new);
        }
        // A caller-supplied model is kept, so its options may differ from the objects sent to the
        // script in afterRender.
        if (_model == null) {
            _model = new ManagedObjectSelectModel(_managedObjects);
        }

        // Allocated on each render so the id is unique on the page; the script receives it as its
        // second argument.
        editLinkClientId = _javaScriptSupport.allocateClientId("edit");
    }

    @AfterRender
    void afterRender() {
        final JSONObject jsonObject = new JSONObject();
        // Reference names are the keys, so if two objects share one, the later object's link
        // replaces the earlier one.
        for (ManagedObject managedObject : _managedObjects) {
            jsonObject.put(managedObject.getReferenceName(), managedObject.getLink());
        }

        final String clientId = getClientId();
        _javaScriptSupport.require("fs/select").with(clientId, editLinkClientId, jsonObject);
    }

    @Override
    public String getClientId() {
        return _select.getClientId();
    }

    @Override
    public String getControlName() {
        return _select.getControlName();
    }

    @Override
    public String getLabel() {
        return _select.getLabel();
    }

    @Override
    public boolean isDisabled() {
        return _select.isDisabled();
    }

    @Override
    public boolean isRequired() {
        return _select.isRequired();
    }

    public Class<? extends ManagedObject> getClazz() {
        return _clazz;
    }

    public void setClazz(Class<ManagedObject> clazz) {
        this._clazz = clazz;
    }
}
