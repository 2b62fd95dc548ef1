/*
 * Holds one parsed animation as tables plus per-instance playback state. The constructor reads
 * image regions, frames built from pieces of those regions, and sequences of timed steps from the
 * stream that ResourceLoader.load has positioned after its image index. setSequence or play picks
 * a sequence, advance walks its steps by their durations, and draw places the current step's frame
 * at a point, combining sequence, step and piece mirror bits. copy gives a new player over the
 * same tables and registers it with ResourceLoader so updateAll advances it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite system with per-frame layouts.
 */
public final class Sprite {
    // sequences: x, y, duration, transform, frame id per step
    private short[][][] layouts;
    // image regions: x, y, w, h
    private short[][] parts;
    // frame width and height
    private short[][] sizes;
    // frame pieces: image id, part id, transform, x, y
    private short[][][] frames;
    // transform of each sequence
    private short[] flips;
    private int[] order;
    /**
     * Bounding box of the animation, used by draw to mirror step positions.
     */
    private int width;
    private int height;

    /**
     * Current sequence, updates spent on the current step, and current step within that sequence.
     */
    private int frameIndex;
    private int ticks;
    private int subFrame;

    /**
     * LOOP_MODE rewinds at the end of a pass; MODE_ONCE sets finished once number reaches 0; other
     * modes rewind while number is nonzero.
     */
    private static int LOOP_MODE = 2;
    public static int MODE_ONCE = 3;
    /**
     * Passes left; advance does nothing at 0, and a negative start keeps counting down past 0, so
     * it keeps rewinding.
     */
    private int number = 1;
    private int mode = LOOP_MODE;
    public boolean finished = false;

    /**
     * Tables are shared by reference; the new player starts at sequence 0, step 0, in LOOP_MODE
     * with one pass, and only finished is carried over.
     */
    public Sprite copy(){
        Sprite newone = new Sprite();
        newone.parts=parts;
        newone.frames=frames;
        newone.sizes = sizes;
        newone.layouts=layouts;
        newone.order = order;
        newone.flips = flips;
        newone.width=width;
        newone.height=height;
        ResourceLoader.animations.addElement(newone);

        newone.finished = this.finished;

        return newone;
    }

    public Sprite(){

    }

    public Sprite(byte[][] index, InputStream instream, int offx, int offy, int width, int height) {
        this.width = width;
        this.height = height;
        byte[] part = new byte[16];

        // read image regions
        short i = ResourceLoader.readShort(instream);
        parts = new short[i][];
        for(int j=0;j<i;j++) {
            parts[j] = new short[4];
            parts[j][0] = ResourceLoader.readShort(instream); // x
            parts[j][1] = ResourceLoader.readShort(instream); // y
            parts[j][2] = ResourceLoader.readShort(instream); // w
            parts[j][3] = ResourceLoader.readShort(instream); // h
        }

        // build animation frames
        i = ResourceLoader.readShort(instream);
        frames = new short[i][][];
        sizes = new short[i][];
        // i now counts frames read.
        i = 0;
        // fill frame buffers
        byte res;
        while(i<frames.length) {
            // Per frame: piece count, frame width, frame height, then five fields per piece.
            short j = ResourceLoader.readShort(instream);
            sizes[i] = new short[2];
            sizes[i][0] = ResourceLoader.readShort(instream);
            sizes[i][1] = ResourceLoader.readShort(instream);

            frames[i] = new short[j][];
            for(int k=0;k<j;k++) {
                frames[i][k] = new short[5];
                try {
                    // Only the second of these two bytes, the file's image id, is used.
                    instream.read(part,0,2);
                } catch(Exception exc) {}

                // map the file's image id to the loader's image index
                res = 0;
                for(int i1=0;i1<index.length;i1++) {
                    if(index[i1][0]==part[1]) {
                        res = index[i1][1];
                        break;
                    }
                }

                // & 0xFF undoes the byte cast, so registry positions 128 to 255 stay positive.
                frames[i][k][0] = (short) (res & 0xFF);

                frames[i][k][1] = ResourceLoader.readShort(instream);


                frames[i][k][2] = (short)(ResourceLoader.readShort(instream) & 3); // transform
                frames[i][k][3] = ResourceLoader.readShort(instream); // x
                frames[i][k][4] = ResourceLoader.readShort(instream); // y
            }
            i++;
        }

        // read animation sequences
        i = ResourceLoader.readShort(instream);
        layouts = new short[i][][];
        order = new int[i];
        flips = new short[i];
        for(int j=0;j<i;j++) {
            order[j]=j;
            short f = ResourceLoader.readShort(instream);
            flips[j] = (short)(ResourceLoader.readShort(instream) & 3);
            layouts[j] = new short[f][];

            for(int k = 0; k < f; k++) {
                layouts[j][k] = new short[5];
                layouts[j][k][0] = (short)(ResourceLoader.readShort(instream) - offx); // x
                layouts[j][k][1] = (short) (ResourceLoader.readShort(instream)-offy); // y
                layouts[j][k][2] = ResourceLoader.readShort(instream);
                layouts[j][k][3] = (short)(ResourceLoader.readShort(instream) & 3);
                layouts[j][k][4] = ResourceLoader.readShort(instream);
            }
        }
    }

    /**
     * Mirror bits: 1 flips x, 2 flips y, 3 both; combining them with XOR makes two flips on one
     * axis cancel.
     */
    public final void draw(int x, int y, Graphics g) {
        if(finished) return;
        int drawx = x;
        int drawy = y;

        // precompute transformation offsets
        switch(flips[frameIndex]) { // normal
            case 0:
                drawx += layouts[frameIndex][subFrame][0];
                drawy += layouts[frameIndex][subFrame][1];
                break;
            case 1: // x-flipped
                drawx = drawx + width - layouts[frameIndex][subFrame][0]
                        - sizes[layouts[frameIndex][subFrame][4]][0];
                drawy += layouts[frameIndex][subFrame][1];
                break;
            case 2: // y-flipped
                drawx += layouts[frameIndex][subFrame][0];
                drawy = drawy + height - layouts[frameIndex][subFrame][1]
                        - sizes[layouts[frameIndex][subFrame][4]][1];
                break;
            case 3: // x and y flipped
                drawx = drawx + width - layouts[frameIndex][subFrame][0]
                        - sizes[layouts[frameIndex][subFrame][4]][0];
                drawy = drawy + height - layouts[frameIndex][subFrame][1]
                        - sizes[layouts[frameIndex][subFrame][4]][1];
                break;
        }
        // Example: sequence bits 1 and step bits 1 give 0, so with piece bits 0 the image is drawn
        // unmirrored.
        int flip=flips[frameIndex]^layouts[frameIndex][subFrame][3];

        // render
        short frameId = layouts[frameIndex][subFrame][4];
        short frameFlip = layouts[frameIndex][subFrame][3];

        // Piece positions are reflected inside the frame size by the step's bits alone, while the
        // image transform below also applies the sequence and piece bits.
        for(int i = 0; i < frames[frameId].length; i++) {
            int workx = 0;
            int worky = 0;
            switch(frameFlip) {
                case 0: // normal
                    workx = drawx + frames[frameId][i][3];
                    worky = drawy + frames[frameId][i][4];
                    break;
                case 1: // x-flipped
                    workx = drawx + sizes[frameId][0] - frames[frameId][i][3]
                            - parts[frames[frameId][i][1]][2];
                    worky = drawy + frames[frameId][i][4];
                    break;
                case 2: // y-flipped
                    workx = drawx + frames[frameId][i][3];
                    worky = drawy + sizes[frameId][1] - frames[frameId][i][4]
                            - parts[frames[frameId][i][1]][3];
                    break;
                case 3: // x and y flipped
                    workx = drawx + sizes[frameId][0] - frames[frameId][i][3]
                            - parts[frames[frameId][i][1]][2];
                    worky = drawy + sizes[frameId][1] - frames[frameId][i][4]
                            - parts[frames[frameId][i][1]][3];
                    break;
            }
            // Element 0 of a piece is a registry position, so loadImages must already have created
            // that image.
            Image img = (Image)ResourceLoader.images.elementAt(frames[frameId][i][0]);

            switch(flip^frames[frameId][i][2]) {

                case 0: // normal
                    // The clip limits drawing to the region's size, and shifting the whole image
                    // back by the region's x and y lands that region at workx, worky.
                    g.setClip(workx, worky, parts[frames[frameId][i][1]][2], parts[frames[frameId][i][1]][3]);
                    g.drawImage(img, workx-parts[frames[frameId][i][1]][0], worky-parts[frames[frameId][i][1]][1], Graphics.LEFT|Graphics.TOP);
                    break;

                case 1: // x-flipped (mirror)
                    g.setClip(workx, worky, parts[frames[frameId][i][1]][2], parts[frames[frameId][i][1]][3]);
                    g.drawRegion(img, parts[frames[frameId][i][1]][0], parts[frames[frameId][i][1]][1], parts[frames[frameId][i][1]][2],
                            parts[frames[frameId][i][1]][3], 2, workx, worky, Graphics.LEFT|Graphics.TOP);
                    break;

                case 2: // y-flipped (mirror rotated 180)
                    g.setClip(workx, worky, parts[frames[frameId][i][1]][2], parts[frames[frameId][i][1]][3]);
                    g.drawRegion(img, parts[frames[frameId][i][1]][0], parts[frames[frameId][i][1]][1], parts[frames[frameId][i][1]][2],
                            parts[frames[frameId][i][1]][3], 1, workx, worky, Graphics.LEFT|Graphics.TOP);
                    break;

                case 3: // x and y flipped (rotated 180)
                    g.setClip(workx, worky, parts[frames[frameId][i][1]][2], parts[frames[frameId][i][1]][3]);
                    g.drawRegion(img, parts[frames[frameId][i][1]][0], parts[frames[frameId][i][1]][1], parts[frames[frameId][i][1]][2],
                            parts[frames[frameId][i][1]][3], 3, workx, worky, Graphics.LEFT|Graphics.TOP);
                    break;
            }
        }
    }

    public final void advance() {
        if(number==0) return;
        // Each step lasts max(duration, 1) calls: with duration 3 the calls at ticks 0 and 1 only
        // count up, and the third moves on.
        if(layouts[frameIndex][subFrame][2]>ticks+1) ticks++;
        else {
            ticks = 0;
            if(layouts[frameIndex].length-1 > subFrame) {
                subFrame++;
            } else {
                // number drops at the end of every pass, even in LOOP_MODE, so play, which passes
                // 1, leaves number at 0 and later calls return at the top, stopping on step 0.
                number--;

                if(mode==LOOP_MODE) {

                } else {

                    if(number!=0) {

                    } else {
                        if(mode==MODE_ONCE) {
                            finished = true;

                        }
                        // When the last pass ends outside LOOP_MODE, subFrame stays on the final
                        // step; for MODE_ONCE draw then skips the sprite because finished is set.
                        return;
                    }
                }
                subFrame = 0;
            }
        }
    }


    public final void setSequence(int id, int mode,int number) {
        // Restarts only when the id changes or the previous run has ended; calling again with the
        // current id keeps the position and ignores the new mode and count.
        if(id != this.frameIndex||this.number==0) {
            this.finished = false;


            this.number = number;
            this.mode = mode;


            frameIndex = id;
            subFrame = 0;
            ticks = 0;

        }
    }


    public final void play(int id) {
        setSequence(id,LOOP_MODE,1);
    }
}
