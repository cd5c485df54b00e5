/*
 * Builds scripts in memory in the byte layout that jumpToScript reads: each script's start offset
 * goes into counts and its number of commands into commandCounts. Each command is an opcode byte,
 * a word count, then little-endian 16-bit words.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

// The rules the script jobs rest on, run on scripts built here: the if/else/endif blocks that
// skipBlock steps over, the comparisons of commands 124/125, and the call and return of 123.
public class ScriptRulesTest {

    /**
     * Holds the bytes of every script built so far; scripts counts the scripts started, and the
     * last one started takes the commands.
     */
    static ByteArrayOutputStream out;
    static int scripts;

    static void begin() {
        out = new ByteArrayOutputStream();
        scripts = 0;
        // Four slots, so a test can build at most four scripts.
        GameCanvas.counts = new int[4];
        GameCanvas.commandCounts = new int[4];
        GameCanvas.returnIndex = -1;
        GameCanvas.queuedScript = -1;
        GameCanvas.screenId = 0;
        GameCanvas.displayMode = 0;
        GameCanvas.lives = 0;
        // A fresh player whose 29 data words are what the if and set commands read and write.
        GameCanvas.player = new Sprite2(1, 0, 0, 0, new int[29]);
    }

    // The next script starts here; its commands follow.
    static void script() {
        GameCanvas.counts[scripts++] = out.size();
    }

    /**
     * Each write keeps only the low 8 bits, so cmd(128, 6, 9) writes 128, 2, 6, 0, 9, 0.
     */
    static void cmd(int op, int... words) {
        out.write(op);
        out.write(words.length);
        for (int i = 0; i < words.length; i++) {
            out.write(words[i]);
            out.write(words[i] >> 8);
        }
        // script() must come first; otherwise the index here is -1.
        GameCanvas.commandCounts[scripts - 1]++;
    }

    static boolean run(int script) {
        // The whole buffer is copied on each run, so commands added after an earlier run are seen.
        GameCanvas.scriptCommands = out.toByteArray();
        return Renderer.jumpToScript(script);
    }

    @Test
    public void aFailedIfSkipsToItsElseAndAPassedOneSkipsTheElse() {
        begin();
        GameCanvas.player.data[5] = 0;
        script();
        cmd(125, 5, 0, 1, 0);   // if [5] == 1: no
        cmd(139, 1);
        cmd(145);               // else
        cmd(125, 5, 0, 0, 0);   //   if [5] == 0: yes
        cmd(139, 2);
        cmd(145);               //   else
        cmd(139, 3);
        cmd(146);
        // Reached after the outer else's endif, so it runs on any path and sets data[6] to 9.
        cmd(128, 6, 9);
        cmd(146);
        assertTrue(run(0));
        assertEquals(2, GameCanvas.lives);
        assertEquals(9, GameCanvas.player.data[6]);
    }

    @Test
    public void theSixComparisonsAndTheNegation() {
        begin();
        GameCanvas.player.data[3] = 5;
        // Each row holds an operator code, the right-hand value and the expected result against
        // data[3] = 5; code 9 matches nothing.
        int[][] cases = {{0, 5, 1}, {0, 4, 0}, {1, 4, 1}, {2, 6, 1}, {2, 5, 0}, {3, 4, 1}, {4, 5, 1}, {5, 6, 0}, {9, 5, 0}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2] == 1, Renderer.compareAttribute(1, 0, 0, 0, 3, cases[i][0], cases[i][1], 0));
            // A last argument of 1 inverts every result.
            assertEquals(cases[i][2] == 0, Renderer.compareAttribute(1, 0, 0, 0, 3, cases[i][0], cases[i][1], 1));
        }
    }

    @Test
    public void aCallRunsTheOtherScriptThenTheRestOfTheCaller() {
        begin();
        script();
        // Script 1 runs first and sets data[6] to 3; then the caller's if passes and lives becomes
        // 9, and after the return, returnIndex is back at -1.
        cmd(123, 0, 0, 1);      // call script 1
        cmd(125, 6, 0, 3, 0);   // if [6] == 3 (script 1 set it)
        cmd(139, 9);
        cmd(146);
        script();
        cmd(128, 6, 3);
        assertTrue(run(0));
        assertEquals(9, GameCanvas.lives);
        assertEquals(-1, GameCanvas.returnIndex);
    }
}
