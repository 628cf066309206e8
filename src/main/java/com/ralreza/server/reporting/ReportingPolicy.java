/*
 * Describes one scheduled report as a managed object. It holds a ReportingInfo for what is
 * reported, a ReportingSchedule for when, an EnumSet of delivery formats, and lists of mail
 * addresses and users. The set and lists are copied on every get, set and clone, so a caller's
 * collection is never shared with the policy. The info and schedule objects are handed out as they
 * are. enableSchedule and disableSchedule change the schedule in place. getEmailAttachment turns
 * one ReportData into one attachment per chosen format.
 */
package com.ralreza.server.reporting;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.alert.AlertAttachment;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * A scheduled report: what it reports on, when it is sent, in which formats, and to which mail
 * addresses and users.
 */
@ObjectType( displayKey = "REPORTINGPOLICY_TYPE" )
public final class ReportingPolicy extends AbstractManagedObject
{
    private ReportingInfo reportingInfo = new ReportingInfo();
    private ReportingSchedule reportingSchedule = new ReportingSchedule();
    /**
     * Starts empty, so a new policy makes no attachments until formats are set.
     */
    private EnumSet<DeliveryFormat> deliveryFormatSet = EnumSet.noneOf( DeliveryFormat.class );
    private List<String> emailList = new ArrayList<String>();
    private List<String> userList = new ArrayList<String>();

    public ReportingPolicy()
    {
    }

    /**
     * Creates a policy with the given display name; its reference name is generated from the
     * display name.
     */
    public ReportingPolicy( String displayName ) throws ManagerException, ValidationException
    {
        // Asks generateNameFrom for a reference name based on the display name. If it throws
        // ManagerException or ValidationException, the policy is not built.
        setReferenceName( ManagedObjectSupport.generateNameFrom( ReportingPolicy.class, displayName ) );
        setDisplayName( displayName );
    }

    public ReportingInfo getReportingInfo()
    {
        return reportingInfo;
    }

    public void setReportingInfo( ReportingInfo reportingInfo )
    {
        this.reportingInfo = reportingInfo;
    }

    public ReportingSchedule getReportingSchedule()
    {
        return reportingSchedule;
    }

    /**
     * Sends the report on the given schedule.
     */
    public void enableSchedule( ScheduleType scheduleType, int date, int hour, int minute )
    {
        // Changes the schedule object in place, so a holder of the object from
        // getReportingSchedule sees the new values.
        reportingSchedule.setScheduleTypeEnum( scheduleType );
        reportingSchedule.setScheduleDate( date );
        reportingSchedule.setStartHour( hour );
        reportingSchedule.setStartMinute( minute );
        reportingSchedule.setEnabled( true );
    }

    /**
     * Stops sending the report.
     */
    public void disableSchedule()
    {
        // Only clears the flag. Type, date and time keep their values until the next
        // enableSchedule sets them again.
        reportingSchedule.setEnabled( false );
    }

    public EnumSet<DeliveryFormat> getDeliveryFormatSet()
    {
        // Returns a copy, so changes made to it don't reach the policy. Use setDeliveryFormatSet
        // or clearDeliveryFormat to change the formats.
        return deliveryFormatSet.clone();
    }

    public void setDeliveryFormatSet( EnumSet<DeliveryFormat> deliveryFormatSet )
    {
        // Null means no formats. Any other set is copied.
        this.deliveryFormatSet = deliveryFormatSet == null ? EnumSet.noneOf( DeliveryFormat.class ) : deliveryFormatSet.clone();
    }

    public void clearDeliveryFormat()
    {
        deliveryFormatSet.clear();
    }

    /**
     * @return the mail addresses the report is sent to
     */
    public List<String> getEmailList()
    {
        // A copy; changes to it don't reach the policy.
        return new ArrayList<String>( emailList );
    }

    public void setEmailList( List<String> emailList )
    {
        // Null is stored as an empty list. Duplicates and null entries are kept as given.
        this.emailList = emailList == null ? new ArrayList<String>() : new ArrayList<String>( emailList );
    }

    /**
     * @return the users the report is sent to, by their mail addresses
     */
    public List<String> getUserList()
    {
        return new ArrayList<String>( userList );
    }

    public void setUserList( List<String> userList )
    {
        // Null is stored as an empty list, and any other list is copied.
        this.userList = userList == null ? new ArrayList<String>() : new ArrayList<String>( userList );
    }

    /**
     * @return the report data in each delivery format of the policy, or an empty list when there
     * is no data
     */
    public List<AlertAttachment> getEmailAttachment( ReportData data )
        throws org.jCharts.properties.PropertyException, org.jCharts.chartData.ChartDataException, java.io.IOException
    {
        List<AlertAttachment> attachments = new ArrayList<AlertAttachment>();
        // Null or empty data gives no attachments at all, whatever formats are chosen.
        if( data == null || data.isEmpty() )
        {
            return attachments;
        }
        // EnumSet iterates in the declaration order of DeliveryFormat, so attachments follow that
        // order, not the order in which formats were added.
        for( DeliveryFormat format : deliveryFormatSet )
        {
            switch( format )
            {
                case XML:
                    // Only the XML form receives the policy's display name.
                    attachments.add( data.toXml( getDisplayName() ) );
                    break;
                case CSV:
                    attachments.add( data.toCsv() );
                    break;
                case CHART:
                    attachments.add( data.toChart( reportingInfo ) );
                    break;
                // Any other format adds nothing.
                default:
                    break;
            }
        }
        return attachments;
    }

    @Override
    public ReportingPolicy clone()
    {
        ReportingPolicy clone = (ReportingPolicy) super.clone();
        // Copies the schedule, formats and lists so that changing the clone's leaves this policy
        // as it was. The ReportingInfo is not copied here.
        clone.reportingSchedule = reportingSchedule.clone();
        clone.deliveryFormatSet = deliveryFormatSet.clone();
        clone.emailList = new ArrayList<String>( emailList );
        clone.userList = new ArrayList<String>( userList );
        return clone;
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> map = super.getDisplayParameterMap();
        // Info and schedule entries go in after the inherited ones. Map.putAll lets an entry with
        // an equal key replace the earlier one.
        map.putAll( reportingInfo.getDisplayParameterMap() );
        map.putAll( reportingSchedule.getDisplayParameterMap() );
        map.put( ResourceBundleWrapper.LOGGING.getString( "REPORTINGPOLICY_KEY_FORMATS" ), deliveryFormatSet.toString() );
        // Addresses are joined with ", ", and an empty list gives an empty text.
        map.put( ResourceBundleWrapper.LOGGING.getString( "REPORTINGPOLICY_KEY_EMAILS" ), String.join( ", ", emailList ) );
        map.put( ResourceBundleWrapper.LOGGING.getString( "REPORTINGPOLICY_KEY_USERS" ), String.join( ", ", userList ) );
        return map;
    }
}
