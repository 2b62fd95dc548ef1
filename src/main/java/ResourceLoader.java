/*
 * Keeps a registry of image files in three parallel Vectors sharing one index: the path, a hash of
 * its bare file name used as its id, and the Image once created. load parses an animation file,
 * matches each image id in it against the registry to mark the images it needs, and returns a
 * Sprite that it also records in animations. loadImages then creates only the marked images,
 * updateAll advances every recorded sprite, and unloadAll clears images, marks and sprites. All
 * register calls have to come before load, because each one replaces the marks array with a new
 * all-false one.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads and manages image resources and sprite animation atlases.
 */
public final class ResourceLoader {
    /**
     * Exists only to reach getClass().getResourceAsStream.
     */
    private static ResourceLoader instance = new ResourceLoader();
    private static Vector names = new Vector();
    private static Vector ids = new Vector();
    public static Vector images = new Vector();
    public static Vector animations = new Vector();
    private static boolean[] loaded;
    private static int count = 0;

    private ResourceLoader() {}

    public static void register(String name) {
        names.addElement(name);
        // The id uses only the text between the last slash and the last dot, so "/img/a.png"
        // hashes "a"; the path needs a dot after its last slash or substring throws.
        String base = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
        Integer id = new Integer(hashName(base));
        ids.addElement(id);
        images.addElement(null);
        loaded = new boolean[++count];
    }

    public static Sprite load(String name) {
        try {
            InputStream instream = instance.getClass().getResourceAsStream(name);
            // skip the file header
            instream.read(new byte[512], 0, 9);

            // retrieve animation parameters
            short offx = ResourceLoader.readShort(instream);
            short offy = ResourceLoader.readShort(instream);
            short width = ResourceLoader.readShort(instream);
            short height = ResourceLoader.readShort(instream);

            short nims = ResourceLoader.readShort(instream);
            byte[][] index = new byte[nims][];
            int i1=0;

            // determine which resources are needed by this animation
            while(i1<nims){
                index[i1] = new byte[2];
                instream.read(index[i1], 0, 1);
                Integer iid = new Integer(readInt(instream));
                // A hash that was never registered gives -1 here, the store below throws, and load
                // prints the exception and returns null.
                int j = ids.indexOf(iid);
                loaded[j]=true;

                index[i1][1] = (byte)j;
                i1++;
            }

            // load animation data
            Sprite newAnim = new Sprite(index, instream, offx, offy, width, height);
            instream.close();

            animations.addElement(newAnim);

            return newAnim;
        } catch(Exception exc) {
            System.out.println("555555555~~~~bad");
            System.out.println(exc);
        }
        return null;
    }

    // loads all images marked as "loaded"
    public static void loadImages() {
        for(int i=0;i<count;i++) {
            if(loaded[i]) {
                try {
                    images.setElementAt(Image.createImage((String)names.elementAt(i)), i);
                } catch(Exception exc) {
                    System.out.println("mei tu pian a !!!");
                }
            }
        }
    }

    // updates all animations
    public static void updateAll() {
        for(int i=0;i<animations.size();i++) {
            ((Sprite)animations.elementAt(i)).advance();
        }
    }

    // removes all images
    public static void unloadAll() {
        for(int i=0;i<count;i++) {
            images.setElementAt(null,i);
            loaded[i]=false;
        }
        animations.removeAllElements();
    }

    private static int hashName(String name) {
        int hash = 0;
        for(int k = 0; k < name.length(); k++)
            hash = (hash << 5) + hash + (name.charAt(k) & 0xffff);
        return hash;
    }

    public static short readShort(InputStream in) {
        byte[] buf = new byte[2];
        try {
            in.read(buf, 0, 2);
        } catch(Exception exc) { }
        // Little-endian: bytes 0x34, 0x12 give 0x1234; a failed read leaves zeros and yields 0.
        return (short) ((buf[1] << 8 & 0xFF00) + (buf[0] & 0xFF));
    }

    private static int readInt(InputStream input) {
        byte[] buff = new byte[4];
        try {
            input.read(buff, 0, 4);
        } catch (Exception ex) {
        }
        // Little-endian like readShort, with buff[0] as the lowest byte.
        return (buff[3] << 24 & 0xFFFFFF00) + (buff[2] << 16 & 0x00FF0000) + (buff[1] << 8 & 0x0000FF00) + (buff[0] & 0x000000FF);
    }
}
