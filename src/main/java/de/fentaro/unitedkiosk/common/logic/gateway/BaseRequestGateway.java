/*
 * Builds signed requests for remote services and hands them to the injected RemoteClient together
 * with the caller's callback. Each helper walks the key/value pairs, skips those with a null
 * value, and writes the rest as a URL query, an XML body or a JSON body. It then appends a
 * checksum: the source bytes are followed by the key for the RequestTarget, and the result is
 * passed through the ByteEncoder. By default the checksum source is every sent raw value followed
 * by "&", in argument order, so the receiver must rebuild it in that same order. Subclasses reuse
 * the userId that the constructor reads once from settings.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.commonlogic.entity.RequestPostBody;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

abstract class BaseRequestGateway {
    final ByteEncoder cipher;
    final KeyMaterial keys;
    final ConfigReader settings;
    final RemoteClient httpClient;
    /**
     * Read once from the "user_id" setting at construction; later changes to that setting are not
     * seen by this instance.
     */
    final String userId;

    BaseRequestGateway(ByteEncoder cipher, KeyMaterial keys, ConfigReader settings, RemoteClient client) {
        this.cipher = cipher;
        this.keys = keys;
        this.settings = settings;
        this.httpClient = client;
        this.userId = settings.readString("user_id");
    }

    /**
     * Chooses the checksum key in computeChecksumBytes: EMAIL takes the first key and any other
     * target takes the second.
     */
    enum RequestTarget {
        EMAIL,
        WEB_SERVICE
    }

    /**
     * Works like requestWithParams, but the checksum covers contentChecksum instead of the
     * collected values, when contentChecksum is not null.
     */
    void requestWithParamsAndHash(String url, RequestTarget keySource, RemoteClient.RequestCallback callback, String contentChecksum, Pair<String, String>... pairs) {
        StringBuilder builder = buildUrl(url, keySource, contentChecksum, pairs);

        httpClient.request(builder.toString(), callback);
    }

    /**
     * Sends the URL built by buildUrl through httpClient.request; the checksum covers the sent
     * values.
     */
    void requestWithParams(String url, RequestTarget keySource, RemoteClient.RequestCallback callback, Pair<String, String>... pairs) {
        StringBuilder builder = buildUrl(url, keySource, null, pairs);

        httpClient.request(builder.toString(), callback);
    }

    /**
     * Example: url "u" with pairs (email,"a b") and (partnerid,"7") gives
     * "u?email=a+b&partnerid=7&hashcode=X". X is computed over "a b&7&", or over dynamicHashSource
     * when that is given. An empty pairs array throws IllegalArgumentException.
     */
    private StringBuilder buildUrl(String url, RequestTarget keySource, String dynamicHashSource, Pair<String, String>[] pairs) {
        if (pairs.length == 0) { throw new IllegalArgumentException("The 'urlParams' array size is 0."); }
        boolean first = true;
        StringBuilder builder = new StringBuilder(url);
        StringBuilder hashSourceBuilder = new StringBuilder();

        for (Pair<String,String> param : pairs) {
            // A pair with a null value is left out of both the query string and the hash source.
            if (param.second != null) {
                if (first) {
                    builder.append("?");
                    first = false;
                } else {
                    builder.append("&");
                }

                builder.append(param.first).append("=").append(encodeUrlValue(param.second));
                hashSourceBuilder.append(param.second).append("&");
            }
        }

        // The checksum parameter always comes last. A non-null dynamicHashSource replaces the
        // collected values completely.
        builder.append("&hashcode=").append(computeChecksum(
                keySource,
                dynamicHashSource == null
                    ? hashSourceBuilder.toString()
                    : dynamicHashSource
        ));

        return builder;
    }

    /**
     * Example: pairs (action,"x") and (email,"a&b") give
     * "<request><action>x</action><email>a&amp;b</email><checksum>C</checksum></request>", where C
     * covers the raw "x&a&b&". Keys are used as element names without escaping.
     */
    void postXml(String url, RequestTarget keySource, RemoteClient.RequestCallback callback, Pair<String, String>... pairs) {
        if (pairs.length == 0) { throw new IllegalArgumentException("The 'bodyParams' array size is 0."); }
        StringBuilder builder = new StringBuilder();
        StringBuilder hashDataBuilder = new StringBuilder();

        builder.append("<request>");
        for (Pair<String,String> param : pairs) {
            if (param.second != null) {
                builder.append("<").append(param.first).append(">")
                        .append(escapeXml(param.second))
                        .append("</").append(param.first).append(">");
                hashDataBuilder.append(param.second).append("&");
            }
        }
        builder.append("<checksum>")
                .append(computeChecksum(keySource, hashDataBuilder.toString()))
                .append("</checksum>");
        builder.append("</request>");

        httpClient.requestWithFormat(url, builder.toString(), RemoteClient.ResponseFormat.XML, callback);
    }

    /**
     * The checksum covers only the payload bytes followed by "&". The pair values are not part of
     * it, and the payload itself is never written into the body.
     */
    void postSignedXml(String url, RequestTarget keySource, byte[] payload, RemoteClient.RequestCallback callback, Pair<String, String>... pairs) {
        if (pairs.length == 0) { throw new IllegalArgumentException("The 'bodyParams' array size is 0."); }
        StringBuilder builder = new StringBuilder();
        byte[] delimiter = "&".getBytes();
        byte[][] payloadBlocks = {payload, delimiter};
        byte[] payloadBytes = AppStoreHelper.concatBytes(payloadBlocks);

        builder.append("<request>");
        for (Pair<String,String> param : pairs) {
            if (param.second != null) {
                builder.append("<").append(param.first).append(">")
                        .append(escapeXml(param.second))
                        .append("</").append(param.first).append(">");
            }
        }
        builder.append("<checksum>")
                .append(computeChecksumBytes(keySource, payloadBytes))
                .append("</checksum>");
        builder.append("</request>");

        httpClient.requestWithFormat(url, builder.toString(), RemoteClient.ResponseFormat.XML, callback);
    }

    /**
     * Each field is written with a trailing comma, so the checksum field that comes last closes
     * the object without a dangling comma. Keys are not escaped. The checksum covers the raw
     * values joined with "&".
     */
    void postJson(String url, RequestTarget keySource, RemoteClient.RequestCallback callback, Pair<String, String>... pairs) {
        if (pairs.length == 0) { throw new IllegalArgumentException("The 'bodyParams' array size is 0."); }
        StringBuilder builder = new StringBuilder();
        StringBuilder hashDataBuilder = new StringBuilder();

        builder.append("{");
        for (Pair<String,String> param : pairs) {
            if (param.second != null) {
                builder.append("\"").append(param.first).append("\":")
                        .append("\"").append(escapeJson(param.second)).append("\",");
                hashDataBuilder.append(param.second).append("&");
            }
        }
        builder.append("\"checksum\":")
                .append("\"").append(computeChecksum(keySource, hashDataBuilder.toString())).append("\"");
        builder.append("}");

        httpClient.requestWithFormat(url, builder.toString(), RemoteClient.ResponseFormat.JSON, callback);
    }

    /**
     * The checksum is set on the body before Gson serializes it, so it ends up in the JSON. It
     * covers whatever contentSource returns, not the body's fields.
     */
    void postJsonBody(String url, RequestTarget keySource, RequestPostBody body, BodyContentSource contentSource, RemoteClient.RequestCallback callback) {
        body.setChecksum(computeChecksum(keySource, contentSource.getContent()));
        Gson gson = new Gson();

        String bodyJson = gson.toJson(body);

        httpClient.requestWithFormat(url, bodyJson, RemoteClient.ResponseFormat.JSON, callback);
    }

    /**
     * Supplies the exact string that postJsonBody signs.
     */
    interface BodyContentSource {
        String getContent();
    }

    /**
     * String.getBytes() uses the platform default charset, so non-ASCII values are hashed in that
     * encoding.
     */
    private String computeChecksum(RequestTarget keySource, String data) {
        return computeChecksumBytes(keySource, data.getBytes());
    }

    private String computeChecksumBytes(RequestTarget keySource, byte[] data) {
        // keySource must not be null, because equals is called on it.
        byte[] key = keySource.equals(RequestTarget.EMAIL)
                ? keys.getFirstKey()
                : keys.getSecondKey();
        byte[][] hashedStringAear = {data, key};
        byte[] hashedString = AppStoreHelper.concatBytes(hashedStringAear);

        // Checksum over the data followed by the key of the request target.
        return cipher.encodeBytes(hashedString);
    }

    // Values are escaped for transport; checksums are built from the raw values.
    private static String encodeUrlValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not reached
            // in practice.
            return value;
        }
    }

    /**
     * "&" is replaced first; otherwise the entities added by the later replacements would be
     * escaped a second time.
     */
    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                escaped.append('\\').append(ch);
            } else if (ch < 0x20) {
                escaped.append(String.format("\\u%04x", (int) ch));
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
