/* Stand-in for the database kernel's matrix.db.AttributeType: an attribute name. */
package matrix.db;

public class AttributeType {
    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
