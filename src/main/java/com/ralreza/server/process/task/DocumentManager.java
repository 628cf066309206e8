/*
 * Implements the managed-object store for documents by delegating every operation to the
 * TaskListManager singleton. Saving works as an upsert keyed by reference name.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class DocumentManager implements ManagedObjectStore<Document> {

    @Override
    public final Document get(String referenceName) {
        return TaskListManager.getInstance().getDocument(referenceName);
    }

    @Override
    public final void save(Document doc) throws ManagerException {
        TaskListManager instance = TaskListManager.getInstance();
        // An existing document with the same reference name means modify; otherwise the document
        // is added as new.
        Document check = instance.getDocument(doc.getReferenceName());
        if (check == null) {
            instance.addDocument(doc);
        } else {
            instance.modifyDocument(doc);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        TaskListManager.getInstance().removeDocument(referenceName);
    }

    @Override
    public final String[] getNames() {
        return TaskListManager.getInstance().getDocumentNames();
    }

    @Override
    public final Document[] getAll() {
        return TaskListManager.getInstance().getDocuments();
    }
}
