package matrix.db;

public class BusinessInterface {
}
