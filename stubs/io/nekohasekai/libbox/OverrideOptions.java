// Stand-in for the sing-box core library: per-start overrides of the config (the project sets none).
package io.nekohasekai.libbox;

public final class OverrideOptions {}
