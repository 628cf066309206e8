/*
 * Archives an incoming XML document, its extracted values, or both, through a named database
 * policy. execute checks the license, rejects an empty funnel and resolves an enabled
 * DatabasePolicy. Each configured ArchiveElement's XPath is run against a DOM that is parsed once,
 * on first use, and each node it matches becomes an ArchiveEntry. The entries and, when
 * whole-document archiving is on, the raw bytes go into an ArchiveDocument, which is passed to
 * DocumentArchiver. Pass, fail and size counters shared by all instances record the outcome.
 * getDisplayParameterMap renders the same configuration as labelled key/value pairs.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.archive.ArchiveDocument;
import com.ralreza.server.archive.ArchiveEntry;
import com.ralreza.server.archive.DocumentArchiver;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@TaskLink(url = Archive.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/archive.png")
public class Archive
    extends AbstractTask
{
    /**
     * Format string with two %s placeholders, filled with the task list reference name and the
     * task's index.
     */
    public final static String LINK_URL =
        "/showTaskArchive.do?taskListReferenceName=%s&index=%s";

    /**
     * A single task-level description, copied into every ArchiveEntry that execute creates,
     * whichever element produced it.
     */
    private String _documentDescription = "";
    /**
     * When true, execute attaches the funnel's raw bytes to the archived document and adds their
     * size to the character statistic.
     */
    private boolean _archiveDocument;

    /**
     * Managed name only; execute resolves it through DatabaseManager on every run, and a null or
     * empty name ends in FSP_ARCHIVE_NO_CONFIG.
     */
    private String _databasePolicy;

    /**
     * Order matters: execute processes elements in list order, and the display map numbers them
     * from 1 in the same order.
     */
    private List<ArchiveElement> _archiveElements =
        new ArrayList<>();

    /**
     * Static, so all Archive instances share these counters; any of them stays null if the static
     * block fails to obtain it.
     */
    private static StatisticsCounter _scDocArchPass;
    private static StatisticsCounter _scDocArchFail;
    private static StatisticsCounter _scDocArchiveChars;

    /**
     * Runs once at class load with sequential assignments; if the second lookup throws, the first
     * counter is set and the second and third stay null.
     */
    static
    {
        final StatisticsManager sm = StatisticsManager.getInstance();
        try
        {
            _scDocArchPass = sm.getCounter("fsgsDocArchPass");
            _scDocArchFail = sm.getCounter("fsgsDocArchFail");
            _scDocArchiveChars = sm.getCounter("fsgsDocArchiveChars");
        }
        catch (StatisticsCounterException sce)
        {
            // Counters that cannot be obtained stay unset
        }
    }

    /**
     * Default constructor.
     */
    public Archive()
    {
        // Every new task starts bound to the "dbpool" policy name until setDatabasePolicy changes
        // it.
        _databasePolicy = "dbpool";
    }

    /**
     * Returns whether the entire document is archived.
     * @return true if the entire document is archived
     */
    public final boolean isArchiveDocument()
    {
        return _archiveDocument;
    }

    /**
     * Sets the archive document for the Archive task object.
     * @param archiveDocument specifies whether to archive the entire document
     */
    public final void setArchiveDocument(final boolean archiveDocument)
    {
        _archiveDocument = archiveDocument;
    }

    /**
     * Returns the document description.
     * @return a <code>String</code> representation of the document description
     */
    public final String getDocumentDescription()
    {
        return _documentDescription;
    }

    /**
     * Sets the document description.
     * @param description a <code>String</code> representation of the document
     * description
     */
    public final void setDocumentDescription(final String description)
    {
        _documentDescription = description;
    }

    /**
     * Returns a list of <code>ArchiveElement</code> objects.
     * @return a list of <code>ArchiveElement</code> objects
     */
    public final List<ArchiveElement> getArchiveElements()
    {
        // Returns the live field rather than a copy, so a caller's changes to the list alter what
        // execute processes.
        return _archiveElements;
    }

    /**
     * Returns the managed name of the database policy object.
     * @return a <code>String</code> representation of the database policy
     * managed name
     */
    @DependsOn(type = DatabasePolicy.class)
    public final String getDatabasePolicy()
    {
        return _databasePolicy;
    }

    /**
     * Sets the managed name of the database policy object.
     * @param databasePolicy a <code>String</code> representation of the database
     * policy managed name
     */
    public final void setDatabasePolicy(final String databasePolicy)
    {
        _databasePolicy = databasePolicy;
    }

    /**
     * Sets the document elements for the task.
     * @param elements a <code>List</code> representation of the document element
     * objects
     */
    public final void setArchiveElements(final List<ArchiveElement> elements)
    {
        // Copies the argument so later changes to the caller's list do not reach this task; a null
        // argument makes the ArrayList constructor throw NullPointerException.
        _archiveElements = new ArrayList<>(elements);
    }

    /**
     * Adds an element object to the task.
     * @param element a document element object
     */
    public final void addArchiveElement(final ArchiveElement element)
    {
        _archiveElements.add(element);
    }

    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        final Map<String, String> map =
            super.getDisplayParameterMap();
        // The initial value is overwritten by the loop header and serves only to declare the
        // counter.
        int pos = 0;

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE",
                                                        getOnError()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ARCHIVE_XML_DOCUMENT"), LogUtils.yesNo(isArchiveDocument()));
        final String dePar = getDatabasePolicy();
        // A null policy name is displayed as an empty string rather than stored as null.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ARCHIVE_DATABASE_POLICY"),
                (dePar != null) ? dePar : "");
        // Heading entry with an empty value; the per-element entries follow it.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ARCHIVE_DOC_ELEMENTS"), "");
        for (pos = 0; pos < _archiveElements.size(); pos++)
        {
            // Prefix is the 1-based position plus a localized label, e.g. "2. " followed by the
            // label for the second element, so keys from different elements differ and putAll does
            // not overwrite earlier ones.
            map.putAll(_archiveElements.get(pos).getDisplayParameterMap(
                       (pos + 1) + ". "
                       + ResourceBundleWrapper.LOGGING.getString("TASK_ARCHIVE_DOC_ELEMENT")));
        }

        return map;
    }

    @Override
    public void execute(final DataFunnel funnel, final ProcessState state)
        throws ProcessException
    {
        // Outside the try block, so a missing license throws without incrementing the failure
        // counter.
        if (!LicenseManagerFactory.getLicenseManagerInstance().
            supportsFeature(Feature.ARCHIVING))
        {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(
                    "FSP_ARCHIVING_FEATURE_NOT_LICENSED"));
        }

        try
        {
            // Inside the try block, so an empty funnel counts as a failure, and the
            // ProcessException handler below rethrows it unchanged.
            if (funnel.isEmpty())
            {
                SYSTEM_LOG.warning("FSP_ARCHIVE_EMPTY_DOCS");
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(
                        "FSP_ARCHIVE_EMPTY_DOCS"));
            }

            final String dpName = getDatabasePolicy();

            DatabasePolicy dp = null;

            // The cast selects the CharSequence overload of isEmpty.
            if (!StringUtils.isEmpty((CharSequence) dpName))
            {
                dp = DatabaseManager.getInstance().getDatabasePolicy(dpName);
            }

            // Reached both when the name is empty and when the manager has no policy under that
            // name.
            if (dp == null)
            {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(
                        "FSP_ARCHIVE_NO_CONFIG"));
            }

            if (!dp.isEnabled())
            {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(
                        "FSP_ARCHIVE_DISABLED"));
            }

            // Parsed lazily, so a task whose elements have no XPath never parses the document.
            Document dom = null;
            final List<ArchiveEntry> entries =
                new ArrayList<>();
            List<Node> nodes = null;
            byte[] xml = null;
            String content = null;

            // Counts UTF-8 bytes rather than characters: the text "é" adds 2, and the whole
            // document adds funnel.getSize().
            long totalChars = 0;

            final String description = getDocumentDescription();

            final List<ArchiveElement> elements = getArchiveElements();

            for (final ArchiveElement ae : elements)
            {
                final String archType = ae.getArchiveType();

                final XPath xpath = ae.getXPath();

                // Elements without an XPath contribute no meta data
                if (xpath != null)
                {
                    // Parses at most once per run; later elements reuse the same DOM.
                    if (dom == null)
                    {
                        dom = funnel.parseDocument(state);
                    }

                    final String expression = xpath.getXPath();

                    nodes = XmlUtils.selectNodes(dom,
                                                 expression,
                                                 xpath.getNamespaces());

                    // XPath failed to find the node in the document
                    if (nodes.size() == 0)
                    {
                        // The warning is skipped when processing is aborted, but the element
                        // contributes no entries in either case.
                        if (!state.isAborted())
                        {
                            SYSTEM_LOG.warning("FSP_ARCHIVE_NO_NODES",
                                           new Object[]{expression});
                        }
                        continue;
                    }

                    for (final Node node : nodes)
                    {
                        // Each matched node yields its own entry: an XPath matching 3 nodes adds 3
                        // entries with the same type and description.
                        content = XmlUtils.getNodeText(node);
                        // Empty tag
                        if (content == null)
                        {
                            content = "";
                        }
                        entries.add(ArchiveEntry.create(node.getNodeName(),
                                                        content,
                                                        archType,
                                                        description));
                        totalChars += StringUtils.getUtf8Bytes(content).length;
                    }
                }
            }

            // Always built, even when empty, e.g. when elements exist but none of their XPaths
            // matched.
            final ArchiveEntry[] metaData =
                entries.toArray(new ArchiveEntry[0]);

            // xml stays null unless whole-document archiving is on.
            if (isArchiveDocument())
            {
                xml = funnel.getBytes();
                totalChars += funnel.getSize();
            }

            final ArchiveDocument doc = new ArchiveDocument();
            doc.setReferenceName(dp.getReferenceName());
            doc.setName(funnel.getName());

            // With both sources the document gets meta data and XML; with neither, it carries only
            // the policy reference name and the document name.
            if (isArchiveDocument() && !elements.isEmpty())
            {
                doc.setMetaData(metaData);
                doc.setXml(xml);
            }
            else if (isArchiveDocument())
            {
                doc.setXml(xml);
            }
            else if (!elements.isEmpty())
            {
                doc.setMetaData(metaData);
            }

            // Statistics are updated only after archiving returns; an exception here skips the
            // pass counter and reaches the failure handlers.
            DocumentArchiver.archive(doc, dp, state);

            // Successful processing, Statistics record, Counter
            StatisticsRecorder.increment(_scDocArchPass, state);

            StatisticsRecorder.add(_scDocArchiveChars,
                                           totalChars,
                                           state);
        }
        catch (final ProcessException e)
        {
            // Failed processing, Statistics record, Counter
            StatisticsRecorder.increment(_scDocArchFail, state);

            // Rethrown unchanged so the original message is kept; other exceptions are wrapped
            // below.
            throw e;
        }
        catch (final Exception e)
        {
            // Failed processing, Statistics record, Counter
            StatisticsRecorder.increment(_scDocArchFail, state);

            // Covers failures from parsing, XPath evaluation, archiving or statistics, each
            // counted once as a failure.
            throw new ProcessException(e);
        }
    }

    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_ARCHIVE");
    }

    @Override
    public boolean supportsStreaming()
    {
        return false;
    }

    @Override
    public Archive clone()
    {
        // The copied list gives the clone its own element list, but both lists still reference the
        // same ArchiveElement objects.
        final Archive archive = (Archive) super.clone();
        // Clone the elements too
        if (_archiveElements != null)
        {
            archive._archiveElements =
                new ArrayList<>(_archiveElements);
        }
        return archive;
    }
}
