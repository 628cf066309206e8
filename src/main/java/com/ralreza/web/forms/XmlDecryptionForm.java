/*
 * Holds the fields of a decryption settings page: a name, whether the entry is new, the chosen key
 * pair, algorithm, key-wrap algorithm and symmetric key, and whether to show that key. It also
 * holds the option lists for the three dropdowns, which the caller supplies before the page is
 * shown.
 */
package com.ralreza.web.forms;

import com.ralreza.util.StringUtils;

import java.util.List;

import org.apache.struts.action.ActionForm;

public class XmlDecryptionForm extends ActionForm
{
  private static final long serialVersionUID = 1L;

  private boolean _newPolicy;
  private String _name;
  private String _keyPair;
  /**
   * Option lists are null until the caller sets them. Each selected value (_keyPair, _algorithm,
   * _keyWrapAlgorithm) is a plain string that is not checked against its list.
   */
  private List<String> _keyPairDropdown;
  private List<String> _algorithmDropdown;
  private String _algorithm;
  private List<String> _keyWrapAlgorithmDropdown;
  private String _keyWrapAlgorithm;
  private String _symmetricKey;

  public boolean isNewPolicy()
  {
    return _newPolicy;
  }

  public void setNewPolicy(boolean newPolicy_)
  {
    this._newPolicy = newPolicy_;
  }
  
  public String getName()
  {
    return _name;
  }

  public void setName(String name_)
  {
    this._name = StringUtils.trimToNull(name_);
  }

  public String getAlgorithm()
  {
    return _algorithm;
  }

  public void setAlgorithm(String algorithm_)
  {
    this._algorithm = algorithm_;
  }

  public String getKeyWrapAlgorithm()
  {
    return _keyWrapAlgorithm;
  }

  /**
   * The parameter is named for an encryption method, but the value lands in _keyWrapAlgorithm and
   * is read back by getKeyWrapAlgorithm.
   */
  public void setKeyWrapAlgorithm(String encryptionMethod_)
  {
    this._keyWrapAlgorithm = encryptionMethod_;
  }

  public String getKeyPair()
  {
    return _keyPair;
  }

  public String getSymmetricKey()
  {
    return _symmetricKey;
  }

  public void setSymmetricKey(String symmetricKey_)
  {
    this._symmetricKey = symmetricKey_;
  }

  public void setKeyPair(String keyPair_)
  {
    this._keyPair = keyPair_;
  }

  public List<String> getKeyPairDropdown()
  {
    return _keyPairDropdown;
  }

  public void setKeyPairDropdown(List<String> keyPairDropdown_)
  {
    this._keyPairDropdown = keyPairDropdown_;
  }

  public List<String> getAlgorithmDropdown()
  {
    return _algorithmDropdown;
  }

  public void setAlgorithmDropdown(List<String> algorithmDropdown_)
  {
    this._algorithmDropdown = algorithmDropdown_;
  }

  public List<String> getKeyWrapAlgorithmDropdown()
  {
    return _keyWrapAlgorithmDropdown;
  }

  public void setKeyWrapAlgorithmDropdown(List<String> encryptionMethodDropdown_)
  {
    this._keyWrapAlgorithmDropdown = encryptionMethodDropdown_;
  }

  /** The page's check box that shows the symmetric key in clear. */
  private boolean _showKey;

  public boolean isShowKey() {
    return _showKey;
  }

  public void setShowKey(boolean showKey) {
    _showKey = showKey;
  }
}
