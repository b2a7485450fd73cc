/*
 * Stores a set of integers as sorted, disjoint, non-adjacent closed ranges and provides the union,
 * intersection and complement that CfgFormula applies to interval dimensions. Every operation
 * collects raw ranges and passes them through normalize, which restores that shape, so equal sets
 * have equal bounds and equal text.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * A union of disjoint, non adjacent closed integer intervals [lo,hi]; Long.MIN_VALUE and Long.MAX_VALUE stand for -inf and
 * +inf. Used for model version node indexes, units and dates (epoch milliseconds).
 */
final class CfgIntervalSet implements CfgSetValue {
    static final long NEG_INF = Long.MIN_VALUE;
    static final long POS_INF = Long.MAX_VALUE;

    /** lo0, hi0, lo1, hi1, ... sorted. */
    final long[] bounds;

    private CfgIntervalSet(long[] bounds) {
        this.bounds = bounds;
    }

    static CfgIntervalSet of(long lo, long hi) {
        // A lower bound above the upper bound gives the empty set, which has no bounds.
        return new CfgIntervalSet(lo > hi ? new long[0] : new long[] { lo, hi });
    }

    int size() {
        return bounds.length / 2;
    }

    long lo(int i) {
        return bounds[2 * i];
    }

    long hi(int i) {
        return bounds[2 * i + 1];
    }

    boolean contains(long value) {
        for (int i = 0; i < size(); i++)
            if (lo(i) <= value && value <= hi(i))
                return true;
        return false;
    }

    private static CfgIntervalSet normalize(List<long[]> ranges) {
        ranges.sort((a, b) -> Long.compare(a[0], b[0]));
        List<long[]> merged = new ArrayList<>();
        for (long[] r : ranges) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // After sorting by lower bound, a range joins the last kept range when it overlaps it
            // or directly follows it: [1,3] and [4,6] become [1,6]. The POS_INF test comes first
            // because last[1] + 1 would overflow there.
            if (last != null && (last[1] == POS_INF || r[0] <= last[1] + 1))
                last[1] = Math.max(last[1], r[1]);
            else
                merged.add(new long[] { r[0], r[1] });
        }
        long[] out = new long[merged.size() * 2];
        for (int i = 0; i < merged.size(); i++) {
            out[2 * i] = merged.get(i)[0];
            out[2 * i + 1] = merged.get(i)[1];
        }
        return new CfgIntervalSet(out);
    }

    @Override
    public CfgSetValue and(CfgSetValue other) {
        CfgIntervalSet o = (CfgIntervalSet) other;
        List<long[]> out = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            for (int j = 0; j < o.size(); j++) {
                // Each pair of ranges contributes its overlap when that overlap is non-empty;
                // normalize then joins pieces that touch.
                long lo = Math.max(lo(i), o.lo(j)), hi = Math.min(hi(i), o.hi(j));
                if (lo <= hi)
                    out.add(new long[] { lo, hi });
            }
        return normalize(out);
    }

    @Override
    public CfgSetValue or(CfgSetValue other) {
        CfgIntervalSet o = (CfgIntervalSet) other;
        List<long[]> out = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            out.add(new long[] { lo(i), hi(i) });
        for (int j = 0; j < o.size(); j++)
            out.add(new long[] { o.lo(j), o.hi(j) });
        return normalize(out);
    }

    @Override
    public CfgSetValue not() {
        List<long[]> out = new ArrayList<>();
        // Sweeps the gaps between ranges starting from -inf: {[3,5]} gives [-inf,2] and [6,+inf].
        // A first range starting at NEG_INF leaves no leading gap, a range ending at POS_INF ends
        // the sweep with no trailing gap, and the empty set gives the full range.
        long start = NEG_INF;
        boolean open = true;
        for (int i = 0; i < size(); i++) {
            if (lo(i) != NEG_INF && start <= lo(i) - 1)
                out.add(new long[] { start, lo(i) - 1 });
            open = hi(i) != POS_INF;
            if (!open)
                break;
            start = hi(i) + 1;
        }
        if (open)
            out.add(new long[] { start, POS_INF });
        return normalize(out);
    }

    @Override
    public boolean isEmpty() {
        return bounds.length == 0;
    }

    @Override
    public boolean isFull() {
        return size() == 1 && lo(0) == NEG_INF && hi(0) == POS_INF;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0)
                sb.append(',');
            // Each range is written lo:hi with an infinite side left blank, so the full set reads
            // : and the empty set gives no text.
            sb.append(lo(i) == NEG_INF ? "" : Long.toString(lo(i))).append(':').append(hi(i) == POS_INF ? "" : Long.toString(hi(i)));
        }
        return sb.toString();
    }

    static CfgIntervalSet decode(String text) {
        List<long[]> ranges = new ArrayList<>();
        // Empty text decodes to the empty set; otherwise each comma-separated range is split at
        // its colon, and normalize restores the canonical shape.
        if (!text.isEmpty())
            for (String range : text.split(",")) {
                int colon = range.indexOf(':');
                String lo = range.substring(0, colon), hi = range.substring(colon + 1);
                ranges.add(new long[] { lo.isEmpty() ? NEG_INF : Long.parseLong(lo), hi.isEmpty() ? POS_INF : Long.parseLong(hi) });
            }
        return normalize(ranges);
    }
}
