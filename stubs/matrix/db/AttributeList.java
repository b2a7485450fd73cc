/* Stand-in for the database kernel's matrix.db.AttributeList. */
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
}
