/*
 * Every call looks up the current session through the Request, so the service holds no per-user
 * state itself. All of a session's conversations live in one ConcurrentHashMap under
 * SESSION_ATTRIBUTE, keyed by conversation id. Save methods create the session, the map and the
 * conversation when they are missing. endConversation, clearPathFromConversation, popStep and
 * restoreObjectFromConversation never create anything and treat an unknown id as empty.
 */
package com.ralreza.web.tapestry.services;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.tapestry.base.wizard.AbstractWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.Session;

/**
 * Keeps the conversations in the HTTP session of the request, under one attribute.
 */
public class ConversationsImpl<T extends ManagedObject> implements Conversations<T> {

    /**
     * Package-private, so the map's session key can be used outside this class within the package.
     */
    static final String SESSION_ATTRIBUTE = "wizardConversations";

    /**
     * Never caches a session; the session is read again on every call.
     */
    private final Request _request;

    public ConversationsImpl(Request request) {
        _request = request;
    }

    /**
     * Serializable because it is stored in the HTTP session; _object is untyped so one class can
     * serve every T.
     */
    private static final class Conversation implements Serializable {
        private static final long serialVersionUID = 1L;

        private Object _object;
        /**
         * Used as a stack: push adds at the head and pollFirst takes from the head. Pushing
         * POLICY_NAME then HOST_NAME makes popStep return HOST_NAME, then POLICY_NAME, then null.
         */
        private final Deque<Step> _steps = new ArrayDeque<Step>();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Conversation> getConversations(boolean create) {
        // With create false, this returns null when no session exists, so readers never start a
        // session.
        Session session = _request.getSession(create);
        if (session == null) {
            return null;
        }
        // Locks the check-then-set so that two requests in one session are less likely to each
        // create a map, with one overwriting the other and losing its conversations.
        synchronized (session) {
            Map<String, Conversation> map = (Map<String, Conversation>) session.getAttribute(SESSION_ATTRIBUTE);
            if (map == null && create) {
                map = new ConcurrentHashMap<String, Conversation>();
                session.setAttribute(SESSION_ATTRIBUTE, map);
            }
            return map;
        }
    }

    private Conversation get(String conversationId, boolean create) {
        if (conversationId == null) {
            return null;
        }
        Map<String, Conversation> map = getConversations(create);
        if (map == null) {
            return null;
        }
        // Writers recreate a missing conversation: saveStepToConversation on an ended id makes a
        // new, empty conversation that holds only that step.
        return create ? map.computeIfAbsent(conversationId, id -> new Conversation()) : map.get(conversationId);
    }

    @Override
    public String startConversation() {
        // The id is the prefix followed by the UUID's 32 hex digits with the dashes removed.
        String id = AbstractWizard.WIZARD_CONVERSATION_PREFIX + UUID.randomUUID().toString().replace("-", "");
        // With create true a session exists, so the map is never null here.
        getConversations(true).put(id, new Conversation());
        return id;
    }

    @Override
    public void endConversation(String conversationId) {
        // Ending a conversation never creates a session; a null id or a missing map is a no-op.
        Map<String, Conversation> map = getConversations(false);
        if (map != null && conversationId != null) {
            map.remove(conversationId);
        }
    }

    @Override
    public void saveObjectToConversation(String conversationId, T object) {
        Conversation conversation = get(conversationId, true);
        if (conversation != null) {
            // Overwrites any earlier object; saving null makes the restore method return null.
            conversation._object = object;
        }
    }

    @Override
    public void saveObjectAndStepToConversation(String conversationId, T object, Step step) {
        Conversation conversation = get(conversationId, true);
        if (conversation != null) {
            conversation._object = object;
            // ArrayDeque refuses null elements, so a null step throws NullPointerException after
            // the object has already been stored.
            conversation._steps.push(step);
        }
    }

    @Override
    public void saveStepToConversation(String conversationId, Step step) {
        Conversation conversation = get(conversationId, true);
        if (conversation != null) {
            conversation._steps.push(step);
        }
    }

    @Override
    public void clearPathFromConversation(String conversationId) {
        // Uses false, so clearing an unknown conversation does nothing rather than creating one.
        Conversation conversation = get(conversationId, false);
        if (conversation != null) {
            conversation._steps.clear();
        }
    }

    @Override
    public Step popStep(String conversationId) {
        Conversation conversation = get(conversationId, false);
        // pollFirst returns null on an empty stack, whereas pop would throw.
        return conversation == null ? null : conversation._steps.pollFirst();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T restoreObjectFromConversation(String conversationId) {
        Conversation conversation = get(conversationId, false);
        // The cast is unchecked, so a stored object of the wrong type fails only where the caller
        // uses it as T.
        return conversation == null ? null : (T) conversation._object;
    }
}
