// Host stand-in: the VIP auth server that VIPAuthModule posts to, on 127.0.0.1 (port VIP_AUTH_PORT, else a
// free one; port() tells it). POST /whole_user_info_checks_3 reads the bearer JWT (HS256 with the
// stand-in's secret, user id in "sub", optional "exp"), decrypts the checksum with that user's key and
// answers the envelope {success, msg, res:{en_data, sign, _userid}}: no token -> HTTP 401, another path
// -> 404, a bad or expired token -> "jwt-error", a checksum it cannot read -> "checksum-error", a checksum
// time more than 5 minutes off -> "mac_code_expired", else the user's data, signed with the stand-in's
// own RSA key (it has not the app's key, so the app refuses the answer).
// Steps: host.VipAuthServer.port(); token("u1") or token("u1", seconds) gives a JWT (the secret is fixed,
// or VIP_AUTH_SECRET, so a token serves later runs); clock(600) sets the server's clock that far ahead.
package host;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VipAuthServer {
  private static final String PATH = "/whole_user_info_checks_3";
  private static final long MAC_WINDOW_S = 300;
  private static final long VIP_DAYS = 30;
  private static HttpServer server;
  private static KeyPair signingKey;
  private static volatile long clockOffsetS;

  public static synchronized void install(Application app) throws Exception {
    clockOffsetS = 0;
    if (server == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      signingKey = generator.generateKeyPair();
      String port = System.getenv("VIP_AUTH_PORT");
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
          port == null || port.isEmpty() ? 0 : Integer.parseInt(port)), 0);
      server.createContext("/", VipAuthServer::handle);
      server.start();
    }
  }

  public static int port() {
    return server.getAddress().getPort();
  }

  public static String token(String userId) throws Exception {
    return jwt(new JSONObject().put("sub", userId).put("iat", now()));
  }

  public static String token(String userId, int validSeconds) throws Exception {
    return jwt(new JSONObject().put("sub", userId).put("iat", now()).put("exp", now() + validSeconds));
  }

  public static void clock(int offsetSeconds) {
    clockOffsetS = offsetSeconds;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String jwt = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
      if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
        status = 404;
        body = envelope(false, "not found", null);
      } else if (jwt.isEmpty()) {
        status = 401;
        body = envelope(false, "unauthorized", null);
      } else {
        body = answer(jwt, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      status = 400;
      body = "{\"success\":false,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static String answer(String jwt, String request) throws Exception {
    String userId = userOf(jwt);
    if (userId == null) {
      return envelope(false, "jwt-error", null);
    }
    long sentAt;
    try {
      byte[] plain = aes(Cipher.DECRYPT_MODE, userId, Base64.getDecoder().decode(new JSONObject(request).getString("checksum")));
      sentAt = Long.parseLong(new String(plain, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return envelope(false, "checksum-error", null);
    }
    if (Math.abs(now() + clockOffsetS - sentAt) > MAC_WINDOW_S) {
      return envelope(false, "mac_code_expired", null);
    }
    JSONObject user = new JSONObject()
        .put("expiry", (now() + VIP_DAYS * 86400) * 1000).put("vipds", VIP_DAYS).put("name", userId)
        .put("avatar", "").put("id", userId).put("gender", 0).put("email", "").put("emailpsw", "")
        .put("is_email_acc", false).put("isApple", false).put("bindwechat", false).put("isAdmin", false);
    String enData = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, userId, user.toString().getBytes(StandardCharsets.UTF_8)));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(signingKey.getPrivate());
    signature.update(enData.getBytes(StandardCharsets.UTF_8));
    StringBuilder sign = new StringBuilder();
    for (byte b : signature.sign()) {
      sign.append(String.format("%02x", b));
    }
    return envelope(true, "ok", new JSONObject().put("en_data", enData).put("sign", sign.toString()).put("_userid", userId));
  }

  /** The user id of a token signed with the secret and not expired, else null. */
  private static String userOf(String jwt) {
    try {
      String[] parts = jwt.split("\\.");
      if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
        return null;
      }
      JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
      if (claims.has("exp") && claims.getLong("exp") <= now()) {
        return null;
      }
      String userId = claims.optString("sub");
      return userId.isEmpty() ? null : userId;
    } catch (Exception e) {
      return null;
    }
  }

  private static String jwt(JSONObject claims) throws Exception {
    Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
    String unsigned = url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
        + "." + url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    return unsigned + "." + url.encodeToString(hmac(unsigned));
  }

  private static byte[] hmac(String text) throws Exception {
    String secret = System.getenv("VIP_AUTH_SECRET");
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec((secret == null || secret.isEmpty() ? "vip-auth-stand-in" : secret)
        .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  /** AES-256-CBC with key SHA-256(userId) and IV MD5(userId), as the app uses. */
  private static byte[] aes(int mode, String userId, byte[] data) throws Exception {
    byte[] id = userId.getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(id), "AES"),
        new IvParameterSpec(MessageDigest.getInstance("MD5").digest(id)));
    return cipher.doFinal(data);
  }

  private static String envelope(boolean success, String msg, JSONObject res) throws Exception {
    JSONObject envelope = new JSONObject().put("success", success).put("msg", msg);
    return (res == null ? envelope : envelope.put("res", res)).toString();
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }
}
