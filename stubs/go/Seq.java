// Stand-in for go.Seq, the runtime class of the Go mobile bindings, with only the member the project calls.
package go;

public final class Seq {
    private Seq() {}
    /** Takes the application context the bound library would use; the stand-in core needs none, so it is only checked. */
    public static void setContext(Object ctx) { if (ctx == null) throw new NullPointerException("context"); }
}
