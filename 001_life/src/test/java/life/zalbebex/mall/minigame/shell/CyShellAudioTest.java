package life.zalbebex.mall.minigame.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** CyShellAudio as the engine calls it, on local files that Robolectric's media player knows. */
@RunWith(RobolectricTestRunner.class)
public class CyShellAudioTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Players are collected in creation order, so players.get(0) is the first one the code
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void release() {
        // Releases every player so none carries over into the next test.
        CyShellAudio.destroyAll();
    }

    /** A local sound of 60 s that the media player can prepare. */
    private String sound(String name) throws Exception {
        File f = tmp.newFile(name);
        // 60 s long with a 0 ms prepare delay, so preparing completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return f.getAbsolutePath();
    }

    @Test
    public void playPauseStopSeekVolumeAndDestroy() throws Exception {
        int id = CyShellAudio.create();
        String a = sound("a.mp3");
        CyShellAudio.play(id, a, true, 1.5f);
        MediaPlayer mp = players.get(0);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        // Volume 1.5 is clamped to 1.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);

        // Seek takes seconds: 1.5 s gives a position of 1500 ms, reached once the looper runs.
        CyShellAudio.seek(id, 1.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, mp.getCurrentPosition());
        CyShellAudio.pause(id);
        assertFalse(mp.isPlaying());
        // A negative volume is clamped to 0.
        CyShellAudio.setVolume(id, -0.2f);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        CyShellAudio.setVolume(id, 0.4f);
        assertEquals(0.4f, shadowOf(mp).getRightVolume(), 0f);

        // Playing the same path again resumes the same player from where it was.
        CyShellAudio.play(id, a, true, 1f);
        // No second player is created for the same path.
        assertEquals(1, players.size());
        assertTrue(mp.isPlaying());
        CyShellAudio.stop(id);
        // Stop rewinds to 0 once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mp.isPlaying());
        assertEquals(0, mp.getCurrentPosition());

        CyShellAudio.destroy(id);
        // Destroy releases the player (END). A later play on the same id creates no new player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        CyShellAudio.play(id, sound("b.mp3"), false, 1f);
        assertEquals(1, players.size());
    }

    @Test
    public void pauseAllResumesOnlyWhatWasPlaying() throws Exception {
        int playing = CyShellAudio.create();
        int paused = CyShellAudio.create();
        String bgm = sound("bgm.mp3");
        CyShellAudio.play(playing, bgm, true, 1f);
        CyShellAudio.play(paused, sound("sfx.mp3"), false, 1f);
        CyShellAudio.pause(paused);

        // pauseAll remembers which players were playing, and resumeAll restarts only those.
        CyShellAudio.pauseAll();
        assertFalse(players.get(0).isPlaying());
        CyShellAudio.resumeAll();
        assertTrue(players.get(0).isPlaying());
        assertFalse(players.get(1).isPlaying());

        // What the game pauses or stops while in the background stays so when it returns.
        CyShellAudio.pauseAll();
        CyShellAudio.pause(playing);
        CyShellAudio.resumeAll();
        assertFalse(players.get(0).isPlaying());
        CyShellAudio.play(playing, bgm, true, 1f);
        CyShellAudio.pauseAll();
        CyShellAudio.stop(playing);
        CyShellAudio.resumeAll();
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void remoteTrackPreparedInBackgroundStartsOnlyOnReturn() throws Exception {
        String url = "https://sound.invalid/bgm.mp3";
        // Remote source with a 500 ms prepare delay, so preparing finishes after pauseAll.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 500));
        int id = CyShellAudio.create();
        CyShellAudio.play(id, url, true, 1f);
        CyShellAudio.pauseAll();
        // Preparing completes while in the background, and playback must not start then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(players.get(0).isPlaying());
        CyShellAudio.resumeAll();
        assertTrue(players.get(0).isPlaying());
    }
}
