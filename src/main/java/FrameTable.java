/**
 * Holds one constant array of twenty-five integers, each from one to four.
 */
interface FrameTable {

    final int[] frameDurations = {
        1, 1, 1, 1, 1, 1, 2, 2, 3, 2, 2, 3, 3, 3, 3, 4, 4, 1, 1, 1, 2, 3, 2, 2, 1
    };
}
