// Stand-in for the sing-box core library: the process-wide options handed to Libbox.setup.
package io.nekohasekai.libbox;

/** Setters the app calls; the stand-in uses basePath (where configuration.json goes) and keeps the rest. */
public final class SetupOptions {
    String basePath = "", workingPath = "", tempPath = "", commandServerSecret = "", appVersion = "", appMarketingVersion = "";
    boolean fixAndroidStack, debug, oomKillerDisabled, powerReportEnabled; int logMaxLines;
    public void setBasePath(String path) { basePath = path; }
    public void setWorkingPath(String path) { workingPath = path; }
    public void setTempPath(String path) { tempPath = path; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public void setCommandServerSecret(String secret) { commandServerSecret = secret; }
    public void setLogMaxLines(int lines) { logMaxLines = lines; }
    public void setDebug(boolean value) { debug = value; }
    public void setOomKillerDisabled(boolean value) { oomKillerDisabled = value; }
    public void setPowerReportEnabled(boolean value) { powerReportEnabled = value; }
    public void setAppVersion(String version) { appVersion = version; }
    public void setAppMarketingVersion(String version) { appMarketingVersion = version; }
}
