/* Stand-in for the database kernel's matrix.db.PathQuery: finds paths of the in-memory store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathQuery {
    /** Criterion: the last element of the path is one of the given objects or connections. */
    public static final int ENDS_WITH_ANY = 1;

    private String pathType = "*";
    private List<String> endsWith;

    public PathQuery() {
    }

    public void setVaultPattern(String vaultPattern) {
        // one vault in this kernel
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public void setCriterion(int criterion, List<String> ids) {
        if (criterion != ENDS_WITH_ANY) throw new IllegalArgumentException("Unknown path criterion " + criterion);
        endsWith = new ArrayList<>(ids);
    }

    /** The matching paths in creation order, with the values of the selects. */
    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, Object unused, boolean unused2) throws MatrixException {
        List<PathWithSelect> rows = new ArrayList<>();
        for (Node p : Store.get().nodes()) {
            if (!p.isPath() || !Store.glob(pathType, p.type)) continue;
            Node last = p.elements.isEmpty() ? null : p.elements.get(p.elements.size() - 1);
            if (endsWith != null && (last == null || !(endsWith.contains(last.pid) || endsWith.contains(last.id)))) continue;
            rows.add(new PathWithSelect(Selects.row(p, selects)));
        }
        return new PathQueryIterator(rows);
    }
}
