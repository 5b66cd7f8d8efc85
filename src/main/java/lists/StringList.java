package lists;

import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Hands a list of strings to the core as its StringIterator. The list is copied, so later changes to it are not seen. */
public final class StringList implements StringIterator {
    private final List<String> items;
    private int index;

    public StringList(List<String> items) { this.items = new ArrayList<>(items); }

    @Override public boolean hasNext() { return index < items.size(); }
    @Override public String next() { if (!hasNext()) throw new NoSuchElementException(); return items.get(index++); }
}
