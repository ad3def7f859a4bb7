/*
 * Loads a fixed table of sound resources into MMAPI players and plays one of them at a time, with
 * looping, volume and retry handled around the player's asynchronous events. loadNext must be
 * called until it returns true to fill the player table, one resource per call. playSound and
 * playBackground map a requested id through soundIds and start the matching player; playSound only
 * acts on the sound thread, so calls from other threads are parked in the pending fields for run
 * to replay. playerUpdate receives player events and restarts looped sounds, update is meant to be
 * called once per frame to age delayMs and retry a queued sound, and every method shares the
 * static state under synchronized.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable, PlayerListener {
	// Threading
	private static volatile Thread soundThread = null;
	/**
	 * Set by startThread and cleared by stopThread; stopRequested is what actually ends the run
	 * loop.
	 */
	private static volatile boolean started = false;
	private static volatile boolean stopRequested = false;
	private static volatile boolean active = true;
	// Pending playSound parameters (for threaded playback from mmapi callbacks)
	private static volatile int pendingSound;
	/**
	 * Volume and loop count parked with pendingSound until run replays them on the sound thread.
	 */
	private static volatile int pendingVolume;
	private static volatile int pendingLoop;
	private static volatile boolean pendingPlay = false;
	/**
	 * One resource per player slot; a null entry leaves that slot empty, so any id mapped to it is
	 * ignored by both play methods.
	 */
	private static final String[] soundFiles = {
		"/Alien_Hominid_Menu_4CH.mid",
	    null,
	    "/PDA_Die.mid",
	    null,
	    null,
	    "/Hit_Obstacle.mid",
	    "/Explode.mid",
	    "/Drop_Kid.mid",
	    "/Stack_Bad.mid",
	    "/Hit_Chicken.mid",
	    null,
	    "/MM_Theme.mid"
	};

	// Maps a requested sound to the index of the player that plays it
	private static final byte[] soundIds = {
		0,
		9,
		2,
		9,
		9,
		5,
		6,
		7,
		8,
		9,
		11,
		11,
	};
	// Sound System
	private static volatile boolean muted = false;
	/**
	 * Player slot currently owned, or -1 when nothing is selected; always changed together with
	 * currentPlayer.
	 */
	private static volatile int currentSound = -1;
	/**
	 * Next slot loadNext will fill; reaching 12 means loading is finished.
	 */
	private static volatile int loadIndex = 0;
	/**
	 * Slot to start on a later update after a stopped player has had time to stop, or -1 when
	 * nothing waits.
	 */
	private static volatile int queuedSound = -1;
	private static int queuedVolume;
	private static int queuedLoop;
	private static volatile boolean pendingStop;
	
	private static Player[] players = null;
	private static volatile Player currentPlayer = null;
	private static byte[] copyBuffer = null;  // Will be set in loadNext
	private static ByteArrayOutputStream loadBuffer = null;
	/**
	 * Milliseconds during which playSound refuses new sounds; update lowers it by 67 per call.
	 */
	private static int delayMs = 0;
	/**
	 * Extra plays left per slot: 0 means none, -1 means repeat until stopped, since playerUpdate
	 * never decrements -1.
	 */
	private static int[] loopsLeft = null;
	private static boolean[] playing = null;
	private static volatile Exception lastError = null;
	
	public final void run() {		
		// Replays at most one parked request every 67 ms until stopThread sets stopRequested.
		while (!stopRequested) { // Run while we have an active thread
			if (pendingPlay) { // Handle pending playSound from mmapi callback thread
				playSound((byte) pendingSound, pendingVolume, pendingLoop);
			}
			
			try {
				Thread.sleep(67); // Sleep for 1000/15 ms (15 FPS equivalent)
			} catch (Exception e) {
				// Ignore interruption
			}
		}
	}
	
	public final synchronized void startThread() {
		stopRequested = false;
		soundThread = new Thread(this);
		soundThread.start();
		started = true;
	}
	
	public final synchronized void stopThread() {
		// Clearing pendingPlay drops any parked request so it is not replayed by a later thread.
		pendingPlay = false;
		stopRequested = true;
		started = false;
		soundThread = null;
	}
	
	public final synchronized void update() {		
		if (delayMs > 0) {
			delayMs -= 67;
		}
		
		// Reset the flags of a player that has fallen back to an unprefetched state.
		if (currentPlayer != null && currentSound != -1 && playing[currentSound] && (currentPlayer.getState() == Player.REALIZED || currentPlayer.getState() == Player.UNREALIZED)) {
			playing[currentSound] = false;
			loopsLeft[currentSound] = 0;
		}
		
		if (queuedSound != -1) {
			// Retries a sound that playSound deferred because the previous player still had to
			// stop.
			playSound((byte)queuedSound, queuedVolume, queuedLoop);
		}
	}

	public final synchronized void mute() {
		muted = true;
		// Stops the current sound; pendingStop is then cleared because no queued start should
		// follow.
		stopCurrent();
		pendingStop = false;
	}

	public final synchronized void unmute() {
		muted = false;
	}

	public final synchronized boolean loadNext() {
		if (loadIndex == 12) {
			return true;
		}
		
		// Each call reads one whole resource into memory, so collecting first gives it room.
		System.gc();
		
		if (players == null) {
			players = new Player[12];
		}
		
		if (loopsLeft == null) {
			loopsLeft = new int[12];
		}
		
		if (playing == null) {
			playing = new boolean[12];
		}
		
		if (loadBuffer == null) {
			loadBuffer = new ByteArrayOutputStream();
		}
		
		if (copyBuffer == null) {
			copyBuffer = new byte[64];
		}
		
		if (soundFiles[loadIndex] != null) {
			DataInputStream din = null;
			
			loopsLeft[loadIndex] = 0;
			playing[loadIndex] = false;
			
			try {
				din = new DataInputStream(getClass().getResourceAsStream(soundFiles[loadIndex]));
				
				loadBuffer.reset();
				
				int mediaBytes = 0;
				
				// Copies in 64-byte chunks; only the count returned by read is written, so a short
				// last chunk adds no stale bytes.
				while ((mediaBytes = din.read(copyBuffer, 0, 64)) != -1) {
					loadBuffer.write(copyBuffer, 0, mediaBytes);  // Only write the bytes that were actually read
				}
				
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(loadBuffer.toByteArray());
				
				try {
					// The content type is chosen from the file extension; anything other than .wav
					// or .amr is treated as MIDI.
					if (soundFiles[loadIndex].indexOf(".wav") != -1) {
						try {
							players[loadIndex] = Manager.createPlayer(bytesIn, "audio/x-wav");
						} catch (Exception e) {
							players[loadIndex] = Manager.createPlayer(bytesIn, "audio/wav");
						}
					} else if (soundFiles[loadIndex].indexOf(".amr") != -1) {
						players[loadIndex] = Manager.createPlayer(bytesIn, "audio/amr");
					} else {  // any other extension, e.g. .mid
						players[loadIndex] = Manager.createPlayer(bytesIn, "audio/sp-midi");
					}
					// Every created player reports its events to playerUpdate, which drives
					// looping.
					players[loadIndex].addPlayerListener(this);
				} catch (Exception e) {}
			} catch (Exception e) {} finally {
				if (din != null) {
					try {
						din.close();
					} catch (Exception e) {}
				}
			}
		} else {
			players[loadIndex] = null;
		}

		loadIndex++;
		
		if (loadIndex == 12) {
			// The staging buffer is only needed while loading, so it is released once all 12 slots
			// are done.
			loadBuffer = null;
			System.gc();
			return true;
		}
		
		return false;
	}

	public final synchronized void playBackground(final byte soundId) {
		if (!Device.soundOn) {
			return;
		}

		// Background tracks can be restarted if not playing.

		final byte i = soundIds[soundId];

		// Returning when currentSound already equals i keeps a running background track from
		// restarting.
		if (i == -1 || muted || players == null || players[i] == null || currentSound == i) {
			return;
		}
		
		stopCurrent();

		delayMs = 0;
		currentPlayer = players[i];
		
		if (currentPlayer.getState() == Player.UNREALIZED) {
			try {
				currentPlayer.realize();
			} catch (final Exception e) {}
		}		
		
		if (currentPlayer.getState() == Player.REALIZED) {
			try {
				currentPlayer.prefetch();
			} catch (final Exception e) {}
		}		
		
		try {
			VolumeControl volumeControl = (VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl");
			
			if (volumeControl != null) {
				volumeControl.setLevel(100);
			}
		} catch (final Exception e) {}

		try {
			currentPlayer.setMediaTime(0);
		} catch (final Exception e) {}
		
		loopsLeft[i] = 0;
		
		try {
			// Looping is not done by the player; playerUpdate restarts it while loopsLeft is
			// nonzero, and here it is set to 0.
			currentPlayer.setLoopCount(1);
		} catch (final Exception e) {}

		currentSound = i;
	}

	public final synchronized void playSound(final byte soundId, final int volume, final int loops) {
		final byte i = soundIds[soundId];

		if (i == -1) {
			return;
		}
		
		if (muted) {
			if (pendingPlay) {
				pendingPlay = false;
			}

			queuedSound = -1;
			return;
		}
		
		// Redirect to sound thread if called from different context (mmapi callback thread)
		if (Thread.currentThread() != soundThread) { // Check if current thread is the sound thread
			if (!pendingPlay) { // Store parameters and trigger processing in sound thread
				pendingSound = i;
				pendingVolume = volume;
				pendingLoop = loops;
				pendingPlay = true;
			}
			return;
		}
		pendingPlay = false;

		if (!Device.soundOn) {
			queuedSound = -1;
			return;
		}

		// Sounds requested during the delay are discarded, not queued.
		if (delayMs > 0) {
			queuedSound = -1;
			return;
		}

		if (players == null || players[i] == null) {
			queuedSound = -1;
			return;
		}
		
		queuedVolume = volume;
		queuedLoop = loops;
		
		// Don't restart sounds if launching sounds two times in the same frame.

		if (currentSound == i) {
			// Asking again for the sound that is current restarts the same player without seeking
			// back to the start.
			currentSound = -1;
		} else {
			// Keep them around until the stop() callback is issued.
			
			if (stopCurrent()) {
				if (queuedSound != -1) {
					queuedSound = -1;
					return;
				}

				pendingStop = false;
				queuedSound = i;
				return;
			}

			pendingStop = false;
			queuedSound = -1;

			currentPlayer = players[i];
			
			if (currentPlayer.getState() == Player.UNREALIZED) {
				try {
					currentPlayer.realize();
				} catch (final Exception e) {}
			}		

			if (currentPlayer.getState() == Player.REALIZED) {
				try {
					currentPlayer.prefetch();
				} catch (final Exception e) {}
			}		

			try {
				VolumeControl volumeControl = (VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl");
				
				if (volumeControl != null) {
					// Volume runs 0 to 128 and is scaled to 0 to 100, e.g. 64 gives 6400 >> 7 = 50
					// and 128 gives 100.
					volumeControl.setLevel((volume * 100) >> 7);
				}
			} catch (final Exception e) {}

			try {
				currentPlayer.setMediaTime(0);
			} catch (final Exception e) {}
			
			// With loops = 3 the sound plays once plus two restarts; loops = 0 gives -1, which
			// repeats until stopped.
			loopsLeft[i] = loops - 1;

			try {
				currentPlayer.setLoopCount(1);
			} catch (final Exception e) {}
		}
		
		try {
			currentSound = i;
			currentPlayer.start();
		} catch (final Exception e) {
			currentPlayer = null;
			currentSound = -1;
		}
	}

	public final synchronized void playerUpdate(final Player p, final String event, final Object obj) {
		if (currentSound == -1) {
			return;
		}
		
		// Events from players that are no longer current are ignored, so a late STOPPED cannot
		// clear the new sound's flags.
		if (p != currentPlayer || currentPlayer == null) {
			return;
		}
		
		if (loopsLeft[currentSound] != 0) {
			// At end of media a looped sound is restarted and one loop is counted, unless sound
			// was turned off meanwhile.
			if (event == PlayerListener.END_OF_MEDIA && !muted) {
				// Only loop looped sounds and background tracks.
				
				if (!Device.soundOn) {
					playing[currentSound] = false;
					loopsLeft[currentSound] = 0;
				} else {
					if (loopsLeft[currentSound] != -1) {
						loopsLeft[currentSound]--;
					}
				
					try {
						p.start();
					} catch (final Exception e) {
						loopsLeft[currentSound] = 0;
						playing[currentSound] = false;
					}
				}
				
			} else if (event == PlayerListener.STARTED) {
				playing[currentSound] = true;
			} else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
				playing[currentSound] = false;
				loopsLeft[currentSound] = 0;
			}
		} else {
			if (event == PlayerListener.STARTED) {
				playing[currentSound] = true;
			} else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
				playing[currentSound] = false;
			}
		}
	}

	public final synchronized boolean stopCurrent() {
		boolean waitForStopped = false;
		
		if (currentPlayer != null && currentSound != -1) {
			loopsLeft[currentSound] = 0;
			
			if (currentPlayer.getState() != Player.CLOSED) {
				try {
					// Only a started player is stopped
					if (currentPlayer.getState() == Player.STARTED) {
						// True tells playSound that a STOPPED event is still due, so it defers the
						// next start.
						waitForStopped = true;
						currentPlayer.stop();
					}
				} catch (final Exception e) {}
			}
			
			playing[currentSound] = false;
		}
		
		currentPlayer = null;
		currentSound = -1;
		
		return waitForStopped;
	}

	public final synchronized boolean isPlaying() {
		if (currentPlayer == null || currentSound == -1) {
			return false;
		}

		if (currentPlayer.getState() == Player.STARTED) {
			return true;
		}
		
		// A looped sound sits in PREFETCHED between end of media and its restart, so it still
		// counts as playing.
		if (loopsLeft[currentSound] != 0) {
			if (currentPlayer.getState() == Player.PREFETCHED) {
				return true;
			}
		}
		
		return playing[currentSound];
	}
}
