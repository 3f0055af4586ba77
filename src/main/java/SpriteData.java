/*
 * Reads a sprite description from a bundled resource in three sections, each a short count
 * followed by records. The records are palette rectangles of four unsigned bytes, cell-frame lists
 * of four-byte records, and animations given as a frame count then byte pairs. If reading throws,
 * the stack trace is printed and the partly filled object is still returned.
 */
import java.io.DataInputStream;

public class SpriteData {

    /**
     * Four entries per rectangle: source x, y, width and height.
     */
    short[] palette;
    /**
     * Per animation, byte pairs of cell-frame index and duration in ticks.
     */
    byte[][] frameTimes;
    byte[] frameCounts;
    byte[][] cellData;

    public static SpriteData load(String address) {
        SpriteData spriteData = new SpriteData();
        try {
            DataInputStream dataInputStream = new DataInputStream(spriteData.getClass().getResourceAsStream(address));
            short length = dataInputStream.readShort();
            spriteData.palette = new short[length * 4];
            for (int n = 0; n < length; ++n) {
                spriteData.palette[4 * n] = (short) (dataInputStream.readByte() & 255);
                spriteData.palette[4 * n + 1] = (short) (dataInputStream.readByte() & 255);
                spriteData.palette[4 * n + 2] = (short) (dataInputStream.readByte() & 255);
                spriteData.palette[4 * n + 3] = (short) (dataInputStream.readByte() & 255);
            }
            length = dataInputStream.readShort();
            spriteData.cellData = new byte[length][];
            for (int n = 0; n < length; ++n) {
                byte b = dataInputStream.readByte();
                // Each record takes four bytes, in the order Sprite.drawFrame reads them.
                spriteData.cellData[n] = new byte[b * 4];
                dataInputStream.readFully(spriteData.cellData[n], 0, b * 4);
            }
            length = dataInputStream.readShort();
            spriteData.frameCounts = new byte[length];
            spriteData.frameTimes = new byte[length][];
            for (int n = 0; n < length; ++n) {
                byte b = dataInputStream.readByte();
                spriteData.frameCounts[n] = b;
                spriteData.frameTimes[n] = new byte[b * 2];
                dataInputStream.readFully(spriteData.frameTimes[n], 0, b * 2);
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spriteData;
    }
}
