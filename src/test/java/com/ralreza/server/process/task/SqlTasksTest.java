/*
 * Runs the SQL query task against a throwaway PostgreSQL cluster. start creates the cluster in a
 * temporary directory, fills a prices table and registers a database policy named shop that points
 * at it; stop shuts the server down and deletes the directory. query builds a QueryDataSource and
 * hands it to StatementRunner through QueryDataTask, which skips the licence check in execute, and
 * the item parameter is taken from the process state. Results come back as XML written over the
 * funnel's document.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL query task against a PostgreSQL server (Debian package postgresql) started for this
 * class, behind its licence check: execute checks the licence, then runs the query through
 * QueryDataTask and StatementRunner.
 */
public class SqlTasksTest {
  /**
   * Fixed port shared by the server and the shop policy; the setup needs it to be free.
   */
  private static final int PORT = 5157;
  /**
   * Temporary root holding the cluster, its log and the server's socket; data is the cluster
   * directory inside it.
   */
  private static Path dir;
  private static Path data;

  @BeforeClass
  public static void start() throws Exception {
    dir = Files.createTempDirectory("tasks-pg");
    data = dir.resolve("data");
    if ("root".equals(System.getProperty("user.name"))) {
      // the server refuses to run as root
      Files.setOwner(dir, dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
    }
    // Trust authentication lets user gw connect without a password, which the empty passwords
    // below rely on.
    postgres("initdb", "-D", data.toString(), "-U", "gw", "--auth=trust");
    // -w waits until the server accepts connections; the socket goes into the temporary directory
    // and TCP listens only on 127.0.0.1.
    postgres("pg_ctl", "-D", data.toString(), "-w", "-l", dir.resolve("log").toString(), "-o",
        "-p " + PORT + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PORT + "/postgres", "gw", "");
        Statement statement = connection.createStatement()) {
      statement.execute("create table prices(item varchar(20), price numeric)");
      // Two rows, pen at 2.5 and ink at 4, from which the expected outputs below are built.
      statement.execute("insert into prices values ('pen', 2.5), ('ink', 4)");
    }
    TaskLists.start();
    // Loaded after TaskLists.start has set the base directory.
    DatabaseManager.getInstance().advance();
    DatabasePolicy shop = new DatabasePolicy();
    shop.setReferenceName("shop");
    shop.setDisplayName("shop");
    shop.setDatabaseType(DatabaseType.POSTGRE_SQL);
    shop.setHost("127.0.0.1");
    shop.setPort(Integer.toString(PORT));
    shop.setUser("gw");
    shop.setPassword("");
    shop.setDatabaseName("postgres");
    shop.setEnabled(true);
    DatabaseManager.getInstance().addDatabasePolicy(shop);
  }

  @AfterClass
  public static void stop() throws Exception {
    // A fast shutdown disconnects sessions instead of waiting for them, after which the files can
    // be removed.
    postgres("pg_ctl", "-D", data.toString(), "-m", "fast", "stop");
    try (Stream<Path> files = Files.walk(dir)) {
      // Reverse order lists children before their parents, so each directory is already empty when
      // it is deleted.
      files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }
  }

  /**
   * Runs a PostgreSQL program by name. The binary is taken from the first version directory under
   * /usr/lib/postgresql in reverse string order, and the command is prefixed with runuser as
   * postgres when the test runs as root. Output is discarded, and the test fails unless the
   * program ends within 60 seconds with status 0; the failure reports the command line.
   */
  private static void postgres(String... command) throws Exception {
    List<String> line = new ArrayList<>();
    if ("root".equals(System.getProperty("user.name"))) {
      line.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
    }
    try (Stream<Path> versions = Files.list(Paths.get("/usr/lib/postgresql"))) {
      line.add(versions.sorted(Comparator.reverseOrder()).findFirst().get().resolve("bin").resolve(command[0]).toString());
    }
    line.addAll(Arrays.asList(command).subList(1, command.length));
    Process process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(line.toString(), 0, process.exitValue());
  }

  /**
   * Default parameter source: the state attribute item, holding ink.
   */
  private static String query(String sql) throws Exception {
    return query(sql, ValueType.ATTRIBUTE, "ink");
  }

  /**
   * The single IN parameter is a VARCHAR read from the source named item, taken as an attribute or
   * an aggregate attribute depending on itemType. The funnel starts as <order/> and holds the XML
   * output afterwards.
   */
  private static String query(String sql, ValueType itemType, String itemValue) throws Exception {
    QueryDataSource task = new QueryDataSource();
    task.setDatabasePolicy("shop");
    task.setSql(sql);
    SqlValue item = new SqlValue();
    item.setSourceType(itemType);
    item.setSourceName("item");
    item.setSqlType(SqlType.VARCHAR);
    item.setSqlParameterMode(SqlParameterMode.IN);
    task.setSqlValues(Arrays.asList(item));
    task.setOperation(QueryDataSource.Operation.XML);
    task.setOutputType(QueryDataSourceOutputType.XML);
    DataFunnel funnel = new DataFunnel("<order/>".getBytes(StandardCharsets.UTF_8), null);
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    state.setAttribute("item", itemValue);
    StatementRunner.executeWithState(new QueryDataTask(DatabaseManager.getInstance().getDatabasePolicy(task.getDatabasePolicy()), task, funnel, state), state);
    return new String(funnel.getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void queryTakesItsParameterFromAnAttributeAndAnswersInXml() throws Exception {
    // There are no OUT parameters, so OutputParameters is empty; the numeric 4 is written as 4.
    assertEquals("<QueryDataOutput><OutputParameters></OutputParameters><ResultSets><ResultSet>"
        + "<Row><item>ink</item><price>4</price></Row></ResultSet></ResultSets></QueryDataOutput>",
        query("select item, price from prices where item = ?"));
    try {
      // A missing table surfaces as the driver's SQLException, whose message names the table.
      query("select item, price from stock where item = ?");
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("stock"));
    }
  }

  @Test
  public void aggregateValueFillsAnInListAfterAnEarlierComparison() throws Exception {
    // The aggregate value pen,ink fills the in list. price = 7 matches no row, so both rows come
    // from the list, and order by item puts ink before pen.
    assertEquals("<QueryDataOutput><OutputParameters></OutputParameters><ResultSets><ResultSet>"
        + "<Row><item>ink</item></Row><Row><item>pen</item></Row></ResultSet></ResultSets></QueryDataOutput>",
        query("select item from prices where price = 7 or item in (?) order by item",
            ValueType.AGGREGATE_ATTRIBUTE, "pen,ink"));
  }
}
