// Stand-in for the sing-box core library: the app that owns a connection, as the platform finds it.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId = -1; private StringIterator androidPackageNames;
    public void setUserId(int userId) { this.userId = userId; }
    public void setAndroidPackageNames(StringIterator androidPackageNames) { this.androidPackageNames = androidPackageNames; }
}
