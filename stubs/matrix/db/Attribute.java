package matrix.db;

public class Attribute {
    public Attribute(AttributeType arg0, String arg1) { }
    public String getValue() { throw new UnsupportedOperationException(); }
}
