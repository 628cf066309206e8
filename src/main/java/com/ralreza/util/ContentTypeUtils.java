package com.ralreza.util;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.mime.ContentTypeMatcher;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a grab bag of content-types related functions
 */
public final class ContentTypeUtils {
    public static final String CONTENT_KEY = "content";
    public static final String MIME_YAML = "application/x-yaml";
    private static final String NAME_KEY = "name";

    public static final String BODYPART_KEY = "bodypart";
    public static final String LOCATION_KEY = "location";

    public static final String MIME_JAVASCRIPT = "application/javascript";
    public static final String MIME_XOP_XML = "application/xop+xml";
    public static final String MIME_OCTET_STREAM = "application/octet-stream";
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_POSTSCRIPT = "application/postscript";
    public static final String MIME_RTF = "application/rtf";
    public static final String MIME_ZIP = "application/zip";
    public static final String MIME_GZIP = "application/gzip";
    public static final String MIME_JSON = "application/json";
    public static final String MIME_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String MIME_ATOM_XML = "application/atom+xml";
    public static final String MIME_ECMASCRIPT = "application/ecmascript";
    public static final String MIME_EDI_X12 = "application/EDI-X12";
    public static final String MIME_EDIFACT = "application/EDIFACT";
    public static final String MIME_OGG_APP = "application/ogg";
    public static final String MIME_FONT_WOFF = "application/font-woff";
    public static final String MIME_XHTML = "application/xhtml+xml";
    public static final String MIME_XML_APP = "application/xml";
    public static final String MIME_XML_DTD = "application/xml-dtd";
    public static final String MIME_RDF = "application/rdf+xml";
    public static final String MIME_RSS = "application/rss+xml";
    public static final String MIME_SOAP = "application/soap+xml";
    public static final String MIME_PKCS12 = "application/x-pkcs12";

    public static final String MIME_ODT = "application/vnd.oasis.opendocument.text";
    public static final String MIME_ANDROID_PACKAGE = "application/vnd.android.package-archive";
    public static final String MIME_XPS = "application/vnd.ms-xpsdocument";
    public static final String MIME_7Z = "application/x-7z-compressed";
    public static final String MIME_KML = "application/vnd.google-earth.kml+xml";
    public static final String MIME_KMZ = "application/vnd.google-earth.kmz";
    public static final String MIME_DART = "application/vnd.dart";
    public static final String MIME_EXCEL = "application/vnd.ms-excel";
    public static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public static final String MIME_POWERPOINT = "application/vnd.ms-powerpoint";
    public static final String MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIME_ODP = "application/vnd.oasis.opendocument.presentation";
    public static final String MIME_ODG = "application/vnd.oasis.opendocument.graphics";

    public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_XUL = "application/vnd.mozilla.xul+xml";

    public static final String MIME_DEB = "application/x-deb";
    public static final String MIME_DVI = "application/x-dvi";
    public static final String MIME_FONT_TTF = "application/x-font-ttf";
    public static final String MIME_LATEX = "application/x-latex";
    public static final String MIME_MPEG_URL = "application/x-mpegURL";
    public static final String MIME_RAR = "application/x-rar-compressed";
    public static final String MIME_FLASH = "application/x-shockwave-flash";
    public static final String MIME_STUFFIT = "application/x-stuffit";
    public static final String MIME_TAR = "application/x-tar";

    public static final String MIME_AUDIO_MIDI = "audio/midi";
    public static final String MIME_AUDIO_WAV = "audio/x-wav";
    public static final String MIME_AUDIO_AAC = "audio/x-aac";
    public static final String MIME_AUDIO_CAF = "audio/x-caf";
    public static final String MIME_AUDIO_BASIC = "audio/basic";
    public static final String MIME_AUDIO_L24 = "audio/L24";
    public static final String MIME_AUDIO_MP4 = "audio/mp4";
    public static final String MIME_AUDIO_MPEG = "audio/mpeg";
    public static final String MIME_AUDIO_OGG = "audio/ogg";
    public static final String MIME_AUDIO_VORBIS = "audio/vorbis";
    public static final String MIME_AUDIO_REALAUDIO = "audio/vnd.rn-realaudio";
    public static final String MIME_AUDIO_WAVE = "audio/vnd.wave";
    public static final String MIME_AUDIO_WEBM = "audio/webm";

    public static final String MIME_MESSAGE_RFC822 = "message/rfc822";
    public static final String MIME_MESSAGE_HTTP = "message/http";
    public static final String MIME_MESSAGE_IMDN = "message/imdn+xml";
    public static final String MIME_MESSAGE_PARTIAL = "message/partial";
    public static final String MIME_MODEL_IGES = "model/iges";
    public static final String MIME_MODEL_MESH = "model/mesh";
    public static final String MIME_MODEL_VRML = "model/vrml";
    public static final String MIME_MODEL_X3D_BINARY = "model/x3d+binary";
    public static final String MIME_MODEL_X3D_VRML = "model/x3d+vrml";
    public static final String MIME_MODEL_X3D_XML = "model/x3d+xml";

    public static final String MIME_MULTIPART_MIXED = "multipart/mixed";
    public static final String MIME_MULTIPART_ALTERNATIVE = "multipart/alternative";
    public static final String MIME_MULTIPART_RELATED = "multipart/related";
    public static final String MIME_MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String MIME_MULTIPART_SIGNED = "multipart/signed";
    public static final String MIME_MULTIPART_ENCRYPTED = "multipart/encrypted";

    public static final String CHARSET_KEY = "charset";
    public static final String MIME_X_JAVASCRIPT = "application/x-javascript";

    public static final String IMAGE_CATEGORY = "images";
    public static final String MIME_IMAGE_GIF = "image/gif";
    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_IMAGE_PNG = "image/png";
    public static final String MIME_IMAGE_TIFF = "image/tiff";
    public static final String MIME_IMAGE_PJPEG = "image/pjpeg";
    public static final String MIME_IMAGE_SVG = "image/svg+xml";
    public static final String MIME_IMAGE_XCF = "image/x-xcf";

    public static final String MIME_TEXT_CSS = "text/css";
    public static final String MIME_TEXT_CSV = "text/csv";
    public static final String MIME_TEXT_HTML = "text/html";
    public static final String MIME_TEXT_JAVASCRIPT = "text/javascript";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_TEXT_XML = "text/xml";

    public static final String MIME_TEXT_GWT_RPC = "text/x-gwt-rpc";
    public static final String MIME_TEXT_JQUERY_TMPL = "text/x-jquery-tmpl";
    public static final String MIME_TEXT_MARKDOWN = "text/x-markdown";
    public static final String MIME_TEXT_CMD = "text/cmd";
    public static final String MIME_TEXT_VCARD = "text/vcard";

    public static final String VIDEO_CATEGORY = "video";
    public static final String MIME_VIDEO_MPEG = "video/mpeg";
    public static final String MIME_VIDEO_MSVIDEO = "video/x-msvideo";
    public static final String MIME_VIDEO_QUICKTIME = "video/quicktime";
    public static final String MIME_VIDEO_MP4 = "video/mp4";
    public static final String MIME_VIDEO_OGG = "video/ogg";
    public static final String MIME_VIDEO_WEBM = "video/webm";
    public static final String MIME_VIDEO_MATROSKA = "video/x-matroska";
    public static final String MIME_VIDEO_WMV = "video/x-ms-wmv";
    public static final String MIME_VIDEO_FLV = "video/x-flv";

    public static final String EXT_AVI = "avi";
    public static final String EXT_BIN = "bin";
    public static final String EXT_CSS = "css";
    public static final String EXT_CSV = "csv";
    public static final String EXT_GIF = "gif";
    public static final String EXT_HTML = "html";
    public static final String EXT_JPEG = "jpeg";
    public static final String EXT_JS = "js";
    public static final String EXT_MIDI = "midi";
    public static final String EXT_MOV = "mov";
    public static final String EXT_MPEG = "mpeg";
    public static final String EXT_PDF = "pdf";
    public static final String EXT_PNG = "png";
    public static final String EXT_PS = "ps";
    public static final String EXT_RTF = "rtf";
    public static final String EXT_TXT = "txt";
    public static final String EXT_TIFF = "tiff";
    public static final String EXT_WAV = "wav";
    public static final String EXT_XML = "xml";

    /*
    * For detectContentType
    */

    private static final int ZERO = 0;

    private static final int PRINTABLE_MIN = ' ';
    private static final int FORM_FEED = '\f';
    private static final int ESCAPE_CHAR = 27;
    private static final int ASCII_DEL = 127;
    private static final int TAB_CHAR = '\t';
    private static final int LINE_FEED = '\n';
    private static final int CARRIAGE_RETURN = '\r';
    /**
     * Both thresholds are compared with ratios already rounded to tenths by roundRatio.
     */
    private static final double TEXT_RATIO_THRESHOLD = 0.9;
    private static final double CONTROL_RATIO_THRESHOLD = 0.02;

    /* Thrown from the parser callbacks to stop parsing as soon as the content is recognized. */
    private static final StopParsingException STOP_PARSING = new StopParsingException();

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Enumeration for Start, End or General match.
     */
    private enum Operation {ENDS_WITH, STARTS_WITH, MATCHES}

    public static final MimetypesFileTypeMap MIME_TYPE_MAP;

    static {
        // Casts the shared default map, so class loading fails if a FileTypeMap of another kind
        // was installed as the default. The types added below are seen by every caller of
        // getDefaultFileTypeMap, not only by this class.
        MimetypesFileTypeMap defaultFileTypeMap = (MimetypesFileTypeMap) FileTypeMap.getDefaultFileTypeMap();
        // Each entry is a MIME type followed by its extensions, separated by spaces.
        defaultFileTypeMap.addMimeTypes("text/xml xml xsd xsl wsdl");
        defaultFileTypeMap.addMimeTypes("application/zip zip");
        defaultFileTypeMap.addMimeTypes("image/png png");
        MIME_TYPE_MAP = defaultFileTypeMap;
    }

    public static final int SNIFF_LIMIT = 10;
    public static final String CHARSET_UTF8_SUFFIX = "; charset=utf-8";

    private static final Map<String, String> EXTENSION_BY_TYPE;

    static {
        // Keys are lowercase, and extensionFor lowercases its lookup to match. A key with capitals
        // would never be found.
        EXTENSION_BY_TYPE = new HashMap<String, String>();
        EXTENSION_BY_TYPE.put(MIME_OCTET_STREAM, EXT_BIN);
        EXTENSION_BY_TYPE.put(MIME_PDF, EXT_PDF);
        EXTENSION_BY_TYPE.put(MIME_POSTSCRIPT, EXT_PS);
        EXTENSION_BY_TYPE.put(MIME_RTF, EXT_RTF);
        EXTENSION_BY_TYPE.put(MIME_AUDIO_MIDI, EXT_MIDI);
        EXTENSION_BY_TYPE.put(MIME_AUDIO_WAV, EXT_WAV);
        EXTENSION_BY_TYPE.put(MIME_IMAGE_GIF, EXT_GIF);
        EXTENSION_BY_TYPE.put(MIME_IMAGE_JPEG, EXT_JPEG);
        EXTENSION_BY_TYPE.put(MIME_IMAGE_PNG, EXT_PNG);
        EXTENSION_BY_TYPE.put(MIME_IMAGE_TIFF, EXT_TIFF);
        EXTENSION_BY_TYPE.put(MIME_TEXT_CSS, EXT_CSS);
        EXTENSION_BY_TYPE.put(MIME_TEXT_CSV, EXT_CSV);
        EXTENSION_BY_TYPE.put(MIME_TEXT_HTML, EXT_HTML);
        EXTENSION_BY_TYPE.put(MIME_TEXT_JAVASCRIPT, EXT_JS);
        EXTENSION_BY_TYPE.put(MIME_TEXT_PLAIN, EXT_TXT);
        EXTENSION_BY_TYPE.put(MIME_TEXT_XML, EXT_XML);
        EXTENSION_BY_TYPE.put(MIME_VIDEO_MPEG, EXT_MPEG);
        EXTENSION_BY_TYPE.put(MIME_VIDEO_MSVIDEO, EXT_AVI);
        EXTENSION_BY_TYPE.put(MIME_VIDEO_QUICKTIME, EXT_MOV);
    }

    /**
     * Caps what detectContentType reads through its wrapper, so every mark taken with this limit
     * stays valid until the reset.
     */
    private static final int MARK_LIMIT = (int) BinaryDataUnit.KILOBYTES.toBytes(1L);
    /**
     * Must stay at most 16, the fixed size of headerBytes in detectContentType. readHeaderBytes
     * always reads 16 bytes under a mark of this length.
     */
    private static final int MAGIC_LENGTH = 16;

    private ContentTypeUtils() {
        // utility class
    }

    /**
     * Method to check the content type for a multipart relatad data
     *
     * @param contentType content type
     * @return true if the content-type is a multipart/related content-type, false otherwise
     */
    public static boolean isMultipartRelated(final String contentType) {
        // All four must hold: a multipart primary type, a related subtype, a type parameter equal
        // to application/xop+xml, and a start-info parameter ending in /xml or +xml. For example,
        // multipart/related; type="application/xop+xml"; start-info="text/xml" is true.
        // Unparseable input gives false.
        boolean ret = false;
        if (!StringUtils.isEmpty((CharSequence) contentType)) {
            try {
                final ContentType ct = new ContentType(contentType);
                final String primaryType = ct.getPrimaryType().toLowerCase();
                final String subType = ct.getSubType().toLowerCase();
                final String xopType = ct.getParameter("type");
                final String startInfoType = ct.getParameter("start-info");

                ret = "multipart".equals(primaryType) && "related".equals(subType) && isXopType(xopType) && isXmlType(startInfoType);

            } catch (ParseException e) {
                // this is intentional
            }
        }

        return ret;
    }

    /**
     * Primary type and subtype are compared ignoring case. Parameters such as boundary are not
     * checked. Unparseable input returns false.
     */
    public static boolean isMultipartFormData(String contentType) {
        if (!StringUtils.isEmpty((CharSequence) contentType)) {
            try {
                ContentType contentTypeInst = new ContentType(contentType);
                return "multipart".equalsIgnoreCase(contentTypeInst.getPrimaryType()) && "form-data".equalsIgnoreCase(contentTypeInst.getSubType());
            } catch (ParseException e) {
                // intentional
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Method to check the content type for an xml
     *
     * @param contentType content type
     * @return true if the content-type is an xml content-type, false otherwise
     */
    public static boolean isXmlType(final String contentType) {
        // Matching runs on the part before the first ';', lowercased, so "Text/XML; charset=utf-8"
        // and "application/soap+xml" both match.
        return matchesAny(contentType, new String[]{"/xml", "+xml"}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType content type
     * @return true is the content is a text content-type, false otherwise
     */
    public static boolean isTextType(final String contentType) {
        return matchesAny(contentType, new String[]{"text/"}, Operation.STARTS_WITH);
    }

    /**
     * @param contentType content type
     * @return true is the content-type is a plain text type, false otherwise
     */
    public static boolean isPlainText(final String contentType) {
        // This is a prefix test, so any base type that starts with text/plain matches.
        return matchesAny(contentType, new String[]{MIME_TEXT_PLAIN}, Operation.STARTS_WITH);
    }

    /**
     * @param contentType content type to be checked
     * @return true if the content type is zip, flase otherwise
     */
    public static final boolean isZipType(final String contentType) {
        return matchesAny(contentType, new String[]{"/zip", "/x-zip-compressed"}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType content type to be checked
     * @return true if the content type is an archive (zip, gzip, tar, 7z, rar, bzip2), false otherwise
     */
    public static final boolean isArchiveType(final String contentType) {
        return isZipType(contentType) || matchesAny(contentType, new String[]{"/gzip", "/x-gzip", "/x-tar",
            "/x-7z-compressed", "/x-rar-compressed", "/vnd.rar", "/x-bzip2", "/java-archive"}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType content type to be checked
     * @return true if the content type is an image, audio or video, false otherwise
     */
    public static final boolean isMediaType(final String contentType) {
        return isImageType(contentType) || isAudioType(contentType) || isVideoType(contentType);
    }

    /**
     * @param contentType content type
     * @return the subtype of the base type, e.g. "png" for "image/png" and "soap" for
     *         "application/soap+xml; charset=utf-8"; the base type when it has no subtype
     */
    public static String getShortName(final String contentType) {
        String base = getBaseType(contentType);
        int slash = base.indexOf('/');
        String sub = slash < 0 ? base : base.substring(slash + 1);
        int plus = sub.indexOf('+');
        return plus < 0 ? sub : sub.substring(0, plus);
    }

    /**
     * @param contentType content type to be checked
     * @return true if the content type is a video, flase otherwise
     */
    public static final boolean isVideoType(final String contentType) {
        return matchesAny(contentType, new String[]{"video/"}, Operation.STARTS_WITH);
    }

    /**
     * @param contentType content type to be checked
     * @return true if the content type is an audio, flase otherwise
     */
    public static final boolean isAudioType(final String contentType) {
        return matchesAny(contentType, new String[]{"audio/"}, Operation.STARTS_WITH);
    }

    /**
     * @param contentType content type to be checked
     * @return true if the content type is an image, flase otherwise
     */
    public static final boolean isImageType(final String contentType) {
        return matchesAny(contentType, new String[]{"image/"}, Operation.STARTS_WITH);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is a GIF image, false otherwise
     */
    public static final boolean isGifType(final String contentType) {
        return matchesAny(contentType, new String[]{"/gif"}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is a PNG image, false otherwise
     */
    public static final boolean isPngType(final String contentType) {
        return matchesAny(contentType, new String[]{"/png"}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is a HTML document, false otherwise
     */
    public static final boolean isHtmlType(final String contentType) {
        return matchesAny(contentType, new String[]{"/html"}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is a CSS, false otherwise
     */
    public static boolean isCssType(final String contentType) {
        return matchesAny(contentType, new String[]{MIME_TEXT_CSS}, Operation.ENDS_WITH);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is a javascript type, false otherwise
     */
    public static boolean isJavascriptType(final String contentType) {
        // The lowercased base type must equal one of the three listed types exactly.
        return matchesAny(contentType, new String[]{MIME_JAVASCRIPT, MIME_TEXT_JAVASCRIPT, MIME_X_JAVASCRIPT}, Operation.MATCHES);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is a JSON type, false otherwise
     */
    public static boolean isJsonType(final String contentType) {
        return matchesAny(contentType, new String[]{MIME_JSON}, Operation.MATCHES);
    }

    /**
     * @param contentType contentType to be checked
     * @return true if the content type is application/xop+xml, false otherwise
     */
    private static boolean isXopType(final String contentType) {
        return matchesAny(contentType, new String[]{MIME_XOP_XML}, Operation.MATCHES);
    }

    /**
     * Utility method to check if the content type matches against the passed list.
     * The match may be start of the content-type, the end of the content-type or a total match
     * depending on the operation specified.
     *
     * @param contentType content type to be matched
     * @param matchAgainst array of string to match aganist
     * @param operation Enumeration of the match type
     * @return true if the content-type matches, false otherwise
     */
    private static final boolean matchesAny(final String contentType, final String[] matchAgainst, final Operation operation) {
        // Every entry of matchAgainst must be lowercase, because only the input is lowercased.
        // Nothing is trimmed, so whitespace before ';' stays in the compared text. The loop does
        // not stop at the first hit; the result is true if any entry matched.
        boolean result = false;

        if (!StringUtils.isEmpty((CharSequence) contentType)) {
            // For a non-empty string, split returns at least one element. For example, "text/html;
            // charset=utf-8" gives "text/html".
            final String baseType = contentType.split(";")[0];

            if (null != baseType) {
                final String innerString = baseType.toLowerCase();
                for (final String s : matchAgainst) {
                    switch (operation) {
                        case ENDS_WITH:
                            if (innerString.endsWith(s)) {
                                result = true;
                            }
                            break;
                        case STARTS_WITH:
                            if (innerString.startsWith(s)) {
                                result = true;
                            }
                            break;
                        case MATCHES:
                            if (innerString.equals(s)) {
                                result = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param contentType content type
     * @return the file extension for the content type, "bin" if none is known
     */
    public static final String extensionFor(final String contentType) {
        // The order matters: the explicit table first, then binary types, then XML, then
        // everything else as text. "text/html; charset=utf-8" gives html and
        // "application/x-zip-compressed" gives zip. "image/svg+xml" gives bin, because image types
        // count as binary before the XML test. "application/rss+xml" gives xml. An unparseable
        // value that is not XML-like gives txt, and empty input gives bin.
        String result = EXT_BIN;

        if (!StringUtils.isEmpty((CharSequence) contentType)) {
            String typeOnly = contentType.split(";")[0];
            if (null != typeOnly) {
                typeOnly = typeOnly.toLowerCase();
            }

            if (EXTENSION_BY_TYPE.containsKey(typeOnly)) {
                result = EXTENSION_BY_TYPE.get(typeOnly);

            } else if (isBinaryType(typeOnly)) {
                // .bin is the worst default option but it is the only one guaranteed to be right
                if (ContentTypeUtils.isZipType(typeOnly)) {
                    result = "zip";
                }

            } else if (isXmlType(typeOnly)) {
                result = EXT_XML;

            } else {
                result = EXT_TXT;
            }
        }

        return result;
    }

    /**
     * Checks if the content is indeed a binary type.
     *
     * @param contentType content type
     * @return true if the content type is binary, false otherwise or if it cannot be parsed
     */
    public static final boolean isBinaryType(final String contentType) {
        // Application subtypes are binary unless they start with xml, end in +xml, or are one of
        // the three listed text-like subtypes. Text, message and multipart are never binary; every
        // other primary type is. For example, application/pdf is true, application/xml-dtd is
        // false and image/png is true. Unparseable input returns false.
        boolean result = false;
        if (!StringUtils.isEmpty((CharSequence) contentType)) {
            try {
                final ContentType ct = new ContentType(contentType);
                final String primaryType = ct.getPrimaryType().toLowerCase();
                final String subType = ct.getSubType().toLowerCase();

                if ("application".equals(primaryType)) {
                    // special case for xml

                    if (subType.endsWith("+xml") || subType.startsWith("xml")) {
                        result = false;
                    } else if (
                            // form url-encoded is text
                            "x-www-form-urlencoded".equals(subType) ||
                                    // DIME is not treated as binary
                                    "dime".equals(subType) ||
                                    // json is a text content-type
                                    "json".equals(subType)) {
                        result = false;
                    } else {
                        result = true;
                    }
                } else if ("text".equals(primaryType) || "message".equals(primaryType)) {
                    // text and message content-types are treated as text
                    result = false;

                } else if ("multipart".equals(primaryType)) {
                    // multipart content-types are treated as text
                    result = false;

                } else {
                    // everything else (image, audio, video, unknown, etc) is binary
                    result = true;
                }
            } catch (ParseException e) {
                // an unparseable content type is not considered binary
            }
        }

        return result;
    }


    /**
     * This method assumes that the stream is mark/resetable. If it is not, this method exits with a null.
     */
    public static final String detectContentType(final InputStream in) {
        // Detection runs in this order: magic-number sniffing, an XML parse, a JSON parse, then
        // the printable-byte check. Each step resets to the same mark, so the next step starts
        // from the first byte and the caller's position is kept. Without mark support nothing is
        // read. The result is null then, on IOException, and when no step recognizes the data.
        try {
            if (in.markSupported()) {
                // Reads are capped at MARK_LIMIT, so the parsers below cannot read past the mark
                // limit and invalidate the reset.
                final LimitedInputStream input = new LimitedInputStream(in, MARK_LIMIT);
                // The caller keeps ownership of in.
                input.setCloseUnderlying(false);
                input.mark(MARK_LIMIT);
                try {
                    // first try the magic-number signature
                    final String ct = sniffContentType(input);
                    if (ct != null) {
                        return ct;
                    }

                    // sniffing result is null, go on with the detection process
                } finally {
                    // The reset also runs when sniffing returns a type, so a caller reading
                    // afterwards starts at the beginning.
                    input.reset();
                }


                try {
                    input.mark(MARK_LIMIT);

                    // stop at the first element: the content is XML
                    final DefaultHandler handler = new DefaultHandler() {
                        @Override
                        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
                            // Any start element is enough to call the content XML; the rest is
                            // never parsed.
                            throw STOP_PARSING;
                        }
                    };

                    // Any other exception from the parser falls into the generic catch and means
                    // the content is not XML.
                    XmlParserPool.parseStream(input, handler, true);

                } catch (StopParsingException spe) {
                    return ContentTypeUtils.MIME_TEXT_XML;

                } catch (Exception e) {
                    // Don't care. Thrown by the parser, means it is not XML
                } finally {
                    input.reset();
                }

                // The tokener is built before the mark, but it reads nothing until the JSONObject
                // constructor runs, so the reset still returns to the start. The reader may buffer
                // ahead of what the tokener consumes, and the reset undoes that as well. Decoding
                // uses the platform default charset.
                final JSONTokener jsonTokener = new JSONTokener(new InputStreamReader(input));
                try {
                    input.mark(MARK_LIMIT);

                    // Storing the first key aborts parsing through put or putOnce. Content is
                    // therefore JSON once it opens an object and yields one complete key-value
                    // pair. An empty object stores nothing, so it is not reported as JSON. A
                    // top-level array fails with a plain JSONException.
                    new JSONObject(jsonTokener) {
                        @Override
                        public JSONObject putOnce(final String key, final Object value) throws JSONException {
                            throw new JSONException(STOP_PARSING);
                        }

                        @Override
                        public JSONObject put(final String key, final Object value) throws JSONException {
                            throw new JSONException(STOP_PARSING);
                        }


                    };

                } catch (JSONException jse) {
                    // Only the cause marks the deliberate stop. Any other JSONException is a
                    // syntax error and means the content is not JSON.
                    if (jse.getCause() instanceof StopParsingException) {
                        return ContentTypeUtils.MIME_JSON;
                    }

                } catch (Exception e) {
                    // ignore the exception - if we're here, then the object was not valid JSON
                } finally {
                    input.reset();
                }

                // as a last resort, try to guess text/plain
                final byte[] headerBytes = new byte[MAGIC_LENGTH];
                // Up to MAGIC_LENGTH bytes are read, with a check after every read, so a prefix
                // that already looks like text returns early. End of stream before any byte leaves
                // the result null.
                int remaining = MAGIC_LENGTH;
                input.mark(MAGIC_LENGTH);
                int totalRead = 0;
                try {
                    while (true) {
                        final int read = input.read(headerBytes, totalRead, remaining);
                        if (read == -1) {
                            break;
                        }

                        remaining -= read;
                        totalRead += read;

                        // The check covers every byte read so far, not just the latest chunk.
                        if (looksLikeText(headerBytes, totalRead)) {
                            return ContentTypeUtils.MIME_TEXT_PLAIN;
                        }

                        if (remaining <= 0 || read > remaining) {
                            break;
                        }
                    }
                } finally {
                    input.reset();
                }
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    // really basic check to see if the data seems to be text (based on control chars)
    private static boolean looksLikeText(final byte[] headerBytes, final int totalRead) {
        // Bytes are signed, so values from 128 to 255 are negative and count as neither control
        // nor display; they only lower the text ratio. DEL counts as display.
        int controlCharCount = 0;
        int displayCharCount = 0;
        int crtlAndSpcCount = 0;
        double readCount = 0;
        boolean isText = false;

        for (int i = 0; i < totalRead; i++) {
            final byte b = headerBytes[i];

            if (b >= ZERO && b < PRINTABLE_MIN) {
                // the first bytes are control chars
                ++controlCharCount;

                // these are generally whitespace chars and are ok
                if (
                        b == TAB_CHAR ||
                                b == LINE_FEED ||
                                b == CARRIAGE_RETURN ||
                                b == FORM_FEED ||
                                b == ESCAPE_CHAR) {
                    // These five count as control bytes but are subtracted again in the strict
                    // ratio.
                    ++crtlAndSpcCount;
                }
            } else if (b >= PRINTABLE_MIN) {
                // the upper bound is different between ASCII and unicode so we ignore it
                ++displayCharCount;
            }

            ++readCount;
        }

        // Both ratios are rounded to tenths before comparison. The strict test therefore passes
        // only when stray control bytes are under 5%, since a raw 0.05 already rounds to 0.1, and
        // the text test passes from about 85%. With 16 bytes: 14 printable plus 2 newlines gives
        // control 0.0 and text 1.0, so it is text. 14 printable, 1 newline and 1 NUL gives control
        // 1/16 = 0.0625, rounded to 0.1, so it is not text. 14 printable and 2 bytes above 127
        // gives text 0.875, rounded to 0.9, so it is text. With at most 16 bytes, a single stray
        // control byte always fails.
        if (readCount > 0) {
            // this is the strict control ratio
            final double controlRatio = roundRatio(controlCharCount - crtlAndSpcCount, readCount);

            // This is a looser ratio that includes control AND white space. This ratio is conditional
            // to the fact that the strict control ratio is fully satisfied.
            final double textRatio = roundRatio(displayCharCount + crtlAndSpcCount, readCount);

            isText = controlRatio < CONTROL_RATIO_THRESHOLD && textRatio >= TEXT_RATIO_THRESHOLD;
        }

        return isText;
    }


    /**
     * Math.round rounds half up, so 0.875 gives 0.9 and 0.04 gives 0.0. The only caller passes a
     * totalCount greater than zero.
     */
    private static double roundRatio(final int partialCount, final double totalCount) {
        final double calculatedRatio = partialCount / totalCount;

        // rounds to the closest tenth
        return Math.round(calculatedRatio * 10) / 10.;
    }


    /**
     * Tries the declared content type, then a type guessed from the file name, then one detected
     * from the content; the first match wins. Content detection only works when data.getStream()
     * supports mark and reset. The matcher may receive null from either guess.
     */
    public static boolean matchesContentType(final ProcessState state, final DataFunnel data, final ContentTypeMatcher contentTypeMatcher) throws DataFunnelExportException {
        if (contentTypeMatcher.matches(state.getContentType())) {
            return true;
        }

        String typeFromName = "";

        final String currentName = state.getOutputTarget();
        if (!StringUtils.isEmpty((CharSequence) currentName)) {
            // Returns null when the name gives no known type.
            typeFromName = URLConnection.guessContentTypeFromName(currentName);
        }

        if (!StringUtils.isEmpty((CharSequence) typeFromName) && LOGGER.isFineEnabled()) {
            LOGGER.fine("MATCH_CONTENT_TYPE_DETECTED", new Object[]{typeFromName, NAME_KEY, data.getName()});
        }

        if (contentTypeMatcher.matches(typeFromName)) {
            return true;
        }

        final String typeFromContent = ContentTypeUtils.detectContentType(data.getStream());
        if (!StringUtils.isEmpty((CharSequence) typeFromContent) && LOGGER.isFineEnabled()) {
            LOGGER.fine("MATCH_CONTENT_TYPE_DETECTED", new Object[]{typeFromContent, CONTENT_KEY, data.getName()});
        }

        if (contentTypeMatcher.matches(typeFromContent)) {
            return true;
        }

        return false;
    }


    /**
     * Sniffs the content type of an input stream. The input stream shold support mark/reset, if it does not support this,
     * this method will return null.
     *
     * @param in input stream
     * @return content type best guess, or null
     * @throws IOException if reading from this input stream throws the IOException
     */
    public static String sniffContentType(final InputStream in) throws IOException {
        // Without mark support nothing is read, since the header bytes could not be pushed back.
        if (!in.markSupported()) {
            return null;
        }

        // Holds 16 values from 0 to 255, or -1 past the end of the stream. -1 never equals a
        // compared value, so a short stream simply fails the longer signatures. The values are
        // unsigned, which is why comparisons use numbers like 255 rather than -1.
        final int[] header = readHeaderBytes(in);

        // Tests run top to bottom and the first match returns. A more specific signature must come
        // before any broader one that shares its first bytes.
        if (isZipMagic(header)) {
            return ContentTypeUtils.MIME_ZIP;
        } else if (header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F') {
            // PDF
            return ContentTypeUtils.MIME_PDF;
        } else if (header[0] == '<') {
            // A '<' start that is neither an HTML tag nor "<?xml " falls through. Only the "<!"
            // test below can still match it; otherwise the result is null.
            if (isHtmlMagic(header)) {
                return ContentTypeUtils.MIME_TEXT_HTML;
            } else if (header[1] == '?' && header[2] == 'x' && header[3] == 'm' && header[4] == 'l' && header[5] == ' ') {
                return ContentTypeUtils.MIME_XML_APP;
            }
        }

        // Checks for "html" in either case at offsets 10 to 13, where it sits in "<!DOCTYPE html".
        // Any other "<!" start, such as a comment or another doctype, is reported as XML.
        if (header[0] == '<' && header[1] == '!') {
            if (
                    (header[10] == 'h' || header[10] == 'H') &&
                            (header[11] == 't' || header[11] == 'T') &&
                            (header[12] == 'm' || header[12] == 'M') &&
                            (header[13] == 'l' || header[13] == 'L')
                    ) {
                return ContentTypeUtils.MIME_TEXT_HTML;
            } else {
                return ContentTypeUtils.MIME_XML_APP;
            }

        } else if (header[0] == 239 && header[1] == 187 && header[2] == 191 && header[3] == '<' && header[4] == '?' && header[5] == 'x') {
            return ContentTypeUtils.MIME_XML_APP;
        } else if (header[0] == 254 && header[1] == 255 && header[2] == 0 && header[3] == '<' && header[4] == 0 && header[5] == '?'
                && header[6] == 0 && header[7] == 'x') {
            return ContentTypeUtils.MIME_XML_APP;
        } else if (header[0] == 255 && header[1] == 254 && header[2] == '<' && header[3] == 0 && header[4] == '?' && header[5] == 0
                && header[6] == 'x' && header[7] == 0) {
            return ContentTypeUtils.MIME_XML_APP;
        } else if (header[0] == 0 && header[1] == 0 && header[2] == 254 && header[3] == 255 && header[4] == 0 && header[5] == 0
                && header[6] == 0 && header[7] == '<' && header[8] == 0 && header[9] == 0 && header[10] == 0 && header[11] == '?'
                && header[12] == 0 && header[13] == 0 && header[14] == 0 && header[15] == 'x') {
            return ContentTypeUtils.MIME_XML_APP;
        } else if (header[0] == 255 && header[1] == 254 && header[2] == 0 && header[3] == 0 && header[4] == '<' && header[5] == 0
                && header[6] == 0 && header[7] == 0 && header[8] == '?' && header[9] == 0 && header[10] == 0 && header[11] == 0
                && header[12] == 'x' && header[13] == 0 && header[14] == 0 && header[15] == 0) {
            return ContentTypeUtils.MIME_XML_APP;
        } else if (header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8') {
            // GIF
            return ContentTypeUtils.MIME_IMAGE_GIF;
        } else if (header[0] == '#' && header[1] == 'd' && header[2] == 'e' && header[3] == 'f') {
            // xbm
            return "image/x-bitmap";
        } else if (header[0] == '!' && header[1] == ' ' && header[2] == 'X' && header[3] == 'P' && header[4] == 'M' && header[5] == '2') {
            // XPM
            return "image/x-pixmap";
        } else if (header[0] == 137 && header[1] == 80 && header[2] == 78 && header[3] == 71 && header[4] == 13 && header[5] == 10
                && header[6] == 26 && header[7] == 10) {
            // PNG
            return ContentTypeUtils.MIME_IMAGE_PNG;
        } else if (header[0] == 255 && header[1] == 216 && header[2] == 255) {
            // Only the three listed values of the fourth byte are recognized. Any other value, or
            // a 225 without the following five bytes, ends the chain and returns null.
            if (header[3] == 224) {
                return ContentTypeUtils.MIME_IMAGE_JPEG;
            } else if (header[3] == 225) {
                if (header[6] == 'E' && header[7] == 'x' && header[8] == 'i' && header[9] == 'f' && header[10] == 0) {
                    return ContentTypeUtils.MIME_IMAGE_JPEG;
                }
            } else if (header[3] == 238) {
                return "image/jpg";
            }
        } else if (header[0] == '.' && header[1] == 's' && header[2] == 'n' && header[3] == 'd') {
            return ContentTypeUtils.MIME_AUDIO_BASIC;
        } else if (header[0] == 'd' && header[1] == 'n' && header[2] == 's' && header[3] == '.') {
            return ContentTypeUtils.MIME_AUDIO_BASIC;
        } else if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
            // wav
            return ContentTypeUtils.MIME_AUDIO_WAV;
        }

        // unknown signature
        return null;

    }

    /**
     * @param header header bytes
     * @return true if the header bytes start with an html, head or body tag, false otherwise
     */
    private static boolean isHtmlMagic(final int[] header) {
        // Tag names must be all lowercase or all uppercase: "<html", "<head", "<body" or their
        // capitalized forms. Mixed case such as "<Html" does not match.
        return
                (header[1] == 'h' && (
                        (header[2] == 't' && header[3] == 'm' && header[4] == 'l') ||
                                (header[2] == 'e' && header[3] == 'a' && header[4] == 'd')
                )) ||
                        (header[1] == 'b' && header[2] == 'o' && header[3] == 'd' && header[4] == 'y') ||
                        (header[1] == 'H' && (
                                (header[2] == 'T' && header[3] == 'M' && header[4] == 'L') ||
                                        (header[2] == 'E' && header[3] == 'A' && header[4] == 'D')
                        )) ||
                        (header[1] == 'B' && header[2] == 'O' && header[3] == 'D' && header[4] == 'Y');
    }

    /**
     * @param header header bytes
     * @return true is the header bytes represent a zip file, false otherwise
     */
    private static boolean isZipMagic(final int[] header) {
        // "PK" followed by one of three two-byte pairs.
        return header[0] == 'P' && header[1] == 'K' && (
                (header[2] == 3 && header[3] == 4) ||
                        (header[2] == 5 && header[3] == 6) ||
                        (header[2] == 7 && header[3] == 8)
        );
    }

    /**
     * @param in input stream
     * @return header bytes as an int[16]
     * @throws IOException if an io error happens
     */
    public static int[] readHeaderBytes(final InputStream in) throws IOException {
        // Reads exactly 16 bytes one at a time under a mark of MAGIC_LENGTH, then resets, so the
        // stream position is unchanged on return. The stream must support mark, which
        // sniffContentType checks before calling.
        final int[] header = new int[MAGIC_LENGTH];
        in.mark(MAGIC_LENGTH);
        header[0] = in.read();
        header[1] = in.read();
        header[2] = in.read();
        header[3] = in.read();
        header[4] = in.read();
        header[5] = in.read();
        header[6] = in.read();
        header[7] = in.read();
        header[8] = in.read();
        header[9] = in.read();
        header[10] = in.read();
        header[11] = in.read();
        header[12] = in.read();
        header[13] = in.read();
        header[14] = in.read();
        header[15] = in.read();
        in.reset();
        return header;
    }


    /**
     * Returns the base type from the passed content type. For example:
     * <p/>
     * application/xml; charset=UTF-8 -> application/xml
     * <p/>
     * If the contentType is blank the result will be "binary". If the contentType is unparseable
     * the result will be the content type
     *
     * @param contentType the content type
     * @return the base type
     */
    public static String getBaseType(final String contentType) {
        String baseType;
        // Blank input gives "binary", which is not a MIME type.
        if (StringUtils.isBlank(contentType)) {
            baseType = "binary";
        } else {
            try {
                ContentType ct = new ContentType(contentType);
                // Parameters are dropped, e.g. "application/xml; charset=UTF-8" gives
                // "application/xml".
                baseType = ct.getBaseType();
            } catch (ParseException e) {
                LogUtils.currentSink().warning("PXENG_FAILED_TO_PARSE_CONTENT_TYPE", contentType, e);
                // Unparseable input is returned unchanged, parameters included, after a warning is
                // logged.
                baseType = contentType;
            }
        }
        return baseType;
    }
}
