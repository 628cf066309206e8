/*
 * Helper shared by the task tests. start prepares the base directory and loads the managers once,
 * add stores tasks and a list in TaskListManager, and the run overloads narrow down to one that
 * resolves the list by name and runs it on a DataFunnel. add must follow start.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.XmlServer;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;

/**
 * Stores tasks and a task list in the task list manager and runs the list on a document the way a
 * listener's request does: resolved by name, matched, then run task by task.
 */
final class TaskLists {
  /**
   * Suffix for list names; it only grows, so each add gets a new list name within the JVM.
   */
  private static int count;
  /**
   * Set once start has loaded the managers, and read and written only inside the synchronized
   * start.
   */
  private static boolean started;

  private TaskLists() {
  }

  /**
   * Loads the document limits (IDP) and task list managers, in the server's load order, once per
   * test JVM on a fresh base directory: the managers are singletons whose stored objects stay with
   * the JVM. The base directory holds the ISO 8583 layout the build ships for the bank-line task.
   */
  static synchronized void start() throws Exception {
    if (!started) {
      Path base = Files.createTempDirectory("tasks-gw");
      Files.createDirectories(base.resolve("config"));
      // Files.copy throws if the build has not produced the layout, so start fails early.
      Files.copy(Paths.get("target/base/config/iso8583.xml"), base.resolve("config").resolve("iso8583.xml"));
      XmlServer.setBaseDirectory(base.toString());
      IdpManager.getInstance().advance();
      TaskListManager.getInstance().advance();
      started = true;
    }
  }

  /** Stores the tasks and a list holding them in order; returns the list's name. */
  static String add(AbstractTask... tasks) throws Exception {
    TaskListManager manager = TaskListManager.getInstance();
    TaskList list = manager.createTaskList("list" + (++count));
    for (AbstractTask task : tasks) {
      // Asks the manager for a unique name based on the class's simple name, so the same task
      // class, or the same task object, can be added more than once.
      String name = manager.uniqueTaskName(task.getClass().getSimpleName());
      task.setReferenceName(name);
      task.setDisplayName(name);
      task.setEnabled(true);
      manager.addTask(task);
      list.addTaskReferenceName(name);
    }
    manager.addTaskList(list);
    return list.getReferenceName();
  }

  /**
   * The state's content type is set to null.
   */
  static String run(String list, String document) throws Exception {
    return run(list, document, null);
  }

  /** Runs the list on a document that came with the given content type. */
  static String run(String list, String document, String contentType) throws Exception {
    ProcessState state = new ProcessState();
    state.setContentType(contentType);
    return new String(run(list, document.getBytes(StandardCharsets.UTF_8), state).getBytes(), StandardCharsets.UTF_8);
  }

  static DataFunnel run(String list, byte[] document, ProcessState state) throws Exception {
    return run(list, new DataFunnel(document, null), state);
  }

  static DataFunnel run(String list, DataFunnel funnel, ProcessState state) throws Exception {
    // The name is looked up as a task list in the project request context; the funnel is changed
    // in place and then returned.
    DocIdentificationManager.resolveTarget(list, ProcessType.TASK_LIST, DebugProcessContext.PROJECT_REQUEST)
        .runTarget(funnel, state, false);
    return funnel;
  }
}
