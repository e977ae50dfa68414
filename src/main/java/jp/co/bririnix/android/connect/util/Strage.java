/*
 * Keeps a few values in a fixed 256-byte buffer and persists them to an app-private file, with a
 * CRC32 appended so that corrupt data is detected. The state field drives every call. setContext
 * moves to READY, in which pushBoolean appends bytes and save writes them. load, also only from
 * READY, fills the buffer from the file and moves to STORE, in which popBoolean reads the bytes
 * back in push order. The file holds the pushed bytes followed by the 8-byte big-endian CRC of
 * those bytes, and any failure leaves a negative state that blocks push, pop, save and load until
 * setContext sets READY again.
 */
package jp.co.bririnix.android.connect.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import jp.co.bririnix.android.connect.DebugLog;

public class Strage {
    // wlStrageクラス
    //
    // 使用方法
    // 1.new wlStrage instance =の初期化　
    // 2.wlStrage instance.setContext  kakusyuset
    // 3.instance.load()
    // 4.instance.popBoolean
    // 5.instance.pushBoolean
    // 6.instance.save()
    //
    // 内部エラーが起きた場合、以降動作しません

    // saveDataファイル名
    private static final String WLSTRAGE_DEFAULT_STRAGE_NAME = "saveData.bin";
    // ステート
    private static final int 	WLSTRAGE_STATE_ERROR			= -1;		// システムエラー
    private static final int 	WLSTRAGE_STATE_ERROR_LOAD		= -2;		// ロードエラー
    private static final int 	WLSTRAGE_STATE_ERROR_CRC		= -3;		// CRCエラー
    private static final int 	WLSTRAGE_STATE_ERROR_SAVE		= -4;		// セーブエラー
    private static final int 	WLSTRAGE_STATE_NONE				= 0;		// 未初期化
    public static final int 	WLSTRAGE_STATE_READY			= 1;		// ロード前
    private static final int 	WLSTRAGE_STATE_STORE			= 2;		// ロード済み
    // 領域サイズ
    private static final int 	WLSTRAGE_DEFAULT_BUFFER_SIZE	= 256;

    // wlStrage用CRC
    private CRC32 crc = new CRC32();

    // 値の本体
    private Context context = null;
    /**
     * Holds the values and, during save or load, the trailing 8-byte CRC; because checkBufferFlow
     * tests with >=, at most 255 bytes are used, which leaves 247 for data once the CRC is added.
     */
    private byte[] buff = new byte[WLSTRAGE_DEFAULT_BUFFER_SIZE];
    /**
     * point is the single cursor for both pushes and pops; load resets it to 0, while setContext
     * leaves it unchanged, so new pushes start wherever the last push or pop stopped.
     */
    private int point,state;
    private boolean dataStore = false;
    private String strageName;


    public Strage() {
        // コンストラクタ
        point = 0;
        state = WLSTRAGE_STATE_NONE;
        //デフォルトのファイル名で作成
        setStrageName(WLSTRAGE_DEFAULT_STRAGE_NAME);
    }

    /**
     * With buff null, a later setContext cannot reach READY, so the instance stays in NONE, where
     * every operation returns early.
     */
    public void release() {

        /* インスタンス開放 */
        buff = null;
        point = 0;
        context = null;
        state = WLSTRAGE_STATE_NONE;
        dataStore = false;

        crc = null;
    }

    public void init(String s) {
        //任意のファイル名で作成
        setStrageName(s);

    }

    //ファイル名を変更する
    private void setStrageName(String s) {
        strageName = s;
    }

    /**
     * Besides supplying the Context, this is the only way back to READY from STORE or from any
     * error state.
     */
    public void setContext(Context contexts) {
        context = contexts;
        if(buff!=null){
            state = WLSTRAGE_STATE_READY;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Returns false on success and true otherwise, including when state is not READY; a successful
     * save leaves STORE, so a second save does nothing until setContext is called.
     */
    public boolean save() {

        if (state != WLSTRAGE_STATE_READY) {
            return true;
        }
        DebugLog.d("Strage_save", "save start");

        FileOutputStream target = null;
        boolean bresult = true;
        try {
            /* CRC値計算 */
            crc.reset();
            // The CRC covers only the pushed bytes, because it is computed before being appended
            // itself.
            crc.update(buff, 0, point);

            long crc_value = crc.getValue();

            /* CRC値登録 */
            pushLong(crc_value);
            // pushLong reports overflow only by setting state to ERROR, so state is read again
            // here; with point at 248, for example, 248 + 8 = 256 is not below 256.
            if (state != WLSTRAGE_STATE_READY) {
                // No room left for the CRC: nothing is written.
                throw new Exception("strage buffer over flow");
            }

            DebugLog.d("Strage_save", "set Save Data CRC:" + crc_value);

            /* storeファイルオープン */
            target = context.openFileOutput(strageName, Context.MODE_PRIVATE);

            /* ファイルへ書き込み */
            // ストレージの領域確認など丸々省略してます
            target.write(buff, 0, point);
            target.close();

            state = WLSTRAGE_STATE_STORE;
            dataStore = true;

            DebugLog.d("Strage_save", "STATE save ok :" + strageName + " --size->" + point);
            bresult = false;
        } catch (Exception e) {

            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e2) {
            }

            DebugLog.e("Strage_save", "ERROR save :" + e);

            // Unlike a missing file on load, a write failure leaves a state that blocks all
            // further use.
            state = WLSTRAGE_STATE_ERROR_SAVE;

            bresult = true;
        }
        return bresult;
    }

    /**
     * Returns true only when the file was read and its CRC matched. A missing file leaves READY, so
     * a new file can be pushed and saved; a read error gives ERROR_LOAD and a mismatch ERROR_CRC.
     */
    public boolean load() {

        if (state != WLSTRAGE_STATE_READY) {
            return false;
        }
        DebugLog.d("Strage_load", "load start");

        FileInputStream target = null;
        int len;
        boolean bresult = true;
        try {
            /* ファイルからの読み込み */
            target = context.openFileInput(strageName);
            // A single read of at most buff.length bytes; len is -1 for an empty file.
            len = target.read(buff);
            target.close();

            DebugLog.d("Strage_load", "STATE load ok :" + strageName +  "--size->"+ len);
            // STORE is set before popLong runs, because popLong refuses to read in any other
            // state.
            state = WLSTRAGE_STATE_STORE;
            dataStore = true;
            // Marks where the CRC starts, so a 20-byte file gives 12 data bytes; a file shorter
            // than 8 bytes makes point negative, crc.update then throws, and the catch sets
            // ERROR_LOAD.
            point = len - 8;

            /* CRC値計算 */
            crc.reset();
            crc.update(buff, 0, point);

            /* CRC値比較 */
            long crc_value = popLong();
            // Rewinds so that the first popBoolean returns the first stored byte.
            point = 0;
            if (crc_value != crc.getValue()) {
                // After a mismatch every pop is refused, since the state is no longer STORE.
                state = WLSTRAGE_STATE_ERROR_CRC;
                dataStore = false;
                bresult = false;
            }

            DebugLog.d("Strage_load", "check1 Save Data CRC:" + crc_value);
            DebugLog.d("Strage_load", "check2 Save Data CRC:" + crc.getValue());

            point =0;    //一応実行
        } catch (Exception e) {
            /* 何も無いときはここにくる */
            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e2) {
            }
            DebugLog.d("Strage_load", "ERROR load :" + e);
            state = (e instanceof FileNotFoundException) ? WLSTRAGE_STATE_READY : WLSTRAGE_STATE_ERROR_LOAD;
            bresult = false;
        }
        return bresult;
    }


    /**
     * Called before the state checks in every push and pop, so an access out of range sets ERROR
     * whatever the current state.
     */
    private boolean checkBufferFlow(int s) {

        if (point + s >= buff.length) {
            DebugLog.d("Strage_checkBufferFlow", "ERROR strage buffer over flow");
            state = WLSTRAGE_STATE_ERROR;
            return false;
        }
        return true;
    }

    private boolean checkPushParam() {
        if (state != WLSTRAGE_STATE_READY) {
            return false;
        }
        return true;
    }

    private boolean checkPopParam() {
        if (state != WLSTRAGE_STATE_STORE) {
            return false;
        }
        return true;
    }

    private void pushLong(long value) {
        if (checkBufferFlow(8) == false) {
            return;
        }
        if (checkPushParam() == false) {
            return;
        }

        // 上位バイトから8バイト書き込む
        buff[point++] = (byte) (value >> 56 & 0xFF);
        buff[point++] = (byte) (value >> 48 & 0xFF);
        buff[point++] = (byte) (value >> 40 & 0xFF);
        buff[point++] = (byte) (value >> 32 & 0xFF);
        buff[point++] = (byte) (value >> 24 & 0xFF);
        buff[point++] = (byte) (value >> 16 & 0xFF);
        buff[point++] = (byte) (value >> 8 & 0xFF);
        buff[point++] = (byte) (value & 0xFF);

    }

    public void pushBoolean(boolean value) {
        pushByte(value ? (byte) 1 : (byte) 0);
    }

    private void pushByte(byte value) {
        if (checkBufferFlow(1) == false) {
            return;
        }
        if (checkPushParam() == false) {
            return;
        }

        buff[point++] = (byte) ( value & 0xFF);
    }

    private long popLong() {
        if (checkBufferFlow(8) == false) return 0;
        if (checkPopParam() == false) return 0;

        //バイトなのに16進数以上で扱う場合はつっこんだあとに(&0xFF)したほうがいいかな。
        //単に画面等に表示させる場合なんかはこの方が安全

        long dd = (long) (buff[point++] & 0xFF) << 56;
          dd |= (long) (buff[point++] & 0xFF) << 48;
          dd |= (long) (buff[point++] & 0xFF) << 40;
          dd |= (long) (buff[point++] & 0xFF) << 32;
          dd |= (long) (buff[point++] & 0xFF) << 24;
          dd |= (long) (buff[point++] & 0xFF) << 16;
          dd |= (long) (buff[point++] & 0xFF) << 8;
          dd |= buff[point++] & 0xFF;


        return dd;
    }

    public boolean popBoolean() {
        // Only a stored 1 reads as true; any other byte, including the 0 returned when a pop is
        // refused, reads as false.
        return popByte() == 1;
    }

    private byte popByte() {
        if (checkBufferFlow(1) == false) {
            return 0;
        }
        if (checkPopParam() == false) {
            return 0;
        }

        //バイトなのに16進数以上で扱う場合はつっこんだあとに(&0xFF)したほうがいいかな。
        //単に画面等に表示させる場合なんかはこの方が安全
        byte result = (byte) (buff[point++] & 0xFF);

        return result;
    }


}
