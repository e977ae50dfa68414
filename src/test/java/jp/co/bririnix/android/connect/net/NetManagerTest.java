/*
 * Tests NetManager end to end through fetch, which starts one request and then polls the shared
 * status until it is OK, ERR or 15 seconds have passed. Each test starts from a fresh init and
 * start. tearDown releases and disposes the manager and then waits for its thread to end, so the
 * next setUp begins clean. The cases are a POST and then a GET to the portal server, a refused
 * connection, a chunked answer with no Content-Length, and a body shorter than its declared
 * length, which is requested again before it fails.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
    @Before
    public void setUp() {
        NetManager.init();
        NetManager.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        NetManager.release();
        NetManager.dispose();
        // The thread sees the exit flag at its next 100 ms poll; a start before then keeps it.
        Thread.sleep(300);
    }

    /**
     * Returns the last status it read. On a timeout that is whatever state the manager was in, and
     * the callers' assertEquals then reports it as a mismatch.
     */
    private static int fetch(String url, int method, byte[] body) throws InterruptedException {
        NetManager.connect(url, method, body, NetManager.RECEIVETYPE_JSON);
        long end = System.currentTimeMillis() + 15000;
        int status;
        while ((status = NetManager.getStatus()) != NetManager.STATUS_COMMUNICATE_OK
                && status != NetManager.STATUS_COMMUNICATE_ERR && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return status;
    }

    @Test
    public void postFetchesTheBody() throws Exception {
        // Makes sure the portal server is running before the request goes out.
        TestSupport.portal();
        int status = fetch("https://api1.portal.example/index_api.php?branchId=PaymentApi&leafId=GetItemList",
                NetManager.METHOD_POST, "productTypeId=9".getBytes("UTF-8"));
        assertEquals(NetManager.STATUS_COMMUNICATE_OK, status);
        assertTrue(NetManager.getTargetData().contains("\"productCode\":\"monthly_pass\""));

        // The GET that follows a release reaches the same server, with nothing left of the POST.
        NetManager.release();
        assertEquals(NetManager.STATUS_COMMUNICATE_OK,
                fetch("https://api1.portal.example/index_api.php?branchId=PaymentApi&leafId=GetItemList&productTypeId=2", 0, null));
        // The check that monthly_pass is absent shows that the GET's answer replaced the POST's
        // data rather than being appended to it.
        assertTrue(NetManager.getTargetData().contains("point_120") && !NetManager.getTargetData().contains("monthly_pass"));
    }

    @Test
    public void failedConnectionAndMissingLengthAreErrors() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves a port where
        // nothing listens, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(NetManager.STATUS_COMMUNICATE_ERR, fetch("http://localhost:" + closedPort + "/", 0, null));
        // The finished request is released before the next fetch, as in the test above.
        NetManager.release();

        // A chunked answer has no Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // With a response length of 0, the JDK server sends the body chunked.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{}".getBytes("UTF-8"));
            }
        });
        server.start();
        try {
            assertEquals(NetManager.STATUS_COMMUNICATE_ERR,
                    fetch("http://localhost:" + server.getAddress().getPort() + "/", 0, null));
            // For the missing length, the error code is checked as well as the status.
            assertEquals(2, NetManager.getError());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void truncatedBodyIsRetriedThenAnError() throws Exception {
        // Counts accepted connections; each answer closes its socket, so each try is one
        // connection.
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket socket = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                while (true) {
                    try (Socket s = socket.accept()) {
                        requests.incrementAndGet();
                        // Reads the request only to take it off the socket before answering; its
                        // content isn't checked.
                        s.getInputStream().read(new byte[4096]);
                        // Declares 10 bytes but sends only the 2-byte body {} and then closes, so
                        // every try gets a short body.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n{}".getBytes("UTF-8"));
                    } catch (Exception e) {
                        // accept throws once try-with-resources closes the listening socket, and
                        // that ends this thread.
                        return;
                    }
                }
            });
            server.start();
            assertEquals(NetManager.STATUS_COMMUNICATE_ERR, fetch("http://localhost:" + socket.getLocalPort() + "/", 0, null));
            assertEquals(4, requests.get()); // the first try and three retries
        }
    }
}
