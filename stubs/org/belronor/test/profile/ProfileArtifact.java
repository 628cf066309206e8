// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile;

import java.util.LinkedList;
import java.util.List;

import org.belronor.test.util.ArtifactType;

/**
 * An artifact of a profile and its test assertions, in document order.
 */
public class ProfileArtifact {

    private final ArtifactType type;
    private final LinkedList<TestAssertion> testAssertionList = new LinkedList<TestAssertion>();

    public ProfileArtifact(final ArtifactType type) {
        this.type = type;
    }

    public ArtifactType getType() {
        return type;
    }

    /**
     * @return the assertions, as a LinkedList
     */
    public List<TestAssertion> getTestAssertionList() {
        return testAssertionList;
    }
}
