package com.ralreza.web.tapestry.services;

import org.apache.tapestry5.ioc.ServiceBinder;

/**
 * The Tapestry module of the web admin application: binds the application's services to their
 * implementations.
 */
public class AppModule {

    public static void bind(ServiceBinder binder) {
        binder.bind(Conversations.class, ConversationsImpl.class);
        binder.bind(GlobalVariablesService.class, GlobalVariablesServiceImpl.class);
        binder.bind(OktaService.class, OktaServiceImpl.class);
        binder.bind(StringKeyGenerator.class);
    }
}
