// Stand-in for go.Seq, the runtime class of the Go mobile bindings, with only the member the project calls.
package go;

public final class Seq {
    private static volatile Object context;
    private Seq() {}
    /** Keeps the application context the bound library would use; nothing here reads it back. */
    public static void setContext(Object ctx) { if (ctx == null) throw new NullPointerException("context"); context = ctx; }
}
