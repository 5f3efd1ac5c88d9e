/*
 * A JDK HttpServer on the loopback address that serves one path. It reads the file field on each
 * request, so a test can change the answer between service starts.
 */
package uk.co.zalnovik.onlinepromo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves a promo file at http://127.0.0.1:port/promo.txt; a null file answers 404. */
public class PromoServer
{
    /**
     * Volatile because the server thread reads this field while the test thread writes it.
     */
    public volatile String file = null;
    private final HttpServer mServer;

    public PromoServer() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/promo.txt", exchange -> {
            byte[] body = (file == null) ? new byte[0] : file.getBytes(StandardCharsets.US_ASCII);
            // A length of -1 tells HttpServer no body follows, so an empty file also gets 200 with
            // no body.
            exchange.sendResponseHeaders((file == null) ? 404 : 200, (body.length == 0) ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        mServer.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/promo.txt";
    }

    public void stop()
    {
        mServer.stop(0);
    }
}
