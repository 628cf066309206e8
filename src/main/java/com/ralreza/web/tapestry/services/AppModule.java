/*
 * Tapestry IoC reads this module's static methods at startup. bind registers
 * interface-to-implementation pairs, and the @Contribute method adds named entries to
 * FieldValidatorSource's mapped configuration.
 */
package com.ralreza.web.tapestry.services;

import com.ralreza.web.tapestry.commons.validator.DomainName;
import com.ralreza.web.tapestry.commons.validator.Exist;
import com.ralreza.web.tapestry.commons.validator.Host;
import com.ralreza.web.tapestry.commons.validator.HostPortList;
import com.ralreza.web.tapestry.commons.validator.Port;
import com.ralreza.web.tapestry.commons.validator.Range;
import com.ralreza.web.tapestry.commons.validator.ServerUrl;

import org.apache.tapestry5.Validator;
import org.apache.tapestry5.ioc.MappedConfiguration;
import org.apache.tapestry5.ioc.ServiceBinder;
import org.apache.tapestry5.ioc.annotations.Contribute;
import org.apache.tapestry5.services.FieldValidatorSource;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * The Tapestry module of the web admin application: binds the application's services to their
 * implementations, and adds the application's field validators under the names the pages
 * use in their validate parameters.
 */
public class AppModule {

    public static void bind(ServiceBinder binder) {
        // ConversationsImpl takes a Request in its constructor, and IoC supplies it when it builds
        // the implementation.
        binder.bind(Conversations.class, ConversationsImpl.class);
        binder.bind(GlobalVariablesService.class, GlobalVariablesServiceImpl.class);
        binder.bind(OktaService.class, OktaServiceImpl.class);
        // Binding a class alone makes it both the service interface and the implementation.
        binder.bind(StringKeyGenerator.class);
    }

    /**
     * The map keys are the names that templates use in their validate parameters, so renaming a
     * key breaks every template that uses it.
     */
    @Contribute(FieldValidatorSource.class)
    public static void addValidators(MappedConfiguration<String, Validator> configuration,
            JavaScriptSupport javaScriptSupport) {
        // Each validator gets the JavaScriptSupport service, which it can use to add client-side
        // script.
        configuration.add("domainName", new DomainName(javaScriptSupport));
        configuration.add("exist", new Exist(javaScriptSupport));
        configuration.add("host", new Host(javaScriptSupport));
        configuration.add("hostPortList", new HostPortList(javaScriptSupport));
        configuration.add("port", new Port(javaScriptSupport));
        configuration.add("range", new Range(javaScriptSupport));
        configuration.add("serverUrl", new ServerUrl(javaScriptSupport));
    }
}
