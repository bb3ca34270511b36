/*
 * Decides whether the app is running inside a particular Android compatibility environment and
 * gives JavaScript a strict boolean, a looser boolean or the full evidence map. buildReport
 * gathers signals from Build fields, a fixed list of system properties read by reflection, whether
 * one package is installed, and the first 300 lines of /proc/self/mountinfo. Each hit appends an
 * evidence entry and lifts confidence to a tier value with Math.max; tiers are never added
 * together. A confidence of 80 or more sets isZhuoYiTong, while the package tier together with the
 * container hint sets only isLikelyZhuoYiTong. Each bridged method turns a Throwable from building
 * the report into a logged false or a fallback report.
 */
package com.ralveza.rn;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * ZhuoYiTongEnvironmentModule 用于识别当前 Android 环境是否疑似卓易通。
 *
 * 输出重点：
 * - isZhuoYiTong：高置信结论，只有读取到卓易通/anco/AndroidCompatible 等强环境特征才为 true。
 * - isLikelyZhuoYiTong：较宽松辅助结论，可让“卓易通已安装 + 容器环境线索”参与提示。
 * - systemProperties：读取到的非空系统属性快照。
 * - ancoPropertyMatched：anco/AndroidCompatible 属性是否命中。
 * - build：Build.* 环境画像。
 * - evidence：命中判定的证据，包含证据类型、字段名、值和强度。
 */
public class ZhuoYiTongEnvironmentModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "ZhuoYiTongEnvironment";

    /**
     * 卓易通应用市场的包名；单独命中只作为中等权重辅助信号。
     */
    private static final String ZHUOYITONG_PACKAGE = "com.zhuoyi.appstore.lite";
    /**
     * Because every signal combines through Math.max, the final confidence is the highest tier
     * hit, not a sum. For example, package (45) plus container hint (25) gives 45, not 70, and so
     * stays below 80.
     */
    private static final int STRONG_CONFIDENCE = 80;
    private static final int PACKAGE_CONFIDENCE = 45;
    private static final int CONTAINER_HINT_CONFIDENCE = 25;

    /**
     * Only keys that also appear in SYSTEM_PROPERTY_KEYS are ever read, so a key added here alone
     * is never checked. sys.anco.hwpatch.display.version is absent from this list, so it counts
     * only through a keyword match.
     */
    private static final String[] ANCO_PROPERTY_KEYS = new String[] {
        "ro.product.anco.devicetype",
        "ro.sys.anco.product.software.version",
        "ro.product.os.dist.anco.apiversion",
        "ro.product.os.dist.anco.releasetype"
    };

    // 读取的系统属性键；其中 anco 属性非空即作为强证据，其余属性需包含卓易通关键字才算强证据。
    private static final String[] SYSTEM_PROPERTY_KEYS = new String[] {
        "ro.product.anco.devicetype",
        "ro.sys.anco.product.software.version",
        "ro.product.os.dist.anco.apiversion",
        "ro.product.os.dist.anco.releasetype",
        "sys.anco.hwpatch.display.version",
        "ro.product.manufacturer",
        "ro.product.brand",
        "ro.product.model",
        "ro.product.name",
        "ro.product.device",
        "ro.build.product",
        "ro.build.description",
        "ro.build.display.id",
        "ro.build.fingerprint",
        "ro.hardware",
        "ro.kernel.qemu",
        "ro.boot.hardware",
        "ro.boot.container",
        "ro.boot.anco",
        "persist.sys.anco",
        "persist.sys.zhuoyi"
    };

    public ZhuoYiTongEnvironmentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 直接返回高置信布尔值；检测失败时返回 false。
     */
    @ReactMethod
    public void isZhuoYiTong(Promise promise) {
        try {
            // Each call rebuilds the whole report, including the package query and the mountinfo
            // read; nothing is cached between calls.
            promise.resolve(buildReport().getBoolean("isZhuoYiTong"));
        } catch (Throwable error) {
            CompatDebugLogger.log(getReactApplicationContext(), "ZhuoYiTongEnvironment.isZhuoYiTong failed", error);
            promise.resolve(false);
        }
    }

    /**
     * 较宽松的辅助布尔值，卓易通未强命中时仍能告诉 JS 层有需要关注的可疑环境。
     */
    @ReactMethod
    public void isLikelyZhuoYiTong(Promise promise) {
        try {
            promise.resolve(buildReport().getBoolean("isLikelyZhuoYiTong"));
        } catch (Throwable error) {
            CompatDebugLogger.log(getReactApplicationContext(), "ZhuoYiTongEnvironment.isLikelyZhuoYiTong failed", error);
            promise.resolve(false);
        }
    }

    /**
     * 返回完整结构化环境报告；检测失败时返回兜底报告。
     */
    @ReactMethod
    public void getEnvironment(Promise promise) {
        try {
            promise.resolve(buildReport());
        } catch (Throwable error) {
            CompatDebugLogger.log(getReactApplicationContext(), "ZhuoYiTongEnvironment.getEnvironment failed", error);
            // The fallback has the same keys as a normal report, all false, zero or empty, plus an
            // "error" key, so JavaScript can read the same shape either way.
            promise.resolve(buildFallbackReport(error));
        }
    }

    private WritableMap buildReport() {
        WritableMap report = Arguments.createMap();
        WritableMap build = Arguments.createMap();
        WritableMap systemProperties = Arguments.createMap();
        WritableArray evidence = Arguments.createArray();

        // 记录 Build 字段，同时检查其中是否含有卓易通关键字。
        int confidence = 0;
        // Each call records the field and passes the running confidence through. Because of
        // Math.max, call order affects only the order of evidence entries, not the final value.
        confidence = addBuildField(build, evidence, confidence, "MANUFACTURER", Build.MANUFACTURER);
        confidence = addBuildField(build, evidence, confidence, "BRAND", Build.BRAND);
        confidence = addBuildField(build, evidence, confidence, "MODEL", Build.MODEL);
        confidence = addBuildField(build, evidence, confidence, "PRODUCT", Build.PRODUCT);
        confidence = addBuildField(build, evidence, confidence, "DEVICE", Build.DEVICE);
        confidence = addBuildField(build, evidence, confidence, "BOARD", Build.BOARD);
        confidence = addBuildField(build, evidence, confidence, "HARDWARE", Build.HARDWARE);
        confidence = addBuildField(build, evidence, confidence, "FINGERPRINT", Build.FINGERPRINT);
        // These four fields go into the report but are not scanned for keywords.
        build.putString("DISPLAY", safe(Build.DISPLAY));
        build.putString("HOST", safe(Build.HOST));
        build.putString("TAGS", safe(Build.TAGS));
        build.putString("TYPE", safe(Build.TYPE));

        // 只存非空的系统属性；anco 属性单独计为强证据，其余属性按关键字判定。
        boolean ancoPropertyMatched = false;
        // Empty or unreadable properties are skipped entirely. They neither appear in
        // systemProperties nor count as evidence, so an anco key set to an empty string is not a
        // match.
        for (String key : SYSTEM_PROPERTY_KEYS) {
            String value = getSystemProperty(key);
            if (value == null || value.length() == 0) {
                continue;
            }

            systemProperties.putString(key, value);
            if (isAncoPropertyKey(key)) {
                ancoPropertyMatched = true;
                confidence = addAncoPropertySignal(evidence, confidence, key, value);
            } else {
                confidence = addSignalIfMatched(evidence, confidence, "system_property", key, value);
            }
        }

        // getPackageInfo returns null both for a missing package and for a failed query. A package
        // the platform hides from this app therefore also reads as not installed.
        boolean zhuoYiTongPackageInstalled = getPackageInfo(ZHUOYITONG_PACKAGE) != null;
        if (zhuoYiTongPackageInstalled) {
            WritableMap packageSignal = Arguments.createMap();
            packageSignal.putString("type", "installed_package");
            packageSignal.putString("key", "packageName");
            packageSignal.putString("value", ZHUOYITONG_PACKAGE);
            packageSignal.putString("strength", "medium");
            packageSignal.putString("note", "卓易通应用市场的公开包名；单独命中只说明同一Android环境可见该包，可能存在误判。");
            evidence.pushMap(packageSignal);
            confidence = Math.max(confidence, PACKAGE_CONFIDENCE);
        }

        // /proc/self/mountinfo 命中关键字时计为强证据；未命中时再检查容器类 Build 字段。
        boolean containerBuildHint = false;
        // Only the first matching mountinfo line is recorded. When it matches, the container hint
        // below is not evaluated, and containerBuildHint stays false.
        boolean mountInfoSignal = scanProcFile("/proc/self/mountinfo", evidence);
        if (mountInfoSignal) {
            confidence = Math.max(confidence, STRONG_CONFIDENCE);
        }

        if (!mountInfoSignal && hasContainerBuildHint()) {
            WritableMap containerHintSignal = Arguments.createMap();
            containerHintSignal.putString("type", "container_hint");
            containerHintSignal.putString("key", "Build");
            containerHintSignal.putString("value", "generic/qemu/container-like Android build fields");
            containerHintSignal.putString("strength", "weak");
            containerHintSignal.putString("note", "仅作为辅助信号，不单独判断为卓易通。");
            evidence.pushMap(containerHintSignal);
            containerBuildHint = true;
            confidence = Math.max(confidence, CONTAINER_HINT_CONFIDENCE);
        }

        // Worked cases: any non-empty anco property gives 80, so both flags are true. Package
        // installed plus a "generic" fingerprint gives 45, so isZhuoYiTong is false and
        // isLikelyZhuoYiTong is true. Package alone gives 45 and both flags false. Container hint
        // alone gives 25 and both flags false.
        boolean isZhuoYiTong = confidence >= STRONG_CONFIDENCE;
        boolean isLikelyZhuoYiTong = isZhuoYiTong || (zhuoYiTongPackageInstalled && containerBuildHint);

        report.putBoolean("isZhuoYiTong", isZhuoYiTong);
        report.putBoolean("isLikelyZhuoYiTong", isLikelyZhuoYiTong);
        // 以“HarmonyOS NEXT AndroidCompatible 兼容环境”的语义暴露 anco 属性命中结果。
        report.putBoolean("isHarmonyOsNextAndroidCompatible", ancoPropertyMatched);
        // 与上方字段取值相同。
        report.putBoolean("ancoPropertyMatched", ancoPropertyMatched);
        report.putBoolean("containerBuildHint", containerBuildHint);
        report.putInt("confidence", confidence);
        report.putBoolean("zhuoYiTongPackageInstalled", zhuoYiTongPackageInstalled);
        report.putString("zhuoYiTongPackageName", ZHUOYITONG_PACKAGE);
        report.putMap("build", build);
        report.putMap("systemProperties", systemProperties);
        report.putArray("evidence", evidence);
        // This fixed text is not computed from the checks above, so it must be edited by hand
        // whenever the decision logic changes.
        report.putString(
            "decisionRule",
            "true when known anco properties are non-empty, or Build/system properties or /proc mount info contain zhuoyi/zhuoyitong/卓易通/anco_hmos; installed package alone is reported but not decisive."
        );

        return report;
    }

    private WritableMap buildFallbackReport(Throwable error) {
        WritableMap report = Arguments.createMap();
        report.putBoolean("isZhuoYiTong", false);
        report.putBoolean("isLikelyZhuoYiTong", false);
        report.putBoolean("isHarmonyOsNextAndroidCompatible", false);
        report.putBoolean("ancoPropertyMatched", false);
        report.putBoolean("containerBuildHint", false);
        report.putInt("confidence", 0);
        report.putBoolean("zhuoYiTongPackageInstalled", false);
        report.putString("zhuoYiTongPackageName", ZHUOYITONG_PACKAGE);
        report.putMap("build", Arguments.createMap());
        report.putMap("systemProperties", Arguments.createMap());
        report.putArray("evidence", Arguments.createArray());
        report.putString("decisionRule", "fallback false because environment detection failed safely.");
        if (error != null) {
            // The error class and message are capped at 240 characters plus "..." so that a long
            // message cannot bloat the report.
            report.putString("error", truncate(error.getClass().getName() + ": " + safe(error.getMessage()), 240));
        }
        return report;
    }

    /**
     * anco 属性是卓易通/HarmonyOS NEXT AndroidCompatible 环境的强证据，命中后直接给出高置信结论。
     */
    private int addAncoPropertySignal(WritableArray evidence, int confidence, String key, String value) {
        WritableMap signal = Arguments.createMap();
        signal.putString("type", "anco_system_property");
        signal.putString("key", key);
        signal.putString("value", value);
        signal.putString("strength", "strong");
        signal.putString("note", "HarmonyOS NEXT AndroidCompatible/anco environment property.");
        evidence.pushMap(signal);
        return Math.max(confidence, STRONG_CONFIDENCE);
    }

    /**
     * Null Build values are stored as an empty string, so the map never holds null, and an empty
     * string never matches a keyword.
     */
    private int addBuildField(WritableMap build, WritableArray evidence, int confidence, String key, String value) {
        String normalizedValue = safe(value);
        build.putString(key, normalizedValue);
        return addSignalIfMatched(evidence, confidence, "build_field", key, normalizedValue);
    }

    /**
     * Adds an entry only on a keyword match; otherwise confidence passes through unchanged and
     * evidence is untouched.
     */
    private int addSignalIfMatched(WritableArray evidence, int confidence, String type, String key, String value) {
        if (!isStrongZhuoYiTongSignal(value)) {
            return confidence;
        }

        WritableMap signal = Arguments.createMap();
        signal.putString("type", type);
        signal.putString("key", key);
        signal.putString("value", safe(value));
        signal.putString("strength", "strong");
        evidence.pushMap(signal);
        return Math.max(confidence, STRONG_CONFIDENCE);
    }

    private boolean scanProcFile(String path, WritableArray evidence) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            int scannedLines = 0;
            while ((line = reader.readLine()) != null && scannedLines < 300) {
                scannedLines++;
                if (isStrongZhuoYiTongSignal(line)) {
                    WritableMap signal = Arguments.createMap();
                    signal.putString("type", "proc_mount");
                    signal.putString("key", path);
                    // Mount lines can be long, so the stored value is capped at 240 characters
                    // plus "...".
                    signal.putString("value", truncate(line, 240));
                    signal.putString("strength", "strong");
                    evidence.pushMap(signal);
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // 读取失败时安全返回 false，继续使用其他证据。
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                    // ignore close failure
                }
            }
        }
        return false;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            PackageManager packageManager = getReactApplicationContext().getPackageManager();
            // The PackageInfoFlags overload exists only from API 33; older versions use the
            // int-flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            }
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        } catch (RuntimeException ignored) {
            // 查询失败时按未安装处理。
            return null;
        }
    }

    /**
     * 通过反射读取 android.os.SystemProperties；所有异常都安全退化为 null。
     */
    private String getSystemProperty(String key) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get returns an empty string for an unset key, which buildReport
            // treats the same as null.
            Object value = getMethod.invoke(null, key);
            return value instanceof String ? (String) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lowercases with Locale.US so the result does not depend on the device locale, then strips
     * underscores, hyphens and spaces. For example, "ANCO_HMOS" becomes "ancohmos" and "Zhuo-Yi"
     * becomes "zhuoyi", and both match.
     */
    private boolean isStrongZhuoYiTongSignal(String value) {
        if (value == null) {
            return false;
        }

        String normalized = value
            .toLowerCase(Locale.US)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");

        return normalized.contains("zhuoyi")
            || normalized.contains("zhuoyitong")
            || normalized.contains("卓易通")
            || normalized.contains("ancohmos");
    }

    /**
     * The key must match exactly, including case.
     */
    private boolean isAncoPropertyKey(String key) {
        for (String ancoKey : ANCO_PROPERTY_KEYS) {
            if (ancoKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plain substring match on lowercased text, so any fingerprint containing "generic" or
     * "Goldfish", for example, triggers it. That is why it only ever counts as the weak 25 tier.
     */
    private boolean hasContainerBuildHint() {
        try {
            String buildFields = safe(Build.FINGERPRINT) + " "
                + safe(Build.MODEL) + " "
                + safe(Build.PRODUCT) + " "
                + safe(Build.DEVICE) + " "
                + safe(Build.HARDWARE);
            String normalized = buildFields.toLowerCase(Locale.US);
            return normalized.contains("generic")
                || normalized.contains("emulator")
                || normalized.contains("goldfish")
                || normalized.contains("ranchu")
                || normalized.contains("qemu")
                || normalized.contains("vbox");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns an empty string for null. A truncated result is maxLength + 3 characters long
     * because "..." is appended.
     */
    private String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength) + "...";
    }

    /**
     * Turns null into an empty string so that map values and string concatenation never see null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
