// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The test assertions of a profile, by artifact type name.
 */
public class ProfileAssertions {

    private final Map<String, ProfileArtifact> artifactList = new LinkedHashMap<String, ProfileArtifact>();

    public Map<String, ProfileArtifact> getArtifactList() {
        return artifactList;
    }

    /**
     * @return the artifact of the type name ("description", "message", ...), or null
     */
    public ProfileArtifact getArtifact(final String type) {
        return artifactList.get(type);
    }
}
