package com.allatro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import stub.StubServer;

/**
 * Stand-in for Amazon S3 (the log upload's target): HTTPS on 127.0.0.1:443 (StubServer.fixedHosts()), where stubs/tls/hosts points
 * the buckets' fixed hosts (bucket.s3.amazonaws.com). It stores each object a PUT sends (decoding the SDK's
 * aws-chunked body), answers its MD5 as the ETag that the SDK checks, and lists a bucket's keys on GET /; a HEAD of the
 * bucket names its region (the SDK asks before its first upload).
 * It checks no signature.
 */
public class S3Server {
    private static final String S3_HOST = ".s3.amazonaws.com";

    /** bucket/key -> object bytes, in key order. */
    private final Map<String, byte[]> objects = new TreeMap<>();
    private final StubServer server;

    /** On the process's shared port-443 server of the fixed hosts. */
    public S3Server() throws Exception {
        server = StubServer.fixedHosts().handle("/", this::serve);
    }

    /** On a port of its own (0: a free one). */
    public S3Server(int port) throws Exception {
        server = new StubServer(port).handle("/", this::serve);
    }

    public int port() {
        return Integer.parseInt(server.baseUrl().replaceAll("^https://127.0.0.1:(\\d+)/$", "$1"));
    }

    public void stop() {
        server.stop();
    }

    /** A copy of the stored objects, by "bucket/key". */
    public synchronized Map<String, byte[]> objects() {
        return new TreeMap<>(objects);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String bucket;
        String key;
        if (host.endsWith(S3_HOST)) {
            bucket = host.substring(0, host.length() - S3_HOST.length());
            key = path.substring(1);
        } else {
            int slash = path.indexOf('/', 1);
            bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method) && !key.isEmpty()) {
            byte[] body = readAll(exchange.getRequestBody());
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) body = decodeChunked(body);
            synchronized (this) {
                objects.put(bucket + "/" + key, body);
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
            StubServer.send(exchange, 200, "application/xml", "");
        } else if ("HEAD".equals(method) && key.isEmpty()) {
            // The SDK's bucket region lookup (sent to the us-west-1 host) reads this header.
            exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            StubServer.send(exchange, 200, "application/xml", "");
        } else if ("GET".equals(method) && key.isEmpty()) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                    .append(bucket).append("</Name>");
            // All matching keys in one page, with the query string unread; Amazon S3 pages at 1000
            // keys and honours prefix parameters.
            for (Map.Entry<String, byte[]> object : objects().entrySet()) {
                if (object.getKey().startsWith(bucket + "/")) {
                    xml.append("<Contents><Key>").append(object.getKey().substring(bucket.length() + 1))
                            .append("</Key><Size>").append(object.getValue().length).append("</Size></Contents>");
                }
            }
            StubServer.send(exchange, 200, "application/xml", xml.append("</ListBucketResult>").toString());
        } else {
            // Amazon S3 answers NotImplemented with status 501, not 400.
            StubServer.send(exchange, 400, "application/xml", "<Error><Code>NotImplemented</Code></Error>");
        }
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" + data + "\r\n", ending with a zero-size chunk. */
    static byte[] decodeChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = indexOf(body, at);
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] body, int from) {
        for (int i = from; i < body.length - 1; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') return i;
        }
        throw new IllegalArgumentException("aws-chunked body without line end");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) throws IOException {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return hex.toString();
    }
}
