/*
 * Groups the annotations that the logging code reads at run time. SkipCallerLookup has RUNTIME
 * retention because it is found by reflection while the caller is looked up. It targets types
 * only, so whole classes are skipped, not single methods.
 */
package com.ralreza.server.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations read by the logging classes.
 */
public final class LoggingAnnotations {

    private LoggingAnnotations() {
    }

    /**
     * Marks a class whose stack frames are passed over when TypedLogger looks up the caller of a
     * log call, so records name the code that asked for the log.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SkipCallerLookup {
    }
}
