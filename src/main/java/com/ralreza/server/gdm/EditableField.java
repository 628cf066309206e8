/*
 * Describes one editable field of a managed policy: which class, policy and field it targets, its
 * original and override values, and the data type that decides how an override is checked.
 * Instances are built from FieldDescriptor entries, each carrying its related fields built the
 * same way. getEditableClasses gathers them into a map grouped by class name. setOverrideValue
 * trims a new value and, when it is not blank, runs the validator chosen by the data type before
 * storing it. Two instances are equal when policy name, class name, field name and absolute path
 * all match.
 */
package com.ralreza.server.gdm;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.ldap.LdapPolicy;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.crl.CRLPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Encapsulates information required to edit a field in a Managed Object.
 */
@ObjectType(displayKey = "GD_EF_TYPE")
public final class EditableField extends AbstractManagedObject {

  /**
   * Old LdapPolicy classname.
   */
  private static final String OLD_LDAP_POLICY_CLASSNAME = "com.ralreza.server.ldap.LdapPolicy";

  /**
   * Old CRL classname.
   */
  private static final String OLD_CRL_CLASSNAME = "com.ralreza.server.security.CRL";

  /**
   * The ids are fixed values that do not follow declaration order (DT_IP_NO_MGMT_LOOPBACK is 8 but
   * is declared fifth), so code must use getId rather than ordinal.
   */
  public enum DataType implements IdentifiableEnum<DataType> {
    DT_IP_HOST(1),
    DT_IP_HOST_NO_LOOPBACK(2),
    DT_IP_HOST_NO_MGMT(3),
    DT_IP_HOST_NO_MGMT_LOOPBACK(4),
    DT_IP_NO_MGMT_LOOPBACK(8),
    DT_POLICY_NAME(5),
    DT_EMAIL(6),
    DT_NONE(7),
    DT_PORT(10),
    DT_PORT_NO_WA(11),
    DT_PORT_NO_GDM(13),
    DT_PORT_NO_WA_GDM(16),
    DT_ACL(18),
    DT_PROTOCOL(19),
    DT_USE_PROXY(20);

    private final int _id;

    DataType(final int id) {
      _id = id;
    }

    /**
     * Get the enumerated type id.
     */
    @Override
    public final int getId() {
      return _id;
    }
  }

  /**
   * The minimum length for a name is 5 characters.
   */
  private static final int POLICY_NAME_MIN_LENGTH = 5;

  private String _className;

  private String _policyType;

  private String _policyName;

  private String _fieldName;

  private String _absolutePath;

  private String _displayFieldResource;

  private String _displayPolicyName;

  private String _originalValue;

  private String _overrideValue;

  private DataType _dataType;

  private String _policyDisplayName;

  /**
   * Starts as an immutable empty list in the default constructor and is replaced by a new list in
   * the descriptor constructor; clone copies it.
   */
  private List<EditableField> _relatedFields;

  /**
   * Default constructor.
   */
  public EditableField() {
    // Every string starts empty rather than null, and the getters and the equality checks compare
    // against these values.
    _className = "";
    _policyType = "";
    _policyName = "";
    _fieldName = "";
    _absolutePath = "";
    _displayFieldResource = "";
    _displayPolicyName = "";
    _originalValue = "";
    _overrideValue = "";
    _dataType = DataType.DT_NONE;
    _policyDisplayName = "";
    _relatedFields = Collections.<EditableField>emptyList();
  }

  /**
   * Constructor.
   */
  public EditableField(final FieldDescriptor fieldDescriptor) {
    // setClassName may convert a legacy class name and mark this object to be saved.
    setClassName(fieldDescriptor.getTargetClass().getName());

    // Only non-null descriptor values are copied, and this constructor does not run the default
    // constructor. Any value that is not copied stays null rather than empty.
    String policyType = fieldDescriptor.getPolicyType();
    if (policyType != null) {
      setPolicyType(policyType);
    }

    String displayPolicyName = fieldDescriptor.getDisplayPolicyName();
    if (displayPolicyName != null) {
      setDisplayPolicyName(displayPolicyName);
    }

    String fieldName = fieldDescriptor.getFieldName();
    if (fieldName != null) {
      setFieldName(fieldName);
    }

    String displayFieldResource = fieldDescriptor.getDisplayFieldResource();
    if (displayFieldResource != null) {
      setDisplayFieldResource(displayFieldResource);
    }

    DataType dataType = fieldDescriptor.getDataType();
    if (dataType != null) {
      setDataType(dataType);
    }

    // Each related descriptor is turned into an EditableField by this same constructor, so related
    // fields of related fields are built too.
    setRelatedFields(fieldDescriptor.getRelatedFields().stream()
        .map(EditableField::new)
        .peek(ef -> {
          try {
            // A blank value skips all validation, so this call cannot fail a check; the catch only
            // satisfies the checked exception. It makes the override an empty string instead of
            // null.
            ef.setOverrideValue("");
          } catch (ValidationException ignore) {
          }
        })
        .collect(Collectors.toList()));
  }

  private void setRelatedFields(final List<EditableField> relatedFields) {
    _relatedFields = relatedFields;
  }

  public List<EditableField> getRelatedFields() {
    return _relatedFields;
  }

  /**
   * Sets the name of the class.
   */
  public final void setClassName(final String className) {
    String convertedName;

    // Maps the two legacy class names to the current CRLPolicy and LdapPolicy classes; any other
    // name is kept unchanged.
    if (OLD_CRL_CLASSNAME.equals(className)) {
      convertedName = CRLPolicy.class.getName();
    } else if (OLD_LDAP_POLICY_CLASSNAME.equals(className)) {
      convertedName = LdapPolicy.class.getName();
    } else {
      convertedName = className;
    }

    // A converted name differs from the one given, which flags the object for saving.
    if (!DeepObjects.deepEquals(convertedName, className)) {
      setMarkedToBeSaved(true);
    }

    _className = convertedName;
  }

  /**
   * Gets the name of the class.
   */
  public final String getClassName() {
    return _className;
  }

  public final void setPolicyType(final String policyType) {
    _policyType = policyType;
  }

  public final String getPolicyType() {
    return _policyType;
  }

  public final void setPolicyName(final String policyName) {
    _policyName = policyName;
  }

  public final String getPolicyName() {
    return _policyName;
  }

  public final void setDisplayPolicyName(final String displayPolicyName) {
    _displayPolicyName = displayPolicyName;
  }

  public final String getDisplayPolicyName() {
    // An explicit display policy name wins, and an empty one falls back to the value set by
    // setPolicyDisplayName. For example, "" with a fallback of "Main LDAP" returns "Main LDAP".
    return "".equals(_displayPolicyName) ? _policyDisplayName : _displayPolicyName;
  }

  public final void setPolicyDisplayName(final String policyDisplayName) {
    _policyDisplayName = policyDisplayName;
  }

  public final void setFieldName(final String fieldName) {
    _fieldName = fieldName;
  }

  public final String getFieldName() {
    return _fieldName;
  }

  /**
   * Get the field name in a human-friendly form if an appropriate
   * resource is specified.
   */
  public final String getDisplayFieldName() {
    // With no resource key the raw field name is shown; otherwise the key is looked up in the
    // LOGGING bundle.
    return "".equals(_displayFieldResource)
      ? _fieldName : ResourceBundleWrapper.LOGGING.getString(_displayFieldResource);
  }

  public final void setOriginalValue(final String originalValue) {
    _originalValue = originalValue;
  }

  public final String getOriginalValue() {
    return _originalValue;
  }

  public final void setOverrideField(final String overrideValue) throws ValidationException {
    setOverrideValue(overrideValue);
  }

  protected final void setOverrideValue(final String overrideValue) throws ValidationException {
    // A null value throws NullPointerException here. The value is trimmed before validation and
    // storage, so "  8080 " is checked and stored as "8080".
    String ref = overrideValue.trim();

    // Add a validation rule here if we create a dataType that requires validation.
    if (!StringUtils.isBlank(ref)) {
      // Only non-blank values are validated. Blank input is stored as the empty string, which
      // clears the override whatever the data type.
      switch (_dataType) {
        // The four host types all share the same host-or-address check.
        case DT_IP_HOST:
        case DT_IP_HOST_NO_LOOPBACK:
        case DT_IP_HOST_NO_MGMT:
        case DT_IP_HOST_NO_MGMT_LOOPBACK:
        validateIpHost(ref);
        break;

        case DT_IP_NO_MGMT_LOOPBACK:
        validateManagementIp(ref);
        break;

        case DT_POLICY_NAME:
        validatePolicyName(ref);
        break;

        case DT_EMAIL:
        validateEmail(ref);
        break;

        case DT_NONE:
        break;

        // For example, "8080" under DT_PORT_NO_WA_GDM must pass the port-string check and must
        // match neither the web admin port nor the GDM port.
        case DT_PORT:
        validatePort(ref);
        break;

        case DT_PORT_NO_WA:
        validatePortNoWebAdmin(ref);
        break;

        case DT_PORT_NO_GDM:
        validatePortNoGdm(ref);
        break;

        case DT_PORT_NO_WA_GDM:
        validatePortNoWebAdminGdm(ref);
        break;

        case DT_ACL:
        validateAcl(ref);
        break;

        case DT_PROTOCOL:
          validateProtocol(ref);
          break;

        case DT_USE_PROXY:
          validateUseProxy(ref);
          break;

        // Reached only by a constant that has no case of its own; every current DataType constant
        // has one.
        default:
        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_UNKNOWN_DT"));
      }
    }

    // A failed validation throws before this line, so the previous override value is kept.
    _overrideValue = ref;
  }


  private void validateUseProxy(String ref) throws ValidationException {
    // The only value accepted is the exact lower-case string "false".
    if (!"false".equals(ref)) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_USE_PROXY", ref));
    }
  }

  public static void validateProtocol(String ref) throws ValidationException {
    // The value is lower-cased only for the lookup, so "HTTP" is accepted when "http" is in the
    // allowed set.
    final String protocol = ref.toLowerCase();
    if (!FSVirtualDirectoryNode.ALLOWED_PROTOCOLS.contains(protocol)) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_USE_PROXY", ref));
    }
  }

  public final String getOverrideValue() {
    return _overrideValue;
  }

  public final void setAbsolutePath(final String absolutePath) {
    _absolutePath = absolutePath;
  }

  public final String getAbsolutePath() {
    return _absolutePath;
  }

  public final void setDataType(final DataType dataType) {
    _dataType = dataType;
  }

  public final DataType getDataType() {
    return _dataType;
  }

  /**
   * Set the property key that will be used to retrieve the
   * human-friendly display name.
   * @param displayFieldResource Property key.
   */
  public void setDisplayFieldResource(final String displayFieldResource) {
    _displayFieldResource = displayFieldResource;
  }

  public static final Map<String, EditableField[]> getEditableClasses() {
    Map<String, EditableField[]> map = new LinkedHashMap<>();

    try {
      // Any exception during loading is logged, and the map is returned with whatever entries were
      // added before the failure.
      loadMap(map);
    } catch (Exception e) {
      SYSTEM_LOG.severe("GD_FAILED_TO_GET_EDITABLE_CLASSES", e);
    }

    return map;
  }

  private static final void loadMap(final Map<String, EditableField[]> map) {
    // The existing array for the class is copied into a list, the new field is appended, and a new
    // array is stored. Fields therefore build up per class in descriptor order, and LinkedHashMap
    // keeps the classes in first-seen order.
    for (FieldDescriptor editableAnnotation : FieldDescriptor.getAll()) {
      EditableField field = new EditableField(editableAnnotation);
      List<EditableField> fields = new ArrayList<>();

      String key = editableAnnotation.getTargetClass().getName();

      if (map.containsKey(key)) {
        fields.addAll(Arrays.asList(map.get(key)));
      }

      fields.add(field);

      map.put(field.getClassName(), fields.toArray(new EditableField[0]));
    }
  }


  /**
   * Validate the PolicyName in this Policy. It must have more than four
   * characters and pass the managed object name check.
   * @throws ValidationException If the name does not satisfy the above
   *   conditions
   */
  private final void validatePolicyName(final String ref) throws ValidationException {
    // The caller passes only trimmed, non-blank text, so value is not null here. "abcd" is
    // rejected on length, while "abcde" goes on to the managed object name check.
    String value = StringUtils.trimToNull(ref);

    if (value.length() < POLICY_NAME_MIN_LENGTH) {
      throw new ValidationException(
          ResourceBundleWrapper.LOGGING.getString("GD_EF_MIN_LEN"));
    }

    ManagedObjectUtil.validateDefaultName(value);
  }

  private final void validateEmail(final String email) throws ValidationException {
    if (!AddressValidator.isValidEmailAddress(email)) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_EMAIL"));
    }
  }

  private final void validateIpHost(final String hostname) throws ValidationException {
    if (!AddressValidator.isHostOrAddress(hostname)) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_IP_HOST"));
    }
  }

  private final void validateManagementIp(final String managementIp) throws ValidationException {
    if (!AddressValidator.isValidHost(managementIp)) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_IP"));
    }
  }

  private final void validatePort(final String text) throws ValidationException {
    if (!AddressValidator.isValidPortString(text)) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_PORT"));
    }
  }

  private final void validatePortNoWebAdmin(final String text) throws ValidationException {
    // The port-string check runs first, so parseInt only receives text that has passed it.
    validatePort(text);

    int port = Integer.parseInt(text);
    // Compares against the live system policy, so the result depends on the web admin port
    // configured when the value is set.
    if (port == SystemManager.getInstance().getSystemPolicy().getWebAdminPort()) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_PORT_WA"));
    }
  }

  private final void validatePortNoGdm(final String text) throws ValidationException {
    validatePort(text);

    int port = Integer.parseInt(text);
    if (port == SystemManager.getInstance().getSystemPolicy().getGdmPort()) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_EF_PORT_GDM"));
    }
  }

  private final void validatePortNoWebAdminGdm(final String text) throws ValidationException {
    // Runs the web admin check, then the GDM check; the text is parsed once for each.
    validatePortNoWebAdmin(text);
    validatePortNoGdm(text);
  }

  private final void validateAcl(final String text) throws ValidationException {
    // The field must be blank or the ACL policy must exist
    if (!StringUtils.isEmpty(text)) {
      // A non-empty name is accepted only if AccessManager returns a policy registered under it.
      if (AccessManager.getInstance().getAclPolicy(text) == null) {
        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_NO_ACL_POLICY"));
      }
    }
  }

  @Override
  protected final void validateName(final String name) {
    // No name validation for editable fields.
  }

  /**
   * Determine if this Object is equal to the provided Object.
   * @param obj the Object to which to compare this Object.
   * @return true if the objects are equal, false otherwise.
   */
  @Override
  public final boolean equals(final Object obj) {
    boolean result = false;

    if (obj instanceof EditableField) {
      EditableField other = (EditableField) obj;

      // Adds the absolute path to the oldEquals comparison, so two fields that differ only in path
      // are oldEquals but not equal.
      result = oldEquals(other) && DeepObjects.deepEquals(getAbsolutePath(), other.getAbsolutePath());
    }

    return result;
  }

  public final boolean oldEquals(final EditableField other) {
    // Compares policy, class and field names only, leaving out the absolute path.
    return DeepObjects.deepEquals(getPolicyName(), other.getPolicyName())
      && DeepObjects.deepEquals(getClassName(), other.getClassName())
      && DeepObjects.deepEquals(getFieldName(), other.getFieldName());
  }

  /**
   * Get the hash code for this object, computed from the policy name,
   * class name and absolute path.
   *
   * @return The integer hash value of this object.
   */
  @Override
  public final int hashCode() {
    // Every value hashed here is also compared by equals, so equal objects get equal hashes. The
    // field name is not hashed, so fields that differ only by field name collide.
    return DeepObjects.hashAll(getPolicyName(), getClassName(), getAbsolutePath());
  }

  @Override
  public final String toString() {
    // Builds one labelled line per property, each ending in a newline.
    StringBuilder builder = new StringBuilder();

    builder.append("          Policy Name = \t");
    builder.append(getPolicyName()).append("\n");
    builder.append("          Policy Type = \t");
    builder.append(getPolicyType()).append("\n");
    builder.append("            Classname = \t");
    builder.append(getClassName()).append("\n");
    builder.append("            FieldName = \t");
    builder.append(getFieldName()).append("\n");
    builder.append("    Display FieldName = \t");
    builder.append(getDisplayFieldName()).append("\n");
    builder.append("       Original Value = \t");
    builder.append(getOriginalValue()).append("\n");
    builder.append("       Override Value = \t");
    builder.append(getOverrideValue()).append("\n");
    builder.append("        Absolute Path = \t");
    builder.append(getAbsolutePath()).append("\n");
    builder.append("            Data Type = \t");
    builder.append(getDataType().toString()).append("\n");

    return builder.toString();
  }

  @Override
  public final Map<String, String> getDisplayParameterMap() {
    return super.getDisplayParameterMap();
  }

  /**
   * Get a reference name for this EditableField (class:policy:field).
   */
  @Override
  @XmlTransient
  public final String getReferenceName() {
    // Joins the simple class name, policy name and field name with colons; getDisplayName builds
    // the same string.
    return ClassScanner.simpleName(_className) + ":" + _policyName + ":" + _fieldName;
  }

  @Override
  @XmlTransient
  public final String getDisplayName() {
    return ClassScanner.simpleName(_className) + ":" + _policyName + ":" + _fieldName;
  }

  @Override
  public final EditableField clone() {
    // super.clone copies the fields one by one, so without the next step the clone and the
    // original would share one related-fields list.
    EditableField other = (EditableField) super.clone();

    // Copy the related fields list so the clone does not share it.
    if (_relatedFields != null) {
      // The copy is a new list of the same EditableField objects, so the elements themselves are
      // still shared.
      other._relatedFields = new ArrayList<>(_relatedFields);
    }

    return other;
  }

  /**
   * This method is used to determine if this object is in a state that
   * won't make sense to users.
   *
   * @return true if the object is not complete enough for users,
   *   false otherwise
   */
  public final boolean isIncomplete() {
    // getDisplayPolicyName counts as empty only when both the display policy name and the fallback
    // are empty.
    return StringUtils.isEmpty(getPolicyType()) || StringUtils.isEmpty(getDisplayPolicyName())
        || StringUtils.isEmpty(getDisplayFieldName());
  }

  /**
   * Builds a label of the form type(policy)->field.
   */
  public String toFieldName() {
    StringBuilder sb = new StringBuilder();

    sb.append(getPolicyType()).append("(");

    String displayPolicyName = getDisplayPolicyName();
    // With policy type "LDAP", no display name, policy "corp" and field name "host" with no
    // resource, the result is "LDAP(corp)->host".
    sb.append((StringUtils.isEmpty(displayPolicyName)) ? getPolicyName() : displayPolicyName).append(")->");

    sb.append(getDisplayFieldName());

    return sb.toString();
  }

}
