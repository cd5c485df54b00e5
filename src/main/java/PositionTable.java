/**
 * Holds two constant tables as interface fields: twenty integer x,y pairs, several with negative
 * coordinates, and six integers.
 */
public interface PositionTable {

    int[][] points = {
        {132, 74}, {132, 140}, {132, 15}, {64, 160}, {64, -8}, {-8, 74}, {-8, 150}, {-8, 15}, {64, 160}, {64, -8}, {64, -8}, {8, -8},
        {136, -8}, {-8, 74}, {132, 74}, {64, 152}, {8, 152}, {136, 152}, {-8, 64}, {132, 74}
    };

    int[] thresholds = {2000, 0, 2500, 2500, 0, 3000};
}
