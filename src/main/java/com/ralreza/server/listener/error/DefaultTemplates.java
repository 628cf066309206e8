/*
 * Builds the built-in error templates through Template.TemplateBuilder. Each one gets the default
 * error code, an empty process name, the TASK_LIST_GROUP process type and the system-default mark.
 * A template that fails validation is reported and left out, so the list can hold fewer than
 * seven.
 */
package com.ralreza.server.listener.error;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ErrorReporter;
import com.ralreza.server.process.task.ProcessType;

import java.util.ArrayList;
import java.util.List;

/**
 * The error templates the gateway installs: the default one, plain XML and JSON, the SOAP 1.1 and
 * SOAP 1.2 faults, and the fault templates of requests whose SOAP detail is missing.
 */
final class DefaultTemplates
{
    /**
     * The default format of all seven templates.
     */
    private static final String XML_FORMAT =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
        + "<error>\r\n"
        + "  <code>%errorcode%</code>\r\n"
        + "  <message>%errormsg%</message>\r\n"
        + "  <detail>%detailmsg%</detail>\r\n"
        + "  <transaction>%transaction%</transaction>\r\n"
        + "</error>";

    private static final String JSON_FORMAT =
        "{\"error\": {\"code\": \"%errorcode%\", \"message\": \"%errormsg%\", \"detail\": \"%detailmsg%\", "
        + "\"transaction\": \"%transaction%\"}}";

    /**
     * Used both as the fault detail and as the header fault detail of the SOAP fault templates.
     */
    private static final String FAULT_DETAIL_FORMAT =
        "<detail><message>%detailmsg%</message><transaction>%transaction%</transaction></detail>";

    private static final String SOAP11_CONTENT_TYPE = "text/xml; charset=\"utf-8\"";
    private static final String SOAP12_CONTENT_TYPE = "application/soap+xml; charset=\"utf-8\"";

    private DefaultTemplates()
    {
    }

    /**
     * @return new copies of the installed templates
     */
    static List<Template> load()
    {
        // A new list is built on every call, so callers may change it freely.
        List<Template> templates = new ArrayList<>();
        // Only this template uses Template.DEFAULT_CONTENT_TYPE; the others name their content
        // type explicitly.
        add(templates, Template.DEFAULT_NAME, XML_FORMAT, "", "", Template.DEFAULT_CONTENT_TYPE);
        add(templates, Template.XML_TEMPLATE, XML_FORMAT, "", "", "text/xml; charset=\"utf-8\"");
        add(templates, Template.JSON_TEMPLATE, JSON_FORMAT, "", "", "application/json; charset=\"utf-8\"");
        add(templates, Template.SOAP11_FAULT_NAME, XML_FORMAT, FAULT_DETAIL_FORMAT, FAULT_DETAIL_FORMAT,
            SOAP11_CONTENT_TYPE);
        add(templates, Template.SOAP12_FAULT_NAME, XML_FORMAT, FAULT_DETAIL_FORMAT, FAULT_DETAIL_FORMAT,
            SOAP12_CONTENT_TYPE);
        // No fault detail format, but the header fault detail is kept.
        add(templates, "Missing SOAP Fault Detail Template", XML_FORMAT, "", FAULT_DETAIL_FORMAT,
            SOAP11_CONTENT_TYPE);
        // The reverse of the previous one: fault detail kept, header fault detail empty.
        add(templates, "Missing SOAP Header Fault Detail Template", XML_FORMAT, FAULT_DETAIL_FORMAT, "",
            SOAP11_CONTENT_TYPE);
        return templates;
    }

    private static void add(List<Template> templates, String name, String format, String faultDetail,
                            String headerFaultDetail, String contentType)
    {
        try
        {
            // build() may throw ValidationException, which is caught below.
            templates.add(new Template.TemplateBuilder().withName(name).withDefaultFormat(format)
                .withSoapFaultDetailFormat(faultDetail).withSoapHeaderFaultDetailFormat(headerFaultDetail)
                .withErrorCode(Template.DEFAULT_ERROR_CODE).withContentType(contentType)
                .withProcessName("").withProcessType(ProcessType.TASK_LIST_GROUP).withSystemDefault(true)
                .build());
        }
        catch (ValidationException e)
        {
            // The failure is reported with the template's name and the loop goes on, so one bad
            // template does not stop the others.
            ErrorReporter.errorWithArg("ERRMGR_DEFAULT_TEMPLATE_FAILED", name, e);
        }
    }
}
