/*
 * Extends CfgFormula to several models by keeping one formula per listed model and a single TRUE
 * or FALSE for every unlisted model. Binary operations go through combine, which applies the
 * CfgFormula operation to each model listed on either side and the matching boolean operation to
 * the two rest values. The constructor then drops entries equal to the new rest, so isTrue,
 * isFalse and encode can read the listing directly.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BinaryOperator;
import java.util.function.UnaryOperator;

/**
 * A set of configurations over several models: one {@link CfgFormula} per model (or xRevision family) PID, and the value
 * "rest" (TRUE or FALSE) of every model not listed. TRUE (no effectivity) = no entry and rest TRUE. Immutable; entries equal
 * to the rest value are dropped, so the text form is canonical.
 */
final class CfgModelFormula {
    static final CfgModelFormula TRUE = new CfgModelFormula(new TreeMap<>(), true);
    static final CfgModelFormula FALSE = new CfgModelFormula(new TreeMap<>(), false);

    final TreeMap<String, CfgFormula> perModel;
    final boolean rest;

    CfgModelFormula(Map<String, CfgFormula> perModel, boolean rest) {
        this.perModel = new TreeMap<>();
        this.rest = rest;
        // An entry is kept only when it differs from rest: with rest TRUE, TRUE entries are
        // dropped, and with rest FALSE, FALSE entries are.
        perModel.forEach((model, f) -> {
            if (rest ? !f.isTrue() : !f.isFalse())
                this.perModel.put(model, f);
        });
    }

    static CfgModelFormula single(String model, CfgFormula formula) {
        return new CfgModelFormula(Map.of(model, formula), false);
    }

    CfgFormula get(String model) {
        // An unlisted model takes the rest value as a one-model formula.
        return perModel.getOrDefault(model, rest ? CfgFormula.TRUE : CfgFormula.FALSE);
    }

    private CfgModelFormula combine(CfgModelFormula other, BinaryOperator<CfgFormula> op, boolean restValue) {
        // Models listed on neither side take both rest values, so the new rest is the same
        // operation on the two booleans; minus, for instance, gives rest TRUE only when this rest
        // is TRUE and the other rest is FALSE.
        TreeSet<String> models = new TreeSet<>(perModel.keySet());
        models.addAll(other.perModel.keySet());
        TreeMap<String, CfgFormula> out = new TreeMap<>();
        for (String m : models)
            out.put(m, op.apply(get(m), other.get(m)));
        return new CfgModelFormula(out, restValue);
    }

    CfgModelFormula map(UnaryOperator<CfgFormula> op) {
        TreeMap<String, CfgFormula> out = new TreeMap<>();
        // op is applied only to listed models, and rest is kept as it is.
        perModel.forEach((m, f) -> out.put(m, op.apply(f)));
        return new CfgModelFormula(out, rest);
    }

    CfgModelFormula and(CfgModelFormula o) {
        return combine(o, CfgFormula::and, rest && o.rest);
    }

    CfgModelFormula or(CfgModelFormula o) {
        return combine(o, CfgFormula::or, rest || o.rest);
    }

    CfgModelFormula minus(CfgModelFormula o) {
        return combine(o, CfgFormula::minus, rest && !o.rest);
    }

    CfgModelFormula xor(CfgModelFormula o) {
        return combine(o, CfgFormula::xor, rest != o.rest);
    }

    boolean isFalse() {
        return !rest && perModel.isEmpty();
    }

    boolean isTrue() {
        return rest && perModel.isEmpty();
    }

    boolean intersects(CfgModelFormula o) {
        return !and(o).isFalse();
    }

    boolean implies(CfgModelFormula o) {
        return minus(o).isFalse();
    }

    boolean equivalent(CfgModelFormula o) {
        return implies(o) && o.implies(this);
    }

    CfgModelFormula evolutionPart() {
        return map(CfgFormula::evolutionPart);
    }

    CfgModelFormula variantPart() {
        return map(CfgFormula::variantPart);
    }

    /** Keeps the listed models as they are, every other model becomes FALSE. */
    CfgModelFormula restrictTo(Collection<String> models) {
        TreeMap<String, CfgFormula> out = new TreeMap<>();
        // get supplies the rest value for a model with no entry, so a listed model can be kept
        // even when it is unlisted here.
        for (String m : models)
            out.put(m, get(m));
        return new CfgModelFormula(out, false);
    }

    /** The listed models become FALSE, every other model is kept. */
    CfgModelFormula without(Collection<String> models) {
        // With rest FALSE, the constructor drops the new FALSE entries again; with rest TRUE, they
        // stay as explicit exclusions.
        TreeMap<String, CfgFormula> out = new TreeMap<>(perModel);
        for (String m : models)
            out.put(m, CfgFormula.FALSE);
        return new CfgModelFormula(out, rest);
    }

    /** Models whose configurations are not all excluded. */
    TreeSet<String> models() {
        TreeSet<String> out = new TreeSet<>();
        // Only listed models are returned, even when rest is TRUE; FALSE entries kept under a TRUE
        // rest are skipped.
        perModel.forEach((m, f) -> {
            if (!f.isFalse())
                out.add(m);
        });
        return out;
    }

    /** "*" when rest is TRUE, then model{formula} per model. */
    String encode() {
        StringBuilder sb = new StringBuilder(rest ? "*" : "");
        perModel.forEach((m, f) -> sb.append(m).append('{').append(f.encode()).append('}'));
        return sb.toString();
    }

    static CfgModelFormula decode(String text) {
        boolean rest = text.startsWith("*");
        TreeMap<String, CfgFormula> perModel = new TreeMap<>();
        int pos = rest ? 1 : 0;
        while (pos < text.length()) {
            // Each model name runs up to its opening brace, and its formula text runs up to the
            // next closing brace.
            int open = text.indexOf('{', pos), close = text.indexOf('}', open);
            perModel.put(text.substring(pos, open), CfgFormula.decode(text.substring(open + 1, close)));
            pos = close + 1;
        }
        return new CfgModelFormula(perModel, rest);
    }

    @Override
    public String toString() {
        return encode();
    }
}
