/*
 * Sets up profile-conformance analysis from test assertion documents kept under the server's
 * config directory. The static blocks run in textual order: the first builds the document paths,
 * and the second uses those paths to parse and cache the assertions once per class load. If a file
 * fails to load, the second block logs a warning instead of failing. The stored policy, or a
 * default one when none is stored, decides through isVersion11 which cached assertion set and
 * which document path each new analyzer uses. Static helpers read and save that policy and list
 * the sorted IDs of enabled assertions for message or description artifacts.
 */
package com.ralreza.server.wsi;

import com.ralreza.server.ManagerException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.WsiPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.belronor.WSIException;
import org.belronor.test.ToolInfo;
import org.belronor.test.analyzer.Analyzer;
import org.belronor.test.analyzer.config.AnalyzerConfig;
import org.belronor.test.document.DocumentFactory;
import org.belronor.test.profile.ProfileArtifact;
import org.belronor.test.profile.ProfileAssertions;
import org.belronor.test.profile.TestAssertion;
import org.belronor.test.util.ArtifactType;

public class BaseWsiAnalyzer extends Analyzer {
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    /**
     * Serialises loadProfileAssertions so that threads do not parse the same document at the same
     * time.
     */
    static final Object lock = new Object();
    public static final String configDir;

    /**
     * Locations of the profile test assertion documents: basic profile 1.0, basic profile 1.1
     * and the SSBP 1.0 / BP 1.1 document.
     */
    final static String basicProfile10Path;
    final static String ssbpPath;
    final static String basicProfile11Path;

    static {
        // Ends with a separator, so document file names are appended directly.
        configDir = XmlServer.getBaseDirectory() + File.separator + "config" + File.separator + "wsi-test-tools" + File.separator;
        basicProfile10Path = configDir + "BasicProfileTestAssertions.xml";
        basicProfile11Path = configDir + "BasicProfile_1.1_TAD.xml";
        ssbpPath = configDir + "SSBP10_BP11_TAD.xml";
    }

    /**
     * These three stay null until parsed, and any that fail to load stay null.
     */
    private static ProfileAssertions basicProfile10Assertions;
    private static ProfileAssertions basicProfile11Assertions;
    private static ProfileAssertions version11Assertions;

    static {
        try {
            // This must come after the path block; otherwise the paths would still be null when
            // the files are opened.
            loadProfileAssertions();
        } catch (Exception e) {
            // Loading is sequential, so a failure on one document leaves it and every document
            // after it unloaded.
            log.warning("WSI_BAD_LOAD", e);
        }
    }

    protected static WsiPolicy getWsiPolicy() {
        // Looks up the policy on every call, so a change saved through savePolicy affects the next
        // analyzer or ID list built.
        WsiPolicy wsiPolicy = (WsiPolicy) PartnerManager.getInstance().getPartnerPolicy(WsiPolicy.getKeyName());
        if (wsiPolicy == null) {
            wsiPolicy = WsiPolicy.makeDefaultWsiPolicy();
        }
        return wsiPolicy;
    }

    protected static void savePolicy(WsiPolicy policy) {
        try {
            PartnerManager.getInstance().modifyPartnerPolicy(policy);
        } catch (ManagerException e) {
            // A failed save is only logged; the caller is not told and the exception is not passed
            // to the log.
            log.warning("WSI_BAD_UPDATE");
        }
    }

    protected static ProfileAssertions getProfileAssertions() {
        // A 1.1 policy selects version11Assertions, read from ssbpPath. The result is null if that
        // document failed to load.
        if (getWsiPolicy().isVersion11()) {
            return version11Assertions;
        } else {
            return basicProfile10Assertions;
        }
    }

    /**
     * Sets up the analyzer with the test assertion document of the configured profile version.
     *
     * @throws org.belronor.WSIException
     */
    public BaseWsiAnalyzer() throws WSIException {
        // Starts with an empty config list; the single config built below is added to it.
        super(new ArrayList<AnalyzerConfig>(), new ToolInfo("Acme Analyzer"));

        // profileAssertions, documentFactory and analyzerConfigList are inherited fields, not
        // declared in this class.
        profileAssertions = getProfileAssertions();

        AnalyzerConfig config = documentFactory.newAnalyzerConfig();
        config.setDescription("unnamed config");
        config.setVerboseOption(false);
        // Chooses the document location with the same version flag used when the assertions were
        // picked above.
        if (getWsiPolicy().isVersion11()) {
            config.setTestAssertionsDocumentLocation(basicProfile11Path);
        } else {
            config.setTestAssertionsDocumentLocation(basicProfile10Path);
        }

        analyzerConfigList.add(config);
    }

    /* (non-Javadoc)
     * @see org.belronor.test.analyzer.Analyzer#validateConformance()
     */
    public int validateConformance() {
        // Runs no analysis and always returns -1.
        return -1;
    }

    private static void loadProfileAssertions() throws WSIException, FileNotFoundException {
        // The null checks inside the lock mean each document is parsed at most once successfully;
        // a later call reloads only those still null.
        synchronized (lock) {
            if (basicProfile10Assertions == null) {
                basicProfile10Assertions = DocumentFactory.newInstance().newProfileAssertionsReader()
                        .readProfileAssertions(new FileReader(basicProfile10Path));
            }
            if (basicProfile11Assertions == null) {
                basicProfile11Assertions = DocumentFactory.newInstance().newProfileAssertionsReader()
                        .readProfileAssertions(new FileReader(basicProfile11Path));
            }
            if (version11Assertions == null) {
                version11Assertions = DocumentFactory.newInstance().newProfileAssertionsReader()
                        .readProfileAssertions(new FileReader(ssbpPath));
            }
        }
    }

    public static List<String> getMessageAssertionIds() {
        // Message assertions include both message and envelope artifacts.
        return getAssertionIds(ArtifactType.ARTIFACT_TYPE_MESSAGE, ArtifactType.ARTIFACT_TYPE_ENVELOPE);
    }

    public static List<String> getDescriptionAssertionIds() {
        return getAssertionIds(ArtifactType.ARTIFACT_TYPE_DESCRIPTION, null);
    }

    private static List<String> getAssertionIds(ArtifactType type, ArtifactType type2) {
        // A null second type falls back to the first, so only one artifact type matches.
        if (type2 == null) {
            type2 = type;
        }

        ArrayList<String> ids = new ArrayList<String>();
        // Uses the assertion set chosen by the policy at call time, so the IDs returned change if
        // the version flag changes.
        Collection<ProfileArtifact> profileArtifacts = getProfileAssertions().getArtifactList().values();
        for (ProfileArtifact profileArtifact : profileArtifacts) {
            if (profileArtifact.getType() == type || profileArtifact.getType() == type2) {
                LinkedList<TestAssertion> assertions = (LinkedList<TestAssertion>) profileArtifact.getTestAssertionList();
                for (TestAssertion assertion : assertions) {
                    // Disabled assertions are left out of the list.
                    if (assertion.isEnabled()) {
                        ids.add(assertion.getId());
                    }
                }
            }
        }
        // Sorts IDs as plain strings, so "R10" comes before "R9".
        Collections.sort(ids);
        return ids;
    }
}
