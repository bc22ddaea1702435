package com.belribex.lolicam;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of undone scrawl paths; the top is the last item.
 */
public class ScrawlStack {
    public List<Object> items = new ArrayList<>();

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
