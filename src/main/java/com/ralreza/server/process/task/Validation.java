/*
 * Holds the configuration of an XML validation task, such as root, namespace, schema or DTD bytes,
 * flags, XPath and Schema arrays, and a list of ValidationElement. execute checks that the
 * VALIDATION feature is licensed, then passes the funnel, the state and this object to
 * ValidationProcessor.runValidation, which does the actual checking. The array setters ignore
 * null, so both arrays stay non-null unless set otherwise. setValidationElements copies its list,
 * while getValidationElements returns the live list.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ValidationProcessor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/validation.png")
@TaskLink(url = Validation.LINK_URL)
public class Validation extends AbstractTask
{
  /**
   * Shared empty defaults, so getXPaths and getSchemas return an empty array and not null.
   */
  private static final XPath[] EMPTY_XPATH_ARRAY = new XPath[0];
  private static final Schema[] EMPTY_SCHEMA_ARRAY = new Schema[0];

  public static final String LINK_URL = "/showTaskValidate.do?taskListReferenceName=%s&index=%s";

  /**
   * Both default to an empty string, but their setters accept null.
   */
  private String _root = "";
  private String _namespace = "";
  private boolean _isDtd;
  private boolean _ignoreSignatures;
  private boolean _validateAttachments;

  private byte[] _schemaOrDtd;
  private String _schemaName;
  private String _id;

  private XPath[] _xpaths = EMPTY_XPATH_ARRAY;
  private Schema[] _schemas = EMPTY_SCHEMA_ARRAY;

  private List<ValidationElement> _validationElements = new ArrayList<>();

  public Validation()
  {
  }

  /**
   * Every value goes through its setter, so null xpaths or schemas keep the empty defaults.
   */
  public Validation(String root, String namespace, byte[] schemaOrDtd, String schemaName, boolean isDtd, String id,
                    boolean ignoreSignatures, boolean validateAttachments, XPath[] xpaths, Schema[] schemas)
  {
    this();
    setRoot(root);
    setNamespace(namespace);
    setSchemaOrDtd(schemaOrDtd);
    setSchemaName(schemaName);
    setDtd(isDtd);
    setId(id);
    setIgnoreSignatures(ignoreSignatures);
    setValidateAttachments(validateAttachments);
    setXPaths(xpaths);
    setSchemas(schemas);
  }

  public String getRoot()
  {
    return _root;
  }

  public void setRoot(String root)
  {
    _root = root;
  }

  public boolean isDtd()
  {
    return _isDtd;
  }

  public void setDtd(boolean dtd)
  {
    _isDtd = dtd;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public void setNamespace(String namespace)
  {
    _namespace = namespace;
  }

  public boolean isIgnoreSignatures()
  {
    return _ignoreSignatures;
  }

  public void setIgnoreSignatures(boolean ignoreSignatures)
  {
    _ignoreSignatures = ignoreSignatures;
  }

  public boolean isValidateAttachments()
  {
    return _validateAttachments;
  }

  public void setValidateAttachments(boolean validateAttachments)
  {
    _validateAttachments = validateAttachments;
  }

  public byte[] getSchemaOrDtd()
  {
    return _schemaOrDtd;
  }

  public void setSchemaOrDtd(byte[] schemaOrDtd)
  {
    _schemaOrDtd = schemaOrDtd;
  }

  public String getSchemaName()
  {
    return _schemaName;
  }

  public void setSchemaName(String schemaName)
  {
    _schemaName = schemaName;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public XPath[] getXPaths()
  {
    return _xpaths;
  }

  public void setXPaths(XPath[] xpaths)
  {
    // A null argument leaves the current array unchanged, so null cannot be used to clear it.
    if (xpaths != null) {
      _xpaths = xpaths;
    }
  }

  /**
   * Returns the live list, so changes made by the caller change this task.
   */
  public final List<ValidationElement> getValidationElements()
  {
    return _validationElements;
  }

  public final void setValidationElements(List<ValidationElement> validationElements)
  {
    // The argument must be non-null; it is copied, so later changes to the caller's list have no
    // effect here.
    _validationElements = new ArrayList<>(validationElements);
  }

  public final void addValidationElement(ValidationElement element)
  {
    // Elements are kept in insertion order, which sets their display numbers.
    _validationElements.add(element);
  }

  public Schema[] getSchemas()
  {
    return _schemas;
  }

  public void setSchemas(Schema[] schemas)
  {
    if (schemas != null) {
      _schemas = schemas;
    }
  }

  @Override
  public final Map<String, String> getDisplayParameterMap()
  {
    final Map<String, String> map = super.getDisplayParameterMap();

    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));

    String errorTemplateName = getErrorTemplateName();
    // A null or empty template name is shown as the value taken from the policy.
    if (StringUtils.isEmpty((CharSequence) errorTemplateName)) {
      errorTemplateName = ResourceBundleWrapper.LOGGING.getString("TASK_FROM_POLICY");
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ERROR_TEMPLATE"), errorTemplateName);

    String[] names = new String[_schemas.length];
    for (int i = 0; i < _schemas.length; i++) {
      names[i] = _schemas[i].getName();
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATION_SCHEMA"), StringUtils.join((Object[]) names));

    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATION_ATTACHMENTS"), LogUtils.yesNo(isValidateAttachments()));
    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATION_EXPRESSIONS"), "");

    // Numbered from 1, so the first element gets the prefix "1. ".
    for (int i = 0; i < _validationElements.size(); i++) {
      map.putAll(_validationElements.get(i).getDisplayParameterMap(i + 1 + ". "));
    }

    return map;
  }

  @Override
  public void execute(DataFunnel dataFunnel, ProcessState processState) throws ProcessException
  {
    // The license is checked before any content is read.
    if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.VALIDATION)) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_VALIDATION_FEATURE_NOT_LICENSED"));
        }
    try {
      ValidationProcessor.runValidation(dataFunnel, processState, this);
    }
    catch (Exception e) {
      // ProcessExceptions pass through unchanged, and any other exception is wrapped in one.
      if (e instanceof ProcessException) {
        throw (ProcessException) e;
      }

      throw new ProcessException(e);
    }
  }

  @Override
  public String getTaskName()
  {
    return ResourceBundleWrapper.LOGGING.getString("TL_TASK_VALIDATE");
  }

  @Override
  public boolean supportsStreaming()
  {
    return true;
  }

  @Override
  public Validation clone()
  {
    // The byte array, both arrays and the list are copied, but the Schema, XPath and
    // ValidationElement objects are shared.
    Validation result = (Validation) super.clone();

    if (this._schemaOrDtd != null) {
      result._schemaOrDtd = this._schemaOrDtd.clone();
    }

    if (this._xpaths != null) {
      result._xpaths = this._xpaths.clone();
    }

    if (this._schemas != null) {
      result._schemas = this._schemas.clone();
    }

    if (this._validationElements != null) {
      result._validationElements = new ArrayList<>(_validationElements);
    }

    return result;
  }
}
