package com.lanvebex.platform.model;

public enum BaseKind {
    businessobject, connection
}
