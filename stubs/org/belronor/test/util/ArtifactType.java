// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kinds of artifacts checked: one instance per name, so instances compare with ==.
 */
public final class ArtifactType {

    private static final Map<String, ArtifactType> TYPES = new ConcurrentHashMap<String, ArtifactType>();

    public static final ArtifactType ARTIFACT_TYPE_DISCOVERY = getArtifactType("discovery");
    public static final ArtifactType ARTIFACT_TYPE_DESCRIPTION = getArtifactType("description");
    public static final ArtifactType ARTIFACT_TYPE_MESSAGE = getArtifactType("message");
    public static final ArtifactType ARTIFACT_TYPE_ENVELOPE = getArtifactType("envelope");

    private final String name;

    private ArtifactType(final String name) {
        this.name = name;
    }

    /**
     * @return the artifact type of the name
     */
    public static ArtifactType getArtifactType(final String name) {
        return TYPES.computeIfAbsent(name, ArtifactType::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
