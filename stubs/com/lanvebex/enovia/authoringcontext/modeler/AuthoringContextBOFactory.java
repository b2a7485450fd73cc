package com.lanvebex.enovia.authoringcontext.modeler;

import matrix.db.Context;

public class AuthoringContextBOFactory {
    public static AuthoringContextBO get(Context arg0) { throw new UnsupportedOperationException(); }
}
