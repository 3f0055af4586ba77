/*
 * Plays frame-timed animations described by a SpriteData and draws each frame by copying clipped
 * pieces of one sheet image through Nokia DirectGraphics. switchAnim restarts the animation state,
 * advance steps it, and draw chooses what to show from a play-once sequence, a queued next
 * animation or the current one. After choosing, draw renders the frame and advances it. drawFrame
 * maps each cell record of a frame through the palette to a source rectangle.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    static short screenWidth = 176;
    static short screenHeight = 208;

    public int action = 0;
    int x, y;

    int[] scratch = new int[4];

    public Image image;
    public SpriteData data;

    public byte currentAnim;
    /**
     * -1 means nothing is queued.
     */
    byte nextAnim;

    boolean frameChanged;
    /**
     * Index 0 holds the cell frame in cellData, 1 the animation, 2 the position within it, and 3
     * the ticks spent at that position.
     */
    int[] animState = new int[4];

    /**
     * Animation indexes shown in turn. loopsLeft extra passes follow, then the list clears and
     * finished becomes true.
     */
    int[] sequence = null;
    public boolean finished;
    int loopsLeft;
    byte frameIndex;
    public boolean hidden;

    static byte asByte(int v) {
        return (byte) v;
    }

    public Sprite() {
        nextAnim = currentAnim;
    }
    
    public Sprite(Image image, SpriteData data) {
        nextAnim = currentAnim;
        this.image = image;
        this.data = data;
    }

    public Sprite(String imagePath, String address) {
        nextAnim = currentAnim;
        try {
            image = Image.createImage(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = SpriteData.load(address);
    }

    /**
     * Starts n at once and queues next to follow after n wraps.
     */
    public void play(int n, int next) {
        startAnim(n);
        queueAnim(next);
    }

    public void startAnim(int n) {
        switchAnim(n, false);
        nextAnim = -1;
    }

    /**
     * Restarts at frame 0 when n differs from the playing animation or when forced. It returns
     * false on restart and true when nothing changed. animState[1] and currentAnim both become n.
     */
    public boolean switchAnim(int n, boolean force) {
        if (force | n != animState[1]) {
            frameChanged = false;
            animState[1] = n;
            animState[2] = 0;
            animState[3] = 0;
            // Frame 0's cell index is loaded at once, so a restart draws immediately.
            animState[0] = getFrame(animState[1], animState[2]);
            sequence = null;
            currentAnim = asByte(n);
            frameChanged = false;
            return false;
        } else {
            frameChanged =  true;
            return true;
        }
    }

    public void queueAnim(int n) {
        nextAnim = (byte) n;
    }

    /**
     * Each animation row stores pairs: even bytes are cell-frame indexes read unsigned and odd
     * bytes are durations in ticks, so frame 2 reads byte 4.
     */
    public int getFrame(int anim, int frame) {
        return data.frameTimes[anim][frame << 1] & 0xFF;
    }

    public int getFrameNumber() {
        return animState[2];
    }

    /**
     * Returns true only on the wrap back to frame 0. With a duration of 3, the third call after a
     * change reaches 3, steps to the next frame and resets the tick count.
     */
    public boolean advance() {
        boolean wrapped = false;
        animState[3]++;
        if (animState[3] < data.frameTimes[animState[1]][(animState[2] << 1) + 1]) {
            return wrapped;
        }
        animState[2]++;
        if (animState[2] > data.frameCounts[animState[1]] - 1) {
            animState[2] = 0;
            wrapped = true;
        }
        animState[0] = getFrame(animState[1], animState[2]);
        animState[3] = 0;
        return wrapped;
    }

    /**
     * When hold is true the sprite is drawn without advancing. A set sequence takes priority over
     * a queued animation.
     */
    public void draw(Graphics graphics, boolean hold, int offsetX) {
        int frame = 0;
        if (sequence != null) {
            // When frameChanged is true, the index moves to the next entry after the current one
            // is read.
            frame = sequence[frameChanged ? frameIndex++ : frameIndex];
            if (frameIndex >= sequence.length) {
                frame = sequence[sequence.length - 1];
                finished = false;
                frameIndex = 0;
                if (loopsLeft <= 0) {
                    sequence = null;
                    frame = currentAnim;
                    finished = true;
                    System.out.println(finished);
                } else {
                    --loopsLeft;
                }
            }
        } else if (nextAnim != currentAnim & (nextAnim != -1 & frameChanged)) {
            finished = false;
            frame = nextAnim;
            currentAnim = nextAnim;
        } else {
            finished = false;
            frame = currentAnim;
        }
        // The same index returns true and keeps its position; a new index restarts at frame 0.
        frameChanged = switchAnim(frame, false);
        drawFrame(this, graphics, x - offsetX, y, animState[0]);
        if (!hold) {
            frameChanged = advance();
        } else {
            frameChanged = false;
        }
    }

    /**
     * Each cell record is 4 bytes: palette index, transform bits, and signed x and y offsets. The
     * palette entry gives source x, y, width and height. Each cell is clipped to its box, and the
     * whole sheet is drawn shifted so the source rectangle lands inside it.
     */
    public static void drawFrame(Sprite sprite, Graphics g, int x, int y, int frame) {
        if (sprite.hidden) return;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        byte[] imageData = sprite.data.cellData[frame];
        for (int i = 0; i < sprite.data.cellData[frame].length; i = i + 4) {
            int  index = (imageData[i] & 0xff) << 2;
            int transform = imageData[i + 1] & 0xff;
            short cellX = sprite.data.palette[index];
            short cellY = sprite.data.palette[1 + index];
            short cellW = sprite.data.palette[2 + index];
            short cellD = sprite.data.palette[3 + index];
            boolean mirrorX = (0x1 & transform) != 0;
            boolean mirrorY = (0x2 & transform) != 0;
            // A mirrored cell extends left or up from its anchor, so its width or height is
            // subtracted.
            int offsetX = x + imageData[i + 2] - (mirrorX ? cellW : 0);
            int offsetY = y + imageData[i + 3] - (mirrorY ? cellD : 0);
            int clipX = 220;
            int clipY = 220;
            // The first cell that starts at or past 220 pixels ends drawing for the rest of the
            // frame.
            if (offsetX >= clipX | offsetY >= clipY)
            {
                return;
            } if(transform == 0)
            {
            // Transform 0 draws unflipped; values above 3 match no branch and draw nothing.
            g.setClip(offsetX, offsetY, cellW, cellD);  
                      dg.drawImage(sprite.image, offsetX - cellX, offsetY - cellY, 0, 0);
           g.setClip(0, 0, clipX, clipY);           
            }           
            else if(transform == 1){
            g.setClip(offsetX, offsetY, cellW, cellD); 
            // Flipping moves the source rectangle: with sheet width 100, cellX 10 and cellW 20,
            // its left edge sits at 100 - 30 = 70.
            dg.drawImage(sprite.image, offsetX - (sprite.image.getWidth() - (cellX + cellW)), offsetY - cellY, 0, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, clipX, clipY); 
            }
            else if(transform == 2){
            g.setClip(offsetX, offsetY, cellW, cellD); 
            dg.drawImage(sprite.image, offsetX - cellX, offsetY - (sprite.image.getHeight() - (cellY + cellD)), 0, DirectGraphics.FLIP_VERTICAL);
            g.setClip(0, 0, clipX, clipY); 
            }
            else if(transform == 3){
            g.setClip(offsetX, offsetY, cellW, cellD); 
            dg.drawImage(sprite.image, offsetX - (sprite.image.getWidth() - (cellX + cellW)), offsetY - (sprite.image.getHeight() - (cellY + cellD)), 0, DirectGraphics.ROTATE_180);
            g.setClip(0, 0, clipX, clipY);     
            }

        }
    }
}
