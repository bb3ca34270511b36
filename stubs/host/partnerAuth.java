// Host stand-in for the partner's side of authorization. install() starts the partner API stand-in
// (partnerapi.PartnerApiServer) on 127.0.0.1 and points the SDK's API base URL setting at it,
// registers the AndroidKeyStore stand-in, and gives this app's package a signing certificate as
// an installed APK has. approve()/decline() play the authorization page that the SDK's deep link
// opened and hand the signed callback URL to RennodorBle.handleOpenURL as the JS side would;
// fail(api, apiCode) makes the server answer that API's next call with an error envelope.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import com.ralveza.rn.start.Session;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import partnerapi.PartnerApiServer;

public class partnerAuth {
    public static PartnerApiServer server;
    private static Application app;

    public static void install(Application application) throws Exception {
        app = application;
        AndroidKeyStoreProvider.install();
        if (server != null) {
            server.stop();
        }
        server = new PartnerApiServer();
        System.setProperty("rennodor.partner.apiBaseUrl", server.baseUrl());
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signatures = new Signature[] {new Signature("ae1c0de5".getBytes(StandardCharsets.US_ASCII))};
    }

    /** The user approves on the authorization page; returns the callback URL handed to the app. */
    public static String approve() throws Exception {
        return decide(true);
    }

    /** The user declines on the authorization page. */
    public static String decline() throws Exception {
        return decide(false);
    }

    /** The next call of /v1/sdk/auth/API answers with this apiCode. */
    public static void fail(String api, String apiCode) {
        server.failNext.put("/v1/sdk/auth/" + api, new String[] {apiCode, api + " refused by the stand-in server"});
    }

    private static String decide(boolean approve) throws Exception {
        Session session = Session.current();
        Intent page = null;
        long deadline = System.currentTimeMillis() + 15_000;
        while (page == null && System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                session.runFor(20);
            } else if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getData() != null
                && "/partner/ble/authorize".equals(next.getData().getPath())) {
                page = next;
            }
        }
        if (page == null) {
            throw new IllegalStateException("no authorization page was opened");
        }
        String payload = page.getData().getQueryParameter("payload");
        JSONObject request = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        String url = server.decide(request.getString("state"), approve);
        session.step("RennodorBle.handleOpenURL(" + JSONObject.quote(url) + ")");
        session.settle(20);
        return url;
    }
}
