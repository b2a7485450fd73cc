package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * What a compiled form holds: a base set of configurations (set from XML), the change history replayed on it (each
 * operation keeps a snapshot of its operand, so the form is self-contained), whether the effectivity is stored as
 * decoupled evolution/variant parts, and the names of the criteria it mentions (to write XML back without dictionary).
 * Text form: "CFG1|C or D|base|[change/op/operand]..|pid=kind/model/index/parent/name;..". "" = TRUE without history.
 */
final class CfgEffectivity {
    static final String PREFIX = "CFG1|";

    /** One recorded operation; change is null for an operation with an XML operand (authoring context). */
    record Op(String change, CfgOperationType type, CfgModelFormula operand) {
    }

    /** A named criterion: kind M model, S model version, X xRevision, F feature, O option, P manufacturing plan, T milestone. */
    record Sym(char kind, String model, long index, String parent, String name) {
    }

    boolean decoupled;
    CfgModelFormula base = CfgModelFormula.TRUE;
    final List<Op> history = new ArrayList<>();
    final TreeMap<String, Sym> symbols = new TreeMap<>();

    CfgEffectivity copy() {
        CfgEffectivity c = new CfgEffectivity();
        c.decoupled = decoupled;
        c.base = base;
        c.history.addAll(history);
        c.symbols.putAll(symbols);
        return c;
    }

    static CfgModelFormula apply(CfgModelFormula f, CfgOperationType type, CfgModelFormula operand) {
        switch (type) {
        case CFG_OPERATION_CONSTRAIN:
            return f.and(operand);
        case CFG_OPERATION_CUT:
            return f.minus(operand);
        default: // both extends: the evolution coverage grows by the operand, the variant condition is kept
            return f.or(f.variantPart().and(operand));
        }
    }

    CfgModelFormula value() {
        return replay(op -> true);
    }

    CfgModelFormula replay(Predicate<Op> kept) {
        CfgModelFormula f = base;
        for (Op op : history)
            if (kept.test(op))
                f = apply(f, op.type(), op.operand());
        return f;
    }

    /** The changes of the history, in order of first use. */
    List<String> changes() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Op op : history)
            if (op.change() != null)
                out.add(op.change());
        return new ArrayList<>(out);
    }

    Sym symbolAt(String model, char kind, long index) {
        for (Map.Entry<String, Sym> e : symbols.entrySet())
            if (e.getValue().kind() == kind && e.getValue().index() == index && model.equals(e.getValue().model()))
                return e.getValue();
        return null;
    }

    String pidOf(Sym sym) {
        for (Map.Entry<String, Sym> e : symbols.entrySet())
            if (e.getValue() == sym)
                return e.getKey();
        return null;
    }

    /**
     * The criteria a formula names, grouped by model (models in order): the model versions at the ends of its ranges (the
     * one at the end, else its neighbour outside the range), then the options, manufacturing plans and milestones.
     */
    List<String> criteria(CfgModelFormula f) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, CfgFormula> entry : f.perModel.entrySet()) {
            TreeSet<String> ofModel = new TreeSet<>();
            for (TreeMap<String, CfgSetValue> cube : entry.getValue().cubes)
                cube.forEach((key, values) -> {
                    if (values instanceof CfgValueSet vs)
                        ofModel.addAll(vs.items);
                    else if (key.equals("S") || key.equals("X"))
                        ofModel.addAll(boundPIDs(entry.getKey(), key.charAt(0), (CfgIntervalSet) values));
                });
            out.addAll(ofModel);
        }
        return out;
    }

    /** PIDs of the model versions (or xRevisions) naming the ends of the ranges, as the XML writer names them. */
    List<String> boundPIDs(String model, char kind, CfgIntervalSet ranges) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.lo(i) != CfgIntervalSet.NEG_INF)
                addBound(out, model, kind, ranges.lo(i), ranges.lo(i) - 1);
            if (ranges.hi(i) != CfgIntervalSet.POS_INF)
                addBound(out, model, kind, ranges.hi(i), ranges.hi(i) + 1);
        }
        return out;
    }

    private void addBound(List<String> out, String model, char kind, long index, long outsideIndex) {
        Sym sym = symbolAt(model, kind, index);
        if (sym == null)
            sym = symbolAt(model, kind, outsideIndex);
        if (sym != null)
            out.add(pidOf(sym));
    }

    boolean isTrivial() {
        return base.isTrue() && history.isEmpty();
    }

    String encode() {
        if (isTrivial())
            return "";
        StringBuilder sb = new StringBuilder(PREFIX).append(decoupled ? 'D' : 'C').append('|').append(base.encode()).append('|');
        for (Op op : history)
            sb.append('[').append(op.change() == null ? "~" : op.change()).append('/').append(op.type().ordinal()).append('/')
                    .append(op.operand().encode()).append(']');
        sb.append('|');
        boolean first = true;
        for (Map.Entry<String, Sym> e : symbols.entrySet()) {
            Sym s = e.getValue();
            sb.append(first ? "" : ";").append(e.getKey()).append('=').append(s.kind()).append('/').append(s.model() == null ? "" : s.model())
                    .append('/').append(s.index()).append('/').append(s.parent() == null ? "" : s.parent()).append('/')
                    .append(URLEncoder.encode(s.name() == null ? "" : s.name(), StandardCharsets.UTF_8));
            first = false;
        }
        return sb.toString();
    }

    static CfgEffectivity decode(String compiledForm) throws CfgEngineException {
        CfgEffectivity eff = new CfgEffectivity();
        if (compiledForm == null || compiledForm.isEmpty())
            return eff;
        if (!compiledForm.startsWith(PREFIX))
            throw new CfgEngineException("Not a compiled form of this engine: " + compiledForm);
        try {
            String[] parts = compiledForm.split("\\|", -1);
            eff.decoupled = parts[1].equals("D");
            eff.base = CfgModelFormula.decode(parts[2]);
            String ops = parts[3];
            for (int pos = 0; pos < ops.length();) {
                int end = ops.indexOf(']', pos);
                String[] op = ops.substring(pos + 1, end).split("/", 3);
                eff.history.add(new Op(op[0].equals("~") ? null : op[0], CfgOperationType.values()[Integer.parseInt(op[1])],
                        CfgModelFormula.decode(op[2])));
                pos = end + 1;
            }
            if (!parts[4].isEmpty())
                for (String entry : parts[4].split(";")) {
                    int eq = entry.indexOf('=');
                    String[] f = entry.substring(eq + 1).split("/", -1);
                    eff.symbols.put(entry.substring(0, eq), new Sym(f[0].charAt(0), f[1].isEmpty() ? null : f[1], Long.parseLong(f[2]),
                            f[3].isEmpty() ? null : f[3], URLDecoder.decode(f[4], StandardCharsets.UTF_8)));
                }
        } catch (RuntimeException e) {
            throw new CfgEngineException("Corrupted compiled form: " + compiledForm);
        }
        return eff;
    }

    /** The value of a compiled form ("" = TRUE). */
    static CfgModelFormula valueOf(String compiledForm) throws CfgEngineException {
        return decode(compiledForm).value();
    }

    /** A compiled form holding only the given configurations (a filter, a part of a couple). */
    static String encodeFormula(CfgModelFormula f, Map<String, Sym> symbols, boolean decoupled) {
        CfgEffectivity e = new CfgEffectivity();
        e.base = f;
        e.decoupled = decoupled;
        e.symbols.putAll(symbols);
        e.pruneSymbols();
        return e.encode();
    }

    /** Drops the names of criteria no longer mentioned by the base or the history (model versions: those naming range ends). */
    void pruneSymbols() {
        List<CfgModelFormula> formulas = new ArrayList<>(List.of(base));
        history.forEach(op -> formulas.add(op.operand()));
        StringBuilder text = new StringBuilder();
        TreeSet<String> bounds = new TreeSet<>();
        for (CfgModelFormula f : formulas) {
            text.append(f.encode());
            bounds.addAll(criteria(f));
        }
        String all = text.toString();
        symbols.entrySet().removeIf(e -> e.getValue().kind() == 'S' || e.getValue().kind() == 'X' ? !bounds.contains(e.getKey()) : !all.contains(e.getKey()));
    }
}
