package matrix.db;

public class PathQueryIterator {
    public void close() { }
    public boolean hasNext() { throw new UnsupportedOperationException(); }
    public Object next() { throw new UnsupportedOperationException(); }
}
