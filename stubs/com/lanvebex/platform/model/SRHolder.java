/* Stand-in for the platform's SRHolder: semantic relations to create, one per path, with their role and semantics. */
package com.lanvebex.platform.model;

import java.util.List;

public class SRHolder {
    private final List<PathHolder> paths;
    private final String semantics;
    private final String role;

    public SRHolder(List<PathHolder> paths, String semantics, String role) {
        this.paths = paths;
        this.semantics = semantics;
        this.role = role;
    }

    public List<PathHolder> getPaths() {
        return paths;
    }

    public String getSemantics() {
        return semantics;
    }

    public String getRole() {
        return role;
    }
}
