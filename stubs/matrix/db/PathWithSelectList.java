/* Stand-in for the database kernel's matrix.db.PathWithSelectList. */
package matrix.db;

import java.util.ArrayList;

public class PathWithSelectList extends ArrayList<PathWithSelect> {
}
