/*
 * Renders one or more lines of text into a transparent ARGB_4444 bitmap and hands it out either as
 * PNG bytes in memory or as a PNG file in the app's cache directory. All members are static and
 * share one Paint, a font size, two colours and one output buffer, so a setter affects every
 * render that follows it. _GetFontDataSize renders and compresses into the shared buffer and
 * _GetFontData returns those bytes, so the two are called in that order and a later render
 * replaces the data. The input string carries main lines and, after a separator, optional sub
 * lines, which are stacked top to bottom in one bitmap.
 */
package jp.co.bririnix.jannavi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import jp.co.bririnix.JannaviConnect.JannaviStartBase;
import jp.co.bririnix.android.connect.DebugLog;

class NativeString {
    /**
     * Text is measured and the bitmap sized with this Paint, but rows are spaced by m_fontSize,
     * and the two only agree once _SetFontSize has set both.
     */
    private static final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private static int        m_fontSize = 64;
    private static int        m_fontColor = Color.argb(255, 255, 255, 255);
    private static int        m_fontSubColor = Color.argb(255, 255, 255, 255);
    private static final ByteArrayOutputStream m_os = new ByteArrayOutputStream();

    public static void init() {
        // Only writes an empty debug log entry.
        DebugLog.d("", "");
    }

    // 文字列を生成して、そのサイズを返す
    public static int _GetFontDataSize(String str, boolean shadow) {
        int result = 0;
    
        final Bitmap bmp = createBitmap(str, shadow);

        // Clears the previous render so that size counts only this PNG.
        m_os.reset();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, m_os);
        result = m_os.size();

        return result;
    }

    // 文字列PNGのデータを返す
    public static byte[] _GetFontData() {
        byte[] result;

        // Returns a copy of whatever the last _GetFontDataSize left in the buffer, or an empty
        // array if none has run.
        result = m_os.toByteArray();

        return result;
    }
   
 	// 文字列を生成して、そのファイル名を返す
    public static String _SetString(String name, String str, boolean shadow) {
        String result = "";

        // Writes cacheDir/name.png and returns its path, or "" when writing fails.
        result = saveBitmapToPng(name, createBitmap(str, shadow));

        return result;
    }
    
    // bitmapを作成して返す
    private static Bitmap createBitmap(String str, boolean shadow) {
        Vector         mline = new Vector();   // 複数行対応の文字列
        Vector         sline = new Vector();   // 複数行対応の文字列
        int            mSize = 0;              // m_line のサイズ
        int            sSize = 0;              // s_line のサイズ
        float          maxlength = 0;          // 最大長さ
        float          length = 0;             // 長さ(1行分)
        int            width;                  // 幅
        int            height;                 // 高さ
        int            allHeight;              // 高さ(全部の行数)
        int            a, b;                   // テンポラリー変数
        Bitmap         bmp;                    // ビットマップ
        Canvas         canvas;                 // キャンバス

        Paint.FontMetrics fm = m_paint.getFontMetrics();

        // マスター文字列をセパレータで取り出す
        if (str != null ) {
            Vector mbefLine;        // セパレータで分けた文字列
            // "\\t" in Java source is a backslash followed by t, not a tab, and split matches
            // literally, so the text A\nB\tC typed with real backslashes gives main lines A and B
            // and the sub line C.
            mbefLine = split(str, "\\t");
            // split always returns at least one element, so this holds for any non-null str; text
            // after a second separator is ignored.
            if( mbefLine.size() > 0 ){
                mline = split((String)mbefLine.elementAt(0), "\\n");
                mSize = mline.size();
                for (a = 0; a < mline.size(); a++) {
                    length = 0;
                    int len = ((String)mline.elementAt(a)).length();
                    float[] afWidths = new float[len];
                    // A line's width is the sum of its per-character widths; the widest line,
                    // truncated to whole pixels, becomes the bitmap width.
                    m_paint.getTextWidths(((String)mline.elementAt(a)), afWidths);
                    for (b = 0; b < len; b++) { 
                        length = length + afWidths[b];
                    }
                    if (maxlength < length) {
                        maxlength = (int)length;
                    }
                }
            }
            // サブ文字列をセパレータで取り出す
            if (mbefLine.size() > 1) {
                sline = split((String)mbefLine.elementAt(1), "\\n");	
                sSize = sline.size();
                for (a = 0; a < sline.size(); a++) {
                    length = 0;
                    int len = ((String)sline.elementAt(a)).length();
                    float[] bfWidths = new float[len];
                    m_paint.getTextWidths(((String)sline.elementAt(a)), bfWidths);
                    for (b = 0; b < len; b++) { 
                        length = length + bfWidths[b];
                    }
                    if( maxlength < length ){
                        maxlength = (int)length;
                    }
                }
            }
        }

        // 大きさ定義
        height = (int)(fm.bottom-fm.top);   // 高さ
        width = (int)maxlength;		        // 幅
        if (shadow) {
            width++;
            height++;
        }
        allHeight = height;
        // 行数分の高さ
        if (mSize+sSize > 1) {            
            // For example, a row height of 76 with two main lines and one sub line gives 228,
            // while a single line keeps 76.
            allHeight = height * (mSize+sSize);
        }

        // Null or empty text without shadow gives width 0, which createCharacterBitmap raises to
        // 1, since Bitmap.createBitmap refuses a zero size. ARGB_4444 keeps 4 bits per channel, so
        // colours and anti-aliased edges are quantised.
        bmp = createCharacterBitmap(width, allHeight);
        canvas = new Canvas(bmp);
        // Fills with fully transparent pixels, so only the glyphs are opaque in the PNG.
        canvas.drawColor(Color.argb(0, 0, 0, 0));

        // マスター文字
        for (a = 0; a < mSize+sSize; a++) {
            // マスター文字の行
            if (mline.size() > a) {
                if (shadow) {
                    // 影
                    m_paint.setColor(m_fontSubColor);
                    // Four shadow copies offset by 0 or 2 pixels in x and y, then the main text at
                    // (1,1) on top, give each glyph a shadow-coloured outline; each row's baseline
                    // is the ascent plus m_fontSize times the row index.
                    canvas.drawText((String)mline.elementAt(a), 0, -fm.ascent+(m_fontSize * a), m_paint);
                    canvas.drawText((String)mline.elementAt(a), 2, -fm.ascent+(m_fontSize * a), m_paint);
                    canvas.drawText((String)mline.elementAt(a), 0, -fm.ascent+(m_fontSize * a)+2, m_paint);
                    canvas.drawText((String)mline.elementAt(a), 2, -fm.ascent+(m_fontSize * a)+2, m_paint);	
                    // フォント本体
                    m_paint.setColor(m_fontColor);
                    canvas.drawText((String)mline.elementAt(a), 1, -fm.ascent+(m_fontSize * a)+1, m_paint);
                }
                else {
                    m_paint.setColor(m_fontColor);
                    canvas.drawText((String)mline.elementAt(a), 0, -fm.ascent+(m_fontSize * a), m_paint);
                }
            }
            // 実質的なサブ文字
            else {
                if (shadow) {
                    // 影
                    m_paint.setColor(m_fontSubColor);
                    // Rows past the main lines index the sub lines from 0 by subtracting the main
                    // line count.
                    canvas.drawText((String)sline.elementAt(a-mline.size()), 0, -fm.ascent+(m_fontSize * a), m_paint);
                    canvas.drawText((String)sline.elementAt(a-mline.size()), 2, -fm.ascent+(m_fontSize * a), m_paint);
                    canvas.drawText((String)sline.elementAt(a-mline.size()), 0, -fm.ascent+(m_fontSize * a)+2, m_paint);
                    canvas.drawText((String)sline.elementAt(a-mline.size()), 2, -fm.ascent+(m_fontSize * a)+2, m_paint);	
                   // フォント本体
                   m_paint.setColor(m_fontColor);
                   canvas.drawText((String)sline.elementAt(a-mline.size()), 1, -fm.ascent+(m_fontSize * a)+1, m_paint);
                }
                else {
                    m_paint.setColor(m_fontColor);
                    canvas.drawText((String)sline.elementAt(a-mline.size()), 0, -fm.ascent+(m_fontSize * a), m_paint);
                }
            }
        }
        return bmp;
    }
        
    // ストリングファイルを削除する
    public static void _DelString(String name) {
        // Same path that saveBitmapToPng writes; delete returns false when the file is missing or
        // cannot be removed, and that is only logged.
        File out = new File(JannaviStartBase.jannavi_.getCacheDir(), name+".png");
        if( out.delete() == false) {
            DebugLog.e("NativeString", "Deletion failed");
        }
    }

    // フォントサイズを設定する
    public static void _SetFontSize(int fontSize) {
        NativeString.m_fontSize = fontSize;
        // Updates both values so that row spacing and the measured metrics stay in step.
        NativeString.m_paint.setTextSize(fontSize);
    }

    // フォントサイズを返す
    public static int _GetFontSize() {
        int result;
        result = NativeString.m_fontSize;
        return result;
    }

    // フォントを設定する
    public static void _SetFontName() {
        // Always sans-serif; there is no font name parameter.
        NativeString.m_paint.setTypeface(Typeface.SANS_SERIF);
    }

    // フォントの色を設定する
    public static void _SetFontColor(int r, int g, int b, int a) {
        // Color.argb takes alpha first, so the r, g, b, a arguments are reordered here.
        NativeString.m_fontColor = Color.argb(a, r, g, b);
    }

    // フォントの影の色を設定する
    public static void _SetFontSubColor(int r, int g, int b, int a) {
        NativeString.m_fontSubColor = Color.argb(a, r, g, b);
    }

    // アセントラインの高さを返す
    // アセントラインというのは、文字の頂上からベースラインまでの距離
    public static float _GetAscenderSize() {
    	// The ascent in Android font metrics is negative, being above the baseline, so it is
    	// negated to give a positive distance.
    	return -1 * NativeString.m_paint.getFontMetrics().ascent;
    }

    // デセントラインの高さを返す
    // デセントラインというのは、ベースラインから文字の底までの距離
    public static float _GetDescenderSize() {
        return NativeString.m_paint.getFontMetrics().descent;
    }

    // セパレータarrayのリストを作る
    private static Vector split(String str, String sep) {
        // Splits on the literal sep; the result always has at least one element, so with sep x the
        // text axbx gives a, b and a trailing empty string, and "" gives one empty string.
        int    i, j;
        Vector result = new Vector();
        int    sepLength = sep.length();

        i = 0;
        j = 0;

        for (;;) {
            j = str.indexOf(sep, i);
            if (j == -1) {
                result.addElement(str.substring(i));
                break;
           } else {
                result.addElement(str.substring(i, j));
                i = j + sepLength;
            }
        }

        return result;
    }

    // Bitmap を生成
    private static Bitmap createCharacterBitmap(int width, int height) {
        return Bitmap.createBitmap(Math.max(width, 1), height, Bitmap.Config.ARGB_4444);
    }

    // bitmapを保存してそのファイル名を返す
    private static String saveBitmapToPng(String name, Bitmap bitmap)
    {
        String result;

        // The file is cacheDir/name.png, the same path _DelString removes. When writing fails,
        // the partial file is removed and "" is returned.
        final File out = new File(JannaviStartBase.jannavi_.getCacheDir(), name+".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("PNG not written");
            }
            os.flush();
        } catch (IOException e) {
            out.delete();
            return "";
        }
        // The path is built from the cache directory, so it can be passed straight to file APIs.
        result = out.getPath();

        return result;
    }

}
