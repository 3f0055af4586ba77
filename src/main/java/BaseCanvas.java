/*
 * Gathers game-wide settings as mutable statics on a Canvas subclass whose constructor and paint
 * do nothing. They cover canvas size, text height and spacing, two -1 marker values, held-key and
 * key-lock flags, run and game-over flags, and transform constants. Any class can read or change
 * them, so they act as shared global state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {

    public static int invalidIndex = -1;
    public static int canvasWidth = 176;
    public static int canvasHeight = 240;
    public static int unset = -1;
    public static int fontHeight = 20 + 1;
    public static int gap = 2;
    public static int margin = 16;
    public static boolean running = true;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean keysBlocked;
    public static boolean gameOver;
    public static boolean fireHeld;
    static int rotate90 = 90;
    static int rotate180 = 180;
    static int rotate270 = 270;
    static int flipH = 8192;
    static int flipV = 16384;

    public BaseCanvas() {}

    protected void paint(Graphics g) {}
}
