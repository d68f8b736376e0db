/*
 * Provides offscreen 2D drawing on numbered surfaces, each an ARGB_8888 Bitmap with a Canvas and
 * separate fill and stroke TextPaints. create returns an id, setState parses a CSS-style font,
 * colours, alignment, baseline, line width and join into both paints, and fillRect, clearRect and
 * the text calls then draw with them; getPixels copies the result out as RGBA bytes. Fonts loaded
 * by registerFont are stored under generated family names that later font strings can name, and
 * they are looked up ahead of the mapping to Android's generic families. parseColor turns CSS
 * colour strings into the ARGB ints that setState and fillRect take.
 */
package life.zalbebex.mall.minigame.shell;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * cy shell キャンバス 2D ホスト。
 * id ごとにメモリ上の Bitmap を持ち、その上に Canvas で描画する。
 *   create(w,h)          -> id
 */
public final class CyShellCanvas2D {

    /**
     * Surface ids start at 1 and are never reused; an id is consumed even when its creation fails.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final Map<Integer, Surface> SURFACES = new HashMap<>();

    /** registerFont で登録したフォント。 */
    private static final AtomicInteger FONT_SEQ = new AtomicInteger(1);
    /**
     * Guarded by synchronizing on the map itself in registerFont and lookupCustomFont.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    /** CSS の font 省略記法 ([italic] [太さ] サイズ[単位] ファミリー) を解析する。 */
    private static final Pattern FONT_RE = Pattern.compile(
            "(?i)(?:(italic|oblique)\\s+)?(?:(bold|bolder|lighter|\\d{3})\\s+)?"
            + "([\\d.]+)(px|pt|em)?\\s+(.+)");

    /** 1 つの描画先: Bitmap、Canvas と塗り・線用の Paint。 */
    private static final class Surface {
        Bitmap bitmap;
        Canvas canvas;
        int width, height;
        final TextPaint fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The default "start" becomes LEFT alignment through applyAlign, and "alphabetic" leaves
         * the y coordinate unchanged in adjustBaseline.
         */
        String textAlign = "start";
        String textBaseline = "alphabetic";

        /**
         * The fill paint keeps its default FILL style; only the stroke paint is switched to STROKE
         * here.
         */
        Surface(int w, int h) {
            resize(w, h);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.MITER);
        }

        /**
         * Sizes below 1 are raised to 1, so 0x300 gives 1x300; the old pixels are lost with the
         * recycled bitmap, and the new Canvas starts with no clip or saved state, while both
         * paints keep their settings.
         */
        void resize(int w, int h) {
            int nw = Math.max(1, w);
            int nh = Math.max(1, h);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            width = nw;
            height = nh;
        }
    }

    private CyShellCanvas2D() {}

    /**
     * Any Throwable from building the bitmap is logged and rethrown to the caller.
     */
    public static int create(int width, int height) {
        int id = NEXT.getAndIncrement();
        try {
            SURFACES.put(id, new Surface(width, height));
        } catch (Throwable t) {
            // 作成に失敗した id を登録解除してから例外を再送出する。
            Log.e("CyShellC2D", "create failed id=" + id + " size=" + width + "x"
                    + height, t);
            SURFACES.remove(id);
            throw t;
        }
        return id;
    }

    /**
     * An unknown id is ignored; once the surface is removed, getPixels returns null and getSize
     * returns {0,0} for this id.
     */
    public static void destroy(int id) {
        Surface s = SURFACES.remove(id);
        if (s != null && s.bitmap != null && !s.bitmap.isRecycled()) {
            s.bitmap.recycle();
        }
    }

    public static void resize(int id, int width, int height) {
        Surface s = SURFACES.get(id);
        if (s == null) return;
        s.resize(width, height);
    }

    public static void clearRect(int id, float x, float y,
                                 float width, float height) {
        Surface s = SURFACES.get(id);
        if (s == null) return;
        // 矩形にクリップして CLEAR モードで透明にする。
        int save = s.canvas.save();
        s.canvas.clipRect(x, y, x + width, y + height);
        s.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        s.canvas.restoreToCount(save);
    }

    public static void fillRect(int id, float x, float y,
                                float width, float height, int color) {
        Surface s = SURFACES.get(id);
        if (s == null) return;
        // color が 0 なら現在の fillPaint を使い、それ以外はその色の一時的な Paint で塗る。
        if (color == 0) {
            s.canvas.drawRect(x, y, x + width, y + height, s.fillPaint);
        } else {
            Paint p = new Paint();
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            s.canvas.drawRect(x, y, x + width, y + height, p);
        }
    }

    /**
     * キャンバスの状態を Paint に反映する。
     *   font              CSS フォント文字列
     *   fillColor/strokeColor ARGB
     *   text-align        start|left|center|right|end
     *   text-baseline     top|hanging|middle|alphabetic|ideographic|bottom
     *   linewidth         線幅 px
     *   linejoin          round|bevel|miter
     */
    public static void setState(int id, String font, int fillColor,
                                int strokeColor, String textAlign,
                                String textBaseline, float lineWidth,
                                String lineJoin) {
        Surface s = SURFACES.get(id);
        if (s == null) return;
        // The font goes to both paints, so text measured with the fill paint has the same size as
        // stroked text.
        applyFont(s.fillPaint, font);
        applyFont(s.strokePaint, font);
        s.fillPaint.setColor(fillColor);
        s.fillPaint.setStyle(Paint.Style.FILL);
        s.strokePaint.setColor(strokeColor);
        s.strokePaint.setStyle(Paint.Style.STROKE);
        // 線幅は最小 0.5px。
        s.strokePaint.setStrokeWidth(Math.max(0.5f, lineWidth));
        if ("round".equalsIgnoreCase(lineJoin)) {
            s.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        } else if ("bevel".equalsIgnoreCase(lineJoin)) {
            s.strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        } else {
            // A null or unrecognised join falls back to MITER.
            s.strokePaint.setStrokeJoin(Paint.Join.MITER);
        }
        // The stored baseline is read later by drawText, while alignment is applied to both paints
        // here.
        s.textAlign = (textAlign == null) ? "start" : textAlign;
        s.textBaseline = (textBaseline == null) ? "alphabetic" : textBaseline;
        applyAlign(s.fillPaint, s.textAlign);
        applyAlign(s.strokePaint, s.textAlign);
    }

    /** { 幅, ascent, descent } を fill の状態で測定する。 */
    public static float[] measureText(int id, String text) {
        Surface s = SURFACES.get(id);
        if (s == null) return new float[] {0f, 0f, 0f};
        String t = (text == null) ? "" : text;
        float w = s.fillPaint.measureText(t);
        Paint.FontMetrics fm = s.fillPaint.getFontMetrics();
        // ascent は負値なので符号を反転して返す。
        return new float[] {w, -fm.ascent, fm.descent};
    }

    public static void fillText(int id, String text, float x, float y) {
        drawText(id, text, x, y, false);
    }

    public static void strokeText(int id, String text, float x, float y) {
        drawText(id, text, x, y, true);
    }

    private static void drawText(int id, String text, float x, float y,
                                 boolean stroke) {
        Surface s = SURFACES.get(id);
        if (s == null) return;
        String t = (text == null) ? "" : text;
        TextPaint p = stroke ? s.strokePaint : s.fillPaint;
        // The baseline shift is computed at draw time from the chosen paint's metrics, and x is
        // placed according to that paint's alignment.
        float ay = adjustBaseline(y, p, s.textBaseline);
        s.canvas.drawText(t, x, ay, p);
    }

    /** RGBA のバイト列を返す。未知のサーフェスには null を返す。 */
    public static byte[] getPixels(int id) {
        Surface s = SURFACES.get(id);
        if (s == null || s.bitmap == null) return null;
        // The output is row-major with 4 bytes per pixel, so a 2x1 surface yields 8 bytes; the
        // ARGB pixel 0x80FF0000 becomes the bytes 255, 0, 0, 128.
        int n = s.width * s.height;
        int[] argb = new int[n];
        s.bitmap.getPixels(argb, 0, s.width, 0, 0, s.width, s.height);
        byte[] out = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            int px = argb[i];
            int a = (px >>> 24) & 0xFF;
            int r = (px >> 16) & 0xFF;
            int g = (px >> 8) & 0xFF;
            int b = px & 0xFF;
            // Bitmap.getPixels already gives straight (non-premultiplied) colours;
            // 完全透明のピクセルは黒にする。
            if (a == 0) {
                r = g = b = 0;
            }
            out[i * 4] = (byte) r;
            out[i * 4 + 1] = (byte) g;
            out[i * 4 + 2] = (byte) b;
            out[i * 4 + 3] = (byte) a;
        }
        return out;
    }

    /** { 幅, 高さ } を返す。未知のサーフェスには {0,0} を返す。 */
    public static int[] getSize(int id) {
        Surface s = SURFACES.get(id);
        if (s == null) return new int[] {0, 0};
        return new int[] {s.width, s.height};
    }

    /**
     * フォントファイルを読み込み、生成したファミリー名で登録する。
     * 失敗時は空文字列を返す。
     */
    public static String registerFont(String absPath) {
        try {
            Typeface tf = Typeface.createFromFile(absPath);
            if (tf == null) return "";
            String family = "cy-font-" + FONT_SEQ.getAndIncrement();
            synchronized (FONTS) {
                FONTS.put(family, tf);
            }
            Log.i("CyShellC2D", "registerFont " + family + " <- " + absPath);
            return family;
        } catch (Throwable t) {
            Log.w("CyShellC2D", "registerFont failed: " + absPath, t);
            return "";
        }
    }

    /**
     * "start", "left", null and any unknown value give LEFT, and both "right" and "end" give
     * RIGHT.
     */
    private static void applyAlign(Paint p, String ta) {
        if ("center".equalsIgnoreCase(ta)) {
            p.setTextAlign(Paint.Align.CENTER);
        } else if ("right".equalsIgnoreCase(ta) || "end".equalsIgnoreCase(ta)) {
            p.setTextAlign(Paint.Align.RIGHT);
        } else {
            p.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Canvas.drawText places y on the alphabetic baseline and ascent is negative; with ascent -12
     * and descent 4, top gives y+12, hanging y+9.6, middle y+4, and ideographic or bottom y-4.
     */
    private static float adjustBaseline(float y, Paint p, String baseline) {
        Paint.FontMetrics fm = p.getFontMetrics();
        if ("top".equalsIgnoreCase(baseline)) return y - fm.ascent;
        if ("hanging".equalsIgnoreCase(baseline)) return y - fm.ascent * 0.8f;
        if ("middle".equalsIgnoreCase(baseline)) {
            return y - (fm.ascent + fm.descent) / 2f;
        }
        if ("ideographic".equalsIgnoreCase(baseline)
                || "bottom".equalsIgnoreCase(baseline)) {
            return y - fm.descent;
        }
        // alphabetic などその他: 調整なし。
        return y;
    }

    private static void applyFont(TextPaint p, String font) {
        // Defaults of 16px sans-serif in normal style apply to a null or empty font and to any
        // part that is missing or fails to parse.
        float size = 16f;
        String family = "sans-serif";
        boolean bold = false, italic = false;
        if (font != null && !font.isEmpty()) {
            Matcher m = FONT_RE.matcher(font.trim());
            if (m.find()) {
                italic = m.group(1) != null;
                String w = m.group(2);
                // Numeric weights count as bold from 600 up, so 700 is bold and 500 is not;
                // "lighter" stays normal.
                bold = w != null && ("bold".equalsIgnoreCase(w)
                        || "bolder".equalsIgnoreCase(w)
                        || (w.matches("\\d{3}") && Integer.parseInt(w) >= 600));
                try {
                    // A malformed number such as "1.2.3" fails to parse and keeps the 16px
                    // default.
                    size = Float.parseFloat(m.group(3));
                } catch (NumberFormatException ignored) {}
                String unit = m.group(4);
                // pt is scaled by 4/3 and em by 16, so 12pt and 1em both give 16px; px or no unit
                // is used as is.
                if ("pt".equalsIgnoreCase(unit)) {
                    size *= 4f / 3f;
                } else if ("em".equalsIgnoreCase(unit)) {
                    size *= 16f;
                }
                String fam = m.group(5);
                if (fam != null) {
                    // Quotes are stripped, but the comma list stays whole for lookupCustomFont and
                    // mapFamily.
                    String trimmed = fam.replace("\"", "")
                            .replace("'", "").trim();
                    if (!trimmed.isEmpty()) family = trimmed;
                }
            } else {
                // 形式に合わない場合: 最初の数値をサイズとし、bold/italic の語を探す。
                Matcher nm = Pattern.compile("([\\d.]+)").matcher(font);
                if (nm.find()) {
                    try {
                        size = Float.parseFloat(nm.group(1));
                    } catch (NumberFormatException ignored) {}
                }
                bold = font.toLowerCase().contains("bold");
                italic = font.toLowerCase().contains("italic");
            }
        }
        p.setTextSize(size);
        int style = Typeface.NORMAL;
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }
        // 登録済みのカスタムフォントを優先し、なければ一般ファミリー名に対応付ける。
        Typeface tf = lookupCustomFont(family);
        if (tf != null) {
            p.setTypeface(Typeface.create(tf, style));
        } else {
            p.setTypeface(Typeface.create(mapFamily(family), style));
        }
    }

    /** カンマ区切りのファミリー名から最初に見つかった登録済みフォントを返す。 */
    private static Typeface lookupCustomFont(String families) {
        if (families == null || families.isEmpty()) return null;
        synchronized (FONTS) {
            if (FONTS.isEmpty()) return null;
            for (String name : families.split(",")) {
                Typeface tf = FONTS.get(name.trim());
                if (tf != null) return tf;
            }
            return null;
        }
    }

    /**
     * The checks run in order on the whole list, so "Georgia, serif" gives serif, "Courier New"
     * gives monospace, "Arial, sans-serif" gives sans-serif, and a name like "Times New Roman" is
     * passed to Typeface.create unchanged.
     */
    private static String mapFamily(String family) {
        String f = family.toLowerCase();
        if (f.contains("serif") && !f.contains("sans")) return "serif";
        if (f.contains("mono") || f.contains("courier")) return "monospace";
        if (f.equals("arial") || f.equals("helvetica") || f.contains("sans")) {
            return "sans-serif";
        }
        return family; // その他の名前はそのまま渡す
    }

    /**
     * CSS 色文字列を解析する: #rgb, #rrggbb, #rrggbbaa, rgb()/rgba(), 色名。
     * 解析できない場合は黒を返す。
     */
    public static int parseColor(String color) {
        if (color == null) return Color.BLACK;
        String s = color.trim();
        if (s.isEmpty()) return Color.BLACK;
        if ("transparent".equalsIgnoreCase(s)) return Color.TRANSPARENT;
        try {
            if (s.charAt(0) == '#') {
                String h = s.substring(1);
                if (h.length() == 3) {
                    int r = Integer.parseInt(h.substring(0, 1) + h.substring(0,
                            1), 16);
                    int g = Integer.parseInt(h.substring(1, 2) + h.substring(1,
                            2), 16);
                    int b = Integer.parseInt(h.substring(2, 3) + h.substring(2,
                            3), 16);
                    return Color.argb(255, r, g, b);
                }
                if (h.length() == 6) return Color.parseColor(s);
                if (h.length() == 8) {
                    // #rrggbbaa
                    int r = Integer.parseInt(h.substring(0, 2), 16);
                    int g = Integer.parseInt(h.substring(2, 4), 16);
                    int b = Integer.parseInt(h.substring(4, 6), 16);
                    int a = Integer.parseInt(h.substring(6, 8), 16);
                    return Color.argb(a, r, g, b);
                }
            }
            if (s.regionMatches(true, 0, "rgba(", 0, 5)
                    || s.regionMatches(true, 0, "rgb(", 0, 4)) {
                int open = s.indexOf('(');
                int close = s.indexOf(')');
                String args = s.substring(open + 1, close);
                String[] p = args.split(",");
                int r = clamp255(parseChannel(p[0]));
                int g = clamp255(parseChannel(p[1]));
                int b = clamp255(parseChannel(p[2]));
                int a = 255;
                if (p.length >= 4) {
                    a = clamp255(Math.round(
                            Double.parseDouble(p[3].trim()) * 255.0));
                }
                return Color.argb(a, r, g, b);
            }
            // 色名などは Color.parseColor に任せる
            return Color.parseColor(s);
        } catch (Throwable ignored) {
            return Color.BLACK;
        }
    }

    /**
     * A percentage is scaled to 0 to 255, so "50%" gives 127.5; plain numbers pass through and are
     * clamped later, so "300" ends up as 255.
     */
    private static double parseChannel(String v) {
        String t = v.trim();
        if (t.endsWith("%")) {
            return Double.parseDouble(t.substring(0, t.length() - 1)) * 255 / 100;
        }
        return Double.parseDouble(t);
    }

    /**
     * Rounds to the nearest integer after clamping, so 127.5 gives 128.
     */
    private static int clamp255(double d) {
        if (d < 0) return 0;
        if (d > 255) return 255;
        return (int) Math.round(d);
    }
}
