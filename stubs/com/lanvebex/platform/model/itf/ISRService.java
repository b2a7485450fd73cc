/* Stand-in for the platform's ISRService: creates and deletes the semantic relations (SemanticRelation paths) of an owner. */
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.SRHolder;
import matrix.db.Context;

public interface ISRService {
    void createSR(Context context, Oxid owner, SRHolder relations) throws Exception;

    void deleteSR(Context context, Oxid owner) throws Exception;
}
