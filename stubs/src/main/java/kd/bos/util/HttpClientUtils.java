// Stand-in for the platform's HttpClientUtils (kd.bos.util): plain HTTP GET / JSON POST with java.net (no connection pool).
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        StringBuilder full = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, Object> p : params.entrySet()) {
                full.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
                sep = '&';
            }
        }
        return send("GET", full.toString(), header, null, 10000, 60000);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, header, json, connectTimeout, readTimeout);
    }

    private static String send(String method, String url, Map<String, String> header, String body, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (header != null) {
            header.forEach(con::setRequestProperty);
        }
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                data.write(buf, 0, n);
            }
            return new String(data.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
    }
}
