package com.lanvebex.platform.model;

import java.util.List;

public class PathHolder {
    public PathHolder(String arg0) { }
    public PathHolder(List arg0) { }
}
