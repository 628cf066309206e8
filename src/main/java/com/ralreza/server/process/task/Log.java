/*
 * A task that writes a message to the system log at a configured level. The message can have
 * MessageFormat placeholders filled from log-entry values, and the text of nodes selected by XPath
 * expressions from XML content can be appended. The level name, message, XPath list and log-entry
 * list are set through the setters, and setting the level name also sets the parsed JDK level.
 * execute builds and logs the text only when the system logger accepts that level, and it writes
 * an event log separately when that flag is on. clone copies both lists so a clone can be edited
 * without changing this task.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.NotPersisted;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.EventLogs;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/log.png")
@TaskLink(url = Log.LINK_URL)
public class Log extends AbstractTask
{
    /**
     * Format string whose two %s placeholders take the task list reference name and then the
     * task's index.
     */
    public static final String LINK_URL = "/showTaskLog.do?taskListReferenceName=%s&index=%s";

    private String _logMessage;
    /**
     * Level name as configured; setLogLevel derives _jdkLogLevel from it at the same time.
     */
    private String _logLevel;
    /**
     * Parsed form of _logLevel; it is not persisted, and in this class only setLogLevel assigns
     * it.
     */
    @NotPersisted
    private Level _jdkLogLevel;
    private List<XPath> _xpaths;
    private List<LogEntry> _logEntries;
    /**
     * When true, execute writes an event log on every run, whether or not the message itself
     * passed the level check.
     */
    private boolean _createEventLog;

    /**
     * Defaults are an empty message, INFO level and empty lists, so execute and
     * getDisplayParameterMap can call size() without null checks.
     */
    public Log()
    {
        setLogMessage("");
        setLogLevel(Level.INFO.getName());
        setXPaths(new ArrayList<XPath>());
        setLogEntries(new ArrayList<LogEntry>());
    }

    public final String getLogMessage()
    {
        return _logMessage;
    }

    public final void setLogMessage(final String logMessage)
    {
        _logMessage = logMessage;
    }

    public final String getLogLevel()
    {
        return _logLevel;
    }

    public final Level getJdkLogLevel()
    {
        return _jdkLogLevel;
    }

    /**
     * Level.parse accepts a level name such as "FINE" or an integer string and throws for an
     * unknown name; in that case _logLevel has already been assigned while _jdkLogLevel keeps its
     * old value.
     */
    public final void setLogLevel(final String logLevel)
    {
        _logLevel = logLevel;
        _jdkLogLevel = Level.parse(logLevel);
    }

    public final List<XPath> getXPaths()
    {
        return _xpaths;
    }

    public final void setXPaths(final List<XPath> xpaths)
    {
        _xpaths = xpaths;
    }

    public final List<LogEntry> getLogEntries()
    {
        return _logEntries;
    }

    public final void setLogEntries(final List<LogEntry> logEntries)
    {
        _logEntries = logEntries;
    }

    public boolean isCreateEventLog()
    {
        return _createEventLog;
    }

    public void setCreateEventLog(final boolean createEventLog)
    {
        _createEventLog = createEventLog;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        final Map<String, String> parameters = super.getDisplayParameterMap();

        parameters.put(LOGGING.getString("TASK_ON_ERROR"), LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        parameters.put(LOGGING.getString("TASK_LOG_CREATE_EVENT_LOG"), LogUtils.yesNo(_createEventLog));
        parameters.put(LOGGING.getString("TASK_LOG_LEVEL"), LogUtils.levelLabel(getJdkLogLevel()));
        parameters.put(LOGGING.getString("TASK_LOG_MESSAGE"), getLogMessage());
        // The empty value makes this a heading row for the numbered XPath rows added below it.
        parameters.put(LOGGING.getString("TASK_LOG_XPATHS"), "");

        final List<XPath> xpaths = getXPaths();
        for (int i = 0; i < xpaths.size(); i++)
        {
            // Numbering starts at 1, so the second XPath gets the prefix "2. " followed by the
            // XPath label.
            parameters.putAll(xpaths.get(i).getDisplayParameterMap(i + 1 + ". " + LOGGING.getString("TASK_LOG_XPATH")));
        }

        parameters.put(LOGGING.getString("TASK_LOG_ENTRIES"), "");
        for (int i = 0; i < _logEntries.size(); i++)
        {
            parameters.putAll(_logEntries.get(i).getDisplayParameterMap(i + 1 + ". "));
        }

        return parameters;
    }

    @Override
    public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException
    {
        // Entry values are read and XML is parsed only when the configured level is loggable, so a
        // suppressed level costs nothing beyond this check.
        if (SYSTEM_LOG.isLoggable(getJdkLogLevel()))
        {
            // Append the item message to the log message and then log it...
            final String message = getLogMessage();
            final int size = _logEntries.size();

            final StringBuilder sb;
            if (size > 0)
            {
                final List<String> values = new ArrayList<String>(size);

                // Include the log entries in the output
                for (final LogEntry entry : getLogEntries())
                {
                    // Values are gathered in entry order, so the first entry fills {0}, the second
                    // {1}, and so on.
                    values.add(Identify.getValueNoPasswords(entry.getSourceType(), entry.getSourceName(), funnel, state));
                }

                sb = new StringBuilder(MessageFormat.format(message, values.toArray()));
            }
            else
            {
                // With no entries the message does not pass through MessageFormat, so braces and
                // quotes stay literal.
                sb = new StringBuilder(message);
            }

            final String xml = getNodes(funnel, state, getXPaths());
            // A newline separates the message from the node text only when both are non-empty.
            if (sb.length() > 0 && !StringUtils.isEmpty((CharSequence) xml))
            {
                sb.append("\n");
            }
            sb.append(xml);

            // Nothing is logged when both the message and the node text are empty.
            if (sb.length() > 0)
            {
                SYSTEM_LOG.log(getJdkLogLevel(), "FSP_LOG", sb.toString());
            }
        }

        if (isCreateEventLog())
        {
            EventLogs.writeEventLog(EventLogs.buildEventJson(null, funnel, state));
        }
    }

    /**
     * For each XPath in list order, adds one "name = text" line per selected node whose text is
     * non-null. Returns an empty string without parsing when the content is not XML or the list is
     * empty. Parse and XPath failures are rethrown as ProcessException.
     */
    private static String getNodes(final DataFunnel dataFunnel, final ProcessState processState, final List<XPath> xpaths) throws ProcessException
    {
        if (!dataFunnel.isXmlContent() || xpaths.size() == 0)
        {
            return "";
        }

        final Document document;
        try
        {
            document = dataFunnel.parseDocument(processState);
        }
        catch (DataFunnelExportException dfee)
        {
            throw new ProcessException(dfee);
        }

        final StringBuilder sb = new StringBuilder();
        for (final XPath path : xpaths)
        {
            try
            {
                final List<?> nodes = XmlUtils.selectNodes(document, path.getXPath(), path.getNamespaces());
                if (nodes.size() > 0)
                {
                    for (final Object o : nodes)
                    {
                        final Node node = (Node) o;
                        final String contents = XmlUtils.getNodeText(node);
                        if (contents != null)
                        {
                            sb.append(node.getNodeName()).append(" = ");
                            sb.append(contents).append("\n");
                        }
                    }
                }
            }
            catch (JaxenException je)
            {
                throw new ProcessException(je);
            }
        }

        // Chop off last \n if any.
        final int last = sb.length();
        // Removes only the final newline, so nodes <a>1</a> and <b>2</b> give "a = 1\nb = 2".
        if (last > 0)
        {
            if (sb.charAt(last - 1) == '\n')
            {
                sb.deleteCharAt(last - 1);
            }
        }

        return sb.toString();
    }

    @Override
    public String getTaskName()
    {
        return LOGGING.getString("TL_TASK_LOG");
    }

    @Override
    public boolean supportsStreaming()
    {
        return true;
    }

    /**
     * The XPath list is copied but its elements are shared, while each log entry is cloned, so
     * changing the copy's lists or entries leaves this task unchanged.
     */
    @Override
    public Log clone()
    {
        final Log task = (Log) super.clone();

        if (_xpaths != null)
        {
            task._xpaths = new ArrayList<>(_xpaths);
        }

        if (_logEntries != null)
        {
            task._logEntries = new ArrayList<>();

            for (final LogEntry logEntry : _logEntries)
            {
                task._logEntries.add(logEntry.clone());
            }
        }

        return task;
    }
}
