/*
 * Builds JSON crash and ANR reports and decides which SDK a stack trace is blamed on. findSdkCause
 * walks the throwable's cause chain from the deepest cause outward and classifies each frame with
 * classifyFrameWithFlags by package: the host app, this library's own classes, a mapped SDK, or a
 * system class that is passed over. buildCrashContext falls back to the first frame when no usable
 * frame is found, and buildReport combines that context with app, device and session data.
 * Subclasses supply the context used for package lookups and add their own keys to the returned
 * report.
 */
package com.safedk.android.analytics.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.events.SessionManager;
import com.safedk.android.utils.SdksMapping;
import com.safedk.android.utils.StorageUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportBuilder {

    /**
     * Protected so subclasses can add prefetched creative data under the same key.
     */
    protected static final String PREFETCH_CREATIVE_INFOS_KEY = "PREFETCH_CREATIVE_INFOS";

    // Marks frames of partial sdk methods
    public static final String PARTIAL_PREFIX = "com.safedk.partial!";

    // Marks internal IO frames
    public static final String INTERNAL_PREFIX = "com.safedk.internal!";

    public static final String APPLICATION_SDK_NAME = "application";

    private static final String INSTALLATION_ID_KEY = "INSTALLATION_ID";
    private static final String REPORT_ID_KEY = "REPORT_ID";
    private static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
    private static final String APP_VERSION_NAME_KEY = "APP_VERSION_NAME";
    private static final String ANDROID_VERSION_KEY = "ANDROID_VERSION";
    private static final String PACKAGE_NAME_KEY = "PACKAGE_NAME";
    private static final String APPLICATION_PACKAGE_KEY = "APPLICATION_PACKAGE";
    private static final String BUILD_KEY = "BUILD";
    private static final String STACK_TRACE_KEY = "STACK_TRACE";
    private static final String SDK_KEY = "SDK";
    private static final String SDK_UID_KEY = "SDK_UID";
    private static final String CAUSE_KEY = "CAUSE";
    private static final String USER_CRASH_DATE_KEY = "USER_CRASH_DATE";
    private static final String IS_LOW_MEMORY_KEY = "IS_ANDROID_LOW_MEMORY";
    private static final String SDK_VERSION_KEY = "SDK_VERSION";
    private static final String USER_SESSION_ID_KEY = "USER_SESSION_ID";

    /**
     * Pattern with milliseconds and a numeric zone offset; formatTimestamp uses it with an English
     * locale so the output does not depend on the device language.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
    protected static final String SAFEDK_PACKAGE = "com.safedk";
    /**
     * Set by the constructors; the no-argument one leaves it null when SafeDK.getInstance()
     * returns null.
     */
    protected Context context = null;

    private static final String INTERNAL_PARTIALS_PACKAGE = "com.safedk.android.internal.partials";
    private static final String INTERNAL_SPECIAL_PACKAGE = "com.safedk.android.internal.special";
    /**
     * isPartialSdkFrame treats any frame whose method name contains this marker as a partial
     * frame.
     */
    private static final String SAFEDK_METHOD_MARKER = ".safedk_";

	//used to tell our own internal IO frames apart from SDK frames
	private static final String INTERNAL_PACKAGE = "com.safedk.android.internal";
    /**
     * A class under INTERNAL_PACKAGE only makes an internal IO frame when its method name is one
     * of these.
     */
    private static final Set<String> IO_METHOD_NAMES = new HashSet<>(Arrays.asList("read", "write", "close"));
    /**
     * Matched as a prefix followed by a dot in isSystemClass; frames from these packages are never
     * blamed.
     */
    private static final Set<String> SYSTEM_PACKAGE_PREFIXES = new HashSet<>(Arrays.asList(
            "android",
            "androidx",
            "com.android",
            "dalvik",
            "java",
            "javax",
            "junit.framework",
            "junit.runner",
            "org.apache",
            "org.json",
            "org.w3c",
            "org.xml",
            "org.xmlpull"
    ));

    public ReportBuilder() {
        if(SafeDK.getInstance()!=null) {
            this.context = SafeDK.getInstance().getContext();
        }
    }

    public ReportBuilder(Context context) {
        this.context = context;
    }

    /**
     * Collects the public static fields of Build and Build.VERSION, the latter keyed with a
     * VERSION. prefix, e.g. VERSION.SDK_INT.
     */
    private JSONObject buildBuildInfo() {
        JSONObject buildObject = new JSONObject();
        putStaticFields(Build.class, "", buildObject);
        putStaticFields(Build.VERSION.class, "VERSION", buildObject);
        return buildObject;
    }

    private void putStaticFields(Class<?> clazz, String baseName,
                                 JSONObject jsonObject) {
        // getFields returns public fields only; an instance field makes field.get(null) throw, and
        // that or any other exception just drops the field, as do null values.
        for (Field field : clazz.getFields()) {
            StringBuilder name = new StringBuilder();

            if (baseName != null && baseName.length() > 0) {
                name.append(baseName).append('.');
            }

            name.append(field.getName());

            try {
                Object value = field.get(null);
                if (value != null) {
                    // Array values are wrapped in a JSONArray so they serialize as a list rather
                    // than as the array's string form.
                    if (field.getType().isArray()) {
                        jsonObject.put(name.toString(), new JSONArray(value));
                    } else {
                        jsonObject.put(name.toString(), value);
                    }
                }
            } catch (Exception ignored) {
                // Ignore this field value.
            }
        }
    }

    private boolean isSystemClass(String className) {
        for (String systemPackage : SYSTEM_PACKAGE_PREFIXES) {
            // The appended dot keeps a prefix from matching a longer name: javax.crypto.Cipher
            // does not match java but does match javax.
            if (className.startsWith(systemPackage + ".")) {
                return true;
            }
        }
        return false;
    }

    private String formatTimestamp() {
        // A new formatter per call, since a SimpleDateFormat instance is not safe to share between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        return sdf.format(System.currentTimeMillis());
    }

    private String describeCause(Throwable e, CrashContext crashContext) {
        // Walks to the root cause, so the reported class is the innermost exception's, followed by
        // the blamed frame's text when a context is given.
        while (e.getCause() != null) {
            e = e.getCause();
        }

        return e.getClass().toString() + (crashContext != null ? ": " + crashContext.getFrame().toString() : "");
    }

    /**
     * Return true, if the frame's file name starts with one of the known SDK names
     *
     * @param ste - stack element
     * @return - is this an SDK file
     */
    private boolean isSdkFile(StackTraceElement ste) {
        // A null file name never matches; each known SDK name is tried as a prefix of the file
        // name.
        String fileName = ste.getFileName();
        for (String sdkName: SdksMapping.getAllSdkNames()) {
            if (fileName != null && fileName.startsWith(sdkName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true, if the frame is one of internally inserted SDK methods
     *
     * @param ste - stack element
     * @return - fIs this a partial sdk frame
     */
    private boolean isPartialSdkFrame(StackTraceElement ste) {
        String className = ste.getClassName();
        // Three cases count as partial: any class in the special package, a partials-package class
        // whose file name starts with an SDK name, or any method carrying the marker.
        return className.startsWith(INTERNAL_SPECIAL_PACKAGE)
                || (className.startsWith(INTERNAL_PARTIALS_PACKAGE) && isSdkFile(ste))
                || ste.getMethodName().contains(SAFEDK_METHOD_MARKER);

    }


	/**
	 * Return true, if the frame is one of our internal IO methods
	 *
	 * @param ste - stack element
	 * @return - is this an internal IO frame
	 */
	private boolean isInternalIoFrame(StackTraceElement ste) {
		String className = ste.getClassName();
		// Both the package and one of read, write or close must match; other methods in the
		// internal package are not IO frames.
		return className.startsWith(INTERNAL_PACKAGE)
				&& IO_METHOD_NAMES.contains(ste.getMethodName());

	}

	public CrashContext classifyFrame(StackTraceElement ste) {
        // Allows both partial and internal frames, so any frame in this library's package is
        // blamed on the library itself.
        return classifyFrameWithFlags(ste, true, true);
    }

    /**
     * Classify frame
     *
     * @param ste       stack element
     * @param allowPartialFrame allow partial sdk methods
     * @param allowInternalFrame allow internal IO methods
     * @return crash context
     */
    public CrashContext classifyFrameWithFlags(StackTraceElement ste, boolean allowPartialFrame, boolean allowInternalFrame) {
        CrashContext result;
        String className = ste.getClassName();
        // Checked before the library and SDK rules, so a class under the host app's package is
        // never attributed to an SDK.
        if (className.startsWith(context.getPackageName())) {
            result = new CrashContext(ste);
        } else if (className.startsWith(SAFEDK_PACKAGE)) {
            // When a flag is false, matching frames get a marker package (PARTIAL_PREFIX or
            // INTERNAL_PREFIX) instead of the library package, which lets findSdkCause recognize
            // and count them.
            if (!allowPartialFrame && isPartialSdkFrame(ste)) {
                result = new CrashContext(ste, PARTIAL_PREFIX);
            } else if (!allowInternalFrame && isInternalIoFrame(ste)){
				result = new CrashContext(ste, INTERNAL_PREFIX);
			}  else {
                result = new CrashContext(ste, SAFEDK_PACKAGE);
            }
        } else {
            // Classes outside the library go to a mapped SDK when one is known; unmapped
            // non-system classes get the one-argument CrashContext, and system frames give null so
            // the search moves on.
            String sdkPackageName = SdksMapping.getSdkPackageByClass(className);
            if (!TextUtils.isEmpty(sdkPackageName)) {
                result = new CrashContext(ste, sdkPackageName);
            } else if (!isSystemClass(className)) {
                result = new CrashContext(ste);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Find a frame which is an interesting SDK trace for the search
     *
     * @param throwable exception cause
     * @return stack element or NULL
     */
    public CrashContext findSdkCause(final Throwable throwable) {
        CrashContext result;
        if (throwable == null) {
            result = null;
        } else {
            // The cause is searched first, recursively, so a match in the deepest cause wins over
            // any frame of the outer throwable.
            result = findSdkCause(throwable.getCause());
            if (result == null) {
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                int partialClassesInTrace = 0;
                int internalClassesInTrace = 0;
                for (int i = 0; i < stackTrace.length; i++) {
                    StackTraceElement ste = stackTrace[i];
                    // Each flag stays false until a frame of that kind has been seen. Example: for
                    // frames [partial, partial, app class], neither an internal IO frame, the
                    // first gets PARTIAL_PREFIX, then the second is allowed and returned as a
                    // library frame, ending the loop.
                    CrashContext crashContext = classifyFrameWithFlags(ste, partialClassesInTrace > 0, internalClassesInTrace > 0);
                    // result is overwritten on every frame, so if no frame breaks the loop it
                    // holds the last frame's classification, which may be null or a marker
                    // context.
                    result = crashContext;
                    if (crashContext != null) {
                        if (crashContext.getSdkPackage().equals(PARTIAL_PREFIX)) {
                            partialClassesInTrace++;
                        } else if (crashContext.getSdkPackage().equals(INTERNAL_PREFIX)) {
                            internalClassesInTrace++;
                        } else {
                            // Found first non-partial and non-internal trace
                            crashContext.setFrameIndex(i);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The SDK cause of the throwable, or the application's on the throwable's first frame when
     * findSdkCause finds no SDK frame.
     */
    public CrashContext buildCrashContext(Throwable throwable) {
        CrashContext crashContext = findSdkCause(throwable);
        // Marker contexts are not real attributions, so they and a null result fall back to the
        // throwable's top frame, e.g. for a trace whose only non-system frame is a single partial
        // one.
        if (crashContext == null || crashContext.getSdkPackage().equals(PARTIAL_PREFIX)
                || crashContext.getSdkPackage().equals(INTERNAL_PREFIX)) {
            crashContext = new CrashContext(throwable.getStackTrace()[0]);
        }
        return crashContext;
    }

    protected String formatStackTrace(String additionalMessage, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The message is printed as a header line; null or empty messages are skipped.
        if (additionalMessage != null && !TextUtils.isEmpty(additionalMessage)) {
            pw.println(additionalMessage);
        }
        // printStackTrace prints the whole cause chain.
        if (throwable != null) {
            throwable.printStackTrace(pw);
        }
        String result = sw.toString();
        pw.close();
        return result;
    }

    /**
     * Fills the fields shared by all reports; both checked exceptions propagate to the caller. The
     * crash context must be non-null, since its SDK package is read several times below.
     */
    protected JSONObject buildReport(Throwable cause, CrashContext crashContext) throws JSONException, PackageManager.NameNotFoundException {

        JSONObject report = new JSONObject();

        // The returned metadata object gets the client and user fields added before it is nested
        // under metaData.
        JSONObject metaData = SafeDK.getInstance().getMetadataProvider().getMetadata();

        metaData.put("safedkClientVersion", "1.9.13");
        metaData.put("userId", SafeDK.getInstance().getUserId());
        metaData.put("appUid", SafeDK.getInstance().getAppUid());
        metaData.put("testing", SafeDK.getInstance().isTesting());

        report.put("metaData",metaData);

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

        report.put(BUILD_KEY, buildBuildInfo());
        report.put(ANDROID_VERSION_KEY, Build.VERSION.RELEASE);
        report.put(APP_VERSION_CODE_KEY, Integer.toString(packageInfo.versionCode));
        report.put(APP_VERSION_NAME_KEY, packageInfo.versionName);
        report.put(APPLICATION_PACKAGE_KEY, context.getPackageName());
        report.put(PACKAGE_NAME_KEY, context.getPackageName());
        // The exception message doubles as a header line above the full trace.
        report.put(STACK_TRACE_KEY, formatStackTrace(cause.getMessage(), cause));
        report.put(REPORT_ID_KEY, UUID.randomUUID().toString());
        report.put(INSTALLATION_ID_KEY, SafeDK.getInstance().getUserId());
        report.put(USER_CRASH_DATE_KEY, formatTimestamp());
        report.put(SDK_KEY, crashContext.getSdkPackage());
        report.put(CAUSE_KEY, describeCause(cause, crashContext));
        report.put(IS_LOW_MEMORY_KEY, StorageUtils.isLowMemory(context));

        // When the SDK package has no UUID mapping, the package name itself is reported as the SDK
        // UID.
        String uid = SdksMapping.getSdkUUIDByPackage(crashContext.getSdkPackage());
        if (uid == null) {
            uid = crashContext.getSdkPackage();
        }

        report.put(SDK_UID_KEY, uid);

        // The version and session id keys are written only when non-empty, so readers of the
        // report must treat them as optional.
        String sdkVersion = SafeDK.getInstance().getSdkVersion(crashContext.getSdkPackage());
        if (!TextUtils.isEmpty(sdkVersion)) {
            report.put(SDK_VERSION_KEY, sdkVersion);
        }
        String userSessionId = SessionManager.getInstance().getSessionId(null);
        if (!TextUtils.isEmpty(userSessionId)) {
            report.put(USER_SESSION_ID_KEY, userSessionId);
        }

        return report;
    }
}
