/*
 * Runs ConfigConfigurationsServices on the in-memory kernel through MQL, using helpers that add
 * objects and parse temp query output. One test runs the physicalid matchlist clause in a temp
 * query. Another gives the logicalid form of the clause to a Query iterator. A third passes a
 * reference, a connection and an id that no step here creates, and expects only the connection to
 * be confirmed and turned into a navigable instance.
 */
package com.lanvebex.vplm.config.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;
import org.junit.jupiter.api.Test;

/** The matchlist where clauses select exactly the listed objects; only connections become navigable instances. */
class ConfigConfigurationsServicesTest {

    private final Context ctx = new Context("CfgServicesUser", "VPLMCreator");
    private final ConfigConfigurationsServices services = new ConfigConfigurationsServices();

    /**
     * Every call runs on the shared session ctx, so a test passes only the command and its "$n"
     * arguments.
     */
    private String mql(String command, String... args) throws Exception {
        return MqlUtil.mqlCommand(ctx, command, args);
    }

    /**
     * Adds one object of the type with a unique random name and revision "A", and returns its
     * physicalid as the dump prints it.
     */
    private String bus(String type) throws Exception {
        return mql("add bus $1 $2 $3 select $4 dump $5", type, type + UUID.randomUUID(), "A", "physicalid", "|");
    }

    /**
     * In each non-empty line the selected physicalid comes after the last '%' separator, so
     * lastIndexOf keeps it whatever precedes it; an empty result gives an empty set.
     */
    private Set<String> pidsOfQueryLines(String result) {
        Set<String> pids = new HashSet<>();
        for (String line : result.split("\n")) if (!line.isEmpty()) pids.add(line.substring(line.lastIndexOf('%') + 1));
        return pids;
    }

    @Test
    void matchlistClauseSelectsTheListedObjectsInATempQuery() throws Exception {
        String r1 = bus("VPMReference"), r2 = bus("VPMReference"), r3 = bus("VPMReference");
        String where = services.buildWhereClauseForQueryWithMatchlist("physicalid", new String[] { r1, r3 }).toString();
        // The query asks for PLMReference with wildcard name and revision, yet the test expects
        // exactly the listed VPMReference objects back, so only the where clause narrows the
        // result; with r1 and r3 listed, r2 must be absent.
        String result = mql("temp query bus $1 $2 $3 where $4 select $5 dump $6", "PLMReference", "*", "*", where, "physicalid", "%");
        assertEquals(Set.of(r1, r3), pidsOfQueryLines(result));
        // An empty matchlist must give a clause that matches nothing, not one that matches every
        // object.
        assertTrue(pidsOfQueryLines(mql("temp query bus $1 $2 $3 where $4 select $5 dump $6", "PLMReference", "*", "*",
                services.buildWhereClauseForQueryWithMatchlist("physicalid", new String[0]).toString(), "physicalid", "%")).isEmpty());
        assertTrue(!pidsOfQueryLines(result).contains(r2));
    }

    @Test
    void stringListClauseWorksAsAQueryWhereExpression() throws Exception {
        String f1 = bus("Configuration Feature"), f2 = bus("Configuration Feature");
        bus("Configuration Feature");
        String lid1 = mql("print bus $1 select $2 dump", f1, "logicalid");
        String lid2 = mql("print bus $1 select $2 dump", f2, "logicalid");
        Query query = new Query("features");
        query.setBusinessObjectType("Configuration Feature");
        // The overload with true is used on logicalid here. The test expects
        // Query.setWhereExpression to accept its text and to match the two listed features but not
        // the third one added above.
        query.setWhereExpression(services.buildWhereClauseForQueryWithMatchlist("logicalid", new String[] { lid1, lid2 }, true).toString());
        Set<String> found = new HashSet<>();
        // Reads in pages of 1024, selecting only physicalid; the iterator is closed once the loop
        // has drained it.
        QueryIterator it = query.getIterator(ctx, new StringList("physicalid"), (short) 1024);
        while (it.hasNext()) found.add(((BusinessObjectWithSelect) it.next()).getSelectData("physicalid"));
        it.close();
        assertEquals(Set.of(f1, f2), found);
    }

    @Test
    void onlyExistingConnectionsBecomeNavigableInstances() throws Exception {
        String parent = bus("VPMReference");
        String instance = mql("add connection $1 from $2 to $3 select $4 dump $5", "VPMInstance", parent, bus("VPMReference"), "physicalid", "|");
        // Mixes a reference, a connection and a 32-character hex id that no step here creates.
        // Only the connection is expected to survive both calls, and its navigable instance must
        // carry the same physicalid.
        ArrayList<String> ids = new ArrayList<>(List.of(parent, instance, "0123456789ABCDEF0123456789ABCDEF"));
        assertEquals(List.of(instance), services.confirmExistenceOfRelationships(ctx, ids));
        var navs = services.getListOfNavBusConnections(ctx, ids);
        assertEquals(1, navs.size());
        assertEquals(instance, ((IOxIdentifiable) navs.get(0)).getOxid().getPhysicalid());
    }
}
