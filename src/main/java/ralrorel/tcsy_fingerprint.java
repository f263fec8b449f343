/*
 * Drives a fingerprint module through a single native call: each public operation builds a command
 * byte plus argument bytes, sends them through do_command, and then reads the reply fields data,
 * image_data and ack_str. Registering takes a template (0x63), writes a count (0x67), stores a
 * 264-byte record in a slot (0x66) and finishes with 0x72. Deleting overwrites a slot the same way
 * and lowers the count. Image capture sends 0x80 or 0x81, then turns image_data into pixels using
 * wWide, wHigh and wBits.
 */
package ralrorel;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

public class tcsy_fingerprint {
    public String ack;
    public byte[] ack_str;
    /**
     * Reply bytes of the latest command, read right after do_command by the count, register and
     * search methods.
     */
    public byte[] data;
    /**
     * The Java code here never assigns image_data or the sizes; getImageData reads them after a
     * capture command. A wBits of 1 means packed bits, and any other value means one byte per
     * pixel.
     */
    public byte[] image_data;
    public int wHigh, wWide, wBits;

    String TAG = "tcsy_fingerprint";
    /**
     * Static, so do_command calls from every thread and instance run one at a time.
     */
    private static final Object mLock = new Object();
    /**
     * Holder idiom: the single instance is created on the first getInstance, under the
     * class-initialization lock.
     */
    private static class tcsy_fingerprintHolder {
        private static tcsy_fingerprint fingerprint = new tcsy_fingerprint();
    }
    public static tcsy_fingerprint getInstance() {
        return tcsy_fingerprintHolder.fingerprint;
    }

    /**
     * Repeats getImage's capture command until the module has a finger (0), or until timeOut
     * milliseconds have passed (-1).
     */
    public int detectFinger(int timeOut) {
        // Sends the same bytes as getImage and retries with no pause between attempts; a timeOut
        // of 0 allows one attempt.
        byte[] cmd_data = {0, 0, 0x0d, 0};
        long end = System.currentTimeMillis() + timeOut;
        while (!do_command((byte)0x80, cmd_data)) {
            if (System.currentTimeMillis() >= end) return -1;
        }
        return 0;
    }
    
    public Bitmap getImage() throws NullPointerException,IOException {
        byte cmd = (byte)0x80;
        byte[] cmd_data = new byte[4];
        cmd_data[0] = 0;
        cmd_data[1] = 0;
        cmd_data[2] = 0x0d;
        cmd_data[3] = 0;
        boolean b = do_command(cmd,cmd_data);
        if(!b) return null;

        return bytes2Bitmap(getRawImageBytes());
    }
    
    /**
     * Uses the latest image_data without capturing. Rows stay in order, but each row is mirrored:
     * with wWide 4, row bytes a b c d come out as d c b a.
     */
    public byte[][] getImageBytes() throws NullPointerException {
        byte[] rawBytes = getRawImageBytes();
        byte[][] Bytes = new byte[wHigh][wWide];
        for(int i = 0;i < wHigh;i++) for(int j = 0;j < wWide;j++) Bytes[i][wWide - j - 1] = rawBytes[i*wWide+j];
        return Bytes;
    }

    /**
     * Returns wWide*wHigh bytes, one per pixel, or an empty array. With wWide 8 and wHigh 2,
     * exactly 2 packed bytes are expected.
     */
    private byte[] getImageData(byte[] data) {
        byte[] image;
        Log.d(TAG, "wBits = "+wBits);
        Log.d(TAG, "data.length = "+data.length);
        Log.d(TAG, "wWide*wHigh/8 = "+wWide*wHigh/8);

        if(wBits==1) {
            image = new byte[wWide*wHigh];
            // On a size mismatch an empty array comes back, so getImage and CapResiterFinger give
            // null.
            if(data.length!=wWide*wHigh/8) return new byte[0];
            // Shifting by j moves bit 7-j to bit 7, where the mask tests it, most significant bit
            // first. A set bit becomes 0x00 and a clear bit becomes 0xff, so 0xA0 gives 00 ff 00
            // ff ff ff ff ff.
            for(int i = 0;i < data.length;i++) for(int j = 0;j < 8;j++) {
                if( (data[i]<<j&0x80) > 0 ) {
                    image[i*8+j] = (byte)0x0;
                } else {
                    image[i*8+j] = (byte)0xff;
                }
            }
            return image;
        }
        return data;
    }

    private byte[] getRawImageBytes() throws NullPointerException {
        return getImageData(image_data);
    }

    /**
     * Each gray byte is copied into the red, green and blue channels; an empty array gives null.
     */
    private Bitmap bytes2Bitmap(byte[] b) {
        Bitmap bmp = null;
        if (b.length != 0) {
            bmp = Bitmap.createBitmap(wWide, wHigh, Bitmap.Config.RGB_565);
            int alpha = 0xFF << 24;   // 不透明
            int color;
            for (int i = 0; i < wHigh; i++) {
                for (int j = 0; j < wWide; j++)
                {
                    color = b[i*wWide+j] & 0xff;
                    color = alpha | (color << 16) | (color << 8) | color;
                    // Both axes are reversed, so byte 0 lands at the bottom-right pixel.
                    bmp.setPixel(wWide-j - 1,wHigh-1-i , color);
                }
            }
        }
        return bmp;
    }

    public int haveResiterFingerCount() {
        boolean b;
        byte cmd;
        byte[] cmd_data;
        cmd = 0x67;
        cmd_data = new byte[4];
        cmd_data[0] = 0;
        cmd_data[1] = 5;
        cmd_data[2] = 0;
        cmd_data[3] = 0;
        // Reads the stored count with 0x67 and first byte 0.
        b = do_command(cmd,cmd_data);
        if(!b) return -1;
        if(data == null) return -1;
        Log.d(TAG,"data.length = "+data.length);
        String tmp_str = "tmp_str = ";
        for(int i = 0;i < data.length;i++) {
            tmp_str += "["+(data[i]/16)+""+(data[i]%16)+"] ";
        }
        Log.d(TAG,tmp_str);
        // The count is big-endian and unsigned, as resiterFinger writes it. For example, {1, 2}
        // gives 258.
        if(data.length == 2) return ((data[0]&0xff)*256 + (data[1]&0xff));
        return -1;
    }

    public boolean cleanFinger(int id) throws NullPointerException {
        boolean b;
        byte cmd;
        byte[] cmd_data;
        cmd = 0x66;
        // Uses the same record layout as resiterFinger: an 8-byte header, then the template area
        // from offset 8 filled with 0xff, then 'G' at 208.
        cmd_data = new byte[264];
        cmd_data[0] = 0;
        cmd_data[1] = 4;
        // The slot index is id-1, one byte at [2] and 0 at [3] as resiterFinger writes it, so id 1
        // addresses slot 0.
        cmd_data[2] = (byte)((id-1)&0xff);
        cmd_data[3] = 0;
        cmd_data[4] = (byte)'U';
        cmd_data[5] = (byte)'*';
        cmd_data[6] = (byte)0x01;
        cmd_data[7] = (byte)0x00;
        for(int i = 0;i < 256;i++) cmd_data[8+i] = (byte)0xff;
        cmd_data[208] = (byte)'G';

        b = do_command(cmd,cmd_data);
        if(!b) return false;

        // The empty 0x72 command follows the slot write, as in resiterFinger.
        cmd = 0x72;
        cmd_data = new byte[0];
        b = do_command(cmd,cmd_data);
        if(!b) return false;

        int count = haveResiterFingerCount();
        if(count<0) return false;
        cmd = 0x67;
        cmd_data = new byte[6];
        cmd_data[0] = (byte)0x01;
        cmd_data[1] = (byte)0x05;
        cmd_data[2] = (byte)0x00;
        cmd_data[3] = (byte)0x00;
        // Writes the count back lowered by one, big-endian: 5 becomes {0, 4}. A count of 0 becomes
        // bytes 0xff 0xff.
        cmd_data[4] = (byte)(((count-1)>>8)&0xff);
        cmd_data[5] = (byte)((count-1)&0xff);

        b = do_command(cmd,cmd_data);
        if(!b) return false;
        return true;
    }

    /**
     * 录入指纹
     * 
     * @param desc
     *            指纹描述
     * @param pos
     *            指纹库位置
     */
    public byte[] resiterFinger(String desc, int pos) throws NullPointerException{
        byte[] finger_data;
        byte cmd;
        byte[] cmd_data;
        boolean b;

        Log.d(TAG, "id = "+desc);

        // 提取指纹模板
        cmd = 0x63;
        cmd_data = new byte[1];
        cmd_data[0] = (byte)0x00;
        // Accepts pos up to 256, so the slot byte pos-1 fits in 0..255. Both checks run before any
        // command is sent.
        if((pos-1) > 255) { Log.d(TAG,"\u93b8\u56e9\u6c57\u6d94\ufe41\u79f4\u9351\u9e3f\u5bd6\u9365\ufffd"); return null; }
        if(desc == null || desc.length() == 0) return null;
        b = do_command(cmd,cmd_data);
        if(!b) return null;

        if(data == null) return null;
        finger_data = data;
        if(finger_data.length < 10) return null;
        Log.d(TAG, "data.length = "+data.length);

        cmd = 0x67;
        cmd_data = new byte[6];
        cmd_data[0] = (byte)0x01;
        cmd_data[1] = (byte)0x05;
        cmd_data[2] = (byte)0x00;
        cmd_data[3] = (byte)0x00;
        // The stored count becomes pos itself, so pos 3 writes {0, 3}, and haveResiterFingerCount
        // then reads 3.
        cmd_data[4] = (byte)((pos>>8)&0xff);
        cmd_data[5] = (byte)(pos&0xff);

        b = do_command(cmd,cmd_data);
        if(!b) return null;

        // 录入指纹模板
        cmd = 0x66;
        cmd_data = new byte[264];
        cmd_data[0] = (byte)0x00;
        cmd_data[1] = (byte)0x04;
        cmd_data[2] = (byte)((pos-1)&0xff);
        cmd_data[3] = (byte)0x00;
        cmd_data[4] = (byte)'U';
        cmd_data[5] = (byte)'*';
        cmd_data[6] = (byte)0x01;
        cmd_data[7] = (byte)0x00;
        // The template bytes go from offset 8 up to the 'G' marker at 208.
        for(int i = 0;i< finger_data.length;i++) cmd_data[8+i] = finger_data[i];
        cmd_data[208] = (byte)'G';

        // desc is encoded with the platform charset. Its length byte goes at 209, and at most 53
        // bytes are copied into 210..262, inside the 264-byte record.
        byte[] id_table = desc.getBytes();
        cmd_data[209] = (byte)id_table.length;
        int len = id_table.length;
        if(len > 53) len = 53;
        for(int i = 0;i < len;i++) cmd_data[210+i] = id_table[i];

        b = do_command(cmd,cmd_data);
        if(!b) return null;

        // 固定指令，录入结束
        cmd = 0x72;
        cmd_data = new byte[0];
        b = do_command(cmd,cmd_data);
        if(!b) return null;
        // Returns whatever data holds after 0x72.
        return data;
    }

    public String searchFinger() throws IOException {
        boolean b;
        byte cmd;
        byte[] cmd_data;
        cmd = 0x64;
        cmd_data = new byte[1];
        cmd_data[0] = (byte)0x00;
        // Cleared first, so the length check sees an empty array unless the command supplies a
        // reply.
        data = new byte[0];

        b = do_command(cmd,cmd_data);
        if(!b) return "";
        if(data == null) return "";
        Log.d(TAG, "data.length = "+data.length);
        if(data.length < 2) return "";
        // Skips the first two reply bytes and decodes the rest with the platform charset. A reply
        // of exactly 2 bytes gives "".
        byte[] charactor = new byte[data.length - 2];
        for(int i = 0;i< data.length - 2;i++) charactor[i] = data[i+2];
        String str = new String(charactor);
        Log.d(TAG, "charactor = "+str);
        return str;
    }

    public Bitmap CapResiterFinger() throws IOException{
        boolean b;
        byte cmd;
        byte[] cmd_data;
        // Captures with 0x81 and {0x0e, 0x01}, then converts like getImage. It gives null on
        // failure or when the image size doesn't match.
        cmd = (byte)0x81;
        cmd_data = new byte[2];
        cmd_data[0] = (byte)0x0e;
        cmd_data[1] = (byte)0x01;

        b = do_command(cmd,cmd_data);
        if(!b) return null;
        return bytes2Bitmap(getRawImageBytes());
    }

    /*
     * Open device
     */
    public boolean open( ) {
        return _init( );
    }

    /*
     * Perform command from command port
     */
    public boolean do_command(byte cmd,byte[] cmd_data) {
        boolean state = false;
        synchronized(mLock){
            Log.d(TAG, "cmd = 0x"+(cmd/16)+""+(cmd%16));
            // The singleton, not necessarily this, is passed to the native side along with the
            // argument length.
            state = _do_command(tcsy_fingerprintHolder.fingerprint,cmd,cmd_data,cmd_data.length);
            // ack changes only when the reply text is non-empty; otherwise it keeps the previous
            // command's text.
            if(ack_str != null && ack_str.length > 0) {
                ack = new String(ack_str);
                Log.d(TAG, "_do_command = "+ack);
            }
        }
        return state;
    }

    /*
     * close device
     */
    public boolean close( ) {
        return _exit( );
    }

    /*
     * Native function
     */
    public  native boolean _init( );
    public  native boolean _do_command(tcsy_fingerprint obj, byte cmd,byte[] cmd_data,int data_len);
    public  native boolean _exit( );
    static {
        // Loaded when the class initializes, before any native method can run.
        System.loadLibrary("tcsy_fingerprint");
    }
}
