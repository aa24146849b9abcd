/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age; EXPAND builds a full playlist from four resource string arrays plus
 * the current playlist's metadata and may then save it; SAVE writes the current playlist to a
 * private file. Results go out as broadcasts, and the current playlist lives in a static field
 * shared by every instance. Each step records its PlaylistStatus in shared preferences, so the
 * static getStatus helpers can read it from any context. CANCEL is handled in onStartCommand on
 * the main thread, so it can reach work already running.
 */
package com.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev459376.app636508.Playlist.PlaylistExpander;
import com.mivorio.dev459376.app636508.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23871_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so a playlist loaded or expanded by one service instance is still there for the next
	 * intent or instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so later LOAD and EXPAND intents handled by this instance
	 * also end as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast23871_PlaylistManager()
	{
		super("Podcast23871_PlaylistManager");
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Podcast23871_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reports the last recorded step even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus;
		return (playlistStatus = Podcast23871_PlaylistManager.getStatus(contextWrapper)) == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus;
		return (playlistStatus = Podcast23871_PlaylistManager.getStatus(contextWrapper)) == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		boolean unusable = false;
		Playlist playlist = null;
		this.playlistFile = new PlaylistFile();
		if (this.playlistFile != null)
		{
			try
			{
				final long currentTimeMillis;
				long age;

				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				currentTimeMillis = System.currentTimeMillis();
				this.playlistFile.load(this, fileName);
				// A cancelled or failed load yields no playlist and leaves the status unchanged
				if (this.playlistFile.isCancelled() || this.playlistFile.state == PlaylistFile.FileState.FAILED) {
					unusable = true;
				}
				if (!unusable) {
					age = currentTimeMillis - this.playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. With the default of one
					// day (86400000 ms), a file stamped two hours ago has age 7200000 and is
					// FRESH. A timestamp in the future gives a negative age and counts as STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						playlist = new Playlist(this.playlistFile);
						this.setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException ex)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		// A null playlist or a null or empty name skips writing and ends as ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new PlaylistFile(playlist);
			final PlaylistFile file = this.playlistFile;
			try
			{
				if (file != null)
				{
					// The file's state moves to RUNNING, then to COMPLETED or FAILED; onDestroy
					// and CANCEL read it to decide whether to mark it cancelled.
					file.state = PlaylistFile.FileState.RUNNING;
					DataOutputStream dataOutputStream = null;
					try
					{
						// MODE_PRIVATE overwrites any existing file.
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
						file.write(dataOutputStream);
						file.state = PlaylistFile.FileState.COMPLETED;
					}
					catch (IOException e)
					{
						file.state = PlaylistFile.FileState.FAILED;
						throw e;
					}
					finally {
						// The stream is flushed and then closed even if the flush fails; an
						// IOException here reaches the outer catch, so a failed close also ends as
						// ERROR_SAVING.
						try {
							if (dataOutputStream != null) {
								try {
									dataOutputStream.flush();
								} finally {
									dataOutputStream.close();
								}
							}
						}
						catch (IOException e) {
							throw e;
						}
					}
					// Reached only after the write and the close both succeeded.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(intent);
					return;
				}
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
				return ;
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Podcast23871_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		PlaylistStatus playlistStatus;
		// Same preferences file and STATUS key that setStatus writes; a missing key yields
		// UNKNOWN.
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			playlistStatus = unknown;
			if (sharedPreferences.contains("STATUS"))
			{
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
			}
		}
		else
		{
			playlistStatus = unknown;
		}
		return playlistStatus;
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status, so callers set the failure status before calling this.
		intent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
		{
			intent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists up to one day old are accepted.
				final long maxAge = intent.getLongExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName))
				{
					final Playlist playlist = this.loadPlaylist(fileName, maxAge);
					// Checked after the load returns, since CANCEL can arrive while it runs;
					// cancellation outranks any playlist that was read.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast23871_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the file ended in the FAILED state without an exception.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a current playlist from an earlier LOAD, EXPAND or
				// setCurrentPlaylist; without one it ends as ERROR_EXPANDING with no playlist id.
				final Playlist currentPlaylist = Podcast23871_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					// All four resource ids default to 0, so callers must supply each one;
					// getStringArray is called on every id.
					final int filesResId = intent.getIntExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null name passes this check, so saving can still be requested;
					// savePlaylist then rejects the null name with ERROR_SAVING after the
					// expansion has succeeded.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							final Resources resources = this.getResources();
							if (resources != null)
							{
								this.playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.playlistExpander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(trackTypesResId);
									// The expander receives the current playlist's id, title,
									// description, image URL, author and link.
									this.playlistExpander.description = currentPlaylist.description;
									this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
									this.playlistExpander.author = currentPlaylist.author;
									this.playlistExpander.link = currentPlaylist.link;
									expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Checked after expand, since CANCEL may cancel the expander while it runs.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						// The static playlist is replaced before the save, so SAVE intents queued
						// later write the expanded one; the status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast23871_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.SAVE".equals(action))
			{
				// A null current playlist ends as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Podcast23871_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME"));
			}
			else
			{
				"com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A file that is mid-save is left alone; a pending or running load is marked CANCELLED,
		// and a pending or running expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == PlaylistFile.FileState.PENDING || this.playlistFile.state == PlaylistFile.FileState.RUNNING))
		{
			this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.state == PlaylistExpander.ExpandState.PENDING || this.playlistExpander.state == PlaylistExpander.ExpandState.RUNNING))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread before the intent is queued, so flags set here are seen by
		// work already running on the worker thread. The CANCEL intent is still passed to super
		// and so gets queued, and onHandleIntent then takes no action on it.
		if (intent != null && "com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.playlistFile != null)
			{
				this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
