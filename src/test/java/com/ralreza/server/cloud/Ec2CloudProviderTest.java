/*
 * Runs an HTTP server on a free loopback port that records each request and answers every one with
 * the same one-region DescribeRegions reply. The EC2 provider then lists regions using a policy
 * whose region is that server's URL. The recorded body and Authorization header show which call
 * was made and which access key signed it.
 */
package com.ralreza.server.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EC2 provider past the cloud feature check: the served AWS SDK's client goes to the endpoint
 * the policy's region setting names, here a local HTTP server answering as EC2 would.
 */
public class Ec2CloudProviderTest {

    /**
     * Written from the HTTP server's handler thread and read by the test thread, hence the
     * thread-safe list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer ec2;

    @BeforeClass
    public static void start() throws Exception {
        ec2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ec2.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] answer = ("<DescribeRegionsResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
                + "<requestId>1</requestId><regionInfo><item><regionName>eu-west-1</regionName>"
                + "<regionEndpoint>ec2.eu-west-1.amazonaws.com</regionEndpoint></item></regionInfo>"
                + "</DescribeRegionsResponse>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The length is the byte count of the encoded reply, as the content length requires.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        ec2.start();
    }

    @AfterClass
    public static void stop() {
        ec2.stop(0);
    }

    @Test
    public void listsRegionsFromThePolicysEndpoint() throws Exception {
        CloudPolicy policy = new CloudPolicy();
        policy.setUserName("AKIDEXAMPLE");
        policy.setPassword("secret");
        policy.setRegion("http://127.0.0.1:" + ec2.getAddress().getPort());

        List<Pair<String, String>> regions = new Ec2CloudProvider().listRegions(policy);

        assertEquals(1, regions.size());
        assertEquals("eu-west-1", regions.get(0).getFirst());
        // The reply gives the endpoint without a scheme; the provider's result carries it with
        // https.
        assertEquals("https://ec2.eu-west-1.amazonaws.com", regions.get(0).getSecond());
        assertTrue(requests.get(0), requests.get(0).startsWith("Action=DescribeRegions"));
        assertTrue(requests.get(0), requests.get(0).contains("Credential=AKIDEXAMPLE/"));
    }
}
