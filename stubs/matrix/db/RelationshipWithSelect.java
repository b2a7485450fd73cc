package matrix.db;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {
    public RelationshipWithSelect() {
        super(null);
    }
    public String getName() { throw new UnsupportedOperationException(); }
    public String getSelectData(String arg0) { throw new UnsupportedOperationException(); }
    public StringList getSelectDataList(String arg0) { throw new UnsupportedOperationException(); }
}
