/*
 * Plays sound resources through MIDP media Players, one at a time, using a background thread
 * created by start. A call to play from any other thread is stored as a single pending request,
 * which the run loop replays every 67 ms. If a player is still started when a new sound comes in,
 * it is stopped and the new sound is parked in queuedTrack until update retries it. loadNextPlayer
 * must be called until it returns true before play finds any players. Repeats are handled by
 * playerUpdate, the registered listener, which restarts each track for its remaining loops. All
 * state is static, so every instance shares it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements Runnable, PlayerListener 
{
    
    /**
     * The sound thread; play compares the calling thread with it to decide whether to play now or
     * leave a pending request.
     */
    public static volatile Thread  thread  = null;
    public static volatile boolean running = false;
    public static volatile boolean stopRequested = false;
    public static volatile boolean enabled = true;
    
    /**
     * One pending request slot: while hasPending is true, later requests from other threads are
     * dropped, not queued.
     */
    private static volatile int     pendingSound;
    private static volatile int     pendingVolume;
    private static volatile int     pendingLoops;
    private static volatile boolean hasPending = false;
    
    private static final int MAX_SOUNDS   = 12;
    private static final int MAX_TRACKS   = 12;
    
    /**
     * Indexed by load slot; a null path leaves that slot's player null, so play skips any track
     * whose slot was null or failed to load.
     */
    private static final String soundPaths[] = 
    {
        "/Alien_Hominid_Menu_4CH.mid",    // 0
        null,                             // 1: no sound
        "/PDA_Die.mid",                   // 2
        null,                             // 3: no sound
        null,                             // 4: no sound
        "/Hit_Obstacle.mid",              // 5
        "/Explode.mid",                   // 6
        "/Drop_Kid.mid",                  // 7
        "/Stack_Bad.mid",                 // 8
        "/Hit_Chicken.mid",               // 9
        null,                             // 10: no sound
        "/MM_Theme.mid",                  // 11
    };
    
    // maps a requested sound to the track that is actually played
    private static final byte trackIds[] = 
    {
        0,                    // 0
        9,                    // 1
        2,                    // 2
        9,                    // 3
        9,                    // 4
        5,                    // 5
        6,                    // 6
        7,                    // 7
        8,                    // 8
        9,                    // 9
        11,                   // 10
        11,                   // 11
    };

    /**
     * Ignores its index and returns Device.soundDefault for every track.
     */
    private boolean canPlay(int i)
    {
        return Device.soundDefault;
    }
    
    
    /**
     * Does not stop the current player. With thread null, later play calls only set the pending
     * request, which nothing plays until start runs again.
     */
    public synchronized void stop()
    {
        hasPending = false;
        stopRequested = true;
        running = false;
        thread = null;    
    }
        
    /**
     * stopRequested is cleared before the thread starts so the new loop does not exit at once;
     * each call creates a fresh thread.
     */
    public synchronized void start()
    {
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
        running = true;
    }
    
    
    public void run()
    {
        while ( !stopRequested )
        {
            // hasPending is cleared inside play on this thread, so each pending request is
            // played once.
            if ( hasPending ) 
                play((byte)pendingSound, pendingVolume, pendingLoops);
            
            try 
            {
                // The sleep keeps the loop from spinning, and the same 67 ms is the step update
                // takes off cooldownMs.
                Thread.sleep(CPU_DELAY_MS);
            }
            catch (Exception e) {}
        }                
    }
    
    
    private static final int CPU_DELAY_MS = 67;
    
    private static volatile boolean paused = false;
        
    /**
     * -1 means no current track; loadIndex is the next slot loadNextPlayer fills; queuedTrack is
     * -1 when no sound is parked.
     */
    private static      volatile int currentTrack = -1;    
    private static      volatile int loadIndex    = 0;
    private static      volatile int queuedTrack  = -1;

    private static      int queuedVolume;
    private static      int queuedLoops;
    
    private static      volatile boolean keepPlaying;
           
    private static                Player[]         players         = null;
    private static      volatile  Player           currentPlayer   = null;
    private static                byte[]           readBuffer      = null;
    private static                ByteArrayOutputStream    dataBuffer = null;
    /**
     * While positive, play skips every request; each update call lowers it by CPU_DELAY_MS, so 200
     * reaches -1 after three calls.
     */
    private static                int              cooldownMs      = 0;
        
    /**
     * Both are indexed by track id. loopsRemaining counts the extra plays after the current one,
     * with -1 meaning forever; trackActive follows the STARTED and STOPPED listener events.
     */
    private static                int[]            loopsRemaining = null;
    private static                boolean[]        trackActive    = null;
        
    public static volatile Exception lastError = null;
    public static     Device       game      = null;
        
    public SoundManager(Device p_game)
    {
        game = p_game;
    }
    
    
    /**
     * Meant to be called regularly: it runs the cooldown down, notices tracks that have ended, and
     * retries a parked sound.
     */
    public synchronized void update()
    {        
        if ( cooldownMs > 0 )
            cooldownMs -= CPU_DELAY_MS;

        // a track still marked active whose player fell back to realized/unrealized is over
        if ( (currentPlayer                                != null) && 
             (currentTrack                                 != -1)   && 
             trackActive[currentTrack]                              && 
             ( (currentPlayer.getState() == Player.REALIZED) || 
               (currentPlayer.getState() == Player.UNREALIZED)  ) )
        {
            trackActive[currentTrack] = false;
            loopsRemaining[currentTrack] = 0;
        }
        

        // Retries the sound parked by play once the previous player has stopped; since
        // update() may run on another thread, this call usually becomes a pending request.
        if ( queuedTrack != -1 )
            play((byte)queuedTrack, queuedVolume, queuedLoops);        
    }
    
    
    /**
     * Setting paused makes play and preloadSound return early and stops playerUpdate from
     * restarting a track at END_OF_MEDIA.
     */
    public synchronized void pause()
    {
        paused = true;
        stopCurrentPlayer();
        
        keepPlaying = false;
    }
    
    
    /**
     * Only clears the flag; the sound that pause stopped is not restarted.
     */
    public synchronized void resume()
    {
        paused = false;
    }
    
    
    /**
     * Loads one resource per call so loading can be spread across frames; returns true once all
     * MAX_SOUNDS slots are done. A slot whose load or createPlayer fails stays null and play
     * skips it.
     */
    public synchronized boolean loadNextPlayer()
    {
        if (loadIndex == MAX_SOUNDS) 
            return true;        
        
        System.gc();    
        DataInputStream dataStream = null;
        
        // Arrays are allocated on the first call, so loopsRemaining and trackActive exist before
        // play or playerUpdate index them.
        if ( players == null )       players       = new Player             [MAX_SOUNDS];
        if ( loopsRemaining == null) loopsRemaining = new int                [MAX_TRACKS];
        if ( trackActive == null)    trackActive    = new boolean            [MAX_TRACKS];
        if ( dataBuffer == null)     dataBuffer     = new ByteArrayOutputStream();
        if ( readBuffer == null)     readBuffer     = new byte               [64];
        
        // try to preload sound
        if ( soundPaths[loadIndex] != null )
        {
            // The load slot doubles as the track index, which holds because MAX_SOUNDS and
            // MAX_TRACKS are both 12.
            loopsRemaining[loadIndex] = 0;
            trackActive[loadIndex] = false;

            try
            {        
                // If the resource is missing, getResourceAsStream returns null and the first read
                // throws; the outer catch leaves the slot null.
                dataStream = new DataInputStream(getClass().getResourceAsStream(soundPaths[loadIndex]));
                dataBuffer.reset();
                
                int bytesRead = 0;
                // The whole resource is copied into memory in 64-byte chunks, so the player reads
                // from a ByteArrayInputStream and not from the stream closed in finally.
                while ((bytesRead = dataStream.read(readBuffer, 0, 64)) != -1)
                    dataBuffer.write(readBuffer, 0, bytesRead);
                
                
                ByteArrayInputStream inBuffer = new ByteArrayInputStream(dataBuffer.toByteArray());
                try
                {
                    if ( soundPaths[loadIndex].indexOf(".wav") != -1 )
                    {
                        try
                        {
                            // If the player cannot be created as audio/x-wav, it is retried as
                            // audio/wav.
                            players[loadIndex] = Manager.createPlayer(inBuffer, "audio/x-wav");
                        }
                        catch (Exception e)
                        {
                            players[loadIndex] = Manager.createPlayer(inBuffer, "audio/wav");
                        }
                    }
                    else if ( soundPaths[loadIndex].indexOf(".amr") != -1 ) 
                    {
                        players[loadIndex] = Manager.createPlayer(inBuffer, "audio/amr");
                    }
                    else
                    {                        
                        // Every non-wav, non-amr path, including all .mid entries, is created as a
                        // standard MIDI player.
                        players[loadIndex] = Manager.createPlayer(inBuffer, "audio/midi");
                    }                       
                    
                    // Registering the listener routes this player's events to playerUpdate, which
                    // drives looping.
                    players[loadIndex].addPlayerListener(this);
                }
                catch (Exception e)
                {
                }   
            }
            catch (Exception e)
            {                
            }
            finally
            {
                // close
                if (dataStream != null)
                {
                    try { dataStream.close(); } catch (Exception e) {}
                    dataStream = null;
                }
            }
        }
        else
        {
            // a no-equivalent sound, mark it as null
            players[loadIndex] = null;
        }
        
        // go to the next sound
        loadIndex++;        
        
        // After the last slot the copy buffer is dropped, and later calls return true at once from
        // the first check.
        if (loadIndex == MAX_SOUNDS) 
        {
            dataBuffer = null;
            System.gc();
            return true;
        }
        
        return false;
    }
    
   
    public synchronized void play(byte sound, int volume, int loops)
    {
        // Requests are mapped to tracks, so play(10, ...) uses track 11 and requests 1, 3 and 4
        // use track 9. Each target maps to itself, so a pending request that run feeds back
        // through this mapping keeps the same track.
        sound = trackIds[sound];
        if ( sound == -1 ) return;
        
        if (paused)
        {
            if ( hasPending ) hasPending = false;
            queuedTrack = -1;
            return;
        }
        
        // calls from other threads are handed over to the sound thread
        if ( Thread.currentThread() != thread )
        {
            if ( !hasPending )
            {
                pendingSound = sound;
                pendingVolume = volume;
                pendingLoops = loops;
                hasPending = true;
            }
            
            return;
        }
        else
        {
            // This call is the sound thread consuming the pending request, so the slot is freed
            // for the next one.
            hasPending = false;
        }
    
        if ( !canPlay(sound) )
        {
            queuedTrack = -1;
            return;
        }
        
        // skip while the cooldown is running
        if (cooldownMs > 0)
        {
            queuedTrack = -1;
            return;
        }
                
        if (( players == null           ) || 
            (players[sound]  == null) )
        {
            queuedTrack = -1;
            return;
        }
    
        // Kept so that a parked sound retried from update plays with the same volume and loops.
        queuedVolume = volume;
        queuedLoops = loops;
        
        // Requesting the track that is already current skips the stop-and-prepare branch and just
        // starts the same player again, keeping its media time and loop count. This is how a sound
        // set up by preloadSound gets started.
        if ( (currentTrack == sound) & !keepPlaying)
        {
            currentTrack = -1;

        } else
        {
            // a player was still running: queue this sound for the next update
            if ( stopCurrentPlayer() )
            {
                // If another sound is already parked when a started player has to be stopped, that
                // sound is dropped and so is this request.
                if ((queuedTrack != -1) && !keepPlaying)
                {
                    queuedTrack = -1;
                    return;
                }

                keepPlaying = false;
                queuedTrack = sound;
                return;
            }
            
            keepPlaying = false;
            queuedTrack = -1;
        
            currentPlayer = players[sound];
                
            // Realize and prefetch failures are swallowed; if the player is still unusable, the
            // start call at the end fails and clears the current track.
            if (currentPlayer.getState() == Player.UNREALIZED)
            {
                try 
                {
                    currentPlayer.realize();
                }
                catch (Exception e) 
                {
                }
            }
        
            if (currentPlayer.getState() == Player.REALIZED)
            {
                try 
                {
                    currentPlayer.prefetch();
                }
                catch (Exception e) 
                {
                }
            }
        
            try
            {                
                VolumeControl control = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
                
                if ( control != null )
                    control.setLevel((volume * 100) >> 7);
            }
            catch (Exception e)
            {
            }
            
            try
            {
                currentPlayer.setMediaTime(0);
            }
            catch (Exception e)
            {
            }
            
            // loops 1 leaves 0 repeats and loops 3 leaves 2; loops 0 gives -1, which playerUpdate
            // treats as looping forever.
            loopsRemaining[sound] = loops - 1;
            
            try
            {
                // Each start plays the media once; repeats come from playerUpdate restarting the
                // player, not from the player's own loop count.
                currentPlayer.setLoopCount(1);
            }
            catch (Exception e)
            {
            }
        }
        
        // currentTrack is set before start so the STARTED event passes playerUpdate's
        // current-track check. If start fails, both fields are cleared so isPlaying reports false.
        try 
        {
            currentTrack = sound;
            currentPlayer.start();
        }
        catch (Exception e)
        {
            currentPlayer = null;
            currentTrack = -1;
            return;
        }
    }
    
    
    
    // prepare a sound to play without starting
    public synchronized void preloadSound(byte sound, int volume, int loops) 
    {
        if(!canPlay(sound)) return;
        
        sound = trackIds[sound];
        if ( sound == -1 ) return;
        
        if (paused) return;
        
        // don't stop and re-realize if same sound
        if ( players == null           ||
             players[sound]  == null ||
             currentTrack == sound)
            return;
        
        // Any started sound is stopped first, so only the preloaded player is current.
        stopCurrentPlayer();
        // Preloading clears any cooldown so the next play is not skipped.
        cooldownMs = 0;            
    
        currentPlayer = players[sound];
    
        if (currentPlayer.getState() == Player.UNREALIZED)
        {
            try { currentPlayer.realize(); } catch (Exception e) {}
        }
    
        if (currentPlayer.getState() == Player.REALIZED)
        {
            try { currentPlayer.prefetch(); } catch (Exception e) {}
        }
    
        // set all properties 
        try
        {
            VolumeControl control = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
            
            if ( control != null )
                control.setLevel((volume * 100) >> 7);
        }
        catch (Exception e) {}
        
        try { currentPlayer.setMediaTime(0); } catch (Exception e) {}
        
        loopsRemaining[sound] = loops - 1;
        
        try { currentPlayer.setLoopCount(1); } catch (Exception e) {}        
    
        // don't start
        currentTrack = sound;
    }

    
    /**
     * Events from any player other than currentPlayer are ignored. With loopsRemaining 2,
     * END_OF_MEDIA drops it to 1 and restarts, then to 0 and restarts, and the next END_OF_MEDIA
     * marks the track inactive, giving three plays for loops 3.
     */
    public synchronized void playerUpdate(Player player, String event, Object eventData)
    {
        if ( (currentTrack == -1) || (player != currentPlayer) || (currentPlayer == null))
            return;        
        
        // no loops left
        if (loopsRemaining[currentTrack] == 0) 
        {
            if (event == PlayerListener.STARTED) trackActive[currentTrack] = true;
            else if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED))
            trackActive[currentTrack] = false;
        }
        else
        {
            // While paused, END_OF_MEDIA falls through to the last branch below, which ends the
            // track and clears its loops.
            if ((event == PlayerListener.END_OF_MEDIA) && !paused)
            {
                // it may have been turned off between the time it would have played
                // the next time it loops
                if ( !canPlay(currentTrack) )
                {
                    trackActive[currentTrack] = false;
                    loopsRemaining[currentTrack] = 0;
                    return;
                }
            
                // -1 means loop forever
                if (loopsRemaining[currentTrack] != -1)
                    loopsRemaining[currentTrack]--;
                
                try 
                {
                    player.start();
                }
                catch (Exception e)
                {
                    // A failed restart ends the loop so isPlaying stops reporting this track.
                    loopsRemaining[currentTrack] = 0;
                    trackActive[currentTrack] = false;
                }
            }
            else if (event == PlayerListener.STARTED) {trackActive[currentTrack] = true;}
            else if ((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA))
            {
                trackActive[currentTrack] = false;
                loopsRemaining[currentTrack] = 0;
            } 
        }            
        
    }
        
    
    // returns whether a started player was stopped
    public synchronized boolean stopCurrentPlayer()
    {
        // Reports true only when the player was in STARTED; play uses this to decide whether to
        // park the new sound. Current player and track are cleared either way.
        boolean returnValue = false;
        
        if ( currentPlayer != null && currentTrack != -1 )
        {
            loopsRemaining[currentTrack] = 0;
            
            if (currentPlayer.getState() != Player.CLOSED)
            {
                try
                {
                    if (currentPlayer.getState() == Player.STARTED)
                    {
                        returnValue = true;
                        currentPlayer.stop();
                    }
                }
                catch (Exception e) {}
            }        
            
            trackActive[currentTrack] = false;
        }
        
        currentPlayer = null;
        currentTrack  = -1;
        return returnValue;
    }
                
    
    /**
     * Besides STARTED, a prefetched player with loops left counts as playing, which covers the gap
     * between a loop ending and playerUpdate restarting it; otherwise the listener-set trackActive
     * flag decides.
     */
    public synchronized boolean isPlaying()
    {
        if ( (currentPlayer == null ) || 
             (currentTrack == -1   ) )
            return false;
        
        if (currentPlayer.getState() == Player.STARTED)
        {
            return true;
        }
        
        if ((loopsRemaining[currentTrack] != 0) && 
            (currentPlayer.getState() == Player.PREFETCHED))
        {
            return true;
        }
        
        return trackActive[currentTrack];
    }
}
