package com.ralreza.server.partner.clam;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.partner.ClamPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common utility methods for use in dealing with options for ClamAV and other classes contained within this package.
 */
@SuppressWarnings("WeakerAccess")
public final class ClamUtils {
    private static final String COMMENT_PREFIX = "#";

    private ClamUtils() {
    }

    public enum ClamdOptions implements ClamOption {
        MAX_SCAN_SIZE("MaxScanSize"),
        MAX_RECURSION("MaxRecursion"),
        ARCHIVE_BLOCK_ENCRYPTED("ArchiveBlockEncrypted"),
        ALERT_ENCRYPTED("AlertEncrypted"),
        TEMPORARY_DIRECTORY("TemporaryDirectory"),
        ;

        /**
         * The option name as it appears in the configuration file
         */
        private final String _optionName;

        ClamdOptions(String name) {
            _optionName = name;
        }

        @Override
        public String getOptionName() {
            return _optionName;
        }

        public static ClamdOptions getByName(String name) {
            // Names are matched exactly and case-sensitively. An unknown or null name returns
            // null.
            return Arrays.stream(values()).filter(option -> option.getOptionName().equals(name)).findFirst().orElse(null);
        }
    }

    public interface ClamOption {
        String getOptionName();
    }

    public enum FreshClamOptions implements ClamOption{
        PROXY_SERVER("HTTPProxyServer"),
        PROXY_PORT("HTTPProxyPort"),
        PROXY_USER("HTTPProxyUsername"),
        PROXY_PASSWORD("HTTPProxyPassword");

        /**
         * The option name as it appears in the configuration file
         */
        private final String _optionName;

        FreshClamOptions(String name) {
            _optionName = name;
        }

        @Override
        public String getOptionName() {
            return _optionName;
        }

        public static FreshClamOptions getByName(String name) {
            FreshClamOptions option = null;
            // A null name makes the switch throw NullPointerException. An unknown name returns
            // null.
            switch (name) {
                case "HTTPProxyServer":
                    option = FreshClamOptions.PROXY_SERVER;
                    break;
                case "HTTPProxyPort":
                    option = FreshClamOptions.PROXY_PORT;
                    break;
                case "HTTPProxyUsername":
                    option = FreshClamOptions.PROXY_USER;
                    break;
                case "HTTPProxyPassword":
                    option = FreshClamOptions.PROXY_PASSWORD;
                    break;
            }
            return option;
        }
    }

    /**
     * Reads the given clamd.conf file and returns a list of all of the options and their values contained within the
     * file.
     *
     * @param optionsFile the options file to read
     * @return a Map of the clamd.conf options and values
     * @throws IOException      when there is a problem reading the options file
     * @throws ManagerException when there is a problem parsing the options file
     */
    public static Map<ClamdOptions, OptionValue<?>> loadClamdOptions(File optionsFile) throws IOException,
            ManagerException {
        // Options absent from the file are absent from the returned map rather than mapped to
        // null.
        return readClamdOptions(optionsFile, ClamdOptions.values());
    }

    /**
     * Reads the given freshclam.conf file and returns a list of all of the options and their values contained within
     * the
     * file.
     *
     * @param optionsFile the options file to read
     * @return a Map of the freshclam.conf options and values
     * @throws IOException      when there is a problem reading the options file
     * @throws ManagerException when there is a problem parsing the options file
     */
    public static Map<FreshClamOptions, String> loadFreshClamOptions(File optionsFile) throws IOException,
            ManagerException {
        return readFreshClamOptions(optionsFile, FreshClamOptions.values());
    }

    private static Map<ClamdOptions, OptionValue<?>> readClamdOptions(File optionsFile, ClamdOptions[] options)
            throws IOException, ManagerException {
        Map<ClamdOptions, OptionValue<?>> optionsMap = new HashMap<>();
        try (
                FileReader fileReader = new FileReader(optionsFile);
                BufferedReader reader = new BufferedReader(fileReader)
        ) {
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                // Lines are trimmed first, so indented comments are skipped too. A line matches an
                // option by prefix, and when an option appears more than once the last occurrence
                // wins.
                if (!line.startsWith(COMMENT_PREFIX)) {
                    for (ClamdOptions clamOption : options) {
                        if (line.startsWith(clamOption.getOptionName())) {
                            optionsMap.put(clamOption, parseClamdValue(line, clamOption));
                        }
                    }
                }
                line = reader.readLine();
            }
        }
        return optionsMap;
    }

    private static Map<FreshClamOptions, String> readFreshClamOptions(File optionsFile, FreshClamOptions[] options)
            throws IOException, ManagerException {
        Map<FreshClamOptions, String> optionsMap = new HashMap<>();
        try (
                FileReader fileReader = new FileReader(optionsFile);
                BufferedReader reader = new BufferedReader(fileReader)
        ) {
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                // As in readClamdOptions, trimmed comment lines are skipped and the last
                // occurrence of an option wins.
                if (!line.startsWith(COMMENT_PREFIX)) {
                    for (FreshClamOptions freshclamd : options) {
                        if (line.startsWith(freshclamd.getOptionName())) {
                            optionsMap.put(freshclamd, parseFreshValue(line, freshclamd));
                        }
                    }
                }
                line = reader.readLine();
            }
        }
        return optionsMap;
    }

    /**
     * Loads the contents of the existing clamd.conf, replaces all provided options for manager management and rewrites
     * the
     * file.
     *
     * @param clamdConf the definition of the existing clamd.conf file
     * @param options   options to rewrite
     * @param <T>       generic reference
     * @throws IOException      when there is a problem reading / writing the options file
     * @throws ManagerException when there is a problem parsing the values of the options file
     */
    public static <T> void rewriteOptionsFile(File clamdConf, Map<ClamOption, T> options) throws IOException,
            ManagerException {
        // The passed options map is modified: each entry is removed once its line is written in
        // place, and whatever is left is appended at the end of the file. Callers that still need
        // the map afterwards must pass a copy.
        File parent = clamdConf.getParentFile();
        String fileName = clamdConf.getName();

        // Remove any leftover temporary file
        File tempFile = new File(parent, fileName + ".temp");
        deleteIfExists(tempFile);

        List<String> existingOptions = new ArrayList<>();
        // Taken before the loop, while every key is still present, because the loop removes
        // entries from options.
        for (ClamOption opt : options.keySet()) {
            existingOptions.add(opt.getOptionName());
        }

        // Open / create the desired files for reading / writing
        try (
                FileReader reader = new FileReader(clamdConf);
                BufferedReader bufferedReader = new BufferedReader(reader);
                FileWriter writer = new FileWriter(tempFile);
                BufferedWriter bufferedWriter = new BufferedWriter(writer)
        ) {
            // Read through the original file and write to the new one
            String existingLine = bufferedReader.readLine();
            while (existingLine != null) {
                String toMatch = StringUtils.findContainedIn(existingLine, existingOptions);
                if (!StringUtils.isEmpty((CharSequence) toMatch)) {
                    String commentedOption = "#" + toMatch;

                    ClamOption managedOption = null;
                    for (ClamOption freshOption : options.keySet()) {
                        if (freshOption.getOptionName().equals(toMatch)) {
                            managedOption = freshOption;
                            break;
                        }
                    }

                    // After an option has been written its entry is gone, so a later line naming
                    // it finds no managedOption. With the HashMap and LinkedHashMap built here,
                    // get(null) then yields null, so commented copies are kept and uncommented
                    // duplicates are dropped.
                    T value = options.get(managedOption);


                    if (ClamdOptions.ARCHIVE_BLOCK_ENCRYPTED == managedOption) {
                        //Remove both the commented and uncommented version of the ArchiveBlockEncrypted option
                        options.remove(managedOption);
                    } else if (existingLine.startsWith(commentedOption)) {
                        // First copy the existing entry, then append to the end of the file
                        writeLine(bufferedWriter, existingLine);
                        // In this case we need to write the new entry as defined
                        if (value != null) {
                            writeOptionLine(toMatch, value, bufferedWriter);
                            // Remove the entry from the set of entries to add at the end of the file since it is
                            // already written
                            options.remove(managedOption);
                        }
                    } else if (existingLine.startsWith(toMatch)) {
                        if (value != null) {
                            writeOptionLine(toMatch, value, bufferedWriter);
                            // Remove the entry from the set of entries to add at the end of the file since it is
                            // already written
                            options.remove(managedOption);
                        }
                        //else (value == null) don't write the line since we don't want to preserve existing values.
                    } else {
                        writeLine(bufferedWriter, existingLine);
                    }
                } else {
                    writeLine(bufferedWriter, existingLine);
                }
                existingLine = bufferedReader.readLine();
            }

            // Add any options to the end of the file that were not already written
            writeRemainingOptions(options, bufferedWriter);
        }
        // Rename the original file and rename the new template, replacing the original
        File backupFile = new File(parent, fileName + ".bak");
        // File.renameTo can fail on some platforms when the target already exists, so an old
        // backup is removed first.
        deleteIfExists(backupFile);

        // The original becomes the .bak file before the temporary file takes its name. If the
        // second rename fails, the configuration survives only as the .bak file and the
        // ManagerException propagates.
        renameFile(clamdConf, backupFile);
        renameFile(tempFile, clamdConf);

        // existingOptions is checked here, not options, because written entries have already been
        // removed from options. Only a rewrite that includes the proxy options, which can carry a
        // password, sets mode 0600.
        if (existingOptions.contains(FreshClamOptions.PROXY_SERVER.getOptionName()) && clamdConf.exists()) {
            restrictPermissions(clamdConf);
        }
    }

    /**
     * Writes the given remaining options to the writer.
     *
     * @param options options to add. If empty nothing will happen.
     * @param writer  writer to which options will be written
     * @param <T>     generic reference
     * @throws IOException if problem occurs writing options to file.
     */
    static <T> void writeRemainingOptions(final Map<ClamOption, T> options, final BufferedWriter writer) throws
            IOException {
        // Iteration follows the map's own order, so a LinkedHashMap from buildClamdOptions appends
        // in insertion order. Null values are skipped.
        if (!options.isEmpty()) {
            for (ClamOption option : options.keySet()) {
                T value = options.get(option);
                if (value != null) {
                    writeOptionLine(option.getOptionName(), value, writer);
                }
            }
        }
    }

    private static void restrictPermissions(File clamdConf) throws ManagerException {
        try {
            // The chmod path depends on the OS version reported by SystemUtil. Any exception from
            // running it becomes a ManagerException naming the file.
            String chmod = SystemUtil.getOsVersionNumber() >= 5.0 ? "/usr/bin/chmod" : "/bin/chmod";
            ProcessExecutor.runForOutput(new String[]{chmod, "0600", clamdConf.getCanonicalPath()});
        } catch (Exception e) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_FAILED_TO_CHANGE_PERMISSIONS",
                    clamdConf.getName()));
        }

    }

    /**
     * Builds a map of options for clamd.conf based on the given {@link ClamPolicy}.
     *
     * @param policy Policy to use
     * @return Map of clamd.conf options based on policy
     */
    public static Map<ClamOption, OptionValue<?>> buildClamdOptions(ClamPolicy policy) {
        // LinkedHashMap keeps this insertion order, so options appended at the end of clamd.conf
        // come out in this order.
        Map<ClamOption, OptionValue<?>> clamMap = new LinkedHashMap<>();

        // Cast to long, the same type parseClamdValue produces for these two options.
        clamMap.put(ClamdOptions.MAX_RECURSION, new OptionValue<>((long) policy.getMaxRecursion()));
        clamMap.put(ClamdOptions.MAX_SCAN_SIZE, new OptionValue<>((long) policy.getMaxScanSize()));
        clamMap.put(ClamdOptions.ARCHIVE_BLOCK_ENCRYPTED, new OptionValue<>(policy.isBlockEncryptedArchive()));
        // AlertEncrypted takes the same policy flag as ArchiveBlockEncrypted.
        clamMap.put(ClamdOptions.ALERT_ENCRYPTED, new OptionValue<>(policy.isBlockEncryptedArchive()));
        clamMap.put(ClamdOptions.TEMPORARY_DIRECTORY, new OptionValue<>(policy.getTemporaryDirectory()
                .getDirectory()));

        return clamMap;
    }

    /**
     * Builds a map of options for freshclam.conf based on the given {@link ProxyPolicy}.
     *
     * @param policy Policy to use
     * @return Map of freshclam.conf options based on policy
     */
    public static Map<ClamOption, String> buildProxyOptions(ProxyPolicy policy) {
        Map<ClamOption, String> proxyOptions = new HashMap<>();

        String host = null;
        int port = 0;
        String username = null;
        String password = null;

        // With no policy, host, user and password stay null and the port becomes "0". On rewrite a
        // null value removes the existing uncommented line and is never appended, while the port
        // is still written as "HTTPProxyPort 0".
        if (policy != null) {
            host = policy.getHostname();
            port = policy.getPort();

            // Without proxy authentication the user and password stay null, so any existing
            // credential lines are removed when freshclam.conf is rewritten.
            if (policy.isUseProxyAuth()) {
                username = policy.getUser();
                password = GlobalVariables.resolvePassword(policy.getPassword());
            }
        }

        proxyOptions.put(FreshClamOptions.PROXY_SERVER, host);
        proxyOptions.put(FreshClamOptions.PROXY_PORT, Integer.toString(port));
        proxyOptions.put(FreshClamOptions.PROXY_USER, username);
        proxyOptions.put(FreshClamOptions.PROXY_PASSWORD, password);

        return proxyOptions;
    }

    private static void renameFile(File originalFile, File newName) throws ManagerException {
        if (!originalFile.renameTo(newName)) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_RENAME_FAILED", new String[]{
                    originalFile.getName(),
                    newName.getName()}));
        }
    }

    /**
     * Deletes the given File if it exists.
     *
     * @param file the File to delete
     * @throws ManagerException if the File could not be deleted
     */
    private static void deleteIfExists(File file) throws ManagerException {
        if (file.exists() && !file.delete()) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_FAILED_TO_DELETE_FILE",
                    file.getName()));
        }
    }

    /**
     * Writes the option and its corresponding value to the writer in the format of "OPTION_NAME OPTION_VALUE<unit>"
     * and writes an end of line character.
     *
     * @param option option key
     * @param value  option value
     * @param writer writer to which the option will be written
     * @param <T>    generic reference
     * @throws IOException if problem occurs when writing the option.
     */
    private static <T> void writeOptionLine(final String option, final T value, final BufferedWriter writer) throws
            IOException {
        String optionLine = formatOption(option, value);
        // It is possible we won't be able to parse the option type
        if (!StringUtils.isEmpty((CharSequence) optionLine)) {
            writeLine(writer, optionLine);
        }
    }

    /**
     * Formats option line.
     *
     * @param option option key
     * @param value  value for key
     * @param <T>    generic reference for value type
     * @return line formatted for ClamD.
     */
    public static <T> String formatOption(final String option, final T value) {
        String line = null;
        // MaxScanSize is always written with an M suffix: formatOption("MaxScanSize", 100L) gives
        // "MaxScanSize 100M". Names that belong to neither enum return null, and writeOptionLine
        // then writes nothing.
        if (ClamdOptions.MAX_SCAN_SIZE.getOptionName().equals(option)) {
            line = joinOption(option, value, "M");
        } else if (ClamdOptions.getByName(option) != null || FreshClamOptions.getByName(option) != null) {
            line = joinOption(option, value, "");
        }
        return line;
    }

    /**
     * Lines always end with a bare LF, whatever the platform line separator is.
     */
    private static void writeLine(BufferedWriter writer, String line) throws IOException {
        writer.write(line);
        writer.write("\n");
    }

    static String parseFreshValue(String line, FreshClamOptions freshOption) throws ManagerException {
        switch (freshOption) {
            case PROXY_SERVER:
            case PROXY_PORT:
            case PROXY_USER:
            case PROXY_PASSWORD:
                // The value is everything after the first space, so "HTTPProxyPort 8080" gives
                // "8080".
                return line.substring(line.indexOf(' ') + 1);
            default:
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT", line));
        }
    }

    /**
     * Parses the value for the given Option.
     *
     * @param line   line from the conf file to parse
     * @param option option definition for the line
     * @return Value of the given option if valid
     * @throws ManagerException if invalid line
     */
    public static OptionValue<?> parseClamdValue(String line, ClamdOptions option) throws ManagerException {
        switch (option) {
            case MAX_SCAN_SIZE:
                return new OptionValue<>(parseSizeValue(line));
            case MAX_RECURSION:
                return new OptionValue<>(parseNumericValue(line));
            case ARCHIVE_BLOCK_ENCRYPTED:
            case ALERT_ENCRYPTED:
                String parsedValue = extractValue(line);
                // Only "yes", in any case, gives true. Any other text gives false.
                return new OptionValue<>("yes".equalsIgnoreCase(parsedValue));
            case TEMPORARY_DIRECTORY:
                return new OptionValue<>(extractValue(line));
            default:
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT", line));
        }
    }

    private static String extractValue(String line) {
        // Returns everything after the first space. With no space, indexOf gives -1 and the whole
        // line is returned.
        return line.substring(line.indexOf(' ') + 1);
    }

    /**
     * Parses the passed option line and returns the number of bytes for the given binary data unit.
     *
     * @param optionLine option line to parse
     * @return value in bytes for the given line
     * @throws ManagerException if the value or unit cannot be parsed
     */
    static long parseSizeValue(String optionLine) throws ManagerException {
        String value = optionLine.substring(optionLine.indexOf(' ') + 1);
        char[] valueChars = value.toCharArray();
        StringBuilder valueBuilder = new StringBuilder();
        // If the value has no non-digit character this stays '\0', and unitFromChar maps it to
        // bytes.
        char dataUnit = '\0'; // no unit character means bytes

        // Leading digits are collected, and the first non-digit is taken as the unit, which must
        // be the last character. For "10K" the builder holds 2 digits at the K, and 2 is not below
        // 3 - 1, so parsing stops. "1K0" fails because 1 is below 2.
        for (char c : valueChars) {
            if (Character.isDigit(c)) {
                valueBuilder.append(c);
            } else {
                dataUnit = c;
                // the unit character must be the last character of the value
                if (valueBuilder.length() < value.length() - 1) {
                    throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT",
                            optionLine));
                } else {
                    break;
                }
            }
        }

        // confirm that we have defined an actual value
        if (valueBuilder.length() == 0) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT",
                    optionLine));
        }

        BinaryDataUnit unit;
        try {
            unit = unitFromChar(dataUnit);
        } catch (IllegalArgumentException e) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT",
                    optionLine), e);
        }

        // "MaxScanSize 100M" passes 100 with MEGABYTES to toBytes. Integer.parseInt rejects digit
        // strings above Integer.MAX_VALUE, such as "3000000000", and these surface as a
        // ManagerException.
        try {
            return unit.toBytes(Integer.parseInt(valueBuilder.toString()));
        } catch (NumberFormatException e) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT",
                    optionLine), e);
        }
    }

    /**
     * Parses the given line and returns the mathematical integer value. The value must consist of digits only;
     * any other character makes the line invalid.
     *
     * @param line line to parse number from
     * @return true number value
     * @throws ManagerException if no valid number value is present
     */
    static long parseNumericValue(String line) throws ManagerException {
        String value = line.substring(line.indexOf(' ') + 1);
        char[] valueChars = value.toCharArray();
        StringBuilder valueBuilder = new StringBuilder();

        // Every character must be a digit, so a sign or a unit suffix makes the line invalid.
        // Long.parseLong still rejects values above Long.MAX_VALUE.
        for (char c : valueChars) {
            if (Character.isDigit(c)) {
                valueBuilder.append(c);
            } else {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT"
                        , line));
            }
        }

        // verify we have a value
        if (valueBuilder.length() == 0) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT", line));
        }

        try {
            return Long.parseLong(valueBuilder.toString());
        } catch (NumberFormatException e) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CLAM_INVALID_OPTION_FORMAT",
                    line), e);
        }
    }

    /**
     * Returns the {@link BinaryDataUnit} for the given unit character.
     *
     * @param dataUnit character to get data unit for
     * @return corresponding unit for the given character
     * @throws IllegalArgumentException if invalid unit character is given
     */
    static BinaryDataUnit unitFromChar(char dataUnit) throws IllegalArgumentException {
        BinaryDataUnit unit;
        // Units are case-insensitive. Any other character, such as 'G', throws
        // IllegalArgumentException, which parseSizeValue wraps in a ManagerException.
        switch (dataUnit) {
            case '\0':
                unit = BinaryDataUnit.BYTES;
                break;
            case 'K':
            case 'k':
                unit = BinaryDataUnit.KILOBYTES;
                break;
            case 'M':
            case 'm':
                unit = BinaryDataUnit.MEGABYTES;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return unit;
    }

    public static <T> String joinOption(String key, T value, String units) {
        StringBuilder sb = new StringBuilder(key);
        // StringBuilder.append renders a null value as "null", but the write paths here skip null
        // values before calling this. joinOption("HTTPProxyPort", "8080", "") gives "HTTPProxyPort
        // 8080".
        sb.append(" ").append(value).append(units);
        return sb.toString();
    }
}
