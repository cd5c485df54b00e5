/**
 * Holds one constant array of six integers as an interface field.
 */
public interface SizeTable {

    public int dimensions[] = {
        60, 100, 20, 40, 100, 20
    };
}
