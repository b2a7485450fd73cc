/* Stand-in for the domain framework's MapList: a list of maps from select to value. */
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map<String, String>> {
}
