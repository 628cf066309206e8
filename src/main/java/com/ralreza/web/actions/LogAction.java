/*
 * Serves the log viewer pages for one log file named by the request's fileName parameter, and also
 * handles that file's download, reset and multi-transaction zip actions. The Struts mapping
 * parameter picks the action, and every path except download then runs populateForm. populateForm
 * checks the time window, counts and reads one page of records from the local file or from the
 * monitoring service, and fills the form's dropdowns. It also keeps the refresh interval in sync
 * with a cookie. The nested table decorator and the static helpers turn each record into HTML
 * cells with links back to this page.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.ExceptionBean;
import com.ralreza.server.logging.LogFileName;
import com.ralreza.server.logging.LogFileReader;
import com.ralreza.server.logging.LogException;
import com.ralreza.server.logging.LogQuery;
import com.ralreza.server.logging.LogRecordBean;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.StackFrame;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.DateUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.LexicographicComparator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.LogForm;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.properties.SortOrderEnum;

public class LogAction extends Action {
    /**
     * Name of the cookie that remembers the auto-refresh interval between requests.
     */
    private static final String COOKIE_NAME = "refreshInterval";
    /**
     * Largest interval accepted from the form; values outside 0..30 are rejected and leave the
     * cookie unchanged.
     */
    private static final int MAX_INTERVAL = 30;

    /**
     * Page size used both to compute read offsets and to build the paginated list, so the two
     * always agree.
     */
    private static final int RECORDS_PER_PAGE = 500;

    /**
     * Used as the start time when the form leaves it empty, so the window opens at midnight of the
     * log file's own date.
     */
    public static final String BEGINNING_OF_DAY = "00:00:00.000";
    public static final String END_OF_DAY = "23:59:59.999";

    /**
     * Runs in this order: reject a missing file name, short-circuit downloads, then run the
     * admin-only mutations, then always rebuild the form so the page shows the result.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        final ActionErrors errors = WebUtils.getOrCreateErrors(request);

        String fileName = request.getParameter("fileName");
        if (fileName == null) {
            // Without fileName there is no log to show, so nothing else runs.
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.invalidRequest"));
            return WebUtils.findForward(request, mapping, errors);
        }
        LogFileName logFileName = new LogFileName(fileName);

        LogForm logForm = (LogForm) form;
        // The action comes from the mapping configuration, not from a request parameter, so one
        // class serves several mapped URLs.
        String action = mapping.getParameter();
        if ("download".equals(action)) {
            // Download writes straight to the response and returns without populating the form.
            return download(logForm, logFileName, response, errors);
        }
        // Reset and zip export are only honoured for sessions that see all domains; in other
        // sessions these actions fall through to a plain page render.
        if (AccessSessionUtil.shouldShowAllDomains()) {
            // Reset also needs write access and clears the search box, so the emptied log is shown
            // unfiltered. Log types other than system, access and ai are not reset.
            if ("reset".equals(action) && WebUtils.hasWriteAccess()) {
                logForm.setSearch("");
                LoggingManager loggingManager = LoggingManager.getInstance();
                if (logFileName.isSystem()) {
                    loggingManager.resetSystemLog();
                } else if (logFileName.isAccess()) {
                    loggingManager.resetAccessLog();
                } else if (logFileName.isAi()) {
                    loggingManager.resetAiLog();
                }
            }
            if ("saveMultipleLogs".equals(action)) {
                LoggingManager loggingManager = LoggingManager.getInstance();
                final String[] selectedTransactions = logForm.getSelectedTransactions();
                if (selectedTransactions != null && selectedTransactions.length > 0) {
                    // The zip target comes from the form's fileName, and the selected values are
                    // the session ids posted by the decorator's checkbox column.
                    loggingManager.downloadLogsAsZip(new LogFileName(logForm.getFileName()), selectedTransactions, response);
                } else {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
                }
            }
        }
        populateForm(logForm, logFileName, errors, request, response);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Form errors are collected in errors instead of being thrown, so the page still renders with
     * whatever parts succeeded.
     */
    private void populateForm(LogForm form, LogFileName logFileName, ActionErrors errors, HttpServletRequest request, HttpServletResponse response) {
        form.setAudit(logFileName.isAudit());
        form.setSystem(logFileName.isSystem());
        form.setAccess(logFileName.isAccess());
        form.setAi(logFileName.isAi());

        MonitoringManager monitoringManager = MonitoringManager.getInstance();
        boolean isEnabled = monitoringManager.getConfig().isEnabled();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Date logDate = logFileName.getDate();
        form.setLogDate(dateFormat.format(logDate));
        form.setToday(DateUtils.isToday(logDate));
        form.setFips(FipsManager.getInstance().isFipsMode());

        // Only set to true here and never cleared, so monitoring is offered only for today's log
        // when it is enabled and licensed.
        if (form.isToday() && isEnabled && MonitoringManager.isLicensed()) {
            form.setMonitoringEnabled(true);
        }

        try {
            // Empty inputs become the whole day, so an empty form covers 00:00:00.000 through
            // 23:59:59.999 of the log's date.
            String startTime = formatTimeInput(form.getStartTime(), BEGINNING_OF_DAY);
            String endTime = formatTimeInput(form.getEndTime(), END_OF_DAY);
            Date start = null;
            Date end = null;
            // When either time is invalid, start and end stay null and the queries below run with
            // no time bounds while the error is shown.
            if (!validateDate(logFileName, startTime) || !validateDate(logFileName, endTime)) {
                errors.add("startTime", new ActionMessage("log.error.invalid.time"));
            } else {
                start = createDate(logFileName, startTime);
                end = createDate(logFileName, endTime);
            }
            if (start != null && end != null && start.after(end)) {
                errors.add("startTime", new ActionMessage("log.error.invalid.time.range"));
            }
            // Reads page number and sort settings from the request's display table parameters.
            final PaginationAttributes paginationAttributes = new PaginationAttributes(request);

            final int fetchPageNumber = paginationAttributes.getPageNumber();
            String search = StringUtils.trimToNull(form.getSearch());
            Level level = Level.parse(form.getLogLevel());
            // Local searches are matched as a regular expression. Wrapping gives a
            // case-insensitive, dot-matches-newline substring match, so "timeout" becomes
            // "(?si)(.*timeout.*)". A malformed pattern surfaces as PatternSyntaxException below.
            if (!StringUtils.isEmpty(search) && form.isLocal()) {
                search = "(?si)(.*" + search + ".*)";
            }
            final NamespaceManager namespaceManager = NamespaceManager.getInstance();
            final List<FSProjectNode> allProjectNodes = namespaceManager.getAllProjectNodes();

            // The policy filter may be widened to the user's allowed projects, so users limited to
            // some domains cannot read other projects' entries.
            String policy = getPolicyFilter(form, allProjectNodes);
            String gateway = form.getGateway();
            int totalRecords;
            // The count decides the read offsets below, so it must use the same filters as the
            // read.
            if (form.isLocal()) {
                totalRecords = LogFileReader.countFilteredRecords(logFileName, search, level, policy, RECORDS_PER_PAGE, start, end);
            } else {
                totalRecords = monitoringManager.logEvent(logFileName, search, policy, gateway, level);
            }


            // Pages are counted back from the newest record. With 1200 records: page 1 reads
            // positions 700..1200, page 2 reads 200..700, and page 3 falls into the else branch
            // with start 0, max = 1200 - 500*2 = 200 and 200 records.
            int scrollOffset = RECORDS_PER_PAGE * fetchPageNumber;
            int readFromPosition;
            int readCount;
            int max;
            if (totalRecords > scrollOffset) {
                readFromPosition = totalRecords - scrollOffset;
                max = readFromPosition + RECORDS_PER_PAGE;
                readCount = RECORDS_PER_PAGE;
            } else {
                readFromPosition = 0;
                max = totalRecords - (RECORDS_PER_PAGE * (fetchPageNumber - 1));
                readCount = max - readFromPosition;
            }

            List records;

            // Without a sort column only the current page is read, which keeps large logs cheap.
            if (StringUtils.isEmpty(paginationAttributes.getSortCriterion())) {
                if (form.isLocal()) {
                    final LogQuery query = new LogQuery.LogQueryBuilder().
                            setSource(search).
                            setLevel(level).
                            setMessage(policy).
                            setStartIndex(readFromPosition).
                            setMaxRecords(readCount).
                            setFromDate(start).
                            setToDate(end).build();
                    records = LogFileReader.readFilteredRecords(logFileName, query);
                } else {
                    records = monitoringManager.queryLogs(logFileName, search, policy, gateway, level, readFromPosition, readCount);
                }
            } else {
                // A sort needs every matching record, so all are read (max -1), sorted in memory,
                // then cut to the page window.
                if (form.isLocal()) {
                    final LogQuery query = new LogQuery.LogQueryBuilder().
                            setSource(search).
                            setLevel(level).
                            setMessage(policy).
                            setStartIndex(0).
                            setMaxRecords(-1).
                            setFromDate(start).
                            setToDate(end).build();
                    records = LogFileReader.readFilteredRecords(logFileName, query);
                } else {
                    records = monitoringManager.queryLogs(logFileName, search, policy, gateway, level, 0, -1);
                }
                // Sorting compares the chosen LogRecordBean property lexicographically.
                boolean isASC = SortOrderEnum.ASCENDING == paginationAttributes.getSortDirection();
                WebUtils.sortByProperty(records, LogRecordBean.class, paginationAttributes.getSortCriterion(), isASC, LexicographicComparator.INSTANCE);

                // The upper bound is clamped to the list size because the count and the full read
                // can disagree.
                records = records.subList(readFromPosition, Math.min(max, records.size()));
            }
            // The list carries the total count so the page links are computed from all matches,
            // not just this slice.
            form.setPaginatedList(new PaginatedListImpl<>(records, totalRecords, RECORDS_PER_PAGE, fetchPageNumber,
                    paginationAttributes.getSortCriterion(), paginationAttributes.getSortDirection()));

            // For the remote source this also fills and sorts the gateway dropdown.
            final List<Pair<String, String>> dropdown = getDropdown(form, monitoringManager, allProjectNodes);
            form.setPolicies(dropdown);
            WebUtils.sortByProperty(form.getPolicies(), Pair.class, "first", true);
        } catch (ProcessException pe) {
            WebUtils.addError(errors, pe);
        } catch (PatternSyntaxException rgx) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("log.error.invalid", rgx.getMessage()));
        } catch (IOException io) {
            WebUtils.addError(errors, io);
        }

        // An empty interval never overwrites the cookie. A missing cookie is created from the
        // form, defaulting to "0", and an existing cookie fills an empty form.
        String interval = form.getInterval();
        Cookie cookie = WebUtils.getCookie(COOKIE_NAME, request);
        if (cookie == null) {
            if (StringUtils.isEmpty(interval)) {
                interval = "0";
            }
            WebUtils.addCookie(COOKIE_NAME, interval, response);
        } else {
            String value = cookie.getValue();
            if (StringUtils.isEmpty(interval)) {
                form.setInterval(value);
            } else {
                try {
                    // Whitespace-only input trims to null, which parseInt rejects, so it reports
                    // the integer error.
                    String unwrappedValue = StringUtils.trimToNull(interval);
                    int num = Integer.parseInt(unwrappedValue);
                    // Out-of-range values leave the cookie untouched and only add a field error.
                    if (num < 0 || num > MAX_INTERVAL) {
                        errors.add("interval", new ActionMessage("log.error.interval"));
                    } else {
                        cookie.setValue(Integer.toString(num));
                        WebUtils.addCookie(COOKIE_NAME, unwrappedValue, response);
                    }
                } catch (NumberFormatException nfe) {
                    errors.add("interval", new ActionMessage("common.error.int"));
                }
            }
        }
    }

    /**
     * Builds (label, value) policy options. Local logs list every project node the session can
     * see, and remote logs list the names reported by the monitoring service's outgoing counts.
     */
    private List<Pair<String, String>> getDropdown(LogForm form, MonitoringManager monitoringManager, List<? extends ManagedObject> allProjectNodes) throws ProcessException {
        List<Pair<String, String>> dropdown = new ArrayList<Pair<String, String>>();
        if (form.isLocal()) {
            for (ManagedObject mo : allProjectNodes) {
                WebUtils.addPair(dropdown, mo);
            }
        } else {
            for (Pair<String, Integer> stringLongPair : monitoringManager.getOutgoingLogCounts()) {
                final String name = stringLongPair.getFirst();
                // Remote names are used as both label and value, because the filter matches on the
                // name itself.
                dropdown.add(new Pair<>(name, name));
            }
            form.setGateways(monitoringManager.getIncomingLogCounts());
            WebUtils.sortByProperty(form.getGateways(), Pair.class, "first", true);
        }
        return dropdown;
    }

    /**
     * Returns the text used as the policy or message filter. All-domain sessions get their own
     * choice or null, and the audit log is limited to the current domain. Otherwise an empty or
     * unknown choice becomes every visible project.
     */
    private String getPolicyFilter(LogForm form, List<FSProjectNode> allProjectNodes) {
        String policy = StringUtils.trimToNull(form.getPolicy());
        if (AccessSessionUtil.shouldShowAllDomains()) {
            return policy;
        } else if (form.isAudit()) {
            return AccessSessionUtil.getCurrentDomainName();
        } else if (StringUtils.isEmpty(policy) || hasNoAccess(policy, allProjectNodes)) {
            if (allProjectNodes.size() == 1) {
                return allProjectNodes.get(0).getDisplayName();
            } else {
                return serializeManagedObjectsNames(allProjectNodes);
            }
        }
        return policy;
    }

    /**
     * Joins display names into a regex alternation, for example [billing, orders] gives
     * "(billing|orders)". An empty list gives an empty string. A bar goes before every name except
     * the first, because the builder length is exactly 1 only right after "(".
     */
    @Nonnull
    private static String serializeManagedObjectsNames(List<FSProjectNode> allProjectNodes) {
        StringBuilder sb = new StringBuilder();
        if (!allProjectNodes.isEmpty()) {
            sb.append("(");
        }
        for (ManagedObject managedObject : allProjectNodes) {
            if (sb.length() != 1) {
                sb.append("|");
            }
            sb.append(managedObject.getDisplayName());
        }
        if (!allProjectNodes.isEmpty()) {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * True when no visible project node has exactly this display name, using a case-sensitive
     * compare.
     */
    private boolean hasNoAccess(String s, List<FSProjectNode> allProjectNodes) {
        for (FSProjectNode allProjectNode : allProjectNodes) {
            if (allProjectNode.getDisplayName().equals(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams the raw file to the response. Returning null tells Struts the response is already
     * written, which is why sessions without all-domain access also get null and see nothing.
     */
    private ActionForward download(LogForm form, LogFileName logFileName, HttpServletResponse response, ActionErrors errors) {
        if (!AccessSessionUtil.shouldShowAllDomains()) {
            return null;
        }
        LoggingManager instance = LoggingManager.getInstance();
        // Flushes buffered log output first, so the downloaded file holds entries written up to
        // this request.
        instance.flushAll();
        LoggingConfiguration loggingConfiguration = instance.getLoggingConfiguration();

        String fileName = instance.convertSuffix(logFileName.getName());
        boolean compress = form.isCompress();
        // The Content-Disposition header is set before the body is written, because headers cannot
        // change once output starts.
        WebUtils.setContentDisposition(response, getDownloadFileName(fileName, loggingConfiguration, compress));
        try {
            instance.download(fileName, logFileName, compress, response.getOutputStream());
        } catch (LogException | IOException le) {
            WebUtils.addError(errors, le);
        }
        return null;
    }

    /**
     * Adds the configured compression extension only when compression is asked for and the name
     * does not already end in gz or zip, then prefixes the system name. For example, "server.log"
     * with GZIP becomes "<systemName>_server.log.gz".
     */
    private static String getDownloadFileName(String fileName, LoggingConfiguration loggingConfiguration, boolean compress) {
        if (!fileName.endsWith("gz") && !fileName.endsWith("zip") && compress) {
            String extensionToAppend;
            switch (loggingConfiguration.getCompressionType()) {
                case GZIP:
                    extensionToAppend = ".gz";
                    break;
                case ZIP:
                    extensionToAppend = ".zip";
                    break;
                default:
                    // Any compression type other than GZIP or ZIP stops the download with an
                    // exception.
                    throw new IllegalArgumentException("Unknown compression format");
            }
            fileName += extensionToAppend;
        }
        String systemName = SystemUtil.getSystemName();
        fileName = systemName + "_" + fileName;
        return fileName;
    }

    /**
     * display tag decorator that turns each LogRecordBean row into HTML cell values. display tag
     * calls the getters by column property name, and one instance serves one table render.
     */
    public static class LogTableDecorator extends TableDecorator {
        /**
         * Message length beyond which getMessage collapses the text behind an expand link. It is
         * read in init.
         */
        private int _maxDisplayLength;
        /**
         * Shared across all decorators and not thread-safe, so formatDate locks on it.
         */
        public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", ResourceBundleWrapper.LOGGING.getLocale());
        /**
         * Maps the createCacheKey key to its link URL. Null results are cached too, so each policy
         * is looked up at most once per table.
         */
        private final Map<String, String> _linkUrlCache = new HashMap<>();

        /**
         * Reads the display length before super.init, so it is set before any row is rendered.
         */
        @Override
        public void init(PageContext pc, Object o, TableModel tableModel) {
            _maxDisplayLength = LoggingManager.getInstance().getLoggingConfiguration().getDisplayMessageLength();
            super.init(pc, o, tableModel);
        }

        /**
         * The session cell links with the transaction action icons, and the message-code cell
         * below links without them.
         */
        public String getSession() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            return getHref(record.getSession(), getPageContext(), true, "logContainerDiv");
        }

        public String getMessageCode() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            final String messageCode = record.getMessageCode();
            return getHref(messageCode, getPageContext(), false, "logMessageCodeDiv");
        }

        public String getPolicyName() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            String policyName = record.getPolicyName();
            if (!StringUtils.isEmpty(policyName)) {
                // A policy type that is not recognised gives null, and then the lookup is by
                // project name only.
                NodeType policyType = NodeType.getById(record.getPolicyType());
                String linkUrl = getLinkUrl(policyName, policyType, () -> getManagedObject(policyName, policyType));
                final String escapedPolicyName = StringEscapeUtils.escapeHtml(policyName);
                // Unresolvable policies show as escaped plain text instead of a broken link.
                if (linkUrl == null) {
                    return escapedPolicyName;
                } else {
                    return "<a href=\"" + linkUrl + "\">" + escapedPolicyName + "</a>";
                }
            } else {
                return "";
            }
        }

        /**
         * Cached even when the supplier returns null. The supplier runs only on a cache miss, so
         * the namespace lookup is skipped for repeated rows.
         */
        public String getLinkUrl(String objectName, NodeType nodeType, Supplier<ManagedObject> managedObjectSupplier) {
            final String key = createCacheKey(objectName, nodeType);
            if (_linkUrlCache.containsKey(key)) {
                return _linkUrlCache.get(key);
            }

            final ManagedObject managedObject = managedObjectSupplier.get();
            String link = managedObject == null ? null : managedObject.getLink();

            _linkUrlCache.put(key, link);
            return link;
        }

        /**
         * Resolves the object behind a policy name. No type means a project by name, the Okta
         * placeholder type maps to the web admin Okta policy, and OpenAPI project nodes are
         * swapped for the OpenAPI policy of the same name so the link leads there.
         */
        private ManagedObject getManagedObject(String objectName, NodeType nodeType) {
            final NamespaceManager namespaceManager = NamespaceManager.getInstance();
            AbstractManagedObject managedObject;
            if (nodeType == null) {
                managedObject = namespaceManager.findProjectByName(objectName);
            } else {
                if (nodeType == NodeType.OKTA_DUMMY_NODE) {
                    return OktaPolicyManager.getInstance().getWebAdminOktaPolicy();
                }
                managedObject = namespaceManager.findProjectNode(objectName, nodeType);
            }
            if (managedObject instanceof OpenApiProjectNode) {
                managedObject = OpenApiManager.getInstance().getOpenApiPolicy(objectName);
            }
            return managedObject;
        }

        /**
         * A type suffix keeps same-named objects of different types apart. For example, "orders"
         * with a type gives "orders:" followed by the enum constant name.
         */
        private String createCacheKey(String objectName, NodeType nodeType) {
            final String key;
            if (nodeType == null) {
                key = objectName;
            } else {
                key = objectName + ":" + nodeType.name();
            }
            return key;
        }

        /**
         * The list index keeps expand and collapse element ids unique per row within the table.
         */
        public String getMessage() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            return getFormattedMessage(getListIndex(), "", record, _maxDisplayLength);
        }

        /**
         * The value is the session id, which saveMultipleLogs receives as selectedTransactions.
         */
        public String getCheckbox() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            return "<input type='checkbox' name='selectedTransactions' id='selectedTransactions' value='" + record.getSession() + "'>";
        }

        public String getStart() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            return formatDate(record.getStart());
        }

        public String getUri() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            return XmlUtils.escapeMarkup(record.getUri());
        }

        public String getEnd() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            return formatDate(record.getEnd());
        }

        /**
         * Takes a numeric string. Non-numeric text or values below 1 give an empty cell. The
         * number goes through DateFormat.format, which reads a Number as epoch milliseconds, and
         * only the time of day is printed.
         */
        public synchronized String formatDate(String date) {
            long nanos = 0L;
            try {
                nanos = Long.parseLong(date);
            } catch (NumberFormatException e) {
                // not a timestamp; treated as empty
            }
            if (nanos < 1) {
                return "";
            }
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.format(nanos);
            }
        }

        /**
         * Builds a cell that reruns this log page with the link text as the search. It carries
         * local, logLevel, policy and gateway over from the current request and HTML-escapes every
         * value it echoes.
         */
        private static
        String getHref(String linkText, PageContext context, boolean showActions, String cssClass) {
            ServletRequest request = context.getRequest();
            String fileName = request.getParameter("fileName");
            if (fileName == null) {
                fileName = "";
            }
            else if (fileName.startsWith(LogType.ACCESS.getLogName())) {
                // Links from the access log are pointed at the system log of the same name, so a
                // session found in the access log is searched among the system entries.
                fileName = fileName.replace(LogType.ACCESS.getLogName(), LogType.SYSTEM.getLogName());
            }
            String local = StringEscapeUtils.escapeHtml(request.getParameter("local"));
            String logLevel = StringEscapeUtils.escapeHtml(request.getParameter("logLevel"));
            String policy = StringEscapeUtils.escapeHtml(request.getParameter("policy"));
            String gateway = StringEscapeUtils.escapeHtml(request.getParameter("gateway"));
            boolean isSystem = fileName.startsWith(LogType.SYSTEM.getLogName());
            String fileNameHtml = StringEscapeUtils.escapeHtml(fileName);
            String linkTextHtml = StringEscapeUtils.escapeHtml(linkText);
            StringBuilder hrefBuilder = new StringBuilder();
            hrefBuilder.append("<div class=\"").append(cssClass).append("\">");
            hrefBuilder.append("<a href=\"showLog.do?fileName=");
            hrefBuilder.append(fileNameHtml).append("&search=");
            hrefBuilder.append(linkTextHtml);

            if (local != null) {
                hrefBuilder.append("&local=").append(local);
            }
            if (logLevel != null) {
                hrefBuilder.append("&logLevel=").append(logLevel);
            }
            if (policy != null) {
                hrefBuilder.append("&policy=").append(policy);
            }
            if (gateway != null) {
                hrefBuilder.append("&gateway=").append(gateway);
            }
            hrefBuilder.append("\">").append(linkTextHtml);
            hrefBuilder.append("</a>");
            // Viewer and save icons are added only for system logs, only when the caller asks, and
            // never for the literal X0000000 link text.
            if (isSystem && showActions && !"X0000000".equals(linkText)) {
                hrefBuilder.append("<span style=\"margin-left: 5px\">");
                hrefBuilder.append("<a href=\"/webadmin/log/viewer");
                hrefBuilder.append("/").append(fileNameHtml);
                hrefBuilder.append("/").append(linkTextHtml);
                hrefBuilder.append("\"");
                hrefBuilder.append("target=\"_blank\"");
                hrefBuilder.append(">");
                hrefBuilder.append("<img style=\"vertical-align: middle\" border=\"0\"");
                hrefBuilder.append("title=\"").append(WebUtils.lookupMessage("wa.follow.transaction")).append("\"");
                hrefBuilder.append("src=\"/static/images/hint.gif\"/></a> ");

                hrefBuilder.append("<a href=\"/webadmin/log/viewer.save");
                hrefBuilder.append("/").append(fileNameHtml);
                hrefBuilder.append("/").append(linkTextHtml);
                hrefBuilder.append("\"");
                hrefBuilder.append("\">");
                hrefBuilder.append("<img border=\"0\" style=\"height:13px; vertical-align:middle\"");
                hrefBuilder.append("title=\"").append(WebUtils.lookupMessage("wa.download.transaction")).append("\"");
                hrefBuilder.append("src=\"/static/images/save.gif\"/></a> ");
                hrefBuilder.append("</span>");
            }
            hrefBuilder.append("</div>");

            return hrefBuilder.toString();
        }

        /**
         * Warning and error levels ("W", "E") get the warning row class. Other rows get null,
         * meaning no extra class.
         */
        @Override
        public String addRowClass() {
            LogRecordBean record = (LogRecordBean) getCurrentRowObject();
            String classType = null;
            String logLevel = record.getLevel();
            if ("W".equals(logLevel) || "E".equals(logLevel)) {
                classType = "warning";
            }
            return classType;
        }

    }

    /**
     * Formats a log record message as HTML, appending any exception stack traces.
     *
     * @param count Unique Id
     */
    public static final
    String getFormattedMessage(int count, String href, LogRecordBean record, int displayLength) {
        // Ids are prefixed with href so pages that pass different prefixes do not clash. With href
        // "" and count 3 the ids are "3-collapsed" and "3-expanded".
        String collapsedId = href + count + "-collapsed";
        String expandedId = href + count + "-expanded";
        String message = record.getMessage();
        message = StringEscapeUtils.escapeHtml(message);

        StringBuilder sb = new StringBuilder();
        List<ExceptionBean> exceptions = record.getExceptions();

        // Stack traces are added before the length check, so long traces also count toward
        // collapsing.
        if (exceptions != null) {
            sb.append(message);
            addExceptions(exceptions, sb);
            message = sb.toString();
            sb = new StringBuilder();
        }
        // Too-long messages render twice: a visible div with the first displayLength characters
        // plus "..." and an expand icon, and a hidden div with the full text and a collapse icon.
        // The icons swap which div is shown.
        if (message.length() > displayLength) {
            sb.append("<div id=\"");
            addJSLink(collapsedId, expandedId, sb);
            sb.append("<img border=\"0\"");
            sb.append("src=\"/static/images/expand.gif\"/></a> ");
            sb.append(message, 0, displayLength).append("...");
            sb.append("</pre>").append("</div>");
            sb.append("<div style=\"display:none\" id=\"");
            addJSLink(expandedId, collapsedId, sb);
            sb.append("<img border=\"0\" src=\"")
                    .append("/static/images/collapse.gif\"/></a> ");
            sb.append(message).append("</pre>").append("</div>");
        } else {
            // Short messages are shown whole in a single pre block without toggle links.
            sb.append(appendPreTag()).append(message).append("</pre>");
        }
        return sb.toString();
    }

    /**
     * Finishes an id attribute the caller has already opened with `<div id="`, then opens the pre
     * and the anchor that hides hideId and shows showId. The caller must close the anchor and the
     * pre.
     */
    private static void addJSLink(String hideId, String showId, StringBuilder sb) {
        sb.append(hideId).append("\">");
        sb.append(appendPreTag());
        sb.append("<a href=\"javascript:void(0)\" onmousedown=\"");
        sb.append("hideById('").append(hideId).append("');showById('")
                .append(showId).append("')\">");
    }

    private static String appendPreTag() {
        return "<pre class=\"logViewer\">";
    }

    /**
     * Each exception message and each stack frame gets its own pre block. Frames are written as "
     * at Class.method(File:line)", and the shared-frames text, when present, goes last.
     */
    private static void addExceptions(List<ExceptionBean> exceptions, StringBuilder sb) {
        for (ExceptionBean exception : exceptions) {
            sb.append(appendPreTag()).append(StringEscapeUtils.escapeHtml(exception.getMessage())).append("</pre>");
            List<StackFrame> frames = exception.getFrames();
            for (StackFrame frame : frames) {
                StringBuilder sbInner = new StringBuilder();
                sb.append(appendPreTag());
                sbInner.append("    at ").append(frame.getClassName()).append(".");
                sbInner.append(frame.getMethodName()).append("(").append(frame.getFileName());
                sbInner.append(":").append(frame.getLineNumber()).append(")");
                sbInner.append("</pre>");
                sb.append(sbInner);
            }
            if (!StringUtils.isEmpty(exception.getFramesInCommon())) {
                sb.append(appendPreTag()).append(exception.getFramesInCommon()).append("</pre>");
            }
        }
    }

    /**
     * Parses the time onto the log file's own calendar day. It returns null for bad input, so
     * callers should run validateDate first, as populateForm does.
     */
    private Date createDate(LogFileName logFileName, String time) {
        Date retval = null;
        try {
            // Normalising first lets looser user input pass the strict time format check.
            String hhmmss = LogUtils.normalizeTime(time);
            if (!LogUtils.isTimeFormat(hhmmss)) {
                return null;
            }
            retval = LogUtils.parseTimeOnDate(logFileName.getCalendar(), hhmmss);
        } catch (ParseException pe) {
            // unparsable time yields null
        }
        return retval;
    }

    /**
     * Runs the same steps as createDate but returns only whether parsing succeeded, so
     * populateForm can report an error before building dates.
     */
    private boolean validateDate(LogFileName logFileName, String time) {
        boolean validated = false;
        try {
            String hhmmss = LogUtils.normalizeTime(time);
            if (!LogUtils.isTimeFormat(hhmmss)) {
                return false;
            }
            LogUtils.parseTimeOnDate(logFileName.getCalendar(), hhmmss);
            validated = true;
        } catch (ParseException pe) {
            // unparsable time is invalid
        }
        return validated;
    }

    /**
     * Null and empty both fall back to the default, and other text is returned unchanged for later
     * validation.
     */
    private String formatTimeInput(String time, String defaultTime) {
        if (StringUtils.isEmpty(time)) {
            return defaultTime;
        }
        return time;
    }
}
