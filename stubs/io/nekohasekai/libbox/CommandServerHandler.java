// Stand-in for the sing-box core library: the handler a command server reports to (the stand-in calls none of its methods).
package io.nekohasekai.libbox;

public interface CommandServerHandler {}
