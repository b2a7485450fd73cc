/* Stand-in for the database kernel's matrix.util.StringList: an ordered list of strings. */
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class StringList extends ArrayList<String> implements List {
    public StringList() {
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }

    public static StringList asList(java.util.List<String> values) {
        StringList list = new StringList();
        list.addAll(values);
        return list;
    }

    public static StringList create(Collection<?> values) {
        StringList list = new StringList();
        for (Object value : values) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    public static StringList create(String... values) {
        return new StringList(values);
    }

    public java.util.List<String> toList() {
        return new ArrayList<>(this);
    }

    /** A list of one string prints as that string (so a one-clause list is a where clause); others as [a, b]. */
    @Override
    public String toString() {
        return size() == 1 ? String.valueOf(get(0)) : super.toString();
    }
}
