/*
 * Checks X.509 certificate chains embedded in an XML message. execute parses the document once, on
 * the first non-null XPath, selects nodes for each expression and passes every element node to
 * validateX509. An expression that matches no element fails the task. Each chain is verified
 * against the configured CA group using the embedded certificates. The Base64 SHA-1 thumbprint of
 * the chain's first certificate is stored in process state, so with several elements the last one
 * verified sets the value.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@ObjectType(displayKey = "TL_TYPE")
@TaskLink(url = ValidateX509.LINK_URL)
public class ValidateX509 extends AbstractTask
{
  public static final String LINK_URL = "/showTaskX509.do?taskListReferenceName=%s&index=%s";

  /**
   * Null entries are skipped in execute.
   */
  private List<XPath> _x509Elements = new ArrayList<>();
  private String _caGroupAlias;

  public final List<XPath> getX509Elements()
  {
    return _x509Elements;
  }

  public final void setX509Elements(final List<XPath> x509Elements)
  {
    _x509Elements = x509Elements;
  }

  @DependsOn(type = CAGroup.class)
  public String getCAGroupAlias()
  {
    return _caGroupAlias;
  }

  public void setCAGroupAlias(String caGroupAlias)
  {
    _caGroupAlias = caGroupAlias;
  }

  @Override
  public final Map<String, String> getDisplayParameterMap()
  {
    final Map<String, String> map = super.getDisplayParameterMap();

    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
    // A missing alias is shown as an empty string.
    String aliasList = _caGroupAlias == null ? "" : _caGroupAlias;
    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_X509_CAGROUP"), aliasList);

    // Empty-valued heading, followed by one group of entries per XPath prefixed "1. ", "2. " and
    // so on.
    map.put(ResourceBundleWrapper.LOGGING.getString("TASK_X509_ELEMENTS"), "");

    for (int i = 0; i < _x509Elements.size(); i++) {
      map.putAll(_x509Elements.get(i).getDisplayParameterMap(i + 1 + ". " + ResourceBundleWrapper.LOGGING.getString("TASK_X509_ELEMENT")));
    }

    return map;
  }

  @Override
  public void execute(DataFunnel dataFunnel, ProcessState processState) throws ProcessException
  {
    try {
      final List<XPath> x509Elements = getX509Elements();

      Document document = null;
      for (XPath xPath : x509Elements) {
        if (xPath != null) {
          // Parsed lazily, so when the list is empty or every entry is null the message is never
          // parsed and the task passes.
          if (document == null) {
            document = dataFunnel.parseDocument(processState);
          }

          final List<Node> nodes = XmlUtils.selectNodes(document, xPath.getXPath(), xPath.getNamespaces());

          int matchedNodeCount = 0;
          for (Node node : nodes) {
            // Only element nodes are checked and counted; attribute or text matches are ignored.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              ++matchedNodeCount;
              validateX509(processState, (Element) node);
            }
          }

          if (matchedNodeCount == 0) {
            final Object[] params = new Object[] { xPath.getXPath() };
            // The warning is logged only when the process is not aborted, but the exception is
            // thrown in both cases.
            if(!processState.isAborted()) {
              SYSTEM_LOG.warning("FSP_X509_NO_NODES", params);
            }
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_X509_NO_NODES", params));
          }
        }
      }
    } catch (ProcessException e) {
      throw e;
    } catch (Exception e) {
      throw new ProcessException(e);
    }
  }

  private void validateX509(ProcessState processState, Element node) throws ProcessException,
      com.ralreza.server.security.SecurityException
  {
    final X509Certificate[] chain = CertificateUtils.extractCertificates(node, null, false);

    final VerificationPolicy vp = new VerificationPolicy();
    vp.setCertificateSource(CertificateSource.EMBEDDED);

    // The alias is checked for each element after its certificates are extracted, so a missing
    // alias fails the task only once a node matches.
    if (StringUtils.isEmpty((CharSequence) getCAGroupAlias())) {
      throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_X509_UNCONFIGURED", getDisplayName()));
    }

    vp.setCAGroupAlias(getCAGroupAlias());

    CertificateUtils.verifyCertificateChain(chain, vp);

    // chain[0] is the first certificate returned by extractCertificates.
    processState.setAttribute("THUMBPRINT_SHA1", (Object) Base64Codec.encodeToString(CertificateUtils.getSha1Thumbprint(chain[0])));
  }

  @Override
  public String getTaskName()
  {
    return ResourceBundleWrapper.LOGGING.getString("TL_TASK_VALIDATE_X509");
  }

  @Override
  public boolean supportsStreaming()
  {
    return true;
  }

  @Override
  public ValidateX509 clone()
  {
    ValidateX509 result = (ValidateX509) super.clone();

    if (this._x509Elements != null) {
      // The list is copied, but the XPath objects are shared with the original.
      result._x509Elements = new ArrayList<>(_x509Elements);
    }

    return result;
  }
}
