/* Stand-in for the database kernel's matrix.db.BusinessInterface: an interface name. */
package matrix.db;

public class BusinessInterface {
    private final String name;

    BusinessInterface(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
