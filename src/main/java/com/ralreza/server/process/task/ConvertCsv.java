/*
 * Converts between CSV text and a flat XML document, in the direction set by the mode. For CSV to
 * XML, the funnel bytes are read line by line. The first line supplies column names when the
 * content type says a header is present, and each later line becomes a row element whose children
 * are named after those columns, or column0, column1 and so on. For XML to CSV, each child of the
 * document element is a row: the first row's child tag names form a header line, and every row is
 * written with that column count, comma separated and CRLF terminated. Static helpers quote and
 * unquote cells and read the content type's header parameter.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@TaskLink(url = ConvertCsv.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/convertCSV.png")
public class ConvertCsv extends AbstractTask {

    public enum Mode {
        CSV_TO_XML,
        XML_TO_CSV;
    }

    /**
     * Selects the conversion direction. The root, namespace and row names below are read only when
     * converting CSV to XML.
     */
    private Mode _mode = Mode.CSV_TO_XML;
    private String _rootElementName;
    private String _rootElementNamespace;
    private String _rowElementName;

    public final Mode getMode() {
        return _mode;
    }

    public final void setMode(Mode mode) {
        this._mode = mode;
    }

    public final String getRootElementName() {
        return _rootElementName;
    }

    public final void setRootElementName(String rootElementName) {
        this._rootElementName = rootElementName;
    }

    public final String getRootElementNamespace() {
        return _rootElementNamespace;
    }

    public final void setRootElementNamespace(String rootElementNamespace) {
        this._rootElementNamespace = rootElementNamespace;
    }

    public final String getRowElementName() {
        return _rowElementName;
    }

    public final void setRowElementName(String rowElementName) {
        this._rowElementName = rowElementName;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> returnMap = super.getDisplayParameterMap();
        returnMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", this.getOnError()));

        Mode mode = getMode();
        returnMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CSV_MODE"),
                ResourceBundleWrapper.LOGGING.getString("TASK_CSV_MODE_" + mode.name()));

        // A null namespace is shown as an empty string.
        String ns = getRootElementNamespace();
        if (StringUtils.isEmpty(ns)) {
            ns = "";
        }

        // Element names are listed only for CSV to XML, the one mode that reads them.
        if (mode == Mode.CSV_TO_XML) {
            returnMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CSV_XML_ROOT_ELEMENT_NAME"), getRootElementName());
            returnMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CSV_XML_ROOT_ELEMENT_NAMESPACE"), ns);
            returnMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CSV_XML_ROW_ELEMENT_NAME"), getRowElementName());
        }

        return returnMap;
    }

    @Override
    public void execute(DataFunnel dataFunnel, ProcessState threadCtx)
            throws ProcessException {
        // An empty funnel is left unchanged, with no output or content type set.
        if (dataFunnel.isEmpty()) {
            return;
        }

        Mode mode = getMode();
        switch (mode) {
            case CSV_TO_XML:
                convertCsvToXml(dataFunnel, threadCtx);
                break;

            case XML_TO_CSV:
                convertXmlToCsv(dataFunnel, threadCtx);
                break;
            default:
                break;
        }
    }

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_CONVERT_CSV");
    }

    @Override
    public boolean supportsStreaming() {
        return false;
    }

    /**
     * Content type set on XML to CSV output. Its header=present parameter makes hasHeader return
     * true, so this output fed back into CSV to XML has its first line used as column names.
     */
    public static final String CSV_CONTENT_TYPE = "text/csv;header=present";
    public static final String LINK_URL
            = "/showTaskConvertCsv.do?taskListReferenceName=%s&index=%s";

    /**
     * Line ending written after every CSV line; it is also one of the sequences that makes
     * csvEncode quote a cell.
     */
    private static final String CRLF = "\r\n";

    @Override
    public ConvertCsv clone() {
        return (ConvertCsv) super.clone();
    }

    /**
     * csv column information
     */
    public static class CsvColumns {

        // ,;\t or space
        private String separator;

        // optional
        private String[] fields;

        public CsvColumns() {
            separator = ",";
        }

        /**
         * Picks the separator by precedence, not by count: any comma wins, then a semicolon, then
         * a tab, otherwise a space. For the header a;b,c the separator is a comma, which gives the
         * fields a;b and c.
         */
        public CsvColumns(String line) {
            if (line.contains(",")) {
                separator = ",";
            } else {
                if (line.contains(";")) {
                    separator = ";";
                } else {
                    if (line.contains("\t")) {
                        separator = "\t";
                    } else {
                        separator = " ";
                    }
                }
            }
            // split takes a regex, but each of the four possible separators matches itself
            // literally. Each resulting piece is then trimmed and unquoted by csvDecode.
            fields = line.split(separator);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = ConvertCsv.csvDecode(fields[i]);
            }
        }

        /* Getters and setters. */
        public final String getSeparator() {
            return separator;
        }

        public final void setSeparator(String separator) {
            this.separator = separator;
        }

        public final String[] getFields() {
            return fields;
        }

        public final void setFields(String[] fields) {
            this.fields = fields;
        }
    }

    /**
     * Method to decode a csv string
     */
    public static String csvDecode(String cell) {
        // Trims the cell, removes one leading and one trailing quote if present, and turns each
        // doubled quote into one. For example, the cell "a""b" with surrounding spaces becomes
        // a"b. A cell with no quote is only trimmed.
        String csv = cell.trim();
        if (csv.contains("\"")) {
            // Strip quotes
            if (csv.startsWith("\"")) {
                csv = csv.substring(1);
            }
            if (csv.endsWith("\"")) {
                csv = csv.substring(0, csv.length() - 1);
            }
            // Replace "" with "
            csv = csv.replaceAll("\"\"", "\"");
        }

        return csv;
    }

    /**
     * Method to encode a string with csv syntax
     */
    public static String csvEncode(String cell) {
        // Null or empty cells are returned unchanged. A cell is quoted when it holds a quote, a
        // line break or a comma, and inner quotes are doubled, so say "hi" becomes "say ""hi""".
        // Only the comma is checked as a separator, matching the comma-separated output of
        // convertXmlToCsv.
        if (!StringUtils.isEmpty(cell)) {
            if (cell.contains("\"") || cell.contains(CRLF) || cell.contains("\n") || cell.contains(",")) {
                StringBuilder b = new StringBuilder();
                b.append("\"");
                b.append(cell.replaceAll("\"", "\"\""));
                b.append("\"");
                return b.toString();
            }
        }
        return cell;
    }

    /**
     * Method to determine if the content type has header
     */
    public static boolean hasHeader(String contentType) {
        // A null or empty content type counts as having a header.
        if (!StringUtils.isEmpty(contentType)) {
            try {
                final ContentType type = new ContentType(contentType);
                final String header = type.getParameter("header");

                // A missing header parameter, or the value absent, means no header. So text/csv
                // gives false and text/csv;header=present gives true. Any other value counts as a
                // header.
                if (StringUtils.isEmpty(header) || "absent".equals(header)) {
                    return false;
                }

            } catch (ParseException e) {
                // A content type that cannot be parsed is logged and then treated as having a
                // header.
                SYSTEM_LOG.warning("TASK_CSV_CONTENT_TYPE_PARSE_ERROR", contentType, e);
            }
        }
        return true;
    }

    /**
     * Method that converts csv into xml string
     *
     * @param dataFunnel
     */
    public void convertCsvToXml(DataFunnel dataFunnel, ProcessState threadCtx) throws ProcessException {
        BufferedReader reader = null;
        try {
            // If 0 size, do nothing
            if (dataFunnel.getSize() > 0) {
                // Gets the reader
                reader = getReader(dataFunnel);
                // When a header is present, this consumes the header line from the reader, so the
                // loop below starts at the first data line.
                CsvColumns info = getCsvInfo(reader, threadCtx);
                String rootName = getRootElementName();
                String rootNS = getRootElementNamespace();
                StringBuilder buf = new StringBuilder();
                // The root start tag is left open so the optional xmlns attribute can go inside it
                // before the closing bracket is appended.
                XmlUtils.appendTagStart(buf, rootName, false);
                if (!StringUtils.isEmpty(rootNS)) {
                    XmlUtils.appendAttribute(buf, "xmlns", rootNS);
                }
                buf.append(">");
                // Each remaining line, blank ones included, becomes one row element.
                String line = reader.readLine();
                while (line != null) {
                    addRow(buf, info, line);
                    line = reader.readLine();
                }
                XmlUtils.appendEndTag(buf, rootName);
                // Sets the response
                dataFunnel.setBytes(StringUtils.getUtf8Bytes(buf.toString()));
                threadCtx.setContentTypeHeader("text/xml; charset=\"utf-8\"");
            }
        } catch (IOException e) {
            throw new ProcessException(e);
        } catch (DataFunnelExportException e) {
            throw new ProcessException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    // Ignored
                }
            }
        }
    }

    /**
     * Method that converts xml into csv string
     *
     * @param dataFunnel
     */
    public void convertXmlToCsv(DataFunnel dataFunnel, ProcessState threadCtx)
            throws ProcessException {
        try {
            // If 0 size, do nothing
            if (dataFunnel.getSize() > 0) {
                StringBuilder buf = new StringBuilder();
                // Gets the first element
                Element elem = XmlUtils.firstChildElement(
                        dataFunnel.getDocument().getDocumentElement());
                int rowSize = 0;
                while (elem != null) {
                    // Only the first row writes the header and sets the column count. If that row
                    // has no child elements, the count stays 0, and the next row is tried as the
                    // header source again.
                    if (rowSize == 0) {
                        rowSize = addFirstLine(buf, elem);
                    }
                    // Each row, the first one included, is also written as a data line below the
                    // header.
                    addRow(buf, elem, rowSize);
                    elem = XmlUtils.nextSiblingElement(elem);
                }
                // Sets the response
                dataFunnel.setBytes(StringUtils.getUtf8Bytes(buf.toString()));
                // The output is marked header=present, matching the header line written by
                // addFirstLine.
                threadCtx.setContentTypeHeader(CSV_CONTENT_TYPE);
            }
        } catch (DataFunnelExportException e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Gets the csv information (header)
     *
     * @param reader
     * @throws IOException
     */
    private CsvColumns getCsvInfo(BufferedReader reader,
                                  ProcessState threadCtx)
            throws IOException {
        CsvColumns info;
        // Without a header, CsvColumns has null fields and a comma separator, so rows are split on
        // commas and columns are named by position.
        if (hasHeader(threadCtx.getContentType())) {
            String line = reader.readLine();
            info = new CsvColumns(line);
        } else {
            info = new CsvColumns();
        }
        return info;
    }

    /**
     * Adds a row
     *
     * @param buf
     * @param info CSV columns information
     * @param line
     * @throws IOException
     */
    private void addRow(StringBuilder buf, CsvColumns info, String line)
            throws IOException {
        String name = getRowElementName();
        XmlUtils.appendOpenTag(buf, name);
        String[] tags = info.getFields();
        // Null fields mean that no header line was read.
        boolean hasHeader = tags != null;
        // Only the first character of the separator is used. Each parsed value is also trimmed.
        char separator = info.getSeparator().charAt(0);

        // A new parser is built for each line with the separator found by CsvColumns, so a quoted
        // cell that contains the separator stays one value.
        CSVParser parser = new CSVParserBuilder().withSeparator(separator)
                .build();
        String[] lineContents = parser.parseLine(line);
        for (int i = 0; i < lineContents.length; i++) {
            String tag = hasHeader && i < tags.length ? tags[i] : "column" + i;
            String content = lineContents[i].trim();
            XmlUtils.appendTextElement(tag, content, buf);
        }
        XmlUtils.appendEndTag(buf, name);
    }

    /**
     * Gets the reader
     *
     * @param dataFunnel
     */
    private BufferedReader getReader(final DataFunnel dataFunnel)
            throws DataFunnelExportException {
        final InputStream is = dataFunnel.getStream();
        // No charset is given, so the bytes are decoded with the platform default charset.
        InputStreamReader isr = new InputStreamReader(is);
        return new BufferedReader(isr);
    }

    /**
     * Method that add the first csv line
     *
     * @param buf  The string builder
     * @param root The xml root node
     */
    private int addFirstLine(StringBuilder buf, Node root) {
        // Writes the tag names of the row's child elements as a comma-separated line and returns
        // how many there are. These names are written without csvEncode.
        int count = 0;
        Element elem = XmlUtils.firstChildElement((Element) root);
        while (elem != null) {
            count++;
            buf.append(elem.getTagName());
            elem = XmlUtils.nextSiblingElement(elem);
            if (elem != null) {
                buf.append(",");
            }
        }
        buf.append(CRLF);
        return count;
    }

    /**
     * Method that adds a csv row based on a xml element
     *
     * @param buf     The string builder
     * @param root    The xml element
     * @param columns The number of columns
     */
    private void addRow(StringBuilder buf, Node root, int columns) {
        Element elem = XmlUtils.firstChildElement((Element) root);
        // Always writes exactly columns cells: a missing child leaves an empty cell, and extra
        // children are dropped. With 3 columns and a row holding x and y, the line is x,y,
        // followed by CRLF.
        for (int i = 0; i < columns; i++) {
            if (elem != null) {
                String textElement = XmlUtils.getElementText(elem);
                buf.append(csvEncode(textElement));
                elem = XmlUtils.nextSiblingElement(elem);
            }
            if ((i + 1) < columns) {
                buf.append(",");
            }
        }
        buf.append(CRLF);
    }
}
