// Stand-in for the partner's open API server (the /v1/sdk/auth/* endpoints the SDK calls) and for
// its authorization page's signing. Own RSA key pairs: one to decrypt request bodies, one to sign
// API results, one (published only by id) to sign deep links and callbacks. Plain JDK HttpServer on
// 127.0.0.1; every answer uses the {"apiCode","result","tLogId","message","data"} envelope.
package partnerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the /v1/sdk/auth/ endpoints on a loopback port picked at startup and wraps every answer
 * in a JSON envelope whose apiCode is 0000 on success and the error's code otherwise. getAuthInfo
 * decrypts the body, which is AES-GCM content under an RSA-OAEP-wrapped key. It stores the request
 * under its state and returns a deep link signed with the page key. decide later removes that
 * state and, on approval, records a grant that refresh and revoke look up by grantId. The three
 * RSA key pairs sit in a static map, so every server in the process uses the same keys. A failNext
 * entry replaces one call's work on that path with an error.
 */
public final class PartnerApiServer {
    public static final String ENCRYPT_KEY_ID = "enc-1";
    public static final String SIGN_KEY_ID = "sign-1";
    public static final String PAGE_KEY_ID = "page-1";
    private static final OAEPParameterSpec OAEP =
        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private final HttpServer http;
    /** Made once per process; every server started after shares them. */
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    /** Authorization requests by state, waiting for the page's decision. */
    private final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
    /** Issued grants by grantId. */
    private final Map<String, JSONObject> grants = new ConcurrentHashMap<>();
    /** Paths called, in order. */
    public final List<String> calls = new ArrayList<>();
    /** Next answer per path given as {apiCode, message} instead of the real work. */
    public final Map<String, String[]> failNext = new ConcurrentHashMap<>();
    /** Fields written over the next deep-link payload before it is signed. */
    public final JSONObject deeplinkOverrides = new JSONObject();
    /** The user's watch, the one device this account can authorize. */
    public String deviceName = "RW-01";
    public String deviceModel = "RW1";
    public long grantSeconds = 7200;
    public long refreshSeconds = 30 * 86400;

    public PartnerApiServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        for (String id : new String[] {ENCRYPT_KEY_ID, SIGN_KEY_ID, PAGE_KEY_ID}) {
            if (!keys.containsKey(id)) {
                keys.put(id, generator.generateKeyPair());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/v1/sdk/auth/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String traceId = UUID.randomUUID().toString();
        JSONObject envelope = new JSONObject();
        int status = 200;
        try {
            synchronized (calls) {
                calls.add(path);
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] failure = failNext.remove(path);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (failure != null) {
                throw new ApiError(failure[0], failure[1]);
            } else {
                envelope.put("data", answer(path.substring("/v1/sdk/auth/".length()), body));
            }
            envelope.put("apiCode", "0000").put("result", "success").put("message", "ok");
        } catch (ApiError e) {
            envelope.put("apiCode", e.apiCode).put("result", "fail").put("message", e.getMessage());
        } catch (Exception e) {
            envelope.put("apiCode", "1031").put("result", "fail").put("message", "bad request: " + e);
        }
        envelope.put("tLogId", traceId);
        byte[] out = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(String api, JSONObject body) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        switch (api) {
            case "getPublicKeys":
                require(!body.optString("clientId").isEmpty(), "5002", "unknown client");
                return new JSONObject()
                    .put("encryptKeyId", ENCRYPT_KEY_ID).put("encryptPublicKeyPem", pem(ENCRYPT_KEY_ID))
                    .put("signKeyId", SIGN_KEY_ID).put("signPublicKeyPem", pem(SIGN_KEY_ID));
            case "getPublicKeyById":
                String keyId = body.optString("keyId");
                require(keys.containsKey(keyId), "5031", "key unavailable");
                return new JSONObject().put("keyId", keyId).put("publicKeyPem", pem(keyId));
            case "getAuthInfo":
                return authInfo(decrypt(body), now);
            case "refresh": {
                JSONObject content = decrypt(body);
                JSONObject grant = grants.get(content.optString("grantId"));
                require(grant != null && grant.getString("userId").equals(content.optString("userId"))
                    && grant.getString("clientId").equals(content.optString("clientId")), "5037", "invalid grant");
                require(!grant.optBoolean("revoked"), "5038", "grant revoked");
                require(grant.getLong("refreshExpireAtSec") >= now, "5026", "refresh expired");
                grant.put("expireAtSec", now + grantSeconds).put("refreshExpireAtSec", now + refreshSeconds);
                return signed(new JSONObject().put("grantId", grant.getString("grantId"))
                    .put("userId", grant.getString("userId")).put("expireAtSec", grant.getLong("expireAtSec"))
                    .put("refreshExpireAtSec", grant.getLong("refreshExpireAtSec")).toString());
            }
            case "revoke": {
                JSONObject content = decrypt(body);
                JSONObject grant = grants.get(content.optString("grantId"));
                require(grant != null && !grant.optBoolean("revoked"), "5037", "invalid grant");
                grant.put("revoked", true).put("revokeReason", content.optString("reason"));
                return new JSONObject();
            }
            default:
                throw new ApiError("1031", "unknown api " + api);
        }
    }

    private JSONObject authInfo(JSONObject content, long now) throws Exception {
        require(!content.optString("clientId").isEmpty(), "5002", "unknown client");
        require("ble.heart_broadcast".equals(content.optString("scope")), "5004", "invalid scope");
        require(content.optString("state").length() >= 16, "1031", "state missing");
        int environment = content.getInt("serverEnvironment");
        JSONObject device = new JSONObject().put("deviceName", deviceName).put("deviceModel", deviceModel);
        JSONObject payload = new JSONObject()
            .put("version", 1)
            .put("clientId", content.getString("clientId"))
            .put("partnerUserId", content.getString("partnerUserId"))
            .put("clientType", content.getInt("clientType"))
            .put("scope", content.getString("scope"))
            .put("serverEnvironment", environment)
            .put("state", content.getString("state"))
            .put("bundleId", content.getString("bundleId"))
            .put("appSignatureSha256", content.getString("appSignatureSha256"))
            .put("redirectUri", content.getString("bundleId") + "://rennodor/authorized")
            .put("currentTimeInSec", now)
            .put("expireAtSec", now + 300)
            .put("authorizedDevices", new JSONArray().put(device));
        for (java.util.Iterator<String> keys = deeplinkOverrides.keys(); keys.hasNext(); ) {
            String key = keys.next();
            payload.put(key, deeplinkOverrides.get(key));
        }
        pending.put(content.getString("state"), payload);
        String encoded = base64Url(payload.toString());
        String host = environment == 1 ? "pagetest.partner-auth.example" : "page.partner-auth.example";
        String deeplink = "https://" + host + "/partner/ble/authorize?payload=" + encoded + "&signKeyId=" + PAGE_KEY_ID
            + "&signature=" + URLEncoder.encode(sign(PAGE_KEY_ID, encoded), "UTF-8");
        return signed(new JSONObject().put("deeplink", deeplink).toString());
    }

    /**
     * The authorization page's decision for the request with this state: the signed callback URL
     * that redirects back to the app.
     */
    public String decide(String state, boolean approve) throws Exception {
        JSONObject request = pending.remove(state);
        if (request == null) {
            throw new IllegalStateException("no authorization request with state " + state);
        }
        String redirect = request.getString("redirectUri") + "?state=" + URLEncoder.encode(state, "UTF-8");
        if (!approve) {
            return redirect + "&result=fail&errorCode=5036&errorMessage=" + URLEncoder.encode("user denied authorization", "UTF-8");
        }
        long now = System.currentTimeMillis() / 1000L;
        String grantId = "g-" + UUID.randomUUID();
        JSONObject grant = new JSONObject()
            .put("grantId", grantId)
            .put("expireAtSec", now + grantSeconds)
            .put("refreshExpireAtSec", now + refreshSeconds)
            .put("state", state)
            .put("serverEnvironment", request.getInt("serverEnvironment"))
            .put("partnerUserId", request.getString("partnerUserId"))
            .put("userId", "user-" + Integer.toHexString(request.getString("partnerUserId").hashCode()))
            .put("rennodorOpenHost", baseUrl())
            .put("devices", request.getJSONArray("authorizedDevices"));
        grants.put(grantId, new JSONObject(grant.toString()).put("clientId", request.getString("clientId")));
        return callbackUrl(request.getString("redirectUri"), grant);
    }

    /** A success callback URL carrying this payload, signed by the page key. */
    public String callbackUrl(String redirectUri, JSONObject payload) throws Exception {
        String encoded = base64Url(payload.toString());
        return redirectUri + "?result=success&state=" + URLEncoder.encode(payload.optString("state"), "UTF-8")
            + "&callbackPayload=" + encoded + "&callbackSignKeyId=" + PAGE_KEY_ID
            + "&callbackSignature=" + URLEncoder.encode(sign(PAGE_KEY_ID, encoded), "UTF-8");
    }

    public JSONObject grant(String grantId) {
        return grants.get(grantId);
    }

    private JSONObject decrypt(JSONObject body) throws Exception {
        require(ENCRYPT_KEY_ID.equals(body.optString("encryptKeyId")), "5032", "expired key");
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.DECRYPT_MODE, keys.get(ENCRYPT_KEY_ID).getPrivate(), OAEP);
            byte[] appKey = rsa.doFinal(Base64.getDecoder().decode(body.getString("encryptedAppKey")));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(appKey, "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(body.getString("iv"))));
            byte[] plain = aes.doFinal(Base64.getDecoder().decode(body.getString("contentJson")));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ApiError("1047", "content can not be decrypted");
        }
    }

    private JSONObject signed(String resultJson) throws Exception {
        return new JSONObject().put("resultJson", resultJson).put("signKeyId", SIGN_KEY_ID)
            .put("signature", sign(SIGN_KEY_ID, resultJson));
    }

    private String sign(String keyId, String text) throws Exception {
        PrivateKey key = keys.get(keyId).getPrivate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private String pem(String keyId) {
        return "-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keys.get(keyId).getPublic().getEncoded())
            + "\n-----END PUBLIC KEY-----\n";
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void require(boolean ok, String apiCode, String message) throws ApiError {
        if (!ok) {
            throw new ApiError(apiCode, message);
        }
    }

    private static final class ApiError extends Exception {
        final String apiCode;

        ApiError(String apiCode, String message) {
            super(message);
            this.apiCode = apiCode;
        }
    }
}
