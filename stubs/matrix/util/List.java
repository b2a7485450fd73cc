/* Stand-in for the database kernel's matrix.util.List: the kernel's own list of strings. */
package matrix.util;

public interface List extends java.util.List<String> {
}
