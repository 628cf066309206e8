/*
 * Backs the Archive task page as a Struts form bean: a whole-document flag and a database policy
 * name sit beside the XPath rows inherited from XmlChooserForm, each row here an
 * ArchiveXPathElement that also carries a data type and a comment. The page reads those rows
 * through the indexed getDataType and getComment accessors and writes them back through the
 * matching setters. Both dropdown getters build their choices afresh on every call. reset runs
 * before each request is bound and clears only the checkbox flag.
 */
package com.ralreza.web.forms;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.process.task.ArchiveElement;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form of the Archive task: the whole document flag, the database policy and one row per archive
 * element (XPath, data type, comment).
 */
public class TaskArchiveForm extends XmlChooserForm {

    private static final long serialVersionUID = 1L;

    /**
     * Sets both the choices and their order in getDataTypesDropdown, so a new ArchiveElement type
     * appears on the page only once it is added here.
     */
    private static final String[] DATA_TYPES = {ArchiveElement.STRING_TYPE, ArchiveElement.INTEGER_TYPE,
            ArchiveElement.FLOAT_TYPE, ArchiveElement.BOOLEAN_TYPE, ArchiveElement.DATE_TYPE};

    private boolean _archiveDocument;
    private String _databasePolicy;

    public boolean isArchiveDocument() {
        return _archiveDocument;
    }

    public void setArchiveDocument(boolean archiveDocument) {
        _archiveDocument = archiveDocument;
    }

    public String getDatabasePolicy() {
        return _databasePolicy;
    }

    public void setDatabasePolicy(String databasePolicy) {
        _databasePolicy = databasePolicy;
    }

    public List<Pair<String, String>> getDatabasePolicyDropdown() {
        // Asked of the DatabaseManager singleton on each call, so the list follows policies added
        // or removed after the form was created.
        return WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies());
    }

    /** The data types an element is archived as, each with the message key of its label */
    public List<Pair<String, String>> getDataTypesDropdown() {
        List<Pair<String, String>> result = new ArrayList<>();
        for (String type : DATA_TYPES) {
            // Each pair holds a value and a message key, the key being the type appended to a
            // fixed prefix: a type t yields the key taskArchive.dataType.t.
            result.add(new Pair<>(type, "taskArchive.dataType." + type));
        }
        return result;
    }

    /**
     * Indexed JavaBeans accessor for properties such as dataType[0]; the cast assumes the element
     * at i is an ArchiveXPathElement and throws ClassCastException otherwise.
     */
    public Object getDataType(int i) {
        return ((ArchiveXPathElement) getXPathElement(i)).getDataType();
    }

    /**
     * Takes Object to match the indexed getter; a value that is not a String fails the cast with
     * ClassCastException.
     */
    public void setDataType(int i, Object val) {
        ((ArchiveXPathElement) getXPathElement(i)).setDataType((String) val);
    }

    public Object getComment(int i) {
        return ((ArchiveXPathElement) getXPathElement(i)).getComment();
    }

    public void setComment(int i, Object val) {
        ((ArchiveXPathElement) getXPathElement(i)).setComment((String) val);
    }

    @Override
    protected XmlChooserForm.XPathElement createXPathElement() {
        // Overrides the parent's element factory with the subtype that holds a data type and a
        // comment, which is the type the indexed accessors cast to.
        return new ArchiveXPathElement();
    }

    /**
     * Struts does not submit unchecked checkboxes, so the flag is cleared before the request is
     * bound: a box left unchecked binds as false instead of keeping its old value.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        _archiveDocument = false;
    }

    public static class ArchiveXPathElement extends XmlChooserForm.XPathElement {

        private String _dataType;
        private String _comment;

        public ArchiveXPathElement() {
        }

        /**
         * The XPath and its namespaces go to the superclass; the data type and comment are stored
         * as given, null included.
         */
        public ArchiveXPathElement(String xpath, Map<String, String> namespaces, String dataType, String comment) {
            super(xpath, namespaces);
            _dataType = dataType;
            _comment = comment;
        }

        public String getDataType() {
            return _dataType;
        }

        public void setDataType(String dataType) {
            _dataType = dataType;
        }

        public String getComment() {
            return _comment;
        }

        public void setComment(String comment) {
            _comment = comment;
        }
    }
}
