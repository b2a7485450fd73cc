package matrix.db;

public class AttributeList {
    public AttributeList() { }
    public void add(Attribute arg0) { }
}
