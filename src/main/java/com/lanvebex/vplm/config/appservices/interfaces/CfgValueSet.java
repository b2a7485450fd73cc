/*
 * Holds a finite or co-finite set of strings, with items kept sorted so encode is canonical, and
 * implements the set operations for the non-interval dimensions.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Set;
import java.util.TreeSet;

/**
 * A finite set of identifiers ("exactly these") or a co-finite one ("all but these"), encoded "+a,b" / "!a,b", e.g. the options allowed for one
 * feature, or manufacturing plans.
 */
final class CfgValueSet implements CfgSetValue {
    final boolean allBut;
    final TreeSet<String> items;

    CfgValueSet(boolean allBut, Set<String> items) {
        this.allBut = allBut;
        this.items = new TreeSet<>(items);
    }

    static CfgValueSet of(String item) {
        return new CfgValueSet(false, Set.of(item));
    }

    boolean contains(String item) {
        return items.contains(item) != allBut;
    }

    @Override
    public CfgSetValue and(CfgSetValue other) {
        CfgValueSet o = (CfgValueSet) other;
        // Three cases: two co-finite sets exclude the union of their items, two finite sets keep
        // their common items, and a finite set with a co-finite set keeps the finite items that
        // are not excluded. Example: !a and +a,b give +b.
        TreeSet<String> out = new TreeSet<>(allBut ? o.items : items);
        if (allBut && o.allBut) {
            out.addAll(items);
            return new CfgValueSet(true, out);
        }
        if (!allBut && !o.allBut)
            out.retainAll(o.items);
        else
            out.removeAll(allBut ? items : o.items);
        return new CfgValueSet(false, out);
    }

    @Override
    public CfgSetValue or(CfgSetValue other) {
        // Union by De Morgan, reusing the three cases of and.
        return not().and(other.not()).not();
    }

    @Override
    public CfgSetValue not() {
        return new CfgValueSet(!allBut, items);
    }

    /** Closes a co-finite set on the known universe of values. */
    CfgValueSet closeOn(Set<String> universe) {
        // and with the finite universe removes the excluded items from it.
        return allBut ? (CfgValueSet) and(new CfgValueSet(false, universe)) : this;
    }

    @Override
    public boolean isEmpty() {
        return !allBut && items.isEmpty();
    }

    @Override
    public boolean isFull() {
        return allBut && items.isEmpty();
    }

    @Override
    public String encode() {
        return (allBut ? "!" : "+") + String.join(",", items);
    }

    static CfgValueSet decode(String text) {
        TreeSet<String> items = new TreeSet<>();
        // Empty items are skipped, so + decodes to the empty set and ! to the full set.
        for (String item : text.substring(1).split(","))
            if (!item.isEmpty())
                items.add(item);
        return new CfgValueSet(text.charAt(0) == '!', items);
    }
}
