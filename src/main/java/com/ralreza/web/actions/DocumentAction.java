/*
 * Edits and displays a stored document. The mapping parameter chooses between saving (save or
 * apply), streaming the content to the browser (view) and plain display. Every request ends in
 * populate, which reloads the document named on the form and fills in its text, encoding and
 * labels. saveDocument turns the pasted text into bytes in the selected encoding and may add a
 * UTF-16 byte order mark. It then adds or modifies the document in TaskListManager and points the
 * form at the saved name, so populate shows what was just stored.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.Utf16Converter;
import com.ralreza.util.StringUtils;
import com.ralreza.util.EncodingDetector;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.DocumentForm;

import java.io.IOException;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class DocumentAction extends Action
{ 
  public ActionForward execute(
    ActionMapping        mapping,
    ActionForm           form,
    HttpServletRequest   request,
    HttpServletResponse  response) throws Exception
  {
    ActionErrors      errors  = WebUtils.getOrCreateErrors(request);
    DocumentForm      f       = (DocumentForm)form;
    String            cmd     = mapping.getParameter();

    if ("save".equals(cmd) || "apply".equals(cmd))
      saveDocument(f, errors);

    // After view streams the document, execute still goes on to populate the form and return a
    // forward.
    if ("view".equals(cmd))
      viewDocument(f, errors, response);

    populate(f);
    return WebUtils.findForward(request, mapping, errors);
  }

  private void saveDocument(DocumentForm f, ActionErrors errors)
  {
    TaskListManager     m               = TaskListManager.getInstance();
    String              oldName         = f.getName();
    Document            d               = m.getDocument(oldName);
    // An unknown name starts a new document, which is added rather than modified further down.
    d = (d == null ? new Document() : d);
    String              newName         = f.getNewName();
    
    // The display name is set only when the user changed it, and a rejection is reported against
    // the newName field.
    if (!newName.equals(oldName))
    {
      try
      {
        d.setDisplayName(newName);
      }
      catch (ValidationException e)
      {
        WebUtils.addError(errors, "newName", e);
      }
    }
    
    List<String>  labels  = WebUtils.getLabelList(f.getLabels());
    byte[]        content = null;
    String        paste   = f.getPaste();
    
    if (StringUtils.isEmpty(paste))
    {
      ActionMessage  msg  = new ActionMessage("common.error.required");
      errors.add("paste", msg);
    }
    else if (paste.length() > NamespaceManager.MAX_SIZE_BYTES)
    {
      // The division is integer division done before the Float conversion, so a limit of 1,572,864
      // bytes would be shown as 1.0.
      Object[]       args = new Object[] {Float.valueOf(NamespaceManager.MAX_SIZE_BYTES/(1024*1024))};
      ActionMessage  msg  = new ActionMessage("common.error.tooLarge", args);
      errors.add("paste", msg);
    }
    else
    {
      // Bytes are produced in the encoding chosen on the form. content stays null whenever the
      // paste was rejected, and the errors check below then keeps it from being stored.
      content = StringUtils.getBytes(paste, f.getEncoding());
    }

    try
    {
      d.setLabels(labels);
    }
    catch (ValidationException e)
    {
      WebUtils.addError(errors, "labels", e);
    }
    if (errors.isEmpty())
    {
      // UTF-16 content whose encoding cannot be detected gets a byte order mark,
      // so that the encoding can be recognized when the document is read again.
      String encoding = f.getEncoding();
      try
      {
        switch (encoding)
        {
        case "UTF-8":
          // nothing needs to be done.
          break;
        case "UTF-16BE":
          // A mark is added only when detection returns "unknownEncoding", so content whose
          // encoding is already recognizable is not marked twice.
          encoding = EncodingDetector.detect(content);
          if ("unknownEncoding".equals(encoding))
          {
            content = Utf16Converter.addBigEndianBom(content);
          }
          break;
        case "UTF-16LE":
          encoding = EncodingDetector.detect(content);
          if ("unknownEncoding".equals(encoding))
          {
            content = Utf16Converter.addLittleEndianBom(content);
          }
          break;
        default:
          break;
        }
      }
      catch (IOException e)
      {
        // A failure here is logged and the content is stored as it was encoded.
        WebUtils.log(e);
      }

      d.setDocument(content);
              
      try
      {
        // The reference name, which setDisplayName may have set, decides between add and modify.
        Document  d2 = m.getDocument(d.getReferenceName());
        
        if (d2 == null)
          m.addDocument(d);
        else
          m.modifyDocument(d);
                      
        // Points the form at the saved document so that populate reloads it under its current
        // name.
        f.setName(d.getReferenceName());
      }
      catch (ManagerException e)
      {
        WebUtils.addError(errors, e);
      }
    }
  }
  
  private void populate(DocumentForm f)
  {
    TaskListManager     m     = TaskListManager.getInstance();            
    String              name  = f.getName();
    Document            d     = m.getDocument(name);                  

    // The rename field always starts out equal to the current name, so an unchanged save does not
    // rename.
    f.setNewName(name);
    if (d != null)
    {
      f.setSystemDefault(d.isSystemDefault());
      
      byte[] content = d.getDocument();
      if (content != null)
      {
        String encoding = f.getEncoding();
        // With no encoding chosen on the form, it comes from a byte order mark, and "UTF-8" is
        // used when none is found.
        if (encoding == null)
        {
          encoding = EncodingDetector.detectFromBom(content, "UTF-8");
        }
        String paste = StringUtils.newString(content, encoding);
        
        f.setEncoding(encoding);
        f.setPaste(paste);
      }

      // A document without labels shows an empty string.
      String labels = (d.getLabels() == null ? "" : StringUtils.join(d.getLabels()));
      f.setLabels(labels);
    }
  }
  
  private void viewDocument(DocumentForm f, ActionErrors errors, HttpServletResponse response)
  {
    try
    {
      // The default body is the looked-up message text, sent as plain text when the document is
      // missing or has no content.
      byte[]        doc = WebUtils.lookupMessage("document.noSampleDocument").getBytes();            
      TaskListManager      m = TaskListManager.getInstance();            
      Document d = m.getDocument(f.getName());
      ContentType ct = null;
      if (d == null)
      {
        ct = new ContentType("text/plain");
      }
      else
      {
        byte[] content = d.getDocument();
        if (content == null || content.length == 0)
        {
          ct = new ContentType("text/plain");
        }
        else
        {
          // Non-empty content is sent as XML, with the charset parameter set to whatever the
          // encoding detector reports.
          String charset = EncodingDetector.detect(content);
          ct = new ContentType("text/xml");
          ct.setParameter("charset", charset);
          doc = content;
        }
      }
      
      WebUtils.streamToBrowser(doc, response, errors, ct.toString());
    }
    catch (Exception e)
    {
      // Any failure, including while streaming, is added to the errors that execute passes to
      // findForward.
      WebUtils.addError(errors, e);
    }
  }
}
