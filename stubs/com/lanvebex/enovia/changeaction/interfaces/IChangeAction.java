package com.lanvebex.enovia.changeaction.interfaces;

import matrix.db.Context;

public interface IChangeAction {
    boolean isComplete(Context arg0) throws Exception;
}
