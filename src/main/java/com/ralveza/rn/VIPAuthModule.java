/*
 * Fetches the signed-in user's profile for JavaScript through one promise-based method, run on a
 * background thread. It encrypts the current Unix time in seconds with AES-CBC, keyed from the
 * user ID, and posts that checksum with a bearer token. It then checks an RSA signature over the
 * returned encrypted payload, decrypts it with keys derived from the returned user id, and
 * enforces an expiry before resolving a map of fields. Most failures reject the promise. A
 * jwt-error reply, a failed signature, or a missing or past expiry instead shows a blocking dialog
 * on the main thread and restarts the process, and the promise is left unsettled.
 */
package com.ralveza.rn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * VIP 用户验证模块
 * 功能：
 * 1. AES-256-CBC 加密/解密
 * 2. RSA 签名验证
 * 3. 调用 whole_user_info_checks_3 接口
 * 4. JWT token 自动注入
 * 5. jwt-error 检测
 * 6. 数据完整性验证（expiry、签名）
 */
public class VIPAuthModule extends ReactContextBaseJavaModule {
    /**
     * Log tag shared by every log call in the module.
     */
    private static final String TAG = "VIPAuthModule";
    private static final String MODULE_NAME = "VIPAuthModule";

    // RSA 公钥（PEM 格式）
    private static final String RSA_PUBLIC_KEY = 
        "-----BEGIN PUBLIC KEY-----\n" +
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5xBi+EuEgixWmmYTsMAP\n" +
        "X2R4pPL5Zvi+0vpwG5zWoSwBX2Vw2LF5O+PPZpjbSrQ0opqWgUdyDUcIzI2NnW/8\n" +
        "N3lPtFwuzDvAPsG9GXTMMOsCQxsjBdug8MV43c1xl0vuy7qLMzU6rKKzpbCSHOzN\n" +
        "xOuhFiFhTIhNDCqcH1gjdAo4Htdg+sZ5ALHWnD69cLiIge4PuOQEEOXYJkS5ipAV\n" +
        "w00Yh8bkJfwnNx3cK0tYLdHNGVW81cpiqRByNwyDlLe0jJSvIvZ1HMXNP3k18Sku\n" +
        "ROW4SeA+Mp25j9BwoOyjRkHgaGR+yi+Bv9UCmaoVwqZWP01wbSH4Ihwrq3nRF25w\n" +
        "GQIDAQAB\n" +
        "-----END PUBLIC KEY-----";

    /**
     * Created once per module instance and reused for every request.
     */
    private final OkHttpClient httpClient;

    public VIPAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Default builder settings, so OkHttp's default timeouts apply.
        this.httpClient = new OkHttpClient.Builder().build();
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return MODULE_NAME;
    }

    /**
     * 验证并获取用户信息
     * @param userId 用户 ID（用于加密 checksum）
     * @param serverBaseUrl 服务器地址
     * @param jwtToken JWT token
     * @param promise Promise 回调
     */
    @ReactMethod
    public void verifyAndGetUserInfo(
        String userId,
        String serverBaseUrl,
        String jwtToken,
        Promise promise
    ) {
        // Each call starts its own thread because execute() blocks; the promise is settled from
        // this thread or left unsettled in the restart branches.
        new Thread(() -> {
            try {
                // 第 1 步：生成 checksum（加密当前时间戳）
                long currentTimestamp = System.currentTimeMillis() / 1000L;
                // Seconds, not milliseconds: 1234567 ms becomes 1234.
                String checksumSource = String.valueOf(currentTimestamp);
                
                // SHA-256 gives 32 bytes, which selects AES-256; MD5 gives 16 bytes, the AES block
                // size that CBC requires for the IV.
                byte[] aesKey = sha256(userId);        // SHA256 userId 作为 AES key (32字节)
                byte[] iv = md5(userId);               // MD5 userId 作为 IV (16字节)
                
                // aesEncrypt reports any cipher failure as null instead of throwing.
                String checksum = aesEncrypt(checksumSource, aesKey, iv);
                if (checksum == null) {
                    promise.reject("ENCRYPTION_ERROR", "加密失败");
                    return;
                }

                // 第 2 步：调用 API
                String apiUrl = serverBaseUrl + "/whole_user_info_checks_3";
                // The body carries only the checksum; the caller's identity travels in the
                // Authorization header.
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("checksum", checksum);

                RequestBody body = RequestBody.create(
                    jsonRequest.toString(),
                    MediaType.parse("application/json; charset=utf-8")
                );

                Request request = new Request.Builder()
                    .url(apiUrl)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + jwtToken)
                    .build();

                // 第 3 步：执行请求
                Response response = httpClient.newCall(request).execute();
                // A response body can be read only once, so it is captured here before the status
                // check and reused for parsing.
                String responseBody = response.body().string();

                // 第 4 步：检查 HTTP 状态
                if (!response.isSuccessful()) {
                    // A non-2xx status uses the same NETWORK_ERROR code as an IOException below,
                    // so JavaScript tells them apart only by the message.
                    promise.reject("NETWORK_ERROR", "网络请求失败: " + response.code());
                    return;
                }

                // 第 5 步：解析 JSON 响应
                JSONObject jsonResponse = new JSONObject(responseBody);
                // A missing success field counts as true, so such a reply goes on to the res
                // checks.
                boolean success = jsonResponse.optBoolean("success", true);

                if (!success) {
                    String msg = jsonResponse.optString("msg", "");

                    // 第 6 步：处理 jwt-error
                    if ("jwt-error".equals(msg)) {
                        // Dialogs must be built on the main looper, hence the post; the promise is
                        // never settled in this branch.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            showAlertAndRestart("登录过期", "登录信息已过期，应用将重新启动");
                        });
                        return;
                    }

                    // 第 7 步：处理 MAC 码过期
                    if ("mac_code_expired".equals(msg)) {
                        promise.reject("MAC_CODE_EXPIRED", "MAC码已过期");
                        return;
                    }

                    // Falls back to a generic message when msg is empty or absent.
                    promise.reject("SERVER_ERROR", msg.isEmpty() ? "服务器返回错误" : msg);
                    return;
                }

                // 第 8 步：提取响应数据
                JSONObject res = jsonResponse.optJSONObject("res");
                if (res == null) {
                    promise.reject("INVALID_RESPONSE", "响应格式错误");
                    return;
                }

                // The null fallback makes an absent key come back as null, which the check below
                // rejects.
                String enData = res.optString("en_data", null);
                String sign = res.optString("sign", null);
                String responseUserId = res.optString("_userid", null);

                if (enData == null || sign == null || responseUserId == null) {
                    promise.reject("INVALID_RESPONSE", "响应数据不完整或被篡改");
                    return;
                }

                // 第 9 步：验证 RSA 签名
                if (!verifyRSASignature(enData, sign)) {
                    // The signature covers only the en_data text, so this runs before any
                    // decryption.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showAlertAndRestart("安全警告", "检测到数据被篡改，应用将重新启动");
                    });
                    return;
                }

                // 第 10 步：解密 en_data
                byte[] responseAesKey = sha256(responseUserId);
                // Same derivation as the checksum keys, but from the response's _userid rather
                // than the userId argument.
                byte[] responseIv = md5(responseUserId);
                String decryptedData = aesDecrypt(enData, responseAesKey, responseIv);

                if (decryptedData == null) {
                    promise.reject("DECRYPTION_ERROR", "解密失败");
                    return;
                }

                // A malformed plaintext throws JSONException, which reaches the generic catch as
                // EXCEPTION.
                JSONObject userData = new JSONObject(decryptedData);

                // 第 11 步：验证过期时间
                long expiryMs = userData.optLong("expiry", 0);
                long currentMs = System.currentTimeMillis();

                // optLong yields 0 for a missing key, so a missing or zero expiry is treated as
                // tampering. Expiry is in milliseconds, unlike the checksum's seconds.
                if (expiryMs == 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showAlertAndRestart("数据异常", "数据被篡改，应用将重新启动");
                    });
                    return;
                }

                // The boundary counts as expired: expiry 5000 with now 5000 restarts the app.
                if (currentMs >= expiryMs) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showAlertAndRestart("数据异常", "数据过期，应用将重新启动");
                    });
                    return;
                }

                // 第 12 步：提取用户信息字段
                int vipDs = userData.optInt("vipds", 0);
                String name = userData.optString("name", "");
                String avatar = userData.optString("avatar", "");
                String userIdRetval = userData.optString("id", "");
                int gender = userData.optInt("gender", 0);
                String email = userData.optString("email", "");
                String emailpsw = userData.optString("emailpsw", "");
                boolean isEmailAcc = userData.optBoolean("is_email_acc", false);
                boolean isApple = userData.optBoolean("isApple", false);
                boolean bindwechat = userData.optBoolean("bindwechat", false);
                boolean isAdmin = userData.optBoolean("isAdmin", false);

                // 计算 VIP 状态
                boolean isVIP = vipDs > 0;
                // vipds 1001 gives isVIP and isPermanentVIP; 1000 gives only isVIP; 0 or negative
                // gives neither.
                boolean isPermanentVIP = vipDs > 1000;  // vipds > 1000 表示永久VIP

                // 构建返回结果
                WritableMap result = new WritableNativeMap();
                result.putBoolean("success", true);
                result.putString("name", name);
                result.putString("avatar", avatar);
                result.putString("userId", userIdRetval);
                result.putInt("vipDay", vipDs);
                result.putBoolean("isVIP", isVIP);
                result.putBoolean("isPermanentVIP", isPermanentVIP);
                result.putInt("gender", gender);
                result.putString("email", email);
                // The emailpsw field is returned to JavaScript under the key password.
                result.putString("password", emailpsw);
                result.putBoolean("isEmailAcc", isEmailAcc);
                result.putBoolean("isApple", isApple);
                result.putBoolean("hasBindWechat", bindwechat);
                result.putBoolean("isAdmin", isAdmin);

                promise.resolve(result);

            } catch (IOException e) {
                Log.e(TAG, "Network error in verifyAndGetUserInfo", e);
                // Covers a failed connection or a failed body read; the cause is attached to the
                // rejection.
                promise.reject("NETWORK_ERROR", "网络请求失败: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error in verifyAndGetUserInfo", e);
                // Catches JSON parse errors and missing digest algorithms; unlike the branch
                // above, no cause is attached.
                promise.reject("EXCEPTION", "发生异常: " + e.getMessage());
            }
        }).start();
    }

    /**
     * SHA256 哈希
     */
    private byte[] sha256(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return digest.digest(input.getBytes());
    }

    /**
     * MD5 哈希
     */
    private byte[] md5(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return digest.digest(input.getBytes());
    }

    /**
     * AES-256-CBC 加密
     */
    private String aesEncrypt(String plainText, byte[] key, byte[] iv) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            // NO_WRAP keeps the output on one line so it embeds cleanly in JSON.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "AES encryption failed", e);
            return null;
        }
    }

    /**
     * AES-256-CBC 解密
     */
    private String aesDecrypt(String encodedData, byte[] key, byte[] iv) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            // Expects standard Base64 without line breaks. Bad Base64, a wrong key or IV, or bad
            // padding throws here and turns into null.
            byte[] encrypted = Base64.decode(encodedData, Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(encrypted);

            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "AES decryption failed", e);
            return null;
        }
    }

    /**
     * 验证 RSA 签名
     */
    private boolean verifyRSASignature(String data, String signature) {
        try {
            // The PEM key is parsed again on every verification; nothing is cached.
            PublicKey publicKey = loadPublicKey(RSA_PUBLIC_KEY);
            if (publicKey == null) {
                Log.e(TAG, "❌ Failed to load public key");
                return false;
            }

            byte[] dataBytes = data.getBytes("UTF-8");
            Log.d(TAG, "📝 Data to verify length: " + dataBytes.length + " bytes");
            Log.d(TAG, "📝 Signature string length: " + signature.length() + " chars");
            
            // 智能检测签名格式
            byte[] signatureBytes;
            // All whitespace is removed first, so signatures wrapped across lines are accepted.
            String cleanSignature = signature.trim().replaceAll("\\s+", "");
            
            // 判断是否为纯 16 进制格式
            if (cleanSignature.length() == 512 && isHexString(cleanSignature)) {
                // 长度为 512 且所有字符都是 [0-9a-fA-F]，认为是 16 进制格式
                Log.d(TAG, "📝 Detected HEX format signature");
                // 512 hex characters decode to 256 bytes, the size of an RSA-2048 signature.
                // Base64 of 256 bytes is 344 characters, so normal Base64 input never takes this
                // branch.
                signatureBytes = hexStringToByteArray(cleanSignature);
            } else {
                // 尝试 Base64 解码
                Log.d(TAG, "📝 Trying Base64 decode");
                // Invalid Base64 throws IllegalArgumentException, which the catch turns into
                // false.
                signatureBytes = Base64.decode(cleanSignature, Base64.NO_WRAP);
            }
            
            Log.d(TAG, "📝 Decoded signature length: " + signatureBytes.length + " bytes (expected: 256)");
            
            if (signatureBytes.length != 256) {
                // Only logged; a wrongly sized signature still goes to verify, which rejects or
                // throws.
                Log.w(TAG, "⚠️ Warning: Signature length is " + signatureBytes.length + " bytes, expected 256 for RSA-2048");
            }

            // PKCS#1 v1.5 with SHA-256 over the UTF-8 bytes of en_data as received, that is the
            // Base64 text, not the decrypted plaintext.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(dataBytes);

            boolean verified = sig.verify(signatureBytes);
            Log.d(TAG, (verified ? "✅" : "❌") + " Signature verification: " + 
                       (verified ? "PASSED" : "FAILED"));
            
            return verified;
        } catch (Exception e) {
            Log.e(TAG, "❌ RSA signature verification failed", e);
            return false;
        }
    }
    
    /**
     * 判断字符串是否为 16 进制格式（只包含 0-9, a-f, A-F）
     */
    private boolean isHexString(String str) {
        // The anchors and + require the whole string to be hex, so an empty string returns false.
        return str.matches("^[0-9a-fA-F]+$");
    }
    
    /**
     * 将 16 进制字符串转换为字节数组
     */
    private byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        // Assumes an even length of hex digits; the only caller passes exactly 512 already-checked
        // characters. Example: "1f" becomes (1 << 4) + 15 = 31.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 从 PEM 格式加载 RSA 公钥
     */
    private PublicKey loadPublicKey(String publicKeyPem) {
        try {
            // 移除 PEM 头尾和换行符
            String publicKeyContent = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");

            // With the markers and whitespace removed, the remaining Base64 decodes to the DER
            // SubjectPublicKeyInfo that X509EncodedKeySpec expects.
            byte[] keyBytes = Base64.decode(publicKeyContent, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            Log.e(TAG, "Error loading public key", e);
            return null;
        }
    }

    /**
     * 显示提示对话框并重启应用
     */
    private void showAlertAndRestart(String title, String message) {
        try {
            // Anything thrown while building or showing the dialog falls to the catch, which
            // restarts without a dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
            builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 延迟 500ms 后重启
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restartApp();
                            }
                        }, 500);
                    }
                });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show alert", e);
            // Restarts immediately, without the user seeing why.
            restartApp();
        }
    }

    /**
     * 重启应用
     */
    private void restartApp() {
        try {
            Context context = getReactApplicationContext();
            // The launch intent can be null when the package has no launcher activity; then the
            // process is only killed.
            Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // makeRestartActivityTask clears the task and starts the launcher activity as its
                // new root; it is issued before the process is killed.
                context.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
            }

            // 强杀应用进程
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit is a second step in case killProcess returns.
            System.exit(0);
        } catch (Exception e) {
            // A failure here is only logged, and the app keeps running.
            Log.e(TAG, "Failed to restart app", e);
        }
    }
}
