/*
 * Represents sets of configurations of one model as unions of boxes and implements set algebra
 * over them. Every operation builds a raw list of cubes and passes it through of, which drops
 * empty cubes and full dimensions, removes subsumed cubes, merges neighbours and sorts the cubes
 * by their text, so encode can compare results. and intersects cubes pairwise, or concatenates
 * them, and minus uses a sharp product; not, xor, implies and equivalent are all built on minus.
 * exists, evolutionPart and variantPart widen cubes by dropping dimensions.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * A set of configurations of one model, as a union of boxes ("cubes"). A cube maps a dimension key to the values allowed
 * on it; a missing key is unconstrained. Keys: S (model version node index), X (xRevision index), U (unit), D (date),
 * C (contextual date), P (manufacturing plans), T (milestones), "V:"+featurePID (options of that feature).
 * No cube = FALSE, one empty cube = TRUE. Immutable.
 */
final class CfgFormula {
    static final String VARIANT_PREFIX = "V:";
    /**
     * One cube with no key constrains nothing, so it holds every configuration; isTrue checks for
     * exactly this shape.
     */
    static final CfgFormula TRUE = new CfgFormula(List.of(new TreeMap<>()));
    static final CfgFormula FALSE = new CfgFormula(List.of());

    /**
     * After of, no cube is empty, no value inside a cube is full, and the cubes are sorted by
     * their encoded text.
     */
    final List<TreeMap<String, CfgSetValue>> cubes;

    private CfgFormula(List<TreeMap<String, CfgSetValue>> cubes) {
        this.cubes = cubes;
    }

    static boolean isVariantKey(String key) {
        return key.startsWith(VARIANT_PREFIX);
    }

    static boolean isIntervalKey(String key) {
        // Only the one-letter keys S, X, U, D and C hold integer intervals; P, T and the variant
        // keys hold value sets.
        return "SXUDC".indexOf(key.charAt(0)) >= 0 && key.length() == 1;
    }

    static CfgSetValue full(String key) {
        // The unconstrained value of a key: [-inf,+inf] for interval keys, the co-finite set
        // excluding nothing otherwise; minus uses it for keys a cube leaves out.
        return isIntervalKey(key) ? CfgIntervalSet.of(CfgIntervalSet.NEG_INF, CfgIntervalSet.POS_INF) : new CfgValueSet(true, Set.of());
    }

    static CfgFormula leaf(String key, CfgSetValue values) {
        TreeMap<String, CfgSetValue> cube = new TreeMap<>();
        cube.put(key, values);
        return of(List.of(cube));
    }

    /** Builds a simplified formula: empty cubes and full values dropped, subsumed cubes removed, neighbours merged. */
    static CfgFormula of(List<TreeMap<String, CfgSetValue>> input) {
        List<TreeMap<String, CfgSetValue>> cubes = new ArrayList<>();
        for (TreeMap<String, CfgSetValue> cube : input) {
            TreeMap<String, CfgSetValue> clean = new TreeMap<>();
            // One empty dimension empties the whole box, so such a cube is dropped rather than
            // kept with an empty value.
            boolean empty = false;
            for (Map.Entry<String, CfgSetValue> e : cube.entrySet()) {
                empty |= e.getValue().isEmpty();
                // A full value means the same as no key, so leaving it out keeps equal cubes equal
                // in text.
                if (!e.getValue().isFull())
                    clean.put(e.getKey(), e.getValue());
            }
            if (!empty)
                cubes.add(clean);
        }
        boolean changed = true;
        // Each pass stops at the first removal or merge and rescans from the start, because
        // indexes have shifted; the loop ends when a full scan changes nothing.
        while (changed) {
            changed = false;
            for (int i = 0; i < cubes.size() && !changed; i++)
                for (int j = 0; j < cubes.size() && !changed; j++) {
                    if (i == j)
                        continue;
                    TreeMap<String, CfgSetValue> a = cubes.get(i), b = cubes.get(j);
                    // Cube a lies inside b and adds nothing to the union; of two equal cubes, one
                    // is kept.
                    if (cubeIncludedIn(a, b)) {
                        cubes.remove(i);
                        changed = true;
                    } else if (a.keySet().equals(b.keySet())) {
                        String differing = null;
                        int count = 0;
                        for (String k : a.keySet())
                            if (!a.get(k).encode().equals(b.get(k).encode())) {
                                differing = k;
                                count++;
                            }
                        if (count == 1) {
                            TreeMap<String, CfgSetValue> merged = new TreeMap<>(a);
                            CfgSetValue union = a.get(differing).or(b.get(differing));
                            // A union that covers the whole dimension removes the key, so the cube
                            // stays free of full values.
                            if (union.isFull())
                                merged.remove(differing);
                            else
                                merged.put(differing, union);
                            cubes.set(i, merged);
                            cubes.remove(j);
                            changed = true;
                        }
                    }
                }
        }
        cubes.sort((x, y) -> encodeCube(x).compareTo(encodeCube(y)));
        return new CfgFormula(cubes);
    }

    private static boolean cubeIncludedIn(TreeMap<String, CfgSetValue> a, TreeMap<String, CfgSetValue> b) {
        // Checks every key of b; a key missing in a means a is unconstrained there, so a is not
        // inside b on that key.
        for (Map.Entry<String, CfgSetValue> e : b.entrySet()) {
            CfgSetValue av = a.get(e.getKey());
            if (av == null || !av.isIncludedIn(e.getValue()))
                return false;
        }
        return true;
    }

    /**
     * Intersects two boxes key by key: the copy keeps keys found only in a, keys found only in b
     * are added, and shared keys are intersected. Returns null as soon as one dimension becomes
     * empty, meaning the boxes are disjoint.
     */
    private static TreeMap<String, CfgSetValue> intersect(TreeMap<String, CfgSetValue> a, TreeMap<String, CfgSetValue> b) {
        TreeMap<String, CfgSetValue> out = new TreeMap<>(a);
        for (Map.Entry<String, CfgSetValue> e : b.entrySet()) {
            CfgSetValue v = out.containsKey(e.getKey()) ? out.get(e.getKey()).and(e.getValue()) : e.getValue();
            if (v.isEmpty())
                return null;
            out.put(e.getKey(), v);
        }
        return out;
    }

    boolean isFalse() {
        return cubes.isEmpty();
    }

    boolean isTrue() {
        return cubes.size() == 1 && cubes.get(0).isEmpty();
    }

    CfgFormula and(CfgFormula other) {
        List<TreeMap<String, CfgSetValue>> out = new ArrayList<>();
        for (TreeMap<String, CfgSetValue> a : cubes)
            for (TreeMap<String, CfgSetValue> b : other.cubes) {
                TreeMap<String, CfgSetValue> c = intersect(a, b);
                if (c != null)
                    out.add(c);
            }
        return of(out);
    }

    CfgFormula or(CfgFormula other) {
        List<TreeMap<String, CfgSetValue>> out = new ArrayList<>(cubes);
        out.addAll(other.cubes);
        return of(out);
    }

    /** this AND NOT other, by the sharp product: each cube of this minus each cube of other, giving disjoint cubes. */
    CfgFormula minus(CfgFormula other) {
        List<TreeMap<String, CfgSetValue>> current = new ArrayList<>(cubes);
        for (TreeMap<String, CfgSetValue> c : other.cubes) {
            List<TreeMap<String, CfgSetValue>> next = new ArrayList<>();
            for (TreeMap<String, CfgSetValue> r : current) {
                if (intersect(r, c) == null) {
                    next.add(r);
                    continue;
                }
                // Splits r along c key by key: each piece lies outside c on one key and inside c
                // on every earlier key, so the pieces do not overlap, and the part of r inside c
                // on all keys is dropped. Example: r=(S=1:10) and c=(S=4:6) give the single piece
                // (S=1:3,7:10).
                TreeMap<String, CfgSetValue> prefix = new TreeMap<>(r);
                for (Map.Entry<String, CfgSetValue> e : c.entrySet()) {
                    // A key that r leaves out counts as full, so subtracting c on that key yields
                    // the complement of c's value.
                    CfgSetValue rk = prefix.getOrDefault(e.getKey(), full(e.getKey()));
                    CfgSetValue outside = rk.and(e.getValue().not());
                    if (!outside.isEmpty()) {
                        TreeMap<String, CfgSetValue> piece = new TreeMap<>(prefix);
                        piece.put(e.getKey(), outside);
                        next.add(piece);
                    }
                    // Later pieces must lie inside c on this key, which keeps them disjoint from
                    // the piece just added.
                    prefix.put(e.getKey(), rk.and(e.getValue()));
                }
            }
            current = of(next).cubes;
        }
        return of(current);
    }

    CfgFormula not() {
        return TRUE.minus(this);
    }

    CfgFormula xor(CfgFormula other) {
        return minus(other).or(other.minus(this));
    }

    boolean implies(CfgFormula other) {
        return minus(other).isFalse();
    }

    boolean equivalent(CfgFormula other) {
        return implies(other) && other.implies(this);
    }

    /** Existential projection: the given dimensions become unconstrained. */
    CfgFormula exists(Predicate<String> dropped) {
        List<TreeMap<String, CfgSetValue>> out = new ArrayList<>();
        for (TreeMap<String, CfgSetValue> cube : cubes) {
            // Removing a key widens the cube on that dimension; of may then merge or absorb cubes
            // that have become alike.
            TreeMap<String, CfgSetValue> c = new TreeMap<>(cube);
            c.keySet().removeIf(dropped);
            out.add(c);
        }
        return of(out);
    }

    CfgFormula evolutionPart() {
        return exists(CfgFormula::isVariantKey);
    }

    CfgFormula variantPart() {
        return exists(k -> !isVariantKey(k));
    }

    /** True when the formula is exactly its evolution part AND its variant part. */
    boolean isDecouplable() {
        // Example: (S=1:2;V:f=+a)(S=3:4;V:f=+b) has evolution part (S=1:4) and variant part
        // (V:f=+a,b); their AND also allows S=1:2 with option b, so the formula is not
        // decouplable.
        return equivalent(evolutionPart().and(variantPart()));
    }

    Set<String> keys() {
        Set<String> keys = new TreeSet<>();
        for (TreeMap<String, CfgSetValue> cube : cubes)
            keys.addAll(cube.keySet());
        return keys;
    }

    /** Closes co-finite option sets on the options the dictionary knows for their feature. */
    CfgFormula closeVariants(Map<String, Set<String>> optionsPerFeature) {
        List<TreeMap<String, CfgSetValue>> out = new ArrayList<>();
        for (TreeMap<String, CfgSetValue> cube : cubes) {
            TreeMap<String, CfgSetValue> c = new TreeMap<>(cube);
            for (Map.Entry<String, CfgSetValue> e : c.entrySet()) {
                // The map is looked up with the full dimension key, prefix included; values whose
                // key the map lacks stay as they are.
                Set<String> universe = optionsPerFeature.get(e.getKey());
                if (universe != null)
                    e.setValue(((CfgValueSet) e.getValue()).closeOn(universe));
            }
            out.add(c);
        }
        return of(out);
    }

    private static String encodeCube(TreeMap<String, CfgSetValue> cube) {
        // Keys come in TreeMap order, so the same cube always gives the same text, and a cube with
        // no key gives ().
        StringBuilder sb = new StringBuilder("(");
        for (Map.Entry<String, CfgSetValue> e : cube.entrySet()) {
            if (sb.length() > 1)
                sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue().encode());
        }
        return sb.append(')').toString();
    }

    /** "(k=v;k=v)(..)": no cube = FALSE, "()" = TRUE. */
    String encode() {
        StringBuilder sb = new StringBuilder();
        for (TreeMap<String, CfgSetValue> cube : cubes)
            sb.append(encodeCube(cube));
        return sb.toString();
    }

    static CfgFormula decode(String text) {
        List<TreeMap<String, CfgSetValue>> cubes = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            // Each cube runs from the opening parenthesis at pos to the next closing one; its body
            // is split on ; and each entry on its first =.
            int end = text.indexOf(')', pos);
            TreeMap<String, CfgSetValue> cube = new TreeMap<>();
            String body = text.substring(pos + 1, end);
            // An empty body is the unconstrained cube, so () decodes to TRUE, while text with no
            // cube decodes to FALSE.
            if (!body.isEmpty())
                for (String dim : body.split(";")) {
                    int eq = dim.indexOf('=');
                    cube.put(dim.substring(0, eq), CfgSetValue.decode(dim.substring(eq + 1)));
                }
            cubes.add(cube);
            pos = end + 1;
        }
        return of(cubes);
    }

    @Override
    public String toString() {
        return encode();
    }
}
