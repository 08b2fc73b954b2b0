/*
 * Plays a WAV resource through an MMAPI Player on its own thread. play starts a thread whose run
 * builds, realizes and starts the player, then waits on the shared lock in 100 ms steps until
 * stopped is set. While that thread reference is kept, later play calls restart the existing
 * player. stop closes the player, wakes the waiting thread and drops both references.
 */
package messaging;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
    /**
     * Static, so every SoundPlayer waits and notifies on the same monitor.
     */
    private static Object lock = new Object();
    private boolean stopped;
    private Thread playerThread;
    private Player player;
    private int soundIndex;
    private int loopCount;
    private final String[] soundPaths =
    { "/res/type.wav", "/res/type.wav" };

    private String[] mimeTypes =
    { "audio/x-wav", "audio/x-wav" };

    public final void stop()
    {
        if (player != null) {
            player.close();
            player = null;
        }
        stopped = true;
        synchronized (lock)
        {
            lock.notifyAll();
        }
        this.playerThread = null;
    }

    public final void play(int index)
    {
        // Plays nothing while ContactStore.alertSound is 0.
        if (ContactStore.alertSound == 0) {
            return;
        }
        if (soundIndex != 0)
            try
            {
                stopped = true;

                playerThread = null;

                Thread.sleep(100L);

                if (player != null) {
                    player.close();
                    player = null;
                }

                synchronized (lock)
                {
                    lock.notifyAll();
                }
            } catch (Exception e) {
            }
        soundIndex = 0;

        loopCount = 1;

        // A thread is started only when none is recorded; otherwise the existing player is started
        // again.
        if (playerThread == null) {
            playerThread = new Thread(this);
            stopped = false;

            playerThread.start();
        } else if (player != null)
            try {
                player.start();
            }
            catch (Exception e) {
            }
    }

    /**
     * Failures while creating, realizing or starting are swallowed, leaving the thread in its wait
     * loop until stop.
     */
    public final void run()
    {
        if (player == null)
            try {
                try
                {
                    InputStream is = getClass().getResourceAsStream(soundPaths[soundIndex]);
                    player = Manager.createPlayer(is, mimeTypes[soundIndex]);

                    player.setLoopCount(loopCount);
                } catch (Exception e) {
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                }

                player.realize();
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

                // 100 is the top of VolumeControl's 0 to 100 range.
                if (vc != null)
                    vc.setLevel(100);

                player.start();
            } catch (Exception e) {
            }
        // A timed wait lets stop end the loop at once by notifying, or within 100 ms otherwise.
        while (!stopped)
            try
            {
                synchronized (lock)
                {
                    lock.wait(100L);
                }
            } catch (Exception e) {
            }
    }
}
