/**
 * Accumulates per-id elapsed milliseconds and call counts in parallel arrays of ten slots:
 * allocate must run first, startTimer stamps the time and counts a call, and the matching
 * stopTimer adds the time since that stamp.
 */
final class Profiler {

    private static long startTimes[];
    private static long totalTimes[];
    private static int callCounts[];

    static void allocate(int count) {
        startTimes = new long[10];
        totalTimes = new long[10];
        callCounts = new int[10];
    }

    static void startTimer(int id) {
        startTimes[id] = System.currentTimeMillis(); //Momento en que empieza esta medición
        ++callCounts[id];
    }

    static void stopTimer(int id) {
        totalTimes[id] += System.currentTimeMillis() - startTimes[id];
    }

    static {
        String names[] = {
            "P.All", "U.Pointer", "P.Gameplay", "P.Actor", "P.Interface", "U.AI", "P.Others"
        };
    }
}
