package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
    public Object getElement(int arg0) { throw new UnsupportedOperationException(); }
}
