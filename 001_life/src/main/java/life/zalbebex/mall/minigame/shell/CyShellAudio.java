/*
 * Plays sound for numbered slots, each slot holding at most one MediaPlayer plus flags for its
 * source path, its prepared state, a pending start and a mark to resume after backgrounding.
 * create hands out an id, play binds a path to that slot, and pause, stop, seek, volume and loop
 * calls act on the same slot until destroy releases it. pauseAll and resumeAll work as a pair
 * around backgrounding: the first records which slots were audible, and the second restarts them
 * or defers the start until preparation ends. Every public method locks the class, and the async
 * prepared callback takes the same lock before it touches a slot.
 */
package life.zalbebex.mall.minigame.shell;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseArray;

/**
 * id で管理される MediaPlayer による音声再生。
 * すべてのエントリポイントは synchronized で、CyShellAudio.class をロックする。
 * リモート URL は非同期で準備され、準備完了時に再生が開始される。
 */
public final class CyShellAudio {

    private static final String TAG = "CyShell";

    /**
     * State for one slot: mp is null before the first play and after a failed one, and prepared
     * tells whether start, pause and seekTo may be used on it.
     */
    private static final class Player {
        MediaPlayer mp;
        String path = "";
        boolean prepared = false;
        /**
         * Set while a remote source prepares and a start is still wanted; the prepared listener
         * consumes it, and pause, stop and pauseAll clear it.
         */
        boolean playWhenPrepared = false;
        /**
         * Set only by pauseAll and consumed by resumeAll; pause and stop clear it so that an
         * explicit pause is not undone on return to the foreground.
         */
        boolean resumeOnForeground = false;
    }

    private static final SparseArray<Player> PLAYERS = new SparseArray<>();
    /**
     * Ids start at 1 and are never reused, so an id used after destroy finds no slot and every
     * call with it does nothing.
     */
    private static int nextId = 1;

    private CyShellAudio() {}

    public static synchronized int create() {
        int id = nextId++;
        PLAYERS.put(id, new Player());
        return id;
    }

    /**
     * An unknown id, a null path or an empty path is ignored; volume is clamped first, so 1.5
     * plays at 1.0 and -0.2 plays at 0.
     */
    public static synchronized void play(int id, String path, boolean loop,
                                         float volume) {
        final Player p = PLAYERS.get(id);
        if (p == null || path == null || path.isEmpty()) {
            return;
        }
        float vol = clamp(volume);
        try {
            if (p.mp != null && path.equals(p.path)) {
                // 同じソース: 既存のプレーヤーを再利用し、現在位置から再開する。
                p.mp.setLooping(loop);
                p.mp.setVolume(vol, vol);
                if (!p.prepared) {
                    // remote fetch still in flight; the prepared
                    // listener will start it.
                    p.playWhenPrepared = true;
                } else if (!p.mp.isPlaying()) {
                    p.mp.start();
                }
                return;
            }
            // 別のソース: 古いプレーヤーを解放する。
            if (p.mp != null) {
                p.mp.release();
                p.mp = null;
            }
            // The new player is stored in the slot before it is configured so that the catch block
            // can release it if any later step throws.
            final MediaPlayer mp = new MediaPlayer();
            p.mp = mp;
            mp.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
            mp.setDataSource(path);
            mp.setLooping(loop);
            mp.setVolume(vol, vol);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener; the logged path is whatever p.path holds when the error fires.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer m, int what, int extra) {
                    Log.w(TAG, "audio error what=" + what + " extra=" + extra
                            + " src=" + p.path);
                    return true;
                }
            });
            // Path and prepared are recorded only after the data source is accepted; a throw
            // before this point leaves them to be reset by the catch block.
            p.path = path;
            p.prepared = false;

            boolean remote = path.startsWith("http://")
                    || path.startsWith("https://");
            if (!remote) {
                // ローカルのパスは同期で準備してすぐに再生する。
                mp.prepare();
                p.prepared = true;
                mp.start();
            } else {
                // リモート: 非同期で準備し、準備完了時にリスナーから再生を開始する。
                p.playWhenPrepared = true;
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer m) {
                        // Taking the class lock keeps this callback from interleaving with play,
                        // pause or pauseAll on the same slot.
                        synchronized (CyShellAudio.class) {
                            p.prepared = true;
                            // 一時停止・停止済み、または差し替えられたプレーヤーは開始しない。
                            if (p.playWhenPrepared && p.mp == m) {
                                p.playWhenPrepared = false;
                                m.start();
                            }
                        }
                    }
                });
                // prepareAsync returns at once, so play returns with prepared still false and the
                // start left to the listener.
                mp.prepareAsync();
            }
        } catch (Exception e) {
            Log.w(TAG, "audio play failed: " + path, e);
            if (p.mp != null) {
                p.mp.release();
                p.mp = null;
            }
            p.path = "";
            p.prepared = false;
        }
    }

    /**
     * Clearing both flags cancels a pending remote start as well as a background resume; only a
     * prepared, playing player is actually paused.
     */
    public static synchronized void pause(int id) {
        Player p = PLAYERS.get(id);
        if (p == null) return;
        p.playWhenPrepared = false;  // 準備中の場合、準備完了後に再生しないようにする
        p.resumeOnForeground = false;
        if (p.mp != null && p.prepared && p.mp.isPlaying()) {
            try { p.mp.pause(); } catch (Exception e) {
                Log.w(TAG, "audio pause failed", e);
            }
        }
    }

    /**
     * The player is kept, paused and rewound, so a later play with the same path restarts from 0
     * seconds; an unprepared player only loses its pending start.
     */
    public static synchronized void stop(int id) {
        Player p = PLAYERS.get(id);
        if (p == null) return;
        p.playWhenPrepared = false;
        p.resumeOnForeground = false;
        if (p.mp != null && p.prepared) {
            try {
                if (p.mp.isPlaying()) p.mp.pause();
                p.mp.seekTo(0);
            } catch (Exception e) {
                Log.w(TAG, "audio stop failed", e);
            }
        }
    }

    /**
     * Applies even before preparation finishes, with the same 0 to 1 clamp as play.
     */
    public static synchronized void setVolume(int id, float volume) {
        Player p = PLAYERS.get(id);
        if (p == null || p.mp == null) return;
        float vol = clamp(volume);
        try { p.mp.setVolume(vol, vol); } catch (Exception e) {
            Log.w(TAG, "audio setVolume failed", e);
        }
    }

    public static synchronized void setLoop(int id, boolean loop) {
        Player p = PLAYERS.get(id);
        if (p == null || p.mp == null) return;
        try { p.mp.setLooping(loop); } catch (Exception e) {
            Log.w(TAG, "audio setLoop failed", e);
        }
    }

    /**
     * Seconds become whole milliseconds, e.g. 1.5 becomes 1500, with any sub-millisecond fraction
     * dropped by the int cast.
     */
    public static synchronized void seek(int id, float seconds) {
        Player p = PLAYERS.get(id);
        if (p == null || p.mp == null || !p.prepared) return;
        try { p.mp.seekTo((int) (seconds * 1000f)); } catch (Exception e) {
            Log.w(TAG, "audio seek failed", e);
        }
    }

    public static synchronized void destroy(int id) {
        Player p = PLAYERS.get(id);
        if (p == null) return;
        // The slot is removed before release so that it is gone even if release throws.
        PLAYERS.remove(id);
        if (p.mp != null) {
            try { p.mp.release(); } catch (Exception ignored) {}
        }
    }

    /** 再生中のプレーヤーを一時停止し、resumeAll で再開できるよう記録する。 */
    public static synchronized void pauseAll() {
        for (int i = 0; i < PLAYERS.size(); i++) {
            Player p = PLAYERS.valueAt(i);
            if (p.mp != null && p.prepared) {
                try {
                    // Only players that are actually playing get the mark; paused or stopped ones
                    // stay silent after resumeAll.
                    if (p.mp.isPlaying()) {
                        p.mp.pause();
                        p.resumeOnForeground = true;
                    }
                } catch (Exception ignored) {}
            } else if (p.playWhenPrepared) {
                // A track still preparing starts on return instead of in the background.
                p.playWhenPrepared = false;
                p.resumeOnForeground = true;
            }
        }
    }

    public static synchronized void resumeAll() {
        for (int i = 0; i < PLAYERS.size(); i++) {
            Player p = PLAYERS.valueAt(i);
            // A prepared player restarts at once; one still preparing gets its pending start back
            // so the prepared listener starts it, and the mark is cleared for every slot.
            if (p.resumeOnForeground && p.mp != null && p.prepared) {
                try { p.mp.start(); } catch (Exception ignored) {}
            } else if (p.resumeOnForeground && p.mp != null) {
                p.playWhenPrepared = true;
            }
            p.resumeOnForeground = false;
        }
    }

    /** すべてのインスタンスを解放する。 */
    public static synchronized void destroyAll() {
        for (int i = 0; i < PLAYERS.size(); i++) {
            Player p = PLAYERS.valueAt(i);
            if (p.mp != null) {
                try { p.mp.release(); } catch (Exception ignored) {}
            }
        }
        // Clearing the map does not reset nextId, so ids handed out afterwards never collide with
        // old ones.
        PLAYERS.clear();
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }
}
