/*
 * Checks a payment message held in a DataFunnel against fixed per-field rules, in one of two
 * formats chosen by the message type property: an ISO 8583 message parsed with j8583 from an XML
 * layout read once when the class initialises, or a SWIFT MT198 parsed with the Prowide library.
 * Both formats skip a configurable number of leading header bytes before parsing. execute checks a
 * license feature and then dispatches to the matching validator, which runs its checks in a fixed
 * order. Every failing check calls error, which throws ProcessException with a localized message,
 * so validation stops at the first bad item. Any other exception raised while parsing goes through
 * handleException and leaves as ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.field.Field;
import com.prowidesoftware.swift.model.field.Field12;
import com.prowidesoftware.swift.model.field.Field20;
import com.prowidesoftware.swift.model.field.Field77E;
import com.prowidesoftware.swift.model.mt.mt1xx.MT198;
import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoValue;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Task which validates a bankline message.
 */
@TaskLink(url = "/showTaskValidateBankline.do?taskListReferenceName=%s&index=%s")
@ObjectType(displayKey = "TL_TYPE")
public final class ValidateBankline extends AbstractTask
{
    /**
     * Same pattern as the TaskLink annotation url; the two placeholders take the task list
     * reference name and the task's index.
     */
    public static final String LINK_URL = "/showTaskValidateBankline.do?taskListReferenceName=%s&index=%s";

    private static final String                  ISO_DATE_FORMAT    = "yyyyMMdd";
    /**
     * Used for ISO field 12; SimpleDateFormat keeps internal state while parsing, so every use of
     * this shared static instance synchronizes on it.
     */
    private static final SimpleDateFormat        ISO_DATE_PARSER    = new SimpleDateFormat( ISO_DATE_FORMAT );

    private static final String                  DATE_TIME_FORMAT   = "yyyy-MM-dd-HH.mm.ss.";
    /**
     * Covers only the first 20 characters of a P07 or P08 value, up to and including the dot after
     * the seconds; the digits after that dot are checked separately.
     */
    private static final SimpleDateFormat        DATE_TIME_PARSER   = new SimpleDateFormat( DATE_TIME_FORMAT );

    private static final String                  MT_DATE_FORMAT     = "ddMMyyyy";
    /**
     * Parses MT tags P10 and P11; its pattern string is also shown to the user as the expected
     * format on failure.
     */
    private static final SimpleDateFormat        MT_DATE_PARSER     = new SimpleDateFormat( MT_DATE_FORMAT );

    private static final int                     FRACTION_INDEX     = 20;
    private static final int                     FRACTION_LENGTH    = 6;
    /**
     * A full timestamp is the 20-character date-time prefix ending at FRACTION_INDEX plus 6
     * fraction digits, 20 + 6 = 26.
     */
    private static final int                     DATE_TIME_LENGTH   = 26;

    private static final int                     BLOCK1             = 1;
    private static final int                     BLOCK2             = 2;
    private static final int                     BLOCK4             = 4;
    /**
     * Block numbers passed to the Prowide getBlock call; blocks 1, 2 and 4 must be present and
     * block 5 must be absent.
     */
    private static final int                     BLOCK5             = 5;

    private static final String                  ISO8583_FILE_NAME  = "iso8583.xml";
    /**
     * Raw bytes of the j8583 layout file, read during class initialisation; null if the read
     * failed, which makes each ISO 8583 validation fail with a no-config error rather than
     * stopping the class from loading.
     */
    private static final byte[]                  ISO8583_CONFIG     = loadIso8583Config();

    /**
     * Default number of bytes skipped ahead of the message; with 248 the MTI is read from bytes
     * 248 to 251.
     */
    private static final int                     DEFAULT_HEADER_LENGTH = 248;
    private static final int                     MTI_LENGTH            = 4;

    // Basic ISO 8583 character set
    private static final String                  ISO_CHARACTER_SET  = "[a-zA-Z0-9/\\-?:().,'+ #=!\"%&*<>;{@\\r\\n]";
    /**
     * Narrower set used for MT198 values: letters, digits, space and a few punctuation marks, with
     * no line breaks; x combines it with a repeat range.
     */
    private static final String                  X_CHARACTER_SET    = "[a-zA-Z0-9/\\-?:().,'+ ]";


    /**
     * Strict parsing makes values such as month 13 or day 32 fail with ParseException instead of
     * rolling over into a later date.
     */
    static
    {
        ISO_DATE_PARSER.setLenient( false );
        DATE_TIME_PARSER.setLenient( false );
        MT_DATE_PARSER.setLenient( false );
    }


    /**
     * Selects which validator execute runs; each constant name is also appended to a resource key
     * in getDisplayParameterMap, so a new constant needs a matching TASK_VALIDATE_BANKLINE_ entry
     * and a case in execute.
     */
    public enum MessageType
    {
        ISO8583,
        MT198
    }


    /**
     * Per-instance settings; the defaults select ISO 8583 with a 248-byte header.
     */
    private MessageType _messageType = MessageType.ISO8583;
    private int         _headerLength = DEFAULT_HEADER_LENGTH;


    /**
     * Returns the message type.
     * 
     * @return The message type.
     */
    public MessageType getMessageType()
    {
        return _messageType;
    }


    /**
     * Sets the message type.
     * 
     * @param messageType
     *            The message type.
     */
    public void setMessageType( final MessageType messageType )
    {
        _messageType = messageType;
    }


    /**
     * Returns the length of the optional header, or zero if none.
     * 
     * @return The header length.
     */
    public int getHeaderLength()
    {
        return _headerLength;
    }


    /**
     * Sets the length of the optional header, or zero if none.
     * 
     * @param headerLength
     *            The new length of the optional header, or zero if none.
     */
    public void setHeaderLength( final int headerLength )
    {
        // Not range-checked here; both validators use it directly as a byte offset into the
        // payload.
        _headerLength = headerLength;
    }


    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Adds the on-error choice, the message type and the header length to the entries supplied
        // by AbstractTask; the message type label key is built from the enum name, e.g.
        // TASK_VALIDATE_BANKLINE_MT198.
        final Map<String, String> map = super.getDisplayParameterMap();
        map.put( LOGGING.getString( "TASK_ON_ERROR" ), LOGGING.getString( "TASK_ON_ERROR_CHOICE", getOnError() ) );
        map.put( LOGGING.getString( "TASK_VALIDATE_BANKLINE_MESSAGE_TYPE" ),
                 LOGGING.getString( "TASK_VALIDATE_BANKLINE_" + _messageType.name() ) );
        map.put( LOGGING.getString( "TASK_VALIDATE_BANKLINE_HEADER_LENGTH" ), Integer.toString( _headerLength ) );

        return map;
    }


    @Override
    public boolean supportsStreaming()
    {
        // Both validators read the whole payload at once through getBytes.
        return false;
    }


    @Override
    public String getTaskName()
    {
        return LOGGING.getString( "TL_TASK_VALIDATE_BANKLINE" );
    }


    /**
     * The license check comes first, and error always throws, so an unlicensed installation never
     * reaches parsing.
     */
    @Override
    public void execute( final DataFunnel dataFunnel, final ProcessState processState ) throws ProcessException
    {
        // Check that the bankline license is installed.
        if( !LicenseManagerFactory.getLicenseManagerInstance().supportsFeature( Feature.BANKLINE ) )
            error( "TASK_VALIDATE_BANKLINE_NOT_LICENSED" );

        // With two constants, the default branch is reached only if the enum gains a constant that
        // has no case here.
        switch( _messageType )
        {
            case ISO8583: validateIso8583( dataFunnel ); break;
            case MT198: validateMt198( dataFunnel ); break;
            default: throw new IllegalArgumentException( "Unknown enum value" + _messageType );
        }
    }


    /**
     * A new MessageFactory is built from the cached config bytes on every call, so the encoding
     * settings below apply only to this run.
     */
    private void validateIso8583( final DataFunnel dataFunnel ) throws ProcessException
    {
        if( ISO8583_CONFIG == null )
            throw new ProcessException( LOGGING.getString( "TASK_VALIDATE_BANKLINE_NO_CONFIG" ) );

        final InputStream in = new ByteArrayInputStream( ISO8583_CONFIG );

        try( Reader reader = new BufferedReader( new InputStreamReader( in ) ) )
        {
            final MessageFactory messageFactory = ConfigParser.createFromReader( reader );
            final byte[] bytes = dataFunnel.getBytes();
            // Applied after the factory is created and before parseMessage, so text fields are
            // decoded as UTF-8.
            messageFactory.setCharacterEncoding( "UTF-8" );
            messageFactory.setForceStringEncoding( true );

            // The second argument is the header length, so j8583 starts reading at the first byte
            // after the skipped header.
            final IsoMessage message = messageFactory.parseMessage( bytes, _headerLength );

            // The MTI is taken straight from the raw bytes at the header offset rather than from
            // the parsed message, and must be exactly 9200.
            checkString( "Message Identifier", new String( bytes, _headerLength, MTI_LENGTH, "UTF-8" ), "9200" );
            // The boolean marks a field as mandatory: an absent mandatory field fails with an
            // empty value shown, while an absent optional field is not checked at all.
            checkRegex( "Processing Code (3)", message.getField( 3 ), "100000|400000", true );
            checkRegex( "Amount (6)", message.getField( 6 ), "[0-9]{1,14}", true );
            // Field 12 is always required and must parse as yyyyMMdd.
            checkDate( message.getField( 12 ) );
            checkRegex( "Original Customer Payment Reference (31)", message.getField( 31 ), "[A-Z0-9]{1,18}", false );
            // iso("{1,34}") expands to the ISO character class followed by {1,34}, allowing 1 to
            // 34 characters from that set.
            checkRegex( "Beneficiary Customer Account Number (35)", message.getField( 35 ), iso( "{1,34}" ), true );
            checkRegex( "Debit Sort Code (47)", message.getField( 47 ), "[0-9]{6}", true );
            checkRegex( "Debit Account (48)", message.getField( 48 ), "[0-9]{8}", true );
            // Field 51 uses a dedicated overload that requires the exact value 826.
            checkString( message.getField( 51 ) );
            checkRegex( "End-to-End Reference (62)", message.getField( 62 ), iso( "{1,13}" ), false );
            checkRegex( "Beneficiary Institution (95)", message.getField( 95 ), iso( "{1,11}" ), true );
            checkRegex( "Beneficiary Customer Account Name (118)", message.getField( 118 ), iso( "{1,35}" ), true );
            checkRegex( "Beneficiary Customer Account Address (119)", message.getField( 119 ), iso( "{1,105}" ), false );
            checkRegex( "Reference Information (120)", message.getField( 120 ), iso( "{1,18}" ), false );
            checkRegex( "Remittance Information (121)", message.getField( 121 ), iso( "{1,140}" ), false );
        }
        catch( final Exception e )
        {
            handleException( e );
        }
    }


    private void validateMt198( final DataFunnel dataFunnel ) throws ProcessException
    {
        try
        {
            final byte[] bytes = dataFunnel.getBytes();
            // Only the bytes after the header are decoded; for a 300-byte payload and the default
            // header of 248, length is 52.
            final int length = bytes.length - _headerLength;
            final MT198 mt198 = MT198.parse( StringUtils.newString( bytes, _headerLength, length, "UTF-8" ) );

            // Blocks 1, 2 and 4 must exist and block 5 must not; these checks run before any
            // header value below is read.
            checkMissingBlock( BLOCK1, mt198 );
            checkMissingBlock( BLOCK2, mt198 );
            checkMissingBlock( BLOCK4, mt198 );
            checkExtraBlock( mt198 );

            checkString( "Application ID", mt198.getApplicationId(), "F" );
            checkString( "Service ID", mt198.getServiceId(), "01" );
            // The sender logical terminal must match one of the two fixed prefixes in the regex;
            // the dot accepts any single character.
            checkRegex( "Sender Address", mt198.getLogicalTerminal(), "(RBOS|NWBK)GB2L.GPL" );
            checkRegex( "Session number", mt198.getSessionNumber(), "[0-9]{1,4}" );
            checkRegex( "Sequence number", mt198.getSequenceNumber(), "[0-9]{1,6}" );
            // The message must be an input message, as reported by Prowide isInput.
            checkString( "I/O Type", getIoType( mt198 ), "I" );
            checkString( "Message Type", mt198.getSwiftMessage().getType(), "198" );
            // Eight characters from the X set followed by the literal XXXX, twelve characters in
            // all.
            checkRegex( "Receiver Address", mt198.getReceiver(), x( "{8}XXXX" ) );
            checkString( "Message Priority", mt198.getMessagePriority(), "N" );

            final Field20 field20 = mt198.getField20();
            final Field12 field12 = mt198.getField12();
            final Field77E field77E = mt198.getField77E();
            final List<Field> fields = mt198.getFields();

            // Each field is checked for presence before any of them is dereferenced below; a
            // missing one throws here.
            checkMissingField( "20", field20 );
            checkMissingField( "12", field12 );
            checkMissingField( "77E", field77E );

            // The reference is FPO followed by exactly 13 digits, 16 characters in total.
            checkRegex( "PSN Reference Number", field20.getReference(), "FPO[0-9]{13}" );
            checkString( "Sub-Message Type", field12.getMessageType(), "198" );

            // Check that no extra fields are present.
            if( fields.size() != 3 )
                error( "TASK_VALIDATE_BANKLINE_EXTRA_FIELD" );

            // Check the field order.
            if( !"20".equals( fields.get( 0 ).getName() ) || !"12".equals( fields.get( 1 ).getName() ) )
                error( "TASK_VALIDATE_BANKLINE_BAD_FIELD_ORDER" );

            // Tags are keyed by name without their leading colon; a line ":P06:ACCEP" gives key
            // P06 with value ACCEP.
            final Map<String, String> tags = getTags( field77E.getLines() );
            final String paymentStatus = tags.get( "P06" );
            // P02 becomes mandatory when the payment status is one of these four values; these
            // flags are computed before P06 itself is validated, so a missing P06 leaves both
            // false and the later mandatory P06 check reports it.
            final boolean tag02Cond1 = "DIARD".equals( paymentStatus ) || "HAFUN".equals( paymentStatus ) || "ACCEP".equals( paymentStatus ) || "CANCD".equals( paymentStatus );
            // P05 and P12 become mandatory only for ACCEP.
            final boolean tags5_12Cond = "ACCEP".equals( paymentStatus );

            // Optional tags are validated only when present; a present but blank value still
            // fails, because checkRegex rejects values that trim to empty.
            checkTagRegex( tags, "P01", "Original Customer File Reference (P01)", x( "{1,35}" ), false );
            checkTagRegex( tags, "P02", "Transaction Reference (P02)", "[0-9]{1,11}", tag02Cond1 );
            checkTagRegex( tags, "P03", "Original Customer Payment Reference (P03)", x( "{1,18}" ), false );
            checkTagRegex( tags, "P04", "Original Customer Beneficiary Reference (P04)", x( "{1,18}" ), false );
            checkTagRegex( tags, "P05", "Payment Type (P05)", x( "{5}" ), tags5_12Cond );
            checkTagRegex( tags, "P06", "Payment Status (P06)", x( "{5}" ), true );
            // Tags P07, P08, P10 and P11 are always mandatory, since their helpers take no
            // optional flag.
            checkTagDateTime( tags, "P07", "Payment Registration Date Stamp (P07)" );
            checkTagDateTime( tags, "P08", "Payment Last Updated Timestamp (P08)" );
            checkTagRegex( tags, "P09", "Debit Account (P09)", x( "{1,34}" ), false );
            checkTagDate( tags, "P10", "Customer Payment Date (P10)" );
            checkTagDate( tags, "P11", "System Payment Date (P11)" );
            checkTagRegex( tags, "P12", "Payment Currency (P12)", x( "{3}" ), tags5_12Cond );
            // The amount must be exactly 18 digits, with no separators or sign.
            checkTagRegex( tags, "P13", "Payment Amount (P13)", "[0-9]{18}", true );
            // P14 and P23 must not appear at all.
            checkExtraTag( tags, "P14" );
            checkTagRegex( tags, "P15", "Account with Bank BIC (P15)", x( "{1,11}" ), false );
            checkTagRegex( tags, "P16", "Account with Bank NCC (P16)", x( "{1,16}" ), false );
            checkTagRegex( tags, "P17", "Beneficiary Account (P17)", x( "{1,34}" ), false );
            checkTagRegex( tags, "P18", "Beneficiary Name (P18)", x( "{1,35}" ), false );
            checkTagRegex( tags, "P19", "Faster Payment Qualifier Code (P19)", x( "{4}" ), false );
            checkTagRegex( tags, "P20", "FPID (P20)", x( "{42}" ), false );
            checkTagRegex( tags, "P21", "Rejection Reason Code (P21)", x( "{4}" ), false );
            checkTagRegex( tags, "P22", "Rejection Reason Text (P22)", x( "{1,70}" ), false );
            checkExtraTag( tags, "P23" );
            // Exactly DR or CR, since matches requires the whole value to fit the alternation.
            checkTagRegex( tags, "P24", "Credit/Debit Indicator (P24)", "DR|CR", true );
            checkTagRegex( tags, "P25", "Redirected Beneficiary Credit Institution (P25)", x( "{1,6}" ), false );
            checkTagRegex( tags, "P26", "Redirected Beneficiary Customer Account Number (P26)", x( "{1,8}" ), false );
        }
        catch( final Exception e )
        {
            handleException( e );
        }
    }


    /**
     * Appends a quantifier to the ISO character class; iso("{1,11}") yields a pattern for 1 to 11
     * characters from that class.
     */
    private static String iso( final String repeatRange )
    {
        return ISO_CHARACTER_SET + repeatRange;
    }


    private static String x( final String repeatRange )
    {
        return X_CHARACTER_SET + repeatRange;
    }


    /**
     * Only lines starting with a colon open a tag; other lines of field 77E are skipped, and a
     * repeated tag name keeps its last value.
     */
    private static Map<String, String> getTags( final List<String> lines )
    {
        final Map<String, String> map = new HashMap<>( lines.size() );

        for( final String line : lines )
            if( line.startsWith( ":" ) )
            {
                final Tag tag = new Tag( line.substring( 1 ) );
                map.put( tag.getName(), tag.getValue() );
            }

        return map;
    }


    /**
     * Maps Prowide isInput to the single letter compared against I.
     */
    private static String getIoType( final MT198 mt198 )
    {
        return mt198.isInput() ? "I" : "O";
    }


    /**
     * A null block means the parsed text had no block with that number.
     */
    private static void checkMissingBlock( final int index, final MT198 mt198 ) throws ProcessException
    {
        if( mt198.getSwiftMessage().getBlock( index ) == null )
            error( "TASK_VALIDATE_BANKLINE_BLOCK_MISSING", new Object[] { index } );
    }


    private static void checkExtraBlock( final MT198 mt198 ) throws ProcessException
    {
        if( mt198.getSwiftMessage().getBlock( BLOCK5 ) != null )
            error( "TASK_VALIDATE_BANKLINE_EXTRA_BLOCK", new Object[] { BLOCK5 } );
    }


    /**
     * Takes Object so one helper serves Field20, Field12 and Field77E.
     */
    private static void checkMissingField( final String name, final Object field ) throws ProcessException
    {
        if( field == null )
            error( "TASK_VALIDATE_BANKLINE_FIELD_MISSING", new Object[] { name } );
    }


    private static void checkString( final IsoValue<?> isoValue ) throws ProcessException
    {
        checkString( "Currency (51)", toString( isoValue ), "826" );
    }


    /**
     * A null str fails and is reported as an empty string, so the message always shows the name,
     * the actual value and the expected value.
     */
    private static void checkString( final String name, final String str, final String expected ) throws ProcessException
    {
        final boolean ok;
        final String value;

        if( str == null )
        {
            ok = false;
            value = "";
        }
        else
        {
            ok = str.equals( expected );
            value = str;
        }

        if( !ok )
            error( "TASK_VALIDATE_BANKLINE_STRING_FAILED", new Object[] { name, value, expected } );
    }


    private static void checkRegex( final String name, final IsoValue<?> isoValue, final String regex, final boolean mandatory ) throws ProcessException
    {
        // Checked when mandatory or present; a mandatory absent value reaches the string overload
        // as null and fails.
        if( mandatory || isoValue != null )
            checkRegex( name, toString( isoValue ), regex );
    }


    /**
     * matches requires the whole string to fit the pattern, and the trim test rejects all-space
     * values: "   " matches x("{1,35}") but still fails. The pattern is compiled on each call.
     */
    private static void checkRegex( final String name, final String str, final String regex ) throws ProcessException
    {
        final boolean ok;
        final String value;

        if( str == null )
        {
            ok = false;
            value = "";
        }
        else
        {
            ok = Pattern.compile( regex ).matcher( str ).matches() && !str.trim().isEmpty();
            value = str;
        }

        if( !ok )
            error( "TASK_VALIDATE_BANKLINE_REGEX_FAILED", new Object[] { name, value, regex } );
    }


    private static void checkExtraTag( final Map<String, String> tags, final String tag ) throws ProcessException
    {
        if( tags.get( tag ) != null )
            error( "TASK_VALIDATE_BANKLINE_EXTRA_TAG", new Object[] { tag } );
    }


    /**
     * containsKey decides presence, so a tag that exists with a blank value is still validated and
     * fails the non-blank test.
     */
    private static void checkTagRegex( final Map<String, String> tags, final String tag, final String name, final String regex, final boolean mandatory ) throws ProcessException
    {
        final String value = tags.get( tag );

        if( mandatory || tags.containsKey( tag ) )
            checkRegex( name, value, regex );
    }


    /**
     * Always mandatory: a missing tag, or one that is not exactly 26 characters long, fails
     * without parsing.
     */
    private static void checkTagDateTime( final Map<String, String> tags, final String tag, final String name ) throws ProcessException
    {
        final String value = tags.get( tag );

        boolean ok = false;
        String formattedValue = "";

        if( value != null && value.length() == DATE_TIME_LENGTH )
        {
            // Date and time are parsed; the trailing fraction must be digits.
            final String dateTime = value.substring( 0, FRACTION_INDEX );
            final String fraction = value.substring( FRACTION_INDEX );
            formattedValue = value;

            try
            {
                // Locked because DATE_TIME_PARSER is shared by all instances and threads.
                synchronized( DATE_TIME_PARSER )
                {
                    DATE_TIME_PARSER.parse( dateTime );
                }

                // Passes only if StringUtils.isDigits accepts the six characters from index 20.
                ok = StringUtils.isDigits( fraction );
            }
            catch( final ParseException e )
            {
                ok = false;
            }
        }

        // The expected format is shown in its user-facing form rather than as the parser pattern.
        if( !ok )
            error( "TASK_VALIDATE_BANKLINE_REGEX_FAILED", new Object[] { name, formattedValue, "ccyy-mm-dd-hh.mm.ss.mmmmmm" } );
    }


    /**
     * Field 12 is mandatory: an absent value fails with an empty date shown.
     */
    private static void checkDate( final IsoValue<?> isoValue ) throws ProcessException
    {
        String date = "";
        boolean ok = false;

        if( isoValue != null )
        {
            // Only a ParseException marks failure; it is dropped and ok stays false.
            date = toString( isoValue );

            try
            {
                synchronized( ISO_DATE_PARSER )
                {
                    ISO_DATE_PARSER.parse( date );
                }

                ok = true;
            }
            catch( final ParseException ignored )
            {
            }
        }

        if( !ok )
            error( "TASK_VALIDATE_BANKLINE_REGEX_FAILED", new Object[] { "Credit Date (12)", date, "CCYYMMDD" } );
    }


    /**
     * Like checkDate but for MT tags in ddMMyyyy form; always mandatory.
     */
    private static void checkTagDate( final Map<String, String> tags, final String tag, final String name ) throws ProcessException
    {
        final String date = tags.get( tag );
        boolean ok = false;
        String formattedDate = "";

        if( date != null )
        {
            formattedDate = date;
            
            try
            {
                synchronized( MT_DATE_PARSER )
                {
                    MT_DATE_PARSER.parse( date );
                }

                ok = true;
            }
            catch( final ParseException ignored )
            {
            }
        }

        if( !ok )
            error( "TASK_VALIDATE_BANKLINE_REGEX_FAILED", new Object[] { name, formattedDate, MT_DATE_FORMAT } );
    }


    /**
     * Both overloads always throw, which is what stops validation at the first failure; the text
     * comes from the LOGGING resource bundle, with args filled in by the second overload.
     */
    private static void error( final String key ) throws ProcessException
    {
        throw new ProcessException( LOGGING.getString( key ) );
    }


    private static void error( final String key, final Object[] args ) throws ProcessException
    {
        throw new ProcessException( LOGGING.getString( key, args ) );
    }


    /**
     * Called from the catch blocks of both validators, so every exception leaves them as
     * ProcessException.
     */
    private static void handleException( final Exception e ) throws ProcessException
    {
        String message;
        Exception newException;

        // Process exceptions are rethrown unchanged.
        if( e instanceof ProcessException )
            throw (ProcessException) e;

        // Make parser messages more readable, then rethrow.
        if( e instanceof ParseException )
        {
            // Only the two j8583 prefixes are replaced with Invalid; the rest of the parser text
            // and the error offset are kept.
            message = e.getMessage().
               replace( "ISO8583 MessageFactory has no parsing guide for", "Invalid" ).
               replace( "ISO8583 MessageFactory cannot parse", "Invalid" );
            newException = new ParseException( message, ( (ParseException) e ).getErrorOffset() );
        }
        else
        {
            // Other exceptions, such as an IOException from the reader or a runtime exception from
            // parsing, are kept unchanged as the cause.
            message = e.getMessage();
            newException = e;
        }

        // The message text is inserted into the TASK_VALIDATE_BANKLINE_FAILED resource string.
        throw new ProcessException( LOGGING.getString( "TASK_VALIDATE_BANKLINE_FAILED", message ), newException );
    }


    /**
     * Resolves config/iso8583.xml under the server base directory; it runs once, during static
     * initialisation, so later edits to the file are not seen by ISO8583_CONFIG.
     */
    private static byte[] loadIso8583Config()
    {
        final File baseDirectory = new File( XmlServer.getBaseDirectory() );
        final File configDirectory = new File( baseDirectory, "config" );
        final File iso8583xml = new File( configDirectory, ISO8583_FILE_NAME );
        byte[] bytes = null;

        try
        {
            bytes = FileUtils2.readBytes( iso8583xml );
        }
        catch( final IOException e )
        {
            // A missing or unreadable file yields null instead of an exception, which
            // validateIso8583 turns into the no-config error.
            return null;
        }

        return bytes;
    }


    /**
     * Keeps null for an absent field so the check methods can tell it apart and report it as an
     * empty value.
     */
    private static String toString( final IsoValue<?> isoValue )
    {
        return isoValue == null ? null : isoValue.toString();
    }


    /**
     * The two fields declared here hold an enum constant and an int, so copying them shares no
     * mutable state with the original.
     */
    @Override
    public ValidateBankline clone()
    {
        return (ValidateBankline) super.clone();
    }
}
