package com.safedk.android.analytics.crash;

/**
 * The stack frame a crash is attributed to and the SDK package that owns it. The frame index is
 * where the stack-trace searches start.
 */
public class CrashContext {

    private final StackTraceElement frame;
    private final String sdkPackage;
    private int frameIndex = 0;

    public CrashContext(StackTraceElement frame) {
        this(frame, ReportBuilder.APPLICATION_SDK_NAME);
    }

    public CrashContext(StackTraceElement frame, String sdkPackage) {
        this.frame = frame;
        this.sdkPackage = sdkPackage;
    }

    public String getSdkPackage() {
        return sdkPackage;
    }

    public StackTraceElement getFrame() {
        return frame;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getStackTraceStartIndex() {
        return frameIndex;
    }
}
