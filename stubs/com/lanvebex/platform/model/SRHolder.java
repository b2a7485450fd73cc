package com.lanvebex.platform.model;

import java.util.List;

public class SRHolder {
    public SRHolder(List<PathHolder> arg0, String arg1, String arg2) { }
}
