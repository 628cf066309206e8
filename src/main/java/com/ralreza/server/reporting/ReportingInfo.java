/*
 * Holds the parameters of one report request: report type, time window, frequency and sampling,
 * text filters on project, service, port, operation, source IP, user and response status, and a
 * set of groupings. Report code reads it through its getters: getFromDate and getToDate turn the
 * time period into a millisecond range against a caller-supplied clock, and
 * getGroupByColumnNameList yields the grouping column names. Legacy int and boolean setters map
 * old codes onto the enum setters and grouping set, and the int ones flag the object as needing to
 * be saved. The grouping set is copied on every write and on clone, so no two instances share it.
 */
package com.ralreza.server.reporting;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class is final, so equals can rely on instanceof without losing symmetry against subclasses.
 */
@ManagedOperation
public final class ReportingInfo
    implements Cloneable
{
    public final String getProject(){ return _project;};
    /**
     * Legacy boolean switch: true adds the project grouping, false removes it. Either way the
     * grouping set is replaced, not changed in place.
     */
    @Deprecated
    public final void setGroupWsdlProject( boolean doIt )
    {
        if( doIt )addGrouping( Grouping.PROJECT );
        else removeGrouping( Grouping.PROJECT );
    }

    @Deprecated
    public final void setGroupBySourceIP( boolean doIt )
    {
        if( doIt )addGrouping( Grouping.IP );
        else removeGrouping( Grouping.IP );
    }

    @Deprecated
    public final void setGroupByResponseStatus( boolean doIt )
    {
        if( doIt )addGrouping( Grouping.RESPONSE_STATUS );
        else removeGrouping( Grouping.RESPONSE_STATUS );
    }

    public final void setProject(String wsdlProject){ this._project = wsdlProject;}

    /**
     * Maps a legacy numeric id to its enum. An id with no match, where getById returns null,
     * leaves both the current value and the save flag untouched; only a successful mapping marks
     * the object to be saved.
     */
    @Deprecated
    public final void setFrequencyType( int frequencyType )
    {
        final FrequencyType possibleEnum = FrequencyType.getById( frequencyType );
        if (possibleEnum != null)
        {
            this.setFrequencyTypeEnum( possibleEnum );
            _markedToBeSaved = true;
        }
    }

    public final FrequencyType getFrequencyTypeEnum(){ return _frequencyType; }

    public final void setFrequencyTypeEnum(FrequencyType frequencyType){ this._frequencyType = frequencyType; }

    @Deprecated
    public final void setGroupWsdlService( boolean doIt )
    {
        if( doIt )addGrouping( Grouping.SERVICE );
        else removeGrouping( Grouping.SERVICE );
    }

    @Deprecated
    public final void setGroupWsdlPort( boolean doIt )
    {
        if( doIt )addGrouping( Grouping.PORT );
        else removeGrouping( Grouping.PORT );
    }

    @Deprecated
    public final void setGroupWsdlOperation( boolean doIt )
    {
        if( doIt )addGrouping( Grouping.OPERATION );
        else removeGrouping( Grouping.OPERATION );
    }

    /**
     * Same lookup-and-flag rule as setFrequencyType.
     */
    @Deprecated
    public final void setSamplingPeriod( int samplingPeriod )
    {
        final SamplingPeriod possibleEnum = SamplingPeriod.getById( samplingPeriod );
        if (possibleEnum != null)
        {
            this.setSamplingPeriodEnum( possibleEnum );
            _markedToBeSaved = true;
        }
    }

    public final SamplingPeriod getSamplingPeriodEnum(){ return _samplingPeriod; }

    public final void setSamplingPeriodEnum(SamplingPeriod samplingPeriod){ this._samplingPeriod = samplingPeriod; }

    public final String getServerPolicyName(){ return _serverPolicyName; }

    public final void setServerPolicyName(String serverPolicyName){ this._serverPolicyName = serverPolicyName; }

    /**
     * Same lookup-and-flag rule as setFrequencyType.
     */
    @Deprecated
    public final void setReportType( int reportType )
    {
        final ReportType possibleEnum = ReportType.getById( reportType );
        if (possibleEnum != null)
        {
            this.setReportTypeEnum( possibleEnum );
            _markedToBeSaved = true;
        }
    }

    public final ReportType getReportTypeEnum(){ return _reportType; }

    public final void setReportTypeEnum(ReportType reportType){ this._reportType = reportType; }

    public final String getSourceIP(){ return _sourceIP; }

    public final void setSourceIP(String sourceIP){ this._sourceIP = sourceIP; }

    /**
     * For the CUSTOM period the stored custom start is returned as is. Every other period computes
     * its start relative to currentTime, so the same info gives different ranges on different
     * days.
     */
    public final long getFromDate( Date currentTime )
    {
        return DeepObjects.deepEquals( TimePeriod.CUSTOM, this._timePeriod ) ?
            _customFromDate : this._timePeriod.getStart( currentTime ).getTime();
    }

    /**
     * Raw stored value in epoch milliseconds, returned whatever the period; 0 until set.
     */
    public final long getCustomFromDate(){ return _customFromDate; }

    public final String getSystemName(){ return _systemName; }

    public final void setSystemName(String systemName){ this._systemName = systemName; }

    public final void setCustomFromDate(long customFromDate){ this._customFromDate = customFromDate; }

    /**
     * Mirrors getFromDate: the custom end for CUSTOM, otherwise the period's end computed from
     * currentTime.
     */
    public final long getToDate( Date currentTime )
    {
        return DeepObjects.deepEquals( TimePeriod.CUSTOM, this._timePeriod ) ?
            _customToDate : this._timePeriod.getEnd( currentTime ).getTime();
    }

    public final long getCustomToDate(){ return _customToDate; }

    public final void setCustomToDate(long customToDate){ this._customToDate = customToDate; }

    public final String getSourceUser(){ return _sourceUser; }

    public final void setSourceUser(String sourceUser){ this._sourceUser = sourceUser; }

    public final String getWsdlService(){ return _wsdlService; }

    public final void setWsdlService(String wsdlService){ this._wsdlService = wsdlService; }

    public final String getWsdlPort(){ return _wsdlPort; }

    public final void setWsdlPort(String wsdlPort){ this._wsdlPort = wsdlPort; }

    public final String getWsdlOperation(){ return _wsdlOperation; }

    public final void setWsdlOperation(String wsdlOperation){ this._wsdlOperation = wsdlOperation; }

    public final TimePeriod getTimePeriodEnum(){ return _timePeriod; }

    public final void setTimePeriodEnum(TimePeriod timePeriod){ this._timePeriod = timePeriod; }

    /**
     * Same lookup-and-flag rule as setFrequencyType.
     */
    @Deprecated
    public final void setTimePeriod( int timePeriod )
    {
        final TimePeriod possibleEnum = TimePeriod.getById( timePeriod );
        if (possibleEnum != null)
        {
            this.setTimePeriodEnum( possibleEnum );
            _markedToBeSaved = true;
        }
    }

    public final void setResponseStatus( String response ){ this._responseStatus = response; }

    public final String getResponseStatus(){ return _responseStatus; }

    /**
     * Read-only view of the current set. Because addGrouping and removeGrouping replace the field
     * with a new set, a view taken earlier keeps showing the old contents.
     */
    public final Set<Grouping> getGroupingSet(){ return Collections.unmodifiableSet( _groupingSet ); }

    public final void setGroupingSet( Set<Grouping> groupingSet )
    {
        // EnumSet.copyOf on a plain Collection throws IllegalArgumentException when it is empty,
        // hence the explicit noneOf branch. The copy also detaches the field from the caller's
        // set, and a null argument fails on isEmpty.
        this._groupingSet = groupingSet.isEmpty() ? EnumSet.noneOf( Grouping.class ) : EnumSet.copyOf( groupingSet );
    }

    /**
     * Builds a changed copy and stores it through setGroupingSet rather than changing the field in
     * place, so views handed out earlier stay stable. Adding a grouping that is already present
     * leaves the contents unchanged.
     */
    public final void addGrouping( Grouping grouping )
    {
        final Set<Grouping> groupingSet = _groupingSet.isEmpty() ?
            EnumSet.noneOf( Grouping.class ) : EnumSet.copyOf( this._groupingSet );
        groupingSet.add( grouping );
        setGroupingSet( groupingSet );
    }

    /**
     * Same copy-and-replace as addGrouping; removing an absent grouping is a no-op.
     */
    public final void removeGrouping( Grouping grouping )
    {
        final Set<Grouping> groupingSet = _groupingSet.isEmpty() ?
            EnumSet.noneOf( Grouping.class ) : EnumSet.copyOf( this._groupingSet );
        groupingSet.remove( grouping );
        setGroupingSet( groupingSet );
    }

    public final boolean containsGrouping( Grouping grouping ){ return _groupingSet.contains( grouping ); }

    /**
     * Collects column names in the enum's declaration order, because EnumSet iterates that way. A
     * grouping with an empty column name adds nothing, so the list can be shorter than the set:
     * two groupings, one with an empty name, give one entry.
     */
    final List<String> getGroupByColumnNameList()
    {
        final List<String> groupByColumnNameList = new ArrayList<String>();
        for( Grouping grouping : _groupingSet )
        {
            final String columnName = grouping.getColumnName();
            if( !StringUtils.isEmpty( (CharSequence)columnName ) )groupByColumnNameList.add( columnName );
        }
        return groupByColumnNameList;
    }

    /**
     * Set only by the deprecated numeric setters after a successful id lookup; nothing in this
     * class clears it.
     */
    public final boolean isMarkedToBeSaved(){ return _markedToBeSaved; }

    /**
     * Builds label-to-value pairs for display, keyed by localized labels from the LOGGING bundle
     * and kept in insertion order by LinkedHashMap. Dates appear only for the CUSTOM period, as
     * short dates in the default locale; other periods leave both date entries empty. A null
     * report type, period or frequency shows as an empty string.
     */
    public final Map<String, String> getDisplayParameterMap()
    {
        String fromDateString = "";
        String toDateString = "";
        final boolean custom = DeepObjects.deepEquals( TimePeriod.CUSTOM, this._timePeriod );
        if( custom )
        {
            DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
            fromDateString = dateFormat.format( new Date( getCustomFromDate() ) );
            toDateString = dateFormat.format( new Date( getCustomToDate() ) );
        }

        final Map<String, String> map = new LinkedHashMap<String, String>();
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_TYPE" ),
            _reportType == null ? "" : ResourceBundleWrapper.LOGGING.getString( _reportType.getMessageKey() ) );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_TIME" ),
            _timePeriod == null ? "" : ResourceBundleWrapper.LOGGING.getString( _timePeriod.getMessageKey() ) );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_FROM_DATE" ), fromDateString );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_TO_DATE" ), toDateString );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_FREQUENCY" ),
            _frequencyType == null ? "" : ResourceBundleWrapper.LOGGING.getString( _frequencyType.getMessageKey() ) );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_PROJECT" ), getProject() );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_WSDL_SERVICE" ), getWsdlService() );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_WSDL_PORT" ), getWsdlPort() );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_WSDL_OP" ), getWsdlOperation() );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_SRC_IP" ), getSourceIP() );
        map.put( ResourceBundleWrapper.LOGGING.getString( "RM_SRC_USER" ), getSourceUser() );
        return map;
    }

    /**
     * Covers every field except _systemName, matching equals. It includes the save flag, so an
     * object set through a legacy setter differs from an otherwise identical fresh one.
     */
    @Override
    public final int hashCode()
    {
        return DeepObjects.hash(
            _markedToBeSaved, _reportType,
            _timePeriod, _frequencyType,
            _samplingPeriod, _sourceIP,
            _sourceUser, _customFromDate,
            _customToDate, _serverPolicyName,
            _project, _wsdlService, _wsdlPort,
            _wsdlOperation, _responseStatus,
            _groupingSet );
    }
    
    @Override
    public final boolean equals( Object obj )
    {
        // A null or foreign object fails instanceof and leaves the result false.
        boolean result = false;
        if( obj instanceof ReportingInfo )
        {
            final ReportingInfo other = (ReportingInfo)obj;
            result =
                DeepObjects.areEqual( this._markedToBeSaved, other._markedToBeSaved ) &&
                DeepObjects.deepEquals( this._reportType, other._reportType ) &&
                DeepObjects.deepEquals( this._timePeriod, other._timePeriod ) &&
                DeepObjects.deepEquals( this._frequencyType, other._frequencyType ) &&
                DeepObjects.deepEquals( this._samplingPeriod, other._samplingPeriod ) &&
                DeepObjects.deepEquals( this._sourceIP, other._sourceIP ) &&
                DeepObjects.deepEquals( this._sourceUser, other._sourceUser ) &&
                DeepObjects.areEqual( this._customFromDate, other._customFromDate ) &&
                DeepObjects.areEqual( this._customToDate, other._customToDate ) &&
                DeepObjects.deepEquals( this._serverPolicyName, other._serverPolicyName ) &&
                DeepObjects.deepEquals( this._project, other._project ) &&
                DeepObjects.deepEquals( this._wsdlService, other._wsdlService ) &&
                DeepObjects.deepEquals( this._wsdlPort, other._wsdlPort ) &&
                DeepObjects.deepEquals( this._wsdlOperation, other._wsdlOperation ) &&
                DeepObjects.deepEquals( this._responseStatus, other._responseStatus ) &&
                DeepObjects.deepEquals( this._groupingSet, other._groupingSet );
        }
        return result;
    }

    /**
     * Object.clone copies fields shallowly. Strings and enum constants are shared as they are, but
     * the grouping set is replaced with a fresh copy so changes through one instance never reach
     * the other.
     */
    @Override
    public final ReportingInfo clone()
    {
        try
        {
            final ReportingInfo reportingInfo = (ReportingInfo)super.clone();
            reportingInfo._groupingSet = reportingInfo._groupingSet.isEmpty() ?
                EnumSet.noneOf( Grouping.class ) : EnumSet.copyOf( this._groupingSet );
            return reportingInfo;
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Debug text. Dates go through Date.toString, so an unset custom date prints as the epoch in
     * the local time zone. _systemName and the save flag are left out.
     */
    public String getDetailedString()
    {
        return "reportType=" + _reportType +
               ", timePeriod=" + _timePeriod +
               ", customFromDate=" + new Date( _customFromDate ) +
               ", customToDate=" + new Date( _customToDate ) +
               ", samplingPeriod=" + _samplingPeriod +
               ", frequencyType=" + _frequencyType +
               ", groupingSet=" + _groupingSet +
               ", serverPolicyName=" + _serverPolicyName +
               ", project=" + _project +
               ", wsdlService=" + _wsdlService +
               ", wsdlPort=" + _wsdlPort +
               ", wsdlOperation=" + _wsdlOperation +
               ", sourceIP=" + _sourceIP +
               ", sourceUser=" +_sourceUser +
               ", responseStatus=" + _responseStatus;
    }

    /**
     * Starts with an empty EnumSet, so _groupingSet is never null after construction.
     */
    public ReportingInfo()
    {
        setGroupingSet( EnumSet.<Grouping>noneOf( Grouping.class ) );
    }

    private boolean _markedToBeSaved;
    private ReportType _reportType;
    /**
     * Defaults to TODAY, so the date getters work on a fresh instance.
     */
    private TimePeriod _timePeriod = TimePeriod.TODAY;
    private FrequencyType _frequencyType;
    private SamplingPeriod _samplingPeriod;
    /**
     * Text filters default to empty strings rather than null.
     */
    private String _sourceIP = "";
    private String _sourceUser = "";
    /**
     * Epoch milliseconds, consulted by getFromDate and getToDate only when the period is CUSTOM.
     */
    private long _customFromDate;
    private long _customToDate;
    private String _systemName = "";
    private String _serverPolicyName = "";
    private String _project = "";
    private String _wsdlService = "";
    private String _wsdlPort = "";
    private String _wsdlOperation = "";
    private String _responseStatus = "";
    private Set<Grouping> _groupingSet;
}
