/*
 * Drives the game panel inside its real frame. Key and mouse events are dispatched on the Swing
 * event thread, and the test thread then polls the panel's fields until they reach the expected
 * values. Each test gets a new frame and panel, and close ends the panel before the frame is
 * disposed. Other tests set fields and call panel methods directly to check block layouts,
 * scoring, ball bounces and the bar image. The last test checks the ranking exchange with a local
 * stub server that the game reaches as an HTTP proxy.
 */
package jp.torlevan.blockbreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the game in the real window, as BlockBreakMain builds it; needs a display (Xvfb). */
public class BlockBreakTest {
    BlockBreakMain frame;
    BasePanel panel;

    @Before
    public void open() {
        frame = new BlockBreakMain();
        // The cast assumes the panel is the content pane's first component; it fails if the frame
        // adds something before it.
        panel = (BasePanel) frame.getContentPane().getComponent(0);
    }

    @After
    public void close() {
        panel.end();
        frame.dispose();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s in all. It then evaluates the condition once more
     * in the assertion, so a timeout fails the test instead of passing silently.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void dispatch(Component target, int id, int iKeyCode) throws Exception {
        // invokeAndWait returns only after the listeners have run on the event thread, so the
        // caller can read the fields straight away. The key char is left undefined because only
        // key codes are sent.
        SwingUtilities.invokeAndWait(() -> target.dispatchEvent(
                new KeyEvent(target, id, System.currentTimeMillis(), 0, iKeyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    static void enterName(BasePanel panel, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.text.setText(name));
        // The Enter key is sent only once the name field holds focus.
        waitFor(() -> panel.text.isFocusOwner());
        dispatch(panel.text, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
        // Enter on the name field is expected to start the panel's game thread.
        waitFor(() -> panel.thread != null && panel.thread.isAlive());
    }

    void startGame() throws Exception {
        enterName(panel, "Player");
        dispatch(panel, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
        // The stage screen and the start wait take 4 s; the play loop then counts up from 1000.
        waitFor(() -> panel.iTickCount > 1000);
    }

    @Test
    public void nameLeadsToTheTitle() throws Exception {
        enterName(panel, "abcdefghijklmnopqrstuvwxyz");
        assertEquals(0, panel.iStage);
        // A 26-letter name is cut to its first 20 letters, "a" through "t".
        assertEquals("abcdefghijklmnopqrst", panel.name);
    }

    @Test
    public void enterStartsAndPausesAGame() throws Exception {
        startGame();
        assertEquals(1, panel.iStage);
        assertEquals(2, panel.iBallRest);

        // The second Enter pauses the game. The 100 ms sleep lets the game loop reach the pause
        // before the position is read, and 300 ms later the position must match exactly.
        dispatch(panel, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
        Thread.sleep(100);
        double fBallY = panel.fBallY;
        Thread.sleep(300);
        assertEquals(fBallY, panel.fBallY, 0);
        // A frame drawn while paused with a combo on screen.
        panel.iCombo = 2;
        // DrawWindow is called from the test thread so that the paused drawing also runs with a
        // combo count set.
        panel.DrawWindow();
        dispatch(panel, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
        waitFor(() -> panel.fBallY != fBallY);
    }

    @Test
    public void barFollowsKeysAndMouse() throws Exception {
        startGame();
        dispatch(panel, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
        dispatch(panel, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
        // With both arrows held iKey is 3; releasing both brings it back to 0.
        assertEquals(3, panel.iKey);
        dispatch(panel, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
        // With only the right arrow held, the bar is expected to move to FIELD_WIDTH and stop
        // there.
        waitFor(() -> panel.iBarX == BasePanel.FIELD_WIDTH);
        dispatch(panel, KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
        assertEquals(0, panel.iKey);

        // Mouse x is clamped to the field: -30 gives 0, 120 stays 120, and FIELD_WIDTH + 50 gives
        // FIELD_WIDTH.
        int expected[] = { 0, 120, BasePanel.FIELD_WIDTH };
        int x[] = { -30, 120, BasePanel.FIELD_WIDTH + 50 };
        for (int i = 0; i < x.length; i++) {
            MouseEvent e = new MouseEvent(panel, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x[i], 200, 0, false);
            SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
            assertEquals(expected[i], panel.iBarX);
        }
    }

    @Test
    public void eachStageHasItsOwnLayout() {
        Set<String> layouts = new HashSet<>();
        for (byte stage = 1; stage <= 7; stage++) {
            panel.iStage = stage;
            panel.CreateBlocks();
            StringBuilder layout = new StringBuilder();
            boolean unbreakable = false;
            for (BlockParam block : panel.blockParam) {
                assertTrue(block.hit >= 1 && block.hit <= 7);
                unbreakable |= block.hit == 7;
                layout.append(block.x).append(',').append(block.y).append(',').append(block.hit).append(';');
            }
            assertEquals(stage >= 6, unbreakable);
            layouts.add(layout.toString());
        }
        // Seven distinct layout strings mean no two of the seven stages share a layout.
        assertEquals(7, layouts.size());
    }

    /** Sends the ball straight up into block i from just below it. */
    boolean hit(int i) {
        // The ball is placed 20 px below the block's stored position and moves straight up, since
        // y grows downward and fArg is -π/2. The method returns CheckBlockHit's result, which is
        // true once the stage counts as clear.
        panel.fBallX = panel.blockParam[i].x;
        panel.fBallY = panel.blockParam[i].y + 20;
        panel.fArg = -Math.PI / 2;
        panel.fBallVX = 0;
        panel.fBallVY = -panel.fVelocity;
        return panel.CheckBlockHit();
    }

    @Test
    public void hitsScoreCombosAndClearTheStage() {
        panel.iStage = 6;
        panel.CreateBlocks();
        panel.fVelocity = 5;
        // Block 9 needs 5 hits; each hit in a row scores 10 more.
        for (int n = 1; n <= 3; n++) {
            assertFalse(hit(9));
            assertEquals(5 - n, panel.blockParam[9].hit);
            // Hit n scores 10·n more, so the running totals are 10, 30 and 60.
            assertEquals(10 * n * (n + 1) / 2, panel.iScore);
        }
        assertEquals(3, panel.iMaxCombo);
        assertFalse(hit(0));
        assertEquals(7, panel.blockParam[0].hit);
        // The hit on block 0 adds no score; it stays at 60.
        assertEquals(60, panel.iScore);

        // Zeroing hit from block 6 onward leaves only blocks 0 to 5 in play.
        for (int i = 6; i < panel.blockParam.length; i++) {
            panel.blockParam[i].hit = 0;
        }
        assertFalse(hit(5));
        // The next frame counts the stage as clear.
        assertTrue(panel.CheckBlockHit());
    }

    @Test
    public void ballBouncesUpFromTheBarAndAwayFromFlat() {
        panel.fVelocity = 5;
        panel.fArg = Math.PI / 2;
        panel.fBallX = 203;
        panel.fBallY = BasePanel.BAR_Y - 18;
        // The bar centre is (198, BAR_Y). The ball sits 5 px right of it and 18 px above, so the
        // squared distance passed in is 25 + 324 = 349.
        panel.ReflectBall(5 * 5 + 18 * 18, BasePanel.BAR_RADIUS, 198, BasePanel.BAR_Y);
        assertTrue(panel.fBallVY < 0);

        // Falling straight onto the bar at 45° to its upper right would leave flat to the right.
        panel.fArg = Math.PI / 2;
        // The ball lies on a 20 px circle at -45° from the bar centre; 400 is 20 squared.
        panel.fBallX = 198 + 20 * Math.cos(-Math.PI / 4);
        panel.fBallY = BasePanel.BAR_Y + 20 * Math.sin(-Math.PI / 4);
        panel.ReflectBall(400, BasePanel.BAR_RADIUS, 198, BasePanel.BAR_Y);
        assertEquals(0.011, Math.abs(panel.fArg), 1e-9);
    }

    @Test
    public void barImageIsAShadedBall() throws Exception {
        // Passing -1 for width and height grabs the whole image, and true forces default RGB
        // pixels so that alpha can be read.
        PixelGrabber grabber = new PixelGrabber(panel.imgBlock[0], 0, 0, -1, -1, true);
        assertTrue(grabber.grabPixels());
        int size = BasePanel.BAR_RADIUS * 2;
        assertEquals(size, grabber.getWidth());
        assertEquals(size, grabber.getHeight());
        int pixels[] = (int[]) grabber.getPixels();
        // The corner pixel must be fully transparent and the centre pixel, index size/2 +
        // size/2·size, fully opaque.
        assertEquals(0, pixels[0] >>> 24);
        assertEquals(0xFF, pixels[size / 2 + size / 2 * size] >>> 24);
    }

    @Test
    public void gameOverIsSentToTheRanking() throws Exception {
        int port;
        // The socket is opened on port 0 to get a free port and closed straight away so the stub
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
                Integer.toString(port)).inheritIO().start();
        // These properties send the game's HttpURLConnection requests to the stub, which answers
        // the /cgi-bin/rank.cgi path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        try {
            waitFor(() -> panel.GetRanking("") != null);
            // A row with an empty name: Game Over reads it and the title's ranking shows it.
            panel.name = "";
            panel.iScore = 500;
            panel.iMaxCombo = 12;
            panel.GameOver();
            panel.iStage = 0;
            panel.thread = Thread.currentThread();
            panel.ShowRanking(panel.thread);
            // Four rows of a 20-character name make an answer over 256 bytes, with a character
            // across byte 256.
            panel.name = "太郎".repeat(10);
            String expected = "";
            // Each row is 8 bytes for "4000\t12\t", 60 bytes of name and a newline, so 69 bytes;
            // four rows make 276 bytes.
            for (int score = 4000; score > 0; score -= 1000) {
                panel.iScore = score;
                panel.GameOver();
                expected += score + "\t12\t" + panel.name + "\n";
            }
            // The stub sorts entries by descending score, so the 500 row with the empty name comes
            // last.
            assertEquals(expected + "500\t12\t\n", panel.GetRanking(""));
        } finally {
            server.destroy();
            // The test waits for the stub process to exit, so the next call finds no server.
            server.waitFor();
        }
        try {
            assertNull(panel.GetRanking(""));
        } finally {
            // Cleared in finally so the proxy setting does not carry over to later tests in the
            // same JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
