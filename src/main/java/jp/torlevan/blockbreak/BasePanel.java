/*
 * Runs a single-window block-breaking game: a name prompt, then an opening screen that alternates
 * with a downloaded high-score table, then seven stages in which a ball bounces off the walls, a
 * round bar and round blocks. The Swing/AWT callbacks (keys, mouse motion, the name field) only
 * set shared fields such as iStage, iKey, iBarX and iTickCount. A worker thread started from
 * actionPerformed reads those fields in run, moves the ball, tests for hits and draws. Drawing
 * goes to two off-screen images: imgBack holds the frame and the blocks, img gets the bar, ball
 * and score on top, and Flip copies img to the panel. start must run before the name is entered,
 * because it creates the images and attaches the name listener; end stops the loop by clearing
 * thread.
 */
package jp.torlevan.blockbreak;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class BasePanel extends JPanel implements KeyListener, MouseMotionListener, ActionListener, Runnable {
    private static final long serialVersionUID = 2943712251955376719L;
    /**
     * Ball, bar and block positions are in field coordinates; drawing adds FIELD_LEFT and
     * FIELD_TOP to reach panel pixels.
     */
    static final int FIELD_LEFT = 2;

    public static final int WINDOW_WIDTH = 400;
    public static final int WINDOW_HEIGHT = 360;
    static final int FIELD_TOP = 20;
    /**
     * 400 - 2 * 2 = 396. The bar centre is clamped to 0..396, and the ball bounces at x 4 and 392.
     */
    static final int FIELD_WIDTH = WINDOW_WIDTH - FIELD_LEFT * 2;
    static final int FIELD_HEIGHT = 338;
    static final int BAR_RADIUS = 16;
    /**
     * The bar is tested for collision as a circle of radius BAR_RADIUS centred at this field y.
     */
    static final int BAR_Y = 314;
    static final int BALL_RADIUS = 4;
    static final int BLOCK_RADIUS = 22;

    /**
     * Ball speed in pixels per frame. Enter sets it to 5.0, and every GameStart adds 0.2, so the
     * first serve of a game moves at 5.4, and each miss and each stage adds a further 0.2.
     */
    double fVelocity;
    /**
     * Direction in radians, kept in step with fBallVX/fBallVY = fVelocity * (cos, sin). Y grows
     * downward, so negative angles point up.
     */
    double fArg;
    double fBallX;
    double fBallY;
    double fBallVX;
    double fBallVY;
    int iBarX;
    int iScore;
    int iCombo;
    int iMaxCombo;
    /**
     * Has several uses: it counts 50 ms waits on the opening screen, counts frames since the last
     * block hit for the combo display, and holds -1 while paused.
     */
    int iTickCount;
    /**
     * Spare balls. Enter sets it to 2, and a miss with 0 left ends the game.
     */
    byte iBallRest = 0;
    /**
     * -1 while the name is being asked for, 0 on the opening screen, and 1..7 while playing.
     */
    byte iStage;
    /**
     * Bit 1 is set while the left arrow is held, and bit 2 while the right arrow is held.
     */
    byte iKey = 0;
    /**
     * hit 0 means destroyed and 7 means unbreakable. Values 1..6 are the hits still needed, and
     * the same value picks the image in imgBlock.
     */
    BlockParam blockParam[];

    Font font, fontBig;
    /**
     * Twelve growing fonts and fading colours for the combo pop-up, filled in actionPerformed.
     */
    Font fontCombo[] = new Font[12];
    Color colorCombo[] = new Color[12];
    /**
     * img is the composed frame; imgBack holds the background and blocks, which change only on a
     * hit.
     */
    Image img, imgBack;
    /**
     * Index 0 is the bar, 1..7 are the blocks by hit count, and 8 is the ball.
     */
    Image imgBlock[] = new Image[9];

    /**
     * run keeps looping only while this equals its own thread, so setting it to null or replacing
     * it ends the old loop.
     */
    Thread thread;
    TextField text;

    String name;

    /**
     * Only the name prompt is built here; the game listeners are attached after a name is entered.
     */
    public BasePanel() {
        font = new Font("Monospaced", Font.PLAIN, 14);
        fontBig = new Font("Courier", Font.BOLD, 60);
        setFont(font);
        setLayout(new BorderLayout());
        Panel panel = new Panel();
        panel.add(new Label("Input your name."));
        panel.add(text = new TextField(20));
        add(panel, BorderLayout.CENTER);
    }

    /**
     * Enter starts a game from the opening screen or the ranking table, or toggles pause during
     * play. The arrow keys set bits in iKey.
     */
    public void keyPressed(KeyEvent e) {
        int iKeyCode = e.getKeyCode();

        if (iKeyCode == KeyEvent.VK_ENTER) {
            // Setting iStage to 1 makes run leave its opening-screen wait, and makes
            // isPressedEnterKey cut a running ranking display short.
            if (iStage <= 0) {
                iBallRest = 2;
                iStage = 1;
                iMaxCombo = 0;
                fVelocity = 5.0;
                // This GameStart adds 0.2 to fVelocity and attaches the mouse before run's stage
                // loop calls GameStart again.
                GameStart();
            } else {
                // Any value other than -1 becomes -1, so Enter during play (or during a stage
                // screen) pauses. A second Enter sets 0, which also restarts the combo display
                // window.
                if (iTickCount == -1) {
                    iTickCount = 0;
                } else {
                    iTickCount = -1;
                }
            }
        }

        if (iKeyCode == KeyEvent.VK_LEFT) {
            iKey |= 1;
        }
        if (iKeyCode == KeyEvent.VK_RIGHT) {
            iKey |= 2;
        }

        e.consume();
    }

    public void keyReleased(KeyEvent e) {
        int iKeyCode = e.getKeyCode();

        if (iKeyCode == KeyEvent.VK_LEFT) {
            // Keeps only the right-arrow bit, so releasing one key does not cancel the other held
            // key.
            iKey &= 2;
        }
        if (iKeyCode == KeyEvent.VK_RIGHT) {
            iKey &= 1;
        }

        e.consume();
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * The Enter action in the name field ends the prompt: the name is kept, the prompt is removed
     * and the game thread starts.
     */
    public void actionPerformed(ActionEvent e) {
        name = e.getActionCommand();
        text.removeActionListener(this);
        removeAll();

        if (name.length() > 20) {
            name = name.substring(0, 20);
        }

        for (int i = 0; i < fontCombo.length; i++) {
            // Sizes run 14, 16, ... 36. Alpha is 255 - i * 255 / 12, so i = 0 gives 255 and i = 11
            // gives 255 - 233 = 22.
            fontCombo[i] = new Font(font.getName(), font.getStyle(), font.getSize() + i * 2);
            colorCombo[i] = new Color(0, 255, 0, 255 - i * 255 / fontCombo.length);
        }

        // 0 makes run show the opening screen and wait for Enter.
        iStage = 0;
        (thread = new Thread(this)).start();
        // The key listener is added and focus requested after the text field is removed, so arrows
        // and Enter reach this panel.
        addKeyListener(this);
        requestFocus();
    }

    /**
     * Builds all off-screen images and arms the name prompt. run draws into img, so this must come
     * before actionPerformed starts the thread.
     */
    public void start() {
        img = createImage(WINDOW_WIDTH, WINDOW_HEIGHT);
        imgBack = createImage(WINDOW_WIDTH, WINDOW_HEIGHT);
        // BlockImage is passed to createImage as an image producer, taking a colour and a radius;
        // the array order matches the hit counts used in blockParam.
        imgBlock[0] = createImage(new BlockImage(0xff973c, BAR_RADIUS));
        imgBlock[1] = createImage(new BlockImage(0x6666ff, BLOCK_RADIUS));
        imgBlock[2] = createImage(new BlockImage(0x00ffff, BLOCK_RADIUS));
        imgBlock[3] = createImage(new BlockImage(0xff88f0, BLOCK_RADIUS));
        imgBlock[4] = createImage(new BlockImage(0xd855ff, BLOCK_RADIUS));
        imgBlock[5] = createImage(new BlockImage(0xffff33, BLOCK_RADIUS));
        imgBlock[6] = createImage(new BlockImage(0x00ff00, BLOCK_RADIUS));
        imgBlock[7] = createImage(new BlockImage(0x999999, BLOCK_RADIUS));
        imgBlock[8] = createImage(new BlockImage(0xff0000, BALL_RADIUS));
        // -1 marks the name prompt, so Enter is not yet a game key.
        iStage = -1;
        text.requestFocus();
        text.addActionListener(this);
    }

    /**
     * Clearing thread makes run, ShowRanking and DrawFinish return at their next check; nothing
     * waits for the thread to finish.
     */
    public void end() {
        removeKeyListener(this);
        thread = null;
    }

    public String getAppletInfo() {
        return "Block Break - Copyright(C) Taro Sample 2002-2004";
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        // The panel x is used directly as the bar centre in field coordinates, clamped to
        // 0..FIELD_WIDTH.
        iBarX = e.getX();

        if (iBarX < 0) {
            iBarX = 0;
        }
        if (iBarX > FIELD_WIDTH) {
            iBarX = FIELD_WIDTH;
        }

        e.consume();
    }

    @Override
    public void run() {
        // Outer loop: opening screen, wait for Enter, then play stages until the game is over.
        // Each loop rechecks thread so end can stop it.
        Thread me = Thread.currentThread();

        while (thread == me) {
            ShowOpening();
            iTickCount = 0;

            while (iStage == 0) {
                Sleep(50, me);

                if (thread != me) {
                    return;
                }
                // 100 waits of 50 ms, about 5 s, pass before the ranking is shown. ShowRanking can
                // run long, but it returns as soon as Enter starts a game.
                if ((++iTickCount) == 100) {
                    ShowRanking(me);
                    iTickCount = 0;
                    ShowOpening();
                }
            }

            // Score and combo reset once per game, not per stage.
            iCombo = 0;
            iScore = 0;

            while (thread == me && iStage != 0) {
                // 1000 keeps the combo overlay (which needs fewer than 30 ticks) and the pop-up
                // hidden until a hit sets it back to 0.
                iTickCount = 1000;
                DrawStageEnter("STAGE " + iStage);
                // Blocks must exist before DrawField draws them and before the frame loop tests
                // for hits.
                CreateBlocks();
                Sleep(3000, me);
                GameStart();
                DrawField();
                DrawWindow();
                Sleep(1000, me);

                // Each frame: move the ball, move the bar by keys, test blocks, walls, bottom and
                // bar, draw, wait 30 ms, then handle pause.
                while (thread == me) {
                    fBallX += fBallVX;
                    fBallY += fBallVY;

                    if (iKey != 0) {
                        // 8 pixels per frame for each held key; holding both keys cancels out.
                        if ((iKey & 1) == 1) {
                            iBarX -= 8;

                            if (iBarX < 0) {
                                iBarX = 0;
                            }
                        }
                        if ((iKey & 2) == 2) {
                            iBarX += 8;

                            if (iBarX > FIELD_WIDTH) {
                                iBarX = FIELD_WIDTH;
                            }
                        }
                    }

                    // True once every remaining block is destroyed or unbreakable. It is tested
                    // after the move and before the walls, so a stage can end on the frame of the
                    // last hit.
                    if (CheckBlockHit()) {
                        GameEnd();
                        DrawStageEnter("CLEAR!");
                        // Each spare ball is worth 1000 points at a clear; with 2 left that adds
                        // 2000.
                        iScore += iBallRest * 1000;
                        Sleep(2000, me);

                        // After stage 7, iStage goes back to 1 instead of 0, so the stage loop
                        // goes on from stage 1 with the score, spare balls and growing speed kept.
                        // Finishing all stages adds one point.
                        if (iStage == 7) {
                            DrawFinish(me);
                            Sleep(5000, me);
                            iScore++;
                            iStage = 1;
                            break;
                        }

                        iStage++;
                        break;
                    }

                    // The side wall mirrors the angle (π - fArg), flips vx and puts the ball back
                    // on the wall line. The cast truncates, so x = 3.9 already counts as past 4.
                    if ((int) fBallX < BALL_RADIUS) {
                        fArg = Math.PI - fArg;
                        fBallVX *= -1;
                        fBallX += BALL_RADIUS - fBallX;
                    } else if ((int) fBallX > FIELD_WIDTH - BALL_RADIUS) {
                        fArg = Math.PI - fArg;
                        fBallVX *= -1;
                        fBallX -= fBallX - (FIELD_WIDTH - BALL_RADIUS);
                    }

                    if ((int) fBallY < BALL_RADIUS) {
                        // The top wall mirrors the angle vertically by negating it.
                        fArg *= -1;
                        fBallVY *= -1;
                        fBallY += BALL_RADIUS - fBallY;
                    } else if ((int) fBallY > FIELD_HEIGHT - BALL_RADIUS) {
                        GameEnd();

                        // With no spare ball, iStage = 0 ends both the frame loop and the stage
                        // loop, and the outer loop shows the opening screen again.
                        if (iBallRest == 0) {
                            GameOver();
                            Sleep(5000, me);
                            iStage = 0;
                            break;
                        }

                        // With a spare ball, the same blocks stay and only the ball is served
                        // again; GameStart also raises the speed by 0.2.
                        iBallRest--;
                        DrawStageEnter("MISS!");
                        Sleep(2000, me);
                        GameStart();
                        DrawField();
                        DrawWindow();
                        Sleep(2000, me);
                    }

                    // Squared distance between ball and bar centres, compared with (4 + 16)² = 400
                    // so no square root is needed. ReflectBall takes the squared value.
                    double cx = fBallX - iBarX;
                    double cy = fBallY - BAR_Y;
                    cx = cx * cx + cy * cy;

                    if (cx < (BALL_RADIUS + BAR_RADIUS) * (BALL_RADIUS + BAR_RADIUS)) {
                        ReflectBall(cx, BAR_RADIUS, iBarX, BAR_Y);
                        // Touching the bar ends the current combo.
                        iCombo = 0;
                    }

                    DrawWindow();
                    Sleep(30, me);

                    // repaint lets paint draw the PAUSE overlay. The loop then polls every 10 ms
                    // until Enter sets iTickCount back to 0 or the thread is replaced.
                    if (iTickCount == -1) {
                        repaint();

                        while (iTickCount == -1 && thread == me) {
                            Sleep(10, me);
                        }
                    }

                    // Counted after a pause as well, so a resumed game continues with tick 1.
                    iTickCount++;
                }
            }
        }
    }

    /**
     * Returns null on any failure, and callers then skip the ranking. The whole answer is read
     * before it is turned into text as UTF-8, the charset the name is sent in.
     */
    String GetRanking(String arg) {
        String strRank = "";

        try {
            // arg is appended after the fixed query, so it must be empty or begin with & and be
            // URL-encoded, as GameOver builds it.
            URLConnection connect = new URL(
                    "http://rank.example/cgi-bin/rank.cgi?type=block" + arg).openConnection();
            connect.setDoInput(true);
            connect.setUseCaches(false);
            connect.connect();

            try (InputStream stream = connect.getInputStream()) {
                // readAllBytes reads to the end of the stream.
                strRank = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }

        return strRank;
    }

    /**
     * Draws the title screen into img and shows it. Each text is centred by x = (400 - width) / 2.
     */
    void ShowOpening() {
        Graphics gImg = img.getGraphics();
        gImg.setColor(Color.white);
        gImg.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        gImg.setColor(Color.red);
        gImg.setFont(fontBig);
        FontMetrics fm = gImg.getFontMetrics();

        String str = "Block Break";
        gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, 100);
        gImg.setFont(font);
        fm = gImg.getFontMetrics();
        gImg.setColor(Color.blue);
        str = "Copyright(C) 2002-2004 Taro Sample";
        gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, 174);
        gImg.setColor(Color.black);
        str = "Press [ENTER] key to start";
        gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, 200);
        gImg.dispose();
        Flip();
    }

    /**
     * Downloads the table and shows it in pages of 10 rows, each row sliding in from the right.
     * Every loop tests isPressedEnterKey, so Enter or end stops it within about 50 ms.
     */
    void ShowRanking(Thread me) {
        Font fontTitle = new Font("Courier", Font.BOLD, 20);
        String strDownload;

        if ((strDownload = GetRanking("")) == null) {
            return;
        }

        // Each line is one row; StringTokenizer skips empty lines, so iRankSize counts only
        // non-empty rows.
        StringTokenizer t1 = new StringTokenizer(strDownload, "\n");
        int iRankSize = t1.countTokens();
        String strRank[] = new String[iRankSize], strRankName[] = new String[iRankSize],
                strRankScore[] = new String[iRankSize], strRankCombo[] = new String[iRankSize];
        int i = 0;

        while (t1.hasMoreTokens()) {
            strRank[i] = "" + (i + 1);

            // Right-aligns the rank to three characters: rank 1 gives "  1", rank 10 gives " 10"
            // and rank 100 gives "100".
            if (i < 9) {
                strRank[i] = " " + strRank[i];
            }
            if (i < 99) {
                strRank[i] = " " + strRank[i];
            }

            StringTokenizer t2 = new StringTokenizer(t1.nextToken(), "\t");
            // A field the row lacks, such as an empty name, is shown blank.
            strRankScore[i] = strRankCombo[i] = strRankName[i] = "";

            // Within a row the tab-separated fields are read in the order score, max combo, name.
            if (t2.hasMoreTokens()) {
                strRankScore[i] = t2.nextToken();
            }
            if (t2.hasMoreTokens()) {
                strRankCombo[i] = t2.nextToken();
            }
            if (t2.hasMoreTokens()) {
                strRankName[i] = t2.nextToken();
            }

            i++;
        }

        // ランキング表示（名前発表）
        Graphics gImg = img.getGraphics();
        gImg.setColor(Color.white);
        gImg.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        gImg.setFont(fontTitle);

        String strPrint = "High-Score Ranking";
        FontMetrics fm = gImg.getFontMetrics();
        // The title is drawn twice, cyan one pixel down and right under blue, giving a shadow on a
        // rounded bar.
        gImg.setColor(new Color(222, 222, 160));
        gImg.fillRoundRect(10, 3, WINDOW_WIDTH - 20, fm.getHeight() + 4, 12, 12);
        gImg.setColor(Color.cyan);
        gImg.drawString(strPrint, (WINDOW_WIDTH - fm.stringWidth(strPrint)) / 2 + 1, fm.getAscent() + 5);
        gImg.setColor(Color.blue);
        gImg.drawString(strPrint, (WINDOW_WIDTH - fm.stringWidth(strPrint)) / 2, fm.getAscent() + 4);
        gImg.setFont(font);
        fm = gImg.getFontMetrics();
        gImg.setColor(Color.red);
        // Red lines separate the rank column and the header row.
        gImg.drawLine(34, 54, 34, 298);
        gImg.drawLine(2, 75, 398, 75);
        gImg.setColor(Color.green);
        gImg.drawString("Score", 62, fm.getAscent() + 52);
        gImg.drawString("Max Combo", 136, fm.getAscent() + 52);
        gImg.drawString("Name", 242, fm.getAscent() + 52);

        for (int iPage = 0; !isPressedEnterKey(me) && iPage * 10 < iRankSize; iPage++) {
            gImg.setColor(Color.white);
            gImg.fillRect(1, 82, 32, 278);
            gImg.fillRect(36, 82, 364, 278);

            // Row y is (iRow + 2) * 22 + 52, so row 0 sits at 96 and row 9 at 294.
            for (int iRow = 0; !isPressedEnterKey(me) && iRow < 10 && iPage * 10 + iRow < iRankSize; iRow++) {
                gImg.setColor(Color.red);
                gImg.drawString(strRank[iPage * 10 + iRow], 5, (iRow + 2) * 22 + 52);

                // j runs from 9 down to 0, so each field starts 360 pixels to the right and moves
                // left 40 pixels every 50 ms, ending at x 46, 146 and 230. The row strip is
                // cleared before each step.
                for (int j = 9; !isPressedEnterKey(me) && j >= 0; j--) {
                    Sleep(50, me);
                    gImg.setColor(Color.white);
                    gImg.fillRect(46, (iRow + 2) * 22 + 52 - fm.getAscent(), 370, fm.getHeight());
                    gImg.setColor(Color.black);
                    gImg.drawString(strRankScore[iPage * 10 + iRow], 46 + j * 40, (iRow + 2) * 22 + 52);
                    gImg.drawString(strRankCombo[iPage * 10 + iRow], 146 + j * 40, (iRow + 2) * 22 + 52);
                    gImg.drawString(strRankName[iPage * 10 + iRow], 230 + j * 40, (iRow + 2) * 22 + 52);
                    Flip();
                }
            }

            // A full page stays for 40 × 40 ms, about 1.6 s, before the next page.
            for (int iWait = 0; !isPressedEnterKey(me) && iWait < 40; iWait++) {
                Sleep(40, me);
            }
        }

        gImg.dispose();
    }

    /**
     * True when Enter has moved iStage off 0 or when this thread is no longer the game thread.
     */
    boolean isPressedEnterKey(Thread me) {
        return thread != me || iStage != 0;
    }

    void Sleep(int ms, Thread me) {
        // An interrupt is printed and ends the wait early; the caller goes on as usual.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /** ブロックかバーにボールが当たったときボールの角度を算出 */
    void ReflectBall(double r, int blockRadius, int x, int y) {
        // r is the squared centre distance. The overlap (contact distance minus actual distance)
        // divided by the speed gives t, the frames the ball has gone too far. For example, with a
        // block (22 + 4 = 26), distance 24 and speed 6, t = 2 / 6 ≈ 0.33. The ball is stepped back
        // along its path by that much, roughly to the point of contact.
        double t = (blockRadius + BALL_RADIUS - Math.sqrt(r)) / fVelocity;
        fBallX -= t * fBallVX;
        fBallY -= t * fBallVY;
        // Reflects the direction across the line from the hit centre to the ball: new = π + 2 ·
        // normal − old. A ball falling straight down (π/2) onto the top of the bar has normal
        // −π/2, giving π − π − π/2 = −π/2, straight up.
        fArg = Math.PI + Math.atan2(fBallY - y, fBallX - x) * 2 - fArg;

        // Wraps the angle into [−π, π) so the range tests below apply.
        while (fArg >= Math.PI) {
            fArg -= Math.PI * 2;
        }
        while (fArg < -Math.PI) {
            fArg += Math.PI * 2;
        }

        // Keeps the angle at least 0.011 rad from horizontal, so the vertical speed never becomes
        // almost zero.
        if (fArg > -0.01 && fArg < 0.01) {
            fArg = fArg > 0 ? 0.011 : -0.011;
        } else if (fArg > Math.PI - 0.01) {
            fArg = Math.PI - 0.011;
        } else if (fArg < -(Math.PI - 0.01)) {
            fArg = -(Math.PI - 0.011);
        }

        fBallVX = fVelocity * Math.cos(fArg);
        fBallVY = fVelocity * Math.sin(fArg);
        // Moves forward along the new direction by t plus 0.1 frame, leaving the ball just outside
        // the radius so it does not hit the same object on the next frame.
        fBallX += (t + 0.1) * fBallVX;
        fBallY += (t + 0.1) * fBallVY;
    }

    boolean CheckBlockHit() {
        // ブロックと当たったかどうかチェック
        int n = 0;

        // n counts blocks that are destroyed or unbreakable; the stage is cleared when n equals
        // the number of blocks. Unbreakable blocks are counted but still deflect the ball. Several
        // blocks hit in one frame each reflect the ball in turn.
        for (int i = 0; i < blockParam.length; i++) {
            if (blockParam[i].hit == 0) {
                n++;  // カウントアップ
                continue;
            }
            if (blockParam[i].hit == 7) {
                n++;  // カウントアップ
            }

            double cx = fBallX - blockParam[i].x;
            double cy = fBallY - blockParam[i].y;
            cx = cx * cx + cy * cy;

            if (cx < (BALL_RADIUS + BLOCK_RADIUS) * (BALL_RADIUS + BLOCK_RADIUS)) {
                // ブロックと当たった
                ReflectBall(cx, BLOCK_RADIUS, blockParam[i].x, blockParam[i].y);

                if (blockParam[i].hit != 7) {
                    blockParam[i].hit--;
                    // The combo is raised before scoring, so a run of hits scores 10, 20, 30, ...
                    // giving 60 for a 3-hit combo. iTickCount = 0 restarts the combo display.
                    iScore += ++iCombo * 10;
                    iTickCount = 0;

                    if (iCombo > iMaxCombo) {
                        iMaxCombo = iCombo;
                    }
                }

                // Only this block is redrawn on imgBack: the image for its new hit count (3 hits
                // becomes imgBlock[2]), or a white square once it reaches 0. The clip keeps it
                // inside the field.
                Graphics gImgBack = imgBack.getGraphics();
                gImgBack.setClip(FIELD_LEFT, FIELD_TOP, FIELD_WIDTH, FIELD_HEIGHT);

                if (blockParam[i].hit > 0) {
                    gImgBack.drawImage(imgBlock[blockParam[i].hit], blockParam[i].x - BLOCK_RADIUS + FIELD_LEFT,
                            blockParam[i].y - BLOCK_RADIUS + FIELD_TOP, this);
                } else {
                    gImgBack.setColor(Color.white);
                    gImgBack.fillRect(blockParam[i].x - BLOCK_RADIUS + FIELD_LEFT,
                            blockParam[i].y - BLOCK_RADIUS + FIELD_TOP, BLOCK_RADIUS * 2, BLOCK_RADIUS * 2);
                }

                gImgBack.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                gImgBack.dispose();
            }
        }

        return n == blockParam.length;
    }

    /**
     * Synchronized like the drawing methods, so it never copies img while a frame is being
     * composed. The PAUSE overlay goes only to the screen, not into img, so the next frame after
     * resuming covers it.
     */
    public synchronized void paint(Graphics g) {
        g.drawImage(img, 0, 0, this);

        if (iTickCount == -1) {
            g.setFont(fontBig);
            FontMetrics fm = g.getFontMetrics();

            String str = "PAUSE";
            int width = fm.stringWidth(str);
            int left = (WINDOW_WIDTH - width) / 2;
            int height = fm.getHeight();
            // The box is centred vertically within the field, not the window.
            int top = FIELD_TOP + (FIELD_HEIGHT - height) / 2;

            g.setColor(new Color(160, 160, 160, 127));
            g.fillRect(left, top, width, height);
            g.setColor(Color.gray);
            g.drawRect(left - 1, top - 1, width + 1, height + 1);
            g.setColor(new Color(60, 200, 60, 160));
            g.drawString(str, left, top + fm.getAscent());
            g.setFont(font);
        }
    }

    /** ブロック・枠・ステージ数・残りボール数を描画 */
    synchronized void DrawField() {
        Graphics gImgBack = imgBack.getGraphics();
        gImgBack.setColor(Color.white);
        gImgBack.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        // The clip keeps blocks near the edges off the header and frame lines.
        gImgBack.setClip(FIELD_LEFT, FIELD_TOP, FIELD_WIDTH, FIELD_HEIGHT);

        for (int i = 0; i < blockParam.length; i++) {
            if (blockParam[i].hit > 0) {
                gImgBack.drawImage(imgBlock[blockParam[i].hit], blockParam[i].x - BLOCK_RADIUS + FIELD_LEFT,
                        blockParam[i].y - BLOCK_RADIUS + FIELD_TOP, this);
            }
        }

        gImgBack.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        gImgBack.setColor(new Color(0xffffbe));
        gImgBack.fillRect(0, 0, WINDOW_WIDTH, FIELD_TOP);
        gImgBack.setColor(Color.gray);
        gImgBack.drawRect(1, FIELD_TOP - 1, WINDOW_WIDTH - 3, WINDOW_HEIGHT - FIELD_TOP - 1);
        gImgBack.setColor(Color.black);
        gImgBack.drawRect(0, FIELD_TOP - 2, WINDOW_WIDTH - 2, WINDOW_HEIGHT - FIELD_TOP);
        gImgBack.setColor(Color.red);
        gImgBack.drawString("STAGE " + iStage, FIELD_LEFT + 8, FIELD_TOP - 4);
        gImgBack.drawString("REST", 130, FIELD_TOP - 4);

        // One ball image for each spare, 12 pixels apart, starting at x 166 in the header.
        for (int i = 0; i < iBallRest; i++) {
            gImgBack.drawImage(imgBlock[8], 166 + i * (BALL_RADIUS * 3), 6,
                    this);
        }

        gImgBack.dispose();
    }

    /** 裏画面を表に反映 */
    synchronized void Flip() {
        Graphics g;

        // getGraphics gives null while the panel cannot be drawn; that frame is then skipped.
        if ((g = getGraphics()) == null) {
            return;
        }

        g.drawImage(img, 0, 0, this);
        g.dispose();
    }

    /** ゲーム画面を描画 */
    synchronized void DrawWindow() {
        Graphics gImg = img.getGraphics();
        // Copying imgBack first erases the previous bar and ball.
        gImg.drawImage(imgBack, 0, 0, this);  // 背景描画
        gImg.setClip(FIELD_LEFT, FIELD_TOP, FIELD_WIDTH, FIELD_HEIGHT);  // バーとボールを描画
        gImg.drawImage(imgBlock[0], iBarX - BAR_RADIUS + FIELD_LEFT, BAR_Y - BAR_RADIUS + FIELD_TOP, this);
        gImg.drawImage(imgBlock[8], (int) fBallX - BALL_RADIUS + FIELD_LEFT, (int) fBallY - BALL_RADIUS + FIELD_TOP,
                this);
        gImg.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        gImg.setColor(Color.red);
        gImg.drawString("SCORE " + iScore, 250, FIELD_TOP - 4);

        // The combo box shows for 30 frames after each hit, but only for a combo of 2 or more.
        if (iCombo >= 2 && iTickCount < 30) // コンボ描画
        {
            String str = "COMBO " + iCombo;
            gImg.setFont(font);
            FontMetrics fm = gImg.getFontMetrics();
            gImg.setColor(new Color(99, 99, 99, 170));
            gImg.fillRoundRect(FIELD_LEFT + 20, 40, fm.stringWidth(str) + 4, fm.getHeight() + 4, 6, 6);
            gImg.setColor(new Color(150, 255, 150));
            gImg.drawString(str, FIELD_LEFT + 20 + 3, 42 + fm.getAscent());

            // For the first 12 frames a larger, fading copy of the text is drawn, using iTickCount
            // as the step index. It is read once, as Enter may set it to -1 (pause) meanwhile.
            int iStep = iTickCount;

            if (iStep >= 0 && iStep < fontCombo.length) {
                gImg.setColor(colorCombo[iStep]);
                gImg.setFont(fontCombo[iStep]);
                gImg.drawString(str, FIELD_LEFT + 20 + 3, 54);
            }
        }

        gImg.dispose();
        Flip();
    }

    /** ステージ番号などを画面いっぱいに描画 */
    synchronized void DrawStageEnter(String str) {
        Graphics gImg = img.getGraphics();
        // Clearing the combo here means stage, miss and clear screens end any combo in progress.
        iCombo = 0;
        gImg.setColor(Color.black);
        gImg.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        gImg.setColor(Color.white);
        gImg.setFont(fontBig);

        FontMetrics fm = gImg.getFontMetrics();
        // The text is centred across the field width, with its baseline at (ascent + 338) / 2.
        gImg.drawString(str, (FIELD_WIDTH - fm.stringWidth(str)) / 2, (fm.getAscent() + FIELD_HEIGHT) / 2);
        gImg.dispose();
        Flip();
    }

    /** ゲーム終了、スコアランキングを描画 */
    void GameOver() {
        Graphics gImg = img.getGraphics();
        gImg.setColor(Color.black);
        gImg.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        gImg.setColor(Color.white);
        gImg.setFont(fontBig);

        FontMetrics fm = gImg.getFontMetrics();
        String str = "Game Over";
        gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, fm.getAscent() + 20);
        gImg.setColor(Color.yellow);
        str = "Score";
        gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, 180);
        str = Integer.toString(iScore);
        gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, 230);
        Flip();

        String rank;
        try {
            // UTF-8 is a charset every Java platform supports, so the catch below is never reached
            // by this call.
            rank = "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8.name());
            rank += "&score=" + iScore;
            rank += "&combo=" + iMaxCombo;
            // For example, score 2500 with max combo 10 sends 2500 − 530 = 1970.
            rank += "&crc=" + (iScore - iMaxCombo * 53);

            if ((str = GetRanking(rank)) != null) {
                // ランキングに載っていたか調べる
                StringTokenizer t1 = new StringTokenizer(str, "\n");
                // n starts at 1, the rank of the first row.
                int n = 1;

                while (t1.hasMoreTokens()) {
                    StringTokenizer t2 = new StringTokenizer(t1.nextToken(), "\t");
                    int score, combo;

                    // Spaces in the number fields are read as zeros, so " 120" parses as 120.
                    // A row whose numbers are missing or not numbers keeps its place but is not
                    // this player's.
                    try {
                        score = Integer.parseInt(t2.nextToken().replace(' ', '0'));
                        combo = Integer.parseInt(t2.nextToken().replace(' ', '0'));
                    } catch (NoSuchElementException | NumberFormatException e) {
                        n++;

                        continue;
                    }

                    // n counts rows until one matches this player's name (empty when the row has
                    // none), score and max combo; that row's position is the rank shown.
                    if (!(t2.hasMoreTokens() ? t2.nextToken() : "").equals(name) || score != iScore
                            || combo != iMaxCombo) {
                        n++;

                        continue;
                    }

                    // The rank is drawn at y 336 in the big font, and the second Flip below shows
                    // it.
                    gImg.setColor(Color.cyan);
                    str = "Rank " + n;
                    gImg.drawString(str, (WINDOW_WIDTH - fm.stringWidth(str)) / 2, WINDOW_HEIGHT - 24);
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
        }

        gImg.dispose();
        Flip();
    }

    /** BLOCK BREAK をクリアした時に描画 */
    void DrawFinish(Thread me) {
        Graphics gImg = img.getGraphics();
        String str = "CLEAR!";
        // 400 particles, each with a random speed of 0..20 pixels per frame and a random
        // direction. At frame i a particle sits at (200, 180) + velocity · i.
        float vParticlesX[] = new float[400];
        float vParticlesY[] = new float[vParticlesX.length];
        int i;

        for (i = 0; i < vParticlesX.length; i++) {
            float v = (float) (Math.random() * 20), fArg = (float) (Math.random() * Math.PI * 2);
            vParticlesX[i] = (float) (v * Math.sin(fArg));
            vParticlesY[i] = (float) (v * Math.cos(fArg));
        }

        // 36 frames about 30 ms apart. Three grey rings grow by 10 pixels in diameter per frame,
        // while the white disc grows with i²: at i = 35 it is 1225 / 2 − 30 = 582 wide from x −91,
        // covering the window.
        for (i = 0; i < 36; i++) {
            gImg.setColor(Color.black); // 背景消去
            gImg.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
            gImg.setColor(Color.yellow); // 星描画

            for (int j = 0; j < vParticlesX.length; j++)
            {
                gImg.fillRect(200 + (int) (vParticlesX[j] * i), 180 + (int) (vParticlesY[j] * i), 3, 3);
            }

            gImg.setColor(Color.darkGray); // 円形に白くしていく
            gImg.fillOval(200 - i * 5, 180 - i * 5, i * 10, i * 10);
            gImg.setColor(Color.gray);
            gImg.fillOval(200 - i * 5 + 5, 180 - i * 5 + 5, i * 10 - 10, i * 10 - 10);
            gImg.setColor(Color.lightGray);
            gImg.fillOval(200 - i * 5 + 10, 180 - i * 5 + 10, i * 10 - 20, i * 10 - 20);
            gImg.setColor(Color.white);
            gImg.fillOval(200 - i * i / 4 + 15, 180 - i * i / 4 + 15, i * i / 2 - 30, i * i / 2 - 30);

            Flip();

            // Checked after every frame so end can stop the animation quickly.
            if (thread != me) {
                return;
            }

            Sleep(30, me);
        }

        // "CLEAR!"
        gImg.setFont(fontBig);

        FontMetrics fm = gImg.getFontMetrics();

        // A grey copy slides from 8 pixels left to 7 pixels right beneath the fixed white text.
        for (i = 0; i < 16; i++) {
            gImg.setColor(Color.black); // 背景消去
            gImg.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
            gImg.setColor(Color.gray);
            gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2 + i - 8, 75);
            gImg.setColor(Color.white);
            gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2, 70);
            Flip();

            if (thread != me) {
                return;
            }

            Sleep(30, me);
        }

        // スコア
        gImg.setColor(Color.yellow);
        str = "SCORE";

        gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2, 130);
        Flip();

        if (thread != me) {
            return;
        }

        Sleep(500, me);
        str = Integer.toString(iScore);
        gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2, 185);
        Flip();

        if (thread != me) {
            return;
        }

        Sleep(500, me);
        gImg.setColor(Color.green);
        str = "MAX COMBO";
        gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2, 240);
        Flip();

        if (thread != me) {
            return;
        }

        Sleep(500, me);
        str = Integer.toString(iMaxCombo);
        gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2, 295);
        Flip();

        // iBallRest only ever goes down from 2, so 2 means no ball was lost since Enter started
        // this game.
        if (iBallRest == 2) {
            // パーフェクト！
            Sleep(3000, me);

            if (thread != me) {
                return;
            }

            str = "PERFECT!";
            gImg.setColor(Color.blue);
            gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2 + 3, 192);
            gImg.setColor(Color.cyan);
            gImg.drawString(str, FIELD_LEFT + (FIELD_WIDTH - fm.stringWidth(str)) / 2, 189);
            Flip();
        }

        gImg.dispose();
    }

    /** 各ステージについてのブロック配置を作成 */
    void CreateBlocks() {
        // Block x and y are centres in field coordinates, based on the field centre 396 / 2 = 198.
        switch (iStage) {
            case 1:
                blockParam = new BlockParam[8];

                for (int i = 0; i < 8; i++) {
                    blockParam[i] = new BlockParam();
                    blockParam[i].hit = 1;
                    // Stage 1: x = 198 + (2i − 7) · 22 gives 44, 88, ... 352, eight one-hit blocks
                    // 44 apart, so neighbours touch.
                    blockParam[i].x = FIELD_WIDTH / 2 + (i * 2 - 7) * BLOCK_RADIUS;
                    blockParam[i].y = BLOCK_RADIUS * 2;
                }

                break;

            case 2:
                blockParam = new BlockParam[12];

                for (int j = 0; j <= 1; j++) {
                    for (int i = 0; i < 6; i++) {
                        int index = i + j * 6;
                        blockParam[index] = new BlockParam();
                        blockParam[index].hit = j * 2 + 1;
                        // Stage 2: x runs 33, 99, ... 363, 66 apart, with one-hit blocks on top
                        // and three-hit blocks below.
                        blockParam[index].x = FIELD_WIDTH / 2 + (i * 2 - 5) * BLOCK_RADIUS * 3 / 2;
                        blockParam[index].y = BLOCK_RADIUS * (j * 3 + 2);
                    }
                }

                break;

            case 3:
                blockParam = new BlockParam[14];

                for (int j = 0; j <= 1; j++) {
                    for (int i = 0; i < 5; i++) {
                        int index = i + j * 5;
                        blockParam[index] = new BlockParam();
                        blockParam[index].hit = j * 4 + 2;
                        // Stage 3: rows of 5 at x 22, 110, ... 374, with hits 2 on top and 6
                        // below.
                        blockParam[index].x = FIELD_WIDTH / 2 + (i - 2) * BLOCK_RADIUS * 4;
                        blockParam[index].y = BLOCK_RADIUS * (j * 3 + 2);
                    }
                }

                for (int i = 10; i < 14; i++) {
                    blockParam[i] = new BlockParam();
                    blockParam[i].hit = 4;
                    // The four 4-hit blocks sit at x 66, 154, 242, 330, midway between the row
                    // blocks, at y 77 between the rows.
                    blockParam[i].x = FIELD_WIDTH / 2 + (i * 2 - 23) * BLOCK_RADIUS * 2;
                    blockParam[i].y = BLOCK_RADIUS * 3 + 11;
                }

                break;

            case 4:
                blockParam = new BlockParam[18];

                for (int j = 0; j <= 2; j++) {
                    for (int i = 0; i < 6; i++) {
                        int index = i + j * 6;
                        blockParam[index] = new BlockParam();
                        // Stage 4: three rows of six, needing 4, 5 and 6 hits from top to bottom.
                        blockParam[index].hit = 4 + j;
                        blockParam[index].x = FIELD_WIDTH / 2 + (i * 2 - 5) * BLOCK_RADIUS * 3 / 2;
                        blockParam[index].y = BLOCK_RADIUS * (j * 2 + 1);
                    }
                }

                break;

            case 5:
                blockParam = new BlockParam[18];

                for (int j = 0; j <= 1; j++) {
                    for (int i = 0; i < 9; i++) {
                        int index = i + j * 9;
                        blockParam[index] = new BlockParam();
                        blockParam[index].hit = j * 5 + 1;
                        // Stage 5: rows of nine at x 22..374, with one-hit blocks on top and
                        // six-hit blocks below.
                        blockParam[index].x = FIELD_WIDTH / 2 + (i - 4) * BLOCK_RADIUS * 2;
                        blockParam[index].y = BLOCK_RADIUS * (j * 3 + 1);
                    }
                }

                break;

            case 6:
                blockParam = new BlockParam[14];

                for (int i = 0; i < 5; i++) {
                    blockParam[i] = new BlockParam();
                    // Stage 6: five unbreakable blocks, 66 apart, at y 92. They count toward a
                    // clear, so only the top row must be destroyed.
                    blockParam[i].hit = 7;
                    blockParam[i].x = FIELD_WIDTH / 2 + (i - 2) * BLOCK_RADIUS * 3;
                    blockParam[i].y = FIELD_TOP + 72;
                }

                for (int i = 5; i < 14; i++) {
                    blockParam[i] = new BlockParam();
                    // Hits run 1, 2, 3, 4, 5, 4, 3, 2, 1 across the top row, highest in the
                    // middle.
                    blockParam[i].hit = 5 - Math.abs(i - 9);
                    blockParam[i].x = FIELD_WIDTH / 2 + (i - 9) * BLOCK_RADIUS * 2;
                    blockParam[i].y = FIELD_TOP + 6;
                }

                break;

            default:
                // Any other stage, which is stage 7: three rows of eight at y 11, 66 and 121,
                // needing 5 and 6 hits, with the bottom row (7) unbreakable.
                blockParam = new BlockParam[24];

                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 8; i++) {
                        int index = i + j * 8;
                        blockParam[index] = new BlockParam();
                        blockParam[index].hit = j + 5;
                        blockParam[index].x = FIELD_WIDTH / 2 + (i * 2 - 7) * BLOCK_RADIUS;
                        blockParam[index].y = BLOCK_RADIUS * (j * 5 + 1) / 2;
                    }
                }

                break;
        }
    }

    /** ゲーム開始の態勢を整えます */
    void GameStart() {
        // The ball starts at the bar's x, 66 pixels above it at y 248.
        iBarX = FIELD_WIDTH / 2;
        fBallX = iBarX;
        fBallY = 248.0;
        fVelocity += 0.2;
        // The angle is uniform in [−3π/4, −π/4], i.e. upward and within 45° of vertical; a random
        // value of 0 gives −3π/4, up and to the left.
        fArg = Math.PI * Math.random() / 2.0 - (Math.PI * 3 / 4);
        fBallVX = fVelocity * Math.cos(fArg);
        fBallVY = fVelocity * Math.sin(fArg);
        // The mouse moves the bar only between GameStart and GameEnd, so the bar stays put during
        // stage, miss and clear screens. GameStart runs twice when Enter starts a game, so the
        // listener is removed first and stays registered once.
        removeMouseMotionListener(this);
        addMouseMotionListener(this);
    }

    /** 一時的に barX の状態を無効にします */
    void GameEnd() {
        // Keyboard movement through iKey is not affected; only mouse control stops.
        removeMouseMotionListener(this);
    }
}
