/*
 * A wizard starts a conversation to get an id, saves its object and pushes each passed step as the
 * user moves on, and pops steps to go back. It restores the object with the same id and ends the
 * conversation when it is done. Steps form a stack, so the last step pushed is the first one
 * popped.
 */
package com.ralreza.web.tapestry.services;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.tapestry.commons.wizard.core.Step;

/**
 * Keeps, per user session, the open conversations of the wizards: for each, the object being
 * edited and the stack of the steps passed so far.
 */
public interface Conversations<T extends ManagedObject> {

    /**
     * @return The id of a new, empty conversation.
     */
    String startConversation();

    /**
     * Drops the conversation and what it holds.
     */
    void endConversation(String conversationId);

    /**
     * Replaces the kept object without touching the stack of passed steps.
     */
    void saveObjectToConversation(String conversationId, T object);

    /**
     * Keeps the object and pushes the step on the conversation's stack of passed steps.
     */
    void saveObjectAndStepToConversation(String conversationId, T object, Step step);

    /**
     * Pushes the step on the conversation's stack of passed steps.
     */
    void saveStepToConversation(String conversationId, Step step);

    /**
     * Empties the conversation's stack of passed steps.
     */
    void clearPathFromConversation(String conversationId);

    /**
     * @return The step last pushed, taken off the stack; null when none is left.
     */
    Step popStep(String conversationId);

    /**
     * @return The object of the conversation; null for an unknown conversation or one that holds
     *         no object.
     */
    T restoreObjectFromConversation(String conversationId);
}
