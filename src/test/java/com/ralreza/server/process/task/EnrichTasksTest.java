package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The enrich task asks an HTTP back end through a remote policy and merges its answer through a template. */
public class EnrichTasksTest {
  private static HttpServer backend;

  @BeforeClass
  public static void start() throws Exception {
    backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/price", exchange -> {
      byte[] body = "9.50".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    backend.start();
    TaskLists.start();
    CommunicationManager.getInstance().advance();
    HttpRemotePolicy remote = new HttpRemotePolicy();
    remote.setReferenceName("prices");
    remote.setDisplayName("prices");
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(backend.getAddress().getPort());
    remote.setEnabled(true);
    CommunicationManager.getInstance().addHttpRemotePolicy(remote);
  }

  @AfterClass
  public static void stop() {
    backend.stop(0);
  }

  private static ProtocolHeaderMapper map(ValueType sourceType, String source, ValueType targetType, String target) {
    ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
    entry.setEnabled(true);
    entry.setSourceType(sourceType);
    entry.setSourceName(source);
    entry.setTargetType(targetType);
    entry.setTargetName(target);
    ProtocolHeaderMapper mapper = new ProtocolHeaderMapper();
    mapper.setEntries(Arrays.asList(entry));
    return mapper;
  }

  private static EnrichMessage enrich(String path) {
    EnrichMessage enrich = new EnrichMessage();
    enrich.setRemotePolicyName("prices");
    enrich.setRemotePath(path);
    return enrich;
  }

  @Test
  public void backendAnswerIsMergedIntoTheMessage() throws Exception {
    EnrichMessage enrich = enrich("/price");
    enrich.setResponseProcessName(TaskLists.add(map(ValueType.DOCUMENT, "", ValueType.ATTRIBUTE, "price")));
    enrich.setResponseProcessType(ProcessType.TASK_LIST);
    String list = TaskLists.add(enrich, map(ValueType.TEMPLATE, "<order><price>{price}</price></order>", ValueType.DOCUMENT, ""));
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    String xml = new String(TaskLists.run(list, "<order/>".getBytes(StandardCharsets.UTF_8), state).getBytes(), StandardCharsets.UTF_8);
    assertEquals("<order><price>9.50</price></order>", xml);
  }

  @Test
  public void routeReplacesTheMessageOrOverridesTheRemote() throws Exception {
    Route replace = new Route();
    replace.setAction(Route.Action.REPLACE);
    replace.setRemotePolicyName("prices");
    replace.setRemotePath("/price");
    assertEquals("9.50", TaskLists.run(TaskLists.add(replace), "<order/>", "text/xml"));

    Route override = new Route();
    override.setAction(Route.Action.OVERRIDE);
    override.setRemotePolicyEnabled(true);
    override.setRemotePolicyName("prices");
    ProcessState state = new ProcessState();
    TaskLists.run(TaskLists.add(override), "<order/>".getBytes(StandardCharsets.UTF_8), state);
    assertEquals("prices", state.getRemotePolicy().getReferenceName());

    replace.setRemotePolicyName("nowhere");
    try {
      TaskLists.run(TaskLists.add(replace), "<order/>", "text/xml");
      fail();
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("nowhere"));
    }
  }

  @Test
  public void xmlContentTypeClearsTheReleasedFormFilter() throws Exception {
    RequestHandler response = CodecPool.getInstance().acquireSimpleFilter();
    ProcessState state = new ProcessState();
    state.setContentType("application/x-www-form-urlencoded");
    state.setRequestFilter(CodecPool.getInstance().createFormHandler("doc"));
    state.setResponseFilter(response);
    TaskLists.run(TaskLists.add(map(ValueType.TEMPLATE, "text/xml", ValueType.REQUEST_HEADER, "Content-Type")),
        "<order/>".getBytes(StandardCharsets.UTF_8), state);
    assertNull(state.getRequestFilter());
    assertSame(response, state.getResponseFilter());
  }
}
