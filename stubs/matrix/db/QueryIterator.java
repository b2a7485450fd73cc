package matrix.db;

public class QueryIterator {
    public void close() { }
    public boolean hasNext() { throw new UnsupportedOperationException(); }
    public Object next() { throw new UnsupportedOperationException(); }
}
