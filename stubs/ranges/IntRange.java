// Stand-in: Kotlin's integer progression, printed as Kotlin prints it.
package ranges;

public final class IntRange {
    public final int first, last, step;

    /** last is the final value reached from start toward end in steps of step; a step of 0 throws. */
    public IntRange(int start, int end, int step) {
        if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
        this.first = start; this.step = step;
        long span = (long) end - start;
        this.last = step > 0 ? (start >= end ? end : (int) (end - Math.floorMod(span, (long) step))) : (start <= end ? end : (int) (end + Math.floorMod(-span, -(long) step)));
    }

    /** "2..36" for step 1, "0..4 step 2", or "5 downTo 1 step 2". */
    @Override public String toString() { return step == 1 ? first + ".." + last : step > 0 ? first + ".." + last + " step " + step : first + " downTo " + last + " step " + -(long) step; }
}
