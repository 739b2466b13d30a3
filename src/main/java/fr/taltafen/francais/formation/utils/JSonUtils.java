/*
 * Makes HTTP calls and parses the whole response body as one JSON object. callWebservice sends
 * form-encoded parameters with the method it is given, and fetchReferentialData does a plain GET.
 * Both finish in read, which closes the stream and disconnects.
 */
package fr.taltafen.francais.formation.utils;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appels HTTP qui rendent un objet JSON.
 */
public class JSonUtils {

    /**
     * Envoie params encodés comme un formulaire avec la méthode donnée.
     */
    public static JSONObject callWebservice(String url, ContentValues params, String httpMethod)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(httpMethod);
        // With null params no body is written, and the request carries only the method and the
        // URL.
        if (params != null) {
            StringBuilder body = new StringBuilder();
            // Each pair becomes name=value, URL-encoded in UTF-8 and joined with '&'. A null value
            // is sent as empty, so a=null, b="x y" gives "a=&b=x+y"; the order follows the key
            // set, which is not fixed.
            for (String name : params.keySet()) {
                if (body.length() > 0) body.append('&');
                String value = params.getAsString(name);
                body.append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }
            // setDoOutput must come before getOutputStream, and the body is written and closed
            // before read asks for the response.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection);
    }

    /**
     * GET de baseUrl + path.
     */
    public static JSONObject fetchReferentialData(String baseUrl, String path) throws IOException, JSONException {
        // The path is appended as it is, so the separator between baseUrl and path must be in one
        // of them.
        return read((HttpURLConnection) new URL(baseUrl + path).openConnection());
    }

    private static JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
        // getInputStream throws IOException on error status codes, so an HTTP error never reaches
        // the JSON parser; disconnect still runs in finally.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            // The body must be one JSON object; an array or an empty body raises JSONException.
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
