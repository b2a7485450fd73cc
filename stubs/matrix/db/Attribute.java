/* Stand-in for the database kernel's matrix.db.Attribute: a name and a value. */
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private final String value;

    public Attribute(AttributeType type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return type.getName();
    }

    public String getValue() {
        return value;
    }
}
