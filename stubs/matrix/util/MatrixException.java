/* Stand-in for the database kernel's matrix.util.MatrixException. */
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }
}
