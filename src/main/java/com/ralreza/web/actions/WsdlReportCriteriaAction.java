/*
 * Drives a Struts page for defining WSDL traffic reports: it loads a stored reporting policy into
 * the form, turns the form back into a ReportingInfo, saves it as a new or modified policy,
 * queries report data and renders it as a chart. It also fills the cascading project, service,
 * port and operation dropdowns. execute chooses which steps run from the mapping parameter, and
 * each later step is skipped once the request's ActionErrors holds an error. getReportingInfo is
 * shared by save and chart and does the validation. populateForm and getReportingInfo map views,
 * filters and groupings in opposite directions, so a change to one needs the matching change in
 * the other.
 */
package com.ralreza.web.actions;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.reporting.FrequencyType;
import com.ralreza.server.reporting.Grouping;
import com.ralreza.server.reporting.ReportData;
import com.ralreza.server.reporting.ReportingConfig;
import com.ralreza.server.reporting.ReportingInfo;
import com.ralreza.server.reporting.ReportingManager;
import com.ralreza.server.reporting.ReportingPolicy;
import com.ralreza.server.reporting.SamplingPeriod;
import com.ralreza.server.reporting.TimePeriod;
import com.ralreza.server.reporting.chart.ReportCharts;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlReportCriteriaForm;
import com.ralreza.web.forms.WsdlReportCriteriaForm.SeriesEnum;
import com.ralreza.web.forms.WsdlReportCriteriaForm.ViewEnum;
import com.ralreza.web.uiobjects.UiBaseNode;
import com.ralreza.web.uiobjects.UiFSFolderNode;
import com.ralreza.web.uiobjects.UiFSOperationNode;
import com.ralreza.web.uiobjects.UiFSProjectNode;
import com.ralreza.web.uiobjects.UiFSVirtualDirectoryNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.jCharts.Chart;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.properties.PropertyException;

public final class WsdlReportCriteriaAction extends Action {

    /**
     * A custom range of at least this many 30-day blocks (120 days) is sampled per month in
     * getSamplingPeriod.
     */
    private static final int MIN_MONTHS_FOR_MONTH_SAMPLING_PERIOD = 4;
    /**
     * A custom range shorter than this many days is sampled per hour in getSamplingPeriod.
     */
    private static final int MIN_DAYS_FOR_DAY_SAMPLING_PERIOD = 3;
    /**
     * Used for the finer-level trace of parsed custom dates and for node lookup failures while
     * building dropdowns.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Errors from every step gather here, and each later step checks isEmpty before running.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final WsdlReportCriteriaForm rForm = (WsdlReportCriteriaForm) form;

        HttpSession session = request.getSession();
        // Clears the chart left by an earlier request, so a request that fails or doesn't chart
        // never shows an old chart.
        session.removeAttribute("chart");

        // "save" runs save, populateForm and chart; "chart" only charts and keeps the submitted
        // form values; "new" only populates; any other value populates and charts.
        String forwardName = mapping.getParameter();
        if ("save".equals(forwardName)) {
            save(rForm, errors);
        }

        if (!"chart".equals(forwardName) && errors.isEmpty()) {
            // After a successful save, save has set policyID, so this reloads the form from the
            // stored policy.
            populateForm(rForm);
        }

        if (!"new".equals(forwardName) && errors.isEmpty()) {
            chart(request, rForm, errors);
        }

        // Runs even when errors exist, so the page can be shown again with its dropdowns.
        populateDropdowns(rForm);
        
        if (! errors.isEmpty()) {
        	String messageKey = null;
        	if ("save".equals(forwardName)) {
        		// save sets policyID only after a successful store, so an empty ID here means a
        		// new policy was being created.
        		if (StringUtils.isEmpty(rForm.getPolicyID())) {
        			messageKey = "wsdlReportCriteria.errorCreating";
        		} else {
        			messageKey = "wsdlReportCriteria.errorSaving";
        		}
        	} else if ("chart".equals(forwardName)) {
    			messageKey = "wsdlReportCriteria.errorCharting";
        	}
        	if (messageKey != null) {
        		request.setAttribute("chartingErrorMessageKey", messageKey);
        	}
        }
        
        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(WsdlReportCriteriaForm rForm) {
    	// The same short, locale-bound format is used for parsing in getReportingInfo, so the
    	// formatted dates parse back.
    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, ResourceBundleWrapper.WEBADMIN.getLocale());
    	Date now = new Date();
    	// Both custom fields default to today and are overwritten only when the stored policy uses
    	// a CUSTOM time period.
    	rForm.setCustomTimeStart(df.format(now));
    	rForm.setCustomTimeEnd(df.format(now));
    	
    	ReportingManager rm = ReportingManager.getInstance();
    	rForm.setReportingEnabled(rm.getReportingConfig().isReportingEnabled());
    	
    	String policyID = rForm.getPolicyID();
    	// With no policy ID, the rest of the form keeps the values that were submitted.
    	if (! StringUtils.isEmpty(policyID)) {
    		ReportingPolicy rp = rm.getReportingPolicy(policyID);
    		rForm.setPolicyName(rp.getDisplayName());
    		ReportingInfo ri = rp.getReportingInfo();
    		rForm.setReportType(ri.getReportTypeEnum());
    		TimePeriod timePeriod = ri.getTimePeriodEnum();
    		rForm.setTimePeriod(timePeriod);
    		if (DeepObjects.deepEquals(TimePeriod.CUSTOM, timePeriod)) {
    			// Only the date part is shown, so a stored end of 23:59:59.999 appears as that
    			// calendar day.
    			rForm.setCustomTimeStart(df.format(new Date(ri.getCustomFromDate())));
    			rForm.setCustomTimeEnd(df.format(new Date(ri.getCustomToDate())));
    		}
    		
    		FrequencyType ft = ri.getFrequencyTypeEnum();
    		SamplingPeriod sp = ri.getSamplingPeriodEnum();
    		ViewEnum v;
    		// Reverses the view switch in getReportingInfo: AVERAGE with HOUR sampling becomes
    		// AVERAGE_HOURS, and AVERAGE with any other period becomes AVERAGE_DAYS. Continuous
    		// and total views carry no sampling period because it is derived again from the time
    		// period.
    		switch (ft) {
    		case CONTINUOUS:
    			v = ViewEnum.CONTINUOUS;
    			break;
    		case AVERAGE:
    			if (sp == SamplingPeriod.HOUR) {
					v = ViewEnum.AVERAGE_HOURS;
				} else {
    				v = ViewEnum.AVERAGE_DAYS;
				}
    			break;
    		case TOTAL:
    			v = ViewEnum.TOTALS;
    			break;
    		default:
    			throw new IllegalStateException("Unsupported frequency type: " + ft);
    		}
			rForm.setView(v);

    		// Each non-empty stored filter turns on its checkbox and fills its value; empty
    		// filters leave the form as it is.
    		String sysName = ri.getSystemName();
    		if (! StringUtils.isEmpty(sysName)) {
    			rForm.setFilterSystemName(true);
    			rForm.setSystemName(sysName);
    		}
    		
    		String project = ri.getProject();
    		if (! StringUtils.isEmpty(project)) {
    			rForm.setFilterWsdlPolicy(true);
    			rForm.setPolicy(project);
    		}
    		
    		String wsdlService = ri.getWsdlService();
    		if (! StringUtils.isEmpty(wsdlService)) {
    			rForm.setFilterService(true);
    			rForm.setService(wsdlService);
    		}
    		
    		String wsdlPort = ri.getWsdlPort();
    		if (! StringUtils.isEmpty(wsdlPort)) {
    			rForm.setFilterPort(true);
    			rForm.setPort(wsdlPort);
    		}
    		
    		String wsdlOperation = ri.getWsdlOperation();
    		if (! StringUtils.isEmpty(wsdlOperation)) {
    			rForm.setFilterOperation(true);
    			rForm.setOperation(wsdlOperation);
    		}
    		
    		String sourceIP = ri.getSourceIP();
    		if (! StringUtils.isEmpty(sourceIP)) {
    			rForm.setFilterSourceIP(true);
    			rForm.setSourceIP(sourceIP);
    		}
    		
    		String sourceUser = ri.getSourceUser();
    		if (! StringUtils.isEmpty(sourceUser)) {
    			rForm.setFilterUser(true);
    			rForm.setUser(sourceUser);
    		}
    		
    		SeriesEnum se;
    		// The first grouping found in the order IP, SERVICE, PORT, OPERATION decides the
    		// series; SINGLE means none of them is stored.
    		if (ri.containsGrouping(Grouping.IP)) {
    			se = SeriesEnum.IP;
    		} else if (ri.containsGrouping(Grouping.SERVICE)) {
    			se = SeriesEnum.SERVICE;
    		} else if (ri.containsGrouping(Grouping.PORT)) {
    			se = SeriesEnum.PORT;
    		} else if (ri.containsGrouping(Grouping.OPERATION)) {
    			se = SeriesEnum.OPERATION;
    		} else {
    			se = SeriesEnum.SINGLE;
    		}
    		rForm.setSeries(se);
    	}
    }    
    
    /**
     * Always returns a new ReportingInfo, even when it has added validation errors, so callers
     * must check errors before using it.
     */
    private ReportingInfo getReportingInfo(WsdlReportCriteriaForm rForm, ActionErrors errors) {
		ReportingInfo ri = new ReportingInfo();
    	ri.setReportTypeEnum(rForm.getReportType());

    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, ResourceBundleWrapper.WEBADMIN.getLocale());
    	// Non-lenient parsing rejects out-of-range fields such as a thirteenth month instead of
    	// rolling them into the next year.
    	df.setLenient(false);
    	TimePeriod timePeriod = rForm.getTimePeriod();
    	ri.setTimePeriodEnum(timePeriod);

    	SamplingPeriod samplePeriodContinuous;
    	if (DeepObjects.deepEquals(TimePeriod.CUSTOM, timePeriod)) {
    		Date fromDate = null;
    		Date toDate = null;
    		String start = rForm.getCustomTimeStart();
    		String end = rForm.getCustomTimeEnd();
    		if (StringUtils.isEmpty(start)) {
    			errors.add("customTimeStart", new ActionMessage("common.error.required"));
			} else {
	    		try {
	    			fromDate = df.parse(start);
				} catch (ParseException e) {
					errors.add("customTimeStart", new ActionMessage("common.error.dateFormat"));
				}
			}
    		
    		if (StringUtils.isEmpty(end)) {
    			errors.add("customTimeEnd", new ActionMessage("common.error.required"));
			} else {
				// getTimeEnd moves the end to the last millisecond of that day, so the end date is
				// included in the range.
				toDate = getTimeEnd(errors, df, end);
			}
    		
    		// A start after the end adds an error but the dates are still stored; the error alone
    		// stops save and chart.
    		if (fromDate != null && toDate != null) {
	    		if (fromDate.after(toDate)) {
	    			errors.add("customTimeStart", new ActionMessage("wsdlReportCriteria.startAfterEnd"));
	    		}

	    		if (logger.isFinerEnabled()) {
	    			logger.finer("custom from date " + fromDate);
	    			logger.finer("custom to date " + toDate);
	    		}
	    		
	    		long fromDateInMillis = fromDate.getTime();
				long toDateInMillis = toDate.getTime();
				ri.setCustomFromDate(fromDateInMillis);
	    		ri.setCustomToDate(toDateInMillis);
	    		// For example, 1 Jan to 3 Jan spans just under 3 days and gives HOUR, while 1 Jan
	    		// to 4 Jan gives DAY.
	    		samplePeriodContinuous = getSamplingPeriod(fromDateInMillis, toDateInMillis);
			} else {
				// Fallback when a custom date is missing or unparseable; an error has already been
				// added in that case.
				samplePeriodContinuous = SamplingPeriod.DAY;
			}
    	} else {
    		// Preset time periods carry their own continuous sampling period.
    		samplePeriodContinuous = timePeriod.getContinuousSamplingPeriod();
    	}
    	
    	FrequencyType ft;
		SamplingPeriod sp;
		ViewEnum view = rForm.getView();
    	// The continuous and total views use the derived sampling period, and the two average
    	// views fix it to HOUR or DAY.
    	switch (view) {
    	case CONTINUOUS:
			ft = FrequencyType.CONTINUOUS;
			sp = samplePeriodContinuous;
			break;
    	case AVERAGE_HOURS:
    		ft = FrequencyType.AVERAGE;
    		sp = SamplingPeriod.HOUR;
    		break;
    	case AVERAGE_DAYS:
    		ft = FrequencyType.AVERAGE;
    		sp = SamplingPeriod.DAY;
    		break;
    	case TOTALS:
			ft = FrequencyType.TOTAL;
			sp = samplePeriodContinuous;
			break;
		default:
			throw new IllegalStateException("Unsupported view type: " + view);
    	}
    	ri.setFrequencyTypeEnum(ft);
    	ri.setSamplingPeriodEnum(sp);

    	if (rForm.isFilterSystemName()) {
    		ri.setSystemName(rForm.getSystemName());
    	}
    	// The filters nest: service applies only with a policy filter, port only with service, and
    	// operation only with port. Deeper checkboxes are ignored without their parent.
    	if (rForm.isFilterWsdlPolicy()) {
    		ri.setProject(rForm.getPolicy());
    		if (rForm.isFilterService()) {
    			ri.setWsdlService(rForm.getService());
    			if (rForm.isFilterPort()) {
    				ri.setWsdlPort(rForm.getPort());
    				if (rForm.isFilterOperation()) {
    					ri.setWsdlOperation(rForm.getOperation());
    				}
    			}
    		}
    	}
       	if (rForm.isFilterSourceIP()) {
       		// An invalid host adds an error but the value is still copied into the info.
       		if (! AddressValidator.isValidHost(rForm.getSourceIP())) {
   				errors.add("sourceIP", new ActionMessage("common.error.ip"));
       		}
    		ri.setSourceIP(rForm.getSourceIP());
    	}
       	if (rForm.isFilterUser()) {
    		if (StringUtils.isBlank(rForm.getUser())) {
    			errors.add("user", new ActionMessage("common.error.required"));
    		}
    		ri.setSourceUser(rForm.getUser());
    	}
    	
    	// Clears all four series groupings so that at most the one selected below remains; SINGLE
    	// adds none.
    	ri.removeGrouping(Grouping.IP);
    	ri.removeGrouping(Grouping.SERVICE);
    	ri.removeGrouping(Grouping.PORT);
    	ri.removeGrouping(Grouping.OPERATION);
    	SeriesEnum series = rForm.getSeries();
    	switch (series) {
		case IP:
	    	ri.addGrouping(Grouping.IP);
			break;
		case SERVICE:
	    	ri.addGrouping(Grouping.SERVICE);
			break;
		case PORT:
	    	ri.addGrouping(Grouping.PORT);
			break;
		case OPERATION:
	    	ri.addGrouping(Grouping.OPERATION);
			break;
		default:
			break;
		}
    	
		return ri;
    }

    private SamplingPeriod getSamplingPeriod(long fromDateInMillis, long toDateInMillis) {
    	// Thresholds in milliseconds: under 3 days gives HOUR, under 30 days DAY, under 120 days
    	// WEEK, and anything longer MONTH.
    	long customDuration = toDateInMillis - fromDateInMillis;
    	SamplingPeriod sp;
    	if (customDuration < TimeUnit.DAYS.toMillis(MIN_DAYS_FOR_DAY_SAMPLING_PERIOD)) {
    		sp = SamplingPeriod.HOUR;
    	} else if (customDuration < TimeUnit.DAYS.toMillis(30)) {
    		sp = SamplingPeriod.DAY;
    	} else if (customDuration < MIN_MONTHS_FOR_MONTH_SAMPLING_PERIOD * TimeUnit.DAYS.toMillis(30)) {
    		sp = SamplingPeriod.WEEK;
    	} else {
    		sp = SamplingPeriod.MONTH;
    	}
		return sp;
	}

	/**
	 * Returns null after adding a customTimeEnd error when the text doesn't parse.
	 */
	private Date getTimeEnd(ActionErrors errors, DateFormat df, String end) {
		Date toDate = null;
		try {
			toDate = df.parse(end);
			Calendar toCalendar = Calendar.getInstance();
			toCalendar.setTime(toDate);
			
			// Gives 24, 60, 60 and 1000, so the fields below become 23:59:59.999 of the parsed
			// day.
			int numHoursOneDay = (int) TimeUnit.DAYS.toHours(1);
			int numMinutesOneHour = (int) TimeUnit.HOURS.toMinutes(1);
			int numSecondsOneMinute = (int) TimeUnit.MINUTES.toSeconds(1);
			int numMillisOneSecond = (int) TimeUnit.SECONDS.toMillis(1);

			toCalendar.set(Calendar.HOUR_OF_DAY, numHoursOneDay -1);
			toCalendar.set(Calendar.MINUTE, numMinutesOneHour -1);
			toCalendar.set(Calendar.SECOND, numSecondsOneMinute -1);
			toCalendar.set(Calendar.MILLISECOND, numMillisOneSecond -1);
			
			toDate = toCalendar.getTime();
		} catch (ParseException e) {
			errors.add("customTimeEnd", new ActionMessage("common.error.dateFormat"));
		}
		return toDate;
	}

	private void save(WsdlReportCriteriaForm rForm, ActionErrors errors) {
		// Validation errors from the criteria and a missing name both block the store below.
		ReportingInfo ri = getReportingInfo(rForm, errors);
		
		String policyName = null;
		if (StringUtils.isEmpty(rForm.getPolicyName())) {
			errors.add("policyName", new ActionMessage("common.error.required"));
		} else {
			policyName = rForm.getPolicyName();
		}

		if (errors.isEmpty()) {
			ReportingManager rm = ReportingManager.getInstance();
			String policyID = rForm.getPolicyID();
			try {
				ReportingPolicy rp;
				// A non-empty ID modifies the existing policy in place with the new name and
				// criteria; otherwise a new policy is created under the given name.
				if (! StringUtils.isEmpty(policyID)) {
					rp = rm.getReportingPolicy(policyID);
					rp.setDisplayName(policyName);
					rp.setReportingInfo(ri);
					rm.modifyReportingPolicy(rp);
				} else {
					rp = new ReportingPolicy(policyName);
					rp.setReportingInfo(ri);
					rm.addReportingPolicy(rp);
				}
				// Writing the reference name back means populateForm reloads this policy, and the
				// next save modifies it instead of creating another.
				rForm.setPolicyID(rp.getReferenceName());
			} catch (Exception e) {
				// Any failure from the reporting manager is turned into a page error, leaving
				// policyID unchanged.
				WebUtils.addError(errors, e);
			}
		}
    }

    private void chart(HttpServletRequest request, WsdlReportCriteriaForm rForm, ActionErrors errors) {
		// Validates the criteria again; in the save flow this point is reached only if save added
		// no errors.
		ReportingInfo ri = getReportingInfo(rForm, errors);
		if (errors.isEmpty()) {
			ReportingManager rm = ReportingManager.getInstance();
	        ReportData rd = null;
			try {
				// Queries the data relative to the current time.
				rd = rm.queryReportData(new Date(), ri);
			} catch (Exception e) {
				WebUtils.addError(errors, e);
				return;
			}

			// For empty data it sets one explanatory message key, checked in order: reporting
			// disabled, then the database policy missing or disabled, else no data for the period.
			if (rd.isEmpty()) {
				ReportingConfig rc = rm.getReportingConfig();
				String databasePolicyName = rc.getDatabasePolicy();
				DatabasePolicy dp = DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName);
				if (! rc.isReportingEnabled()) {
					request.setAttribute("chartMessage", "wsdlReport.reportingDisabled");
				} else if (dp == null || ! dp.isEnabled()) {
					request.setAttribute("chartMessage", "wsdlReport.archivingDisabled");
				} else {
					request.setAttribute("chartMessage", "wsdlReport.noDataForTimePeriod");
				}
			} else {
				try {
					Chart chart = ReportCharts.createChart(ri, rd);
			        // Stored in the session rather than the request, and removed again at the
			        // start of the next execute.
			        request.getSession().setAttribute("chart", chart);
		 		} catch (ChartDataException | PropertyException e) {
					WebUtils.addError(errors, e);
				}
			}
		}
    }

    private void populateDropdowns(WsdlReportCriteriaForm rForm) {
        NamespaceManager nsm = NamespaceManager.getInstance();

        // Projects are copied into a new list, and one UI node per project is built in the loop
        // below.
        List<FSProjectNode> projectNodes = new ArrayList<>(nsm.getAllProjectNodes());
        List<UiFSProjectNode> uiProjects = new ArrayList<>(projectNodes.size());
        // TreeMaps keep keys sorted. Services are keyed by project name, ports by project_service,
        // and operations by project_service_directory, all joined with underscores.
        Map<String, List<UiBaseNode>> serviceDropdownMap = new TreeMap<>();
        Map<String, List<UiFSVirtualDirectoryNode>> portDropdownMap = new TreeMap<>();
        Map<String, List<UiFSOperationNode>> operationDropdownMap = new TreeMap<>();

        // Each of the three maps also gets a "DUMMY_EMPTY_DROPDOWN" key that maps to an empty
        // list.
        List<UiBaseNode> dummy = Collections.emptyList();
        serviceDropdownMap.put("DUMMY_EMPTY_DROPDOWN", dummy);
        portDropdownMap.put("DUMMY_EMPTY_DROPDOWN", Collections.emptyList());
        operationDropdownMap.put("DUMMY_EMPTY_DROPDOWN", Collections.emptyList());
        for (FSProjectNode nextProject : projectNodes) {
        	String projectName = nextProject.getDisplayName();
			UiFSProjectNode uiNextProject = UiManagedObjectFactory.createUiManagedObject(nextProject);
			uiProjects.add(uiNextProject);

			createServicesDropdown(nsm, serviceDropdownMap, portDropdownMap, operationDropdownMap, nextProject, projectName);
		}
        
        // Projects are sorted by displayName after all of them have been converted.
        WebUtils.sortByProperty(uiProjects, UiFSProjectNode.class, "displayName", true);
        
        rForm.setPolicyDropdown(uiProjects);
        rForm.setServiceDropdownMap(serviceDropdownMap);
        rForm.setPortDropdownMap(portDropdownMap);
        rForm.setOperationDropdownMap(operationDropdownMap);
    }

	/**
	 * Fills the dropdown entries for one project: root virtual directory nodes become services,
	 * and each service's virtual directories become its ports.
	 */
	private void createServicesDropdown(NamespaceManager nsm,
			Map<String, List<UiBaseNode>> serviceDropdownMap, 
			Map<String, List<UiFSVirtualDirectoryNode>> portDropdownMap, 
			Map<String, List<UiFSOperationNode>> operationDropdownMap, 
			FSProjectNode nextProject, String projectName) {
    	try {
    		// If any lookup for this project throws UnboundNodeException, the rest of the project
    		// is skipped and its service entry is never added. Port and operation entries already
    		// put into the maps remain.
    		List<? extends Node> services = nsm.getVirtualDirectoryRootNodes(nextProject.getId());
			List<UiBaseNode> uiServices = new ArrayList<>(services.size());
			for (Node nextNode : services) {
				String nextServiceName = nextNode.getDisplayName();

				UiBaseNode uiNextService = UiManagedObjectFactory.createUiManagedObject(nextNode);
				uiServices.add(uiNextService);
				
	    		List<FSVirtualDirectoryNode> directories = nsm.getVirtualDirectories(nextNode.getId());
	    		List<UiFSVirtualDirectoryNode> uiDirectories = new ArrayList<>(directories.size());
	    		for (FSVirtualDirectoryNode nextVDir : directories) {
	    			// Adds the directory's UI node to uiDirectories and records its operations
	    			// under their own key.
	    			createUiOperationNodes(nsm, operationDropdownMap, projectName, nextServiceName, uiDirectories, nextVDir);
				}
	
	    		// Sorted only after all directories have been added, then stored under
	    		// project_service.
	    		WebUtils.sortByProperty(uiDirectories, UiFSVirtualDirectoryNode.class, "simpleDisplayName", true);
				portDropdownMap.put(projectName + "_" + nextServiceName, uiDirectories);
			}
    		// Services are sorted as UiFSFolderNode on simpleDisplayName, and the project's entry
    		// is written only after every service has been handled.
    		WebUtils.sortByProperty(uiServices, UiFSFolderNode.class, "simpleDisplayName", true);
			serviceDropdownMap.put(projectName, uiServices);
    	} catch (UnboundNodeException e) {
    		logger.error("Unexpected error: can't find node from ID", e);
		}
	}

	/**
	 * Adds one UI node for the virtual directory to the caller's list, which the caller sorts
	 * afterwards. It then stores the directory's operations, sorted by simpleDisplayName, under
	 * the project_service_directory key.
	 */
	private void createUiOperationNodes(NamespaceManager nsm, Map<String, List<UiFSOperationNode>> operationDropdownMap,
			String projectName, String nextServiceName, List<UiFSVirtualDirectoryNode> uiDirectories, FSVirtualDirectoryNode nextVDir)
			throws UnboundNodeException {
		String nextVDirName = nextVDir.getDisplayName();
		UiFSVirtualDirectoryNode uiNextVDir = UiManagedObjectFactory.createUiManagedObject(nextVDir);
		uiDirectories.add(uiNextVDir);

		List<FSOperationNode> operations = nsm.getOperations(nextVDir.getId());
		List<UiFSOperationNode> uiOperations = new ArrayList<>(operations.size());
		for (FSOperationNode nextOp : operations) {
		    uiOperations.add(UiManagedObjectFactory.<UiFSOperationNode>createUiManagedObject(nextOp));
		}
		WebUtils.sortByProperty(uiOperations, UiFSOperationNode.class, "simpleDisplayName", true);
		operationDropdownMap.put(projectName + "_" + nextServiceName + "_" + nextVDirName, uiOperations);
	}

}
