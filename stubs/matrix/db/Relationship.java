package matrix.db;

import matrix.util.StringList;

public class Relationship {
    public Relationship(String arg0) { }
    public static RelationshipWithSelectList getSelectRelationshipData(Context arg0, String[] arg1, StringList arg2) { throw new UnsupportedOperationException(); }
    public static RelationshipWithSelectList getSelectRelationshipData(Context arg0, StringList arg1, StringList arg2) { throw new UnsupportedOperationException(); }
    public static RelationshipWithSelectList getSelectRelationshipData(Context arg0, StringList arg1, StringList arg2, boolean arg3) { throw new UnsupportedOperationException(); }
    public BusinessObject getTo() { throw new UnsupportedOperationException(); }
    public Attribute getAttributeValues(Context arg0, String arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public BusinessInterfaceList getBusinessInterfaces(Context arg0) { throw new UnsupportedOperationException(); }
    public BusinessObject getFrom() { throw new UnsupportedOperationException(); }
    public String getTypeName() { throw new UnsupportedOperationException(); }
    public void open(Context arg0) { }
    public void setAttributeValues(Context arg0, AttributeList arg1) { }
}
