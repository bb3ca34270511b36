// Host stand-in for the companion bridge app com.yf.smart.rennodor.dist: install() installs a
// package of that name signed with its own certificate, which is not the one the SDK accepts, so
// the SDK refuses to bind it; uninstall() removes it (the SDK then reports it as not installed).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import java.nio.charset.StandardCharsets;

public class rennodorCompanion {
    public static final String PACKAGE = "com.yf.smart.rennodor.dist";
    private static Application app;

    public static void install(Application application) {
        app = application;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature("companion-stand-in-certificate".getBytes(StandardCharsets.US_ASCII))};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static void uninstall() {
        shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
    }
}
