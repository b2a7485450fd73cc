/*
 * Stand-in for the platform's SemanticRelationsServices: semantic relations are SemanticRelation paths of the
 * in-memory kernel owned by an object or connection, with attributes RoleSemantics and AppIndex.
 */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import java.util.ArrayList;
import java.util.List;
import matrix.db.Context;
import matrix.db.Store;

public class SemanticRelationsServices {
    private static final String PATH_TYPE = "SemanticRelation";

    private static final ISRService SERVICE = new ISRService() {
        /** One path per holder: owner = the oxid, RoleSemantics = role + semantics, AppIndex = position of the holder (from 0). */
        @Override
        public void createSR(Context context, Oxid owner, SRHolder relations) throws Exception {
            Store store = Store.get();
            Store.Node ownerNode = store.require(owner.getPhysicalid());
            List<PathHolder> paths = relations.getPaths();
            for (int i = 0; i < paths.size(); i++) {
                List<Store.Node> elements = new ArrayList<>();
                for (String pid : paths.get(i).getElementPids()) elements.add(store.require(pid));
                Store.Node path = store.createPath(PATH_TYPE, ownerNode, elements);
                path.owner = context.getUser();
                store.setAttribute(path, "RoleSemantics", relations.getRole() + relations.getSemantics());
                store.setAttribute(path, "AppIndex", String.valueOf(i));
            }
        }

        /** Deletes every SemanticRelation path the oxid owns. */
        @Override
        public void deleteSR(Context context, Oxid owner) throws Exception {
            Store store = Store.get();
            for (Store.Node path : store.pathsOwnedBy(store.require(owner.getPhysicalid()))) {
                if (path.type.equals(PATH_TYPE)) store.delete(path);
            }
        }
    };

    public static ISRService getSRServices() {
        return SERVICE;
    }
}
