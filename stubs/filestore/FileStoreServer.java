package filestore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote file store (S3) that holds the sites' pictures and data and takes the
 * players' feedback. A small HTTP server on 127.0.0.1 and a free port serves the files of the
 * folder it is given: GET answers a file's bytes, or 404 where there is none; PUT stores the body
 * as that file. The placeholder site pictures beside this file (screens/) are copied there by the
 * start and the tests.
 */
public class FileStoreServer {
    private final File mRoot;
    private final HttpServer mServer;

    public FileStoreServer(File root) throws IOException {
        this(root, 0);
    }

    /**
     * Serves on the given port, or on a free one for port 0.
     */
    public FileStoreServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The address of the folder's root, without a trailing slash.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        if ("PUT".equals(exchange.getRequestMethod())) {
            file.getParentFile().mkdirs();
            try (InputStream body = exchange.getRequestBody()) {
                Files.write(file.toPath(), body.readAllBytes());
            }
            // S3 answers a successful PUT with 200, and this server answers 201.
            exchange.sendResponseHeaders(201, -1);
        } else if (file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            // S3 sends an XML error body, but this 404 has none.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
