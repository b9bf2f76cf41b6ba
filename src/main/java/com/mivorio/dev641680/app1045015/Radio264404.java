/*
 * Runs a screen that lists a radio playlist in a RecyclerView, with play, pause and stop controls
 * for a bound AudioService. The playlist comes from one of two places. Radio264404_PlaylistManager
 * loads or expands it and hands the result back through its static getLoadedPlaylist slot, or it
 * is built from resource arrays. onStart binds the service and registers local receivers for
 * audio, ringtone and playlist broadcasts, and onStop undoes all of it. Per-track context menu
 * actions go several ways: a permission chain (write-settings, then storage) ends in
 * SetRingtoneService, info requests run through two managed dialogs, and cache actions go to
 * AudioCacheService. State shared across callbacks lives in fields such as playlist, audioService,
 * pendingItem/pendingTask and permissionRequestCode/pendingTrackIndex.
 */
package com.mivorio.dev641680.app1045015;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev641680.app1045015.AudioService.PlaybackState;
import com.mivorio.dev641680.app1045015.CacheItem.CacheState;
import com.mivorio.dev641680.app1045015.Playlist.AdvanceReason;
import com.mivorio.dev641680.app1045015.Playlist.ExpandMode;
import com.mivorio.dev641680.app1045015.Playlist.OrderMode;
import com.mivorio.dev641680.app1045015.Playlist.PlaylistBuilder;
import com.mivorio.dev641680.app1045015.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport and mode buttons, and the PlaylistAdapter
 * callbacks for row taps and per-row context menus; the adapter is built in refreshList with this
 * activity passed as both listeners.
 */
public class Radio264404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener { 
	
	/**
	 * Background pass over every playlist item that reconciles its cache record with the file on
	 * disk and, when a service is present, with the service's playback state; doInBackground
	 * returns whether any record changed and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
	    /**
	     * Read without a null check in doInBackground and onPostExecute, so it must be assigned
	     * before execute is called.
	     */
	    Radio264404 owner;
	    
	    @Override
	    protected final Object doInBackground(final Object[] params)
	    {
	        boolean changed = false;
	        // Both a playlist and a bound cache service are required; without either the pass
	        // changes nothing and returns false.
	        if(this.owner.playlist != null && this.owner.audioCacheService != null)
	        {
	            // Preferences are read once per pass, so a toggle during the pass takes effect
	            // only on the next run.
	            boolean keepCached = CachePrefs.isCacheEnabled();
	            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
	            if(this.owner.audioService != null)
	            {
	                // * Check all items against current cache state
	                boolean playlistAudioSame = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
	                // When the service is playing some other playlist, the empty item is used so
	                // that no row here counts as the current track.
	                AudioItem currentItem = playlistAudioSame ? this.owner.audioService.getCurrentItem() : AudioItem.empty(); 
	                int cnt = this.owner.playlist.size();
	                // isCancelled is checked on every iteration so a cancel from onStop ends the
	                // loop early; changes already made stay in place.
	                for(int i=0; i < cnt && !isCancelled(); i++)
	                {
	                    AudioItem item = this.owner.playlist.getItem(i);
	                    if(item != null)
	                    {
	                        String uri = item.uri;
	                        
	                        boolean isCurrentAudioItem = item.isSameTrack(currentItem);
	                        if(this.owner.audioCacheService.hasCacheItem(uri))
	                        {
	                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
	                            if(cacheItem.saved)
	                            {
	                                // A file counts as cached only when caching is enabled, the
	                                // record has a non-empty path and the resolved file exists;
	                                // with caching disabled every saved item fails this test and
	                                // loses its saved flag.
	                                boolean isCached = keepCached && this.owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(this.owner.audioCacheService.getCachedPath(cacheItem.path)).exists();
	                                if(!isCached)
	                                {
	                                    this.owner.audioCacheService.setItemSaved(uri, false);
	                                    changed = true;
	                                }
	                            }
	                            else 
	                            {
	                                // An unsaved item left in DOWNLOADED is settled either way:
	                                // marked saved if its file is present, otherwise reset to
	                                // NONE, and both outcomes count as a change.
	                                if(cacheItem.state == CacheState.DOWNLOADED)
	                                {
	                                    boolean isCached = keepCached && this.owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(this.owner.audioCacheService.getCachedPath(cacheItem.path)).exists();
	                                    if(isCached)
	                                        this.owner.audioCacheService.setItemSaved(uri, true);
	                                    else
	                                        this.owner.audioCacheService.setItemState(uri, CacheState.NONE);
	                                    changed = true;
	                                }
	                            }
	                            CacheState state = cacheItem.state;
	                            // With auto-download on, queued items are handed to queueDownload,
	                            // but only downloadable, non-live entries; the state tested is the
	                            // one read from this record before any update made above.
	                            if(autoDownload && state == CacheState.QUEUED)
	                            {
	                                if(item.isDownloadable() && !item.type.isLiveStream())
	                                    this.owner.audioCacheService.queueDownload(item.uri);
	                            }
	                            else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistAudioSame || !isCurrentAudioItem))
	                            {
	                                this.owner.audioCacheService.setItemState(uri, CacheState.STOPPED);
	                                changed = true;
	                            }
	                        }
	                        // Sits outside the hasCacheItem check, so the current track gets a
	                        // state even without an earlier cache record; STREAMING or PLAYING
	                        // follows isStreaming, PAUSED follows isPaused, and a stopped track is
	                        // left unchanged.
	                        if(playlistAudioSame && isCurrentAudioItem)
	                        {
	                            if(this.owner.audioService.isPlaying())
	                            {
	                                this.owner.audioCacheService.setItemState(uri, this.owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
	                                changed = true;
	                            }
	                            else if(this.owner.audioService.isPaused())
	                            {
	                                this.owner.audioCacheService.setItemState(uri, CacheState.PAUSED);
	                                changed = true;
	                            }
	                        }
	                    }
	                }
	            }
	            else
	            {
	                // * Check all items against current cache state
	                int cnt = this.owner.playlist.size();
	                for(int i=0; i< cnt && !isCancelled(); i++)
	                {
	                    AudioItem item = this.owner.playlist.getItem(i);
	                    if(item != null)
	                    {
	                        String uri = item.uri;
	                        if(this.owner.audioCacheService.hasCacheItem(uri))
	                        {
	                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
	                            
	                            if(cacheItem.saved)
	                            {
	                                boolean isCached = keepCached && this.owner.audioCacheService != null
	                                        && cacheItem.path != null
	                                        && cacheItem.path.length() > 0
	                                        && new File(this.owner.audioCacheService
	                                                .getCachedPath(cacheItem.path))
	                                        .exists();
	                                if(!isCached)
	                                {
	                                    this.owner.audioCacheService.setItemSaved(uri, false);
	                                    changed = true;
	                                }
	                            }
	                            else if(cacheItem.state == CacheState.DOWNLOADED)
	                            {
	                                boolean isCached = keepCached && this.owner.audioCacheService != null
	                                        && cacheItem.path != null
	                                        && cacheItem.path.length() > 0
	                                        && new File(this.owner.audioCacheService
	                                                .getCachedPath(cacheItem.path))
	                                        .exists();
	                                if(isCached)
	                                    this.owner.audioCacheService.setItemSaved(uri, true);
	                                else
	                                    this.owner.audioCacheService.setItemState(uri, CacheState.NONE);
	                                changed = true;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        else if(this.owner.playlist != null)
	        {
	            if(this.owner.audioCacheService == null)
	            {
	                
	            }
	        }
	        // Autoboxed to Boolean; onPostExecute casts it back.
	        return changed;
	    }

	    @Override
	    protected final void onPostExecute(final Object result)
	    {
	        Boolean changed = (Boolean)result;
	        
	        // A cancelled task leaves the adapter untouched even if records were changed.
	        if(!isCancelled())
	        {
	            // The pass does not track which rows changed, so the whole list is redrawn.
	            if(changed && this.owner.recyclerView != null)
	            {
	                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
	                if(adapter != null)
	                    adapter.notifyDataSetChanged();
	            }
	        }
	    }
	    @Override
	    protected final void onCancelled()
	    {
	    }
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker shared by every instance, using the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean firstRun = true;
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed category string reported with analytics events from this screen.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264404_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Receives results from SetRingtoneService, which startSetRingtone launches; it is registered
	 * in onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
	    
	}
	
	/**
	 * Handles replies from Radio264404_PlaylistManager; the playlist itself is not in the intent
	 * but is read from the manager's static getLoadedPlaylist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured against the old playlist before it is replaced: true when the service
                // has no list or is playing one that matches the list on screen, which decides
                // whether the service adopts the new list below.
                final boolean playlistAudioSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists get the stored repeat mode and the order from getPlayOrder,
                // whatever the file held.
                final RepeatMode repeatMode = getStoredRepeatMode();
                final OrderMode orderMode = getPlayOrder();
                // Null when the manager has nothing to hand over, in which case the broadcast
                // leaves the screen as it is.
                Playlist loaded = Radio264404_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    // Runs before refreshList so that the adapter shows the current index and
                    // state carried over from the service.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // Writes the merged list, with stored repeat and order applied, back to
                    // Radio264404_playlist.json.
                    savePlaylist();

                    if(playlistAudioSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the title and time are refreshed; if the service is paused
                    // on this list the blink timer is stopped so the time text stays put.
                    updateNowPlayingUi();
                    if(audioService != null && isPlaylistActive())
                    {
                        if(audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if(blinkTask != null)
                                blinkTask.stop();
                        }
                    }
                }
            }
            else if("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
              // When no saved copy could be loaded, the list is rebuilt by expanding the resource
              // arrays, which ends in a PLAYLIST_EXPANDED broadcast.
              expandPlaylist();  
            }
            else if("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, but with no save here, because
                // expandPlaylist asks the manager to save after expanding; the spinner stops even
                // when no playlist came back.
                final boolean playlistAudioSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final RepeatMode repeatMode = getStoredRepeatMode();
                final OrderMode orderMode = getPlayOrder();
                Playlist loaded = Radio264404_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    if(playlistAudioSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf needs an exact
                // name, and only ERROR_EXPANDING has an effect, stopping the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch(errorStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
	    
	}
	
	/**
	 * Mirrors AudioService broadcasts on screen; registered in onStart for STATE_CHANGED,
	 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // playback of another list never moves these controls.
            if(!isPlaylistActive())
                return;
            if("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact PlaybackState constant name for valueOf.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // Preparing shows the service's title, switches to the pause button, starts
                    // blinking the time and resets the seek bar and time to the start.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if(blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again before the reset.
                        if(seekBar == null)
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if(blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text,
                        // so that placeholder survives.
                        if (Radio264404.this.statusText != null && !Radio264404.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        updateNowPlayingUi();
                        updateControlButtons(true);
                        if(blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused stops the blink timer and brings back the play button.
                    case Paused:
                        updateControlButtons(false);
                        if(blinkTask != null)
                            blinkTask.stop();
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate and used here without a check; every state
                // change redraws the rows so their per-track state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position goes to the seek bar as is and to TimeFormatter for the text;
                    // without a seek bar only the text moves.
                    int seekPos = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped with a real title shown, any new
                // text is replaced by "", so a title "Song" followed by a broadcast "X" leaves the
                // title blank.
                if(nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && Radio264404.this.statusText != null && !Radio264404.this.statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action))
            {
                // Error messages take the title slot; a null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if(msg != null)
                    setTrackTitle(msg);
            }
        }
	    
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry becomes an always-visible action with an icon when showShareAction is
        // set, otherwise it is removed. The refresh entry exists only when refreshNeeded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded)
        {
            // The refresh item is kept so the spinner helpers can expand and collapse its action
            // view; a spinner requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dlg = null;
        switch(id)
        {
        case DLG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Held in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,int which) {
                    // Clearing the flag on OK or cancel keeps a dismissed dialog from being
                    // restored after recreation.
                    Radio264404.this.showingTrackInfo = false;
                }});
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    Radio264404.this.showingTrackInfo = false;
                }});
            dlg = builder.create();
            break;
        case DLG_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup and clears its item;
                    // removeDialog makes the next showDialog rebuild the dialog, and so restart
                    // its preparation.
                    if(Radio264404.this.pendingTask != null)
                    {
                        Radio264404.this.pendingTask.cancel(true);
                        Radio264404.this.pendingTask = null;
                        Radio264404.this.pendingItem = null;
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }});
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DLG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; each optional section has a heading,
                // a separator line and a text, all shown when its string is non-empty and hidden
                // (GONE) otherwise.
                if(Radio264404.this.showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null)
                        title.setText(Radio264404.this.infoTitle!= null && Radio264404.this.infoTitle.length() > 0
                            ? Radio264404.this.infoTitle
                            : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(Radio264404.this.infoArtist != null && Radio264404.this.infoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artist != null)
                        {
                            artist.setText(Radio264404.this.infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artist != null)
                            artist.setVisibility(View.GONE);
                        
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(Radio264404.this.infoAlbum != null && Radio264404.this.infoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(album != null)
                        {
                            album.setText(Radio264404.this.infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(album != null)
                            album.setVisibility(View.GONE);
                        
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(Radio264404.this.infoYear != null && Radio264404.this.infoYear.length() > 0)
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(year != null)
                        {
                            year.setText(Radio264404.this.infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(year != null)
                            year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(Radio264404.this.infoShoutcast != null && Radio264404.this.infoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcast != null)
                        {
                            shoutcast.setText(Radio264404.this.infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(Radio264404.this.infoDescription != null && Radio264404.this.infoDescription.length() > 0)
                    {
                        if(descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if(descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if(description != null)
                        {
                            description.setText(Radio264404.this.infoDescription);
                            description.setVisibility(View.VISIBLE);
                            // restore the saved scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting defers scrollTo until after layout; scrolling earlier
                                // would have no content height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,Radio264404.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if(descLine != null)
                            descLine.setVisibility(View.GONE);
                        if(description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:
                // Preparing the progress dialog is what starts the lookup: live streams go to
                // ShoutcastInfoTask, assets to AssetInfoTask and anything else to RemoteInfoTask,
                // and every path ends by posting DLG_TRACK_INFO.
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.type.isLiveStream()) {
                        // The stream uri is compared with lastBadHtml; if a previous lookup of
                        // this same uri failed with a non-status page or bad figures, no request
                        // is made and empty stats are shown at once.
                        if (!this.isNewHtml(item.uri)) {
                            this.showTrackInfo(item, StreamStats.empty());
                            return;
                        }
                        this.pendingItem = item;
                        final ShoutcastInfoTask.ResultCallback receiver = new ShoutcastInfoTask.ResultCallback() {

                            public void saveHtml(final String html) {
                                Radio264404.this.lastBadHtml = html;
                            }

                            @Override
                            public void onResult(final StreamStats stats) {
                                Radio264404.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(final String uri, final int code) {
                                // Only these two error codes record the uri through saveHtml, so
                                // other failures, such as network errors, are retried on the next
                                // request.
                                if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_BAD_FIGURES) {
                                    saveHtml(uri);
                                }
                                Radio264404.this.showTrackInfo(item, StreamStats.empty());
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                        // Kept so the progress dialog's cancel listener and onDestroy can cancel
                        // it.
                        this.pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        this.pendingItem = item;
                        final InfoCallback receiver2 = new InfoCallback() {

                            @Override
                            public void onTrackInfo(final AudioFileMetaData info) {
                                // A null result is shown as a dialog with empty album, artist and
                                // year rather than as an error message.
                                if (info == null) {
                                    showError(null);
                                } else {
                                    showTrackInfo(info.album, info.artist, info.year);
                                }
                            }

                            public void showTrackInfo(final String album, final String artist, final String year) {
                                // Cleared before posting, so a cancel that arrives after the
                                // result finds no task and does nothing.
                                Radio264404.this.pendingTask = null;
                                Radio264404.this.pendingItem = null;
                                // Dialog changes are posted through the main-thread handler
                                // because the task callback may not run on that thread.
                                if (Radio264404.this.handler != null) {
                                    Radio264404.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio264404.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                            infoTitle = item.title;
                                            infoAlbum = album;
                                            infoArtist = artist;
                                            infoYear = year;
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DLG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void showError(final String error) {
                                showTrackInfo("", "", "");
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask task2 = new AssetInfoTask(receiver2);
                            this.pendingTask = task2;
                            try {
                                final String filename = item.uri;
                                final String folder = this.playlist.folder;
                                // Assets are addressed inside the playlist folder: folder "f" with
                                // uri "a.mp3" opens "f/a.mp3", while a null or empty folder opens
                                // "a.mp3" directly.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                task2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened the dialog still appears, with
                                // title and description and the other fields empty.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio264404.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                            infoTitle = item.title;
                                            infoAlbum = "";
                                            infoArtist = "";
                                            infoYear = "";
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DLG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final RemoteInfoTask task3 = new RemoteInfoTask(receiver2);
                            this.pendingTask = task3;
                            task3.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // With no item to look up, as after recreation without one, the progress
                    // dialog is removed in a later pass rather than during its own preparation.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio264404.this.removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Request codes shared by requestPermissions and startActivityForResult; NOT_CHECKED marks
     * that no request is pending, and the settings code is kept apart from the three ringtone
     * types.
     */
    private static final int NOT_CHECKED = -1;
    private static final int PERMISSION_CHECK_RINGTONE = 1;
    private static final int PERMISSION_CHECK_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_CHECK_ALARM_SOUND = 3;
    private static final int PERMISSION_CHECK_CHANGE_SETTINGS = 50;

    /**
     * This pair carries one ringtone request across the confirmation dialog, the settings screen
     * and the permission callback. Every end path resets both to NOT_CHECKED, and neither is part
     * of the saved instance state.
     */
    private int permissionRequestCode = NOT_CHECKED;
    private int pendingTrackIndex = NOT_CHECKED;

    /**
     * First step when system settings cannot be written: OK opens the system write-settings screen
     * for this package, and its result in onActivityResult continues to the storage step. Cancel,
     * back or any other button drops the pending request.
     */
    private void requestWriteSettingsThenSet(final int permissionRequestCode, final int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog,final int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Scopes the settings screen to this app's package, so the user sees only its
                    // switch.
                    intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                    // The result comes back to onActivityResult under
                    // PERMISSION_CHECK_CHANGE_SETTINGS.
                    startActivityForResult(intent, PERMISSION_CHECK_CHANGE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Radio264404.this.permissionRequestCode = NOT_CHECKED;
                    Radio264404.this.pendingTrackIndex = NOT_CHECKED;
                    break;
                default:
                    Radio264404.this.permissionRequestCode = NOT_CHECKED;
                    Radio264404.this.pendingTrackIndex = NOT_CHECKED;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                Radio264404.this.permissionRequestCode = NOT_CHECKED;
                Radio264404.this.pendingTrackIndex = NOT_CHECKED;
            }
        });
    }

    /**
     * Second step: with storage write permission granted, the ringtone job starts at once;
     * otherwise a rationale dialog is shown first or the permission is requested directly, and the
     * answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStorageThenSet(final int permissionRequestCode, final int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // need to explain why we need to do this
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field, which holds the code passed to this method
                            // unless the dialog was cancelled in between.
                            ActivityCompat.requestPermissions(Radio264404.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Radio264404.this.permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio264404.this.permissionRequestCode = NOT_CHECKED;
                            Radio264404.this.pendingTrackIndex = NOT_CHECKED;
                            break;
                        default:
                            Radio264404.this.permissionRequestCode = NOT_CHECKED;
                            Radio264404.this.pendingTrackIndex = NOT_CHECKED;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Radio264404.this.permissionRequestCode = NOT_CHECKED;
                        Radio264404.this.pendingTrackIndex = NOT_CHECKED;
                    }
                });
            } 
            else 
            {
                // Can go ahead and ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
            }
        }
        else
        {
            // Maps the request code to its RingtoneManager type, then clears the pending pair
            // because the request is finished.
            switch(permissionRequestCode)
            {
            case PERMISSION_CHECK_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_CHECK_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_CHECK_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            this.permissionRequestCode = NOT_CHECKED;
            this.pendingTrackIndex = NOT_CHECKED;
        }
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	    switch(requestCode)
	    {
        case PERMISSION_CHECK_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(this.pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_CHECK_NOTIFICATION_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(this.pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_CHECK_ALARM_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(this.pendingTrackIndex,RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
	    }
	    this.permissionRequestCode = NOT_CHECKED;
	    this.pendingTrackIndex = NOT_CHECKED;
	}
	
    @Override
    public void onActivityResult(final int requestCode,final int resultCode, final Intent data) 
    {
        // The settings screen does not report a useful result code, so canWriteSettings is checked
        // again. The chain continues only if both pending values survived, which a recreated
        // activity will not have.
        if(requestCode == PERMISSION_CHECK_CHANGE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(this.permissionRequestCode != NOT_CHECKED && this.pendingTrackIndex != NOT_CHECKED)
                    requestStorageThenSet(this.permissionRequestCode, this.pendingTrackIndex);
            }
            else
            {
                this.permissionRequestCode = NOT_CHECKED;
                this.pendingTrackIndex = NOT_CHECKED;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Menu items carry the track position as item id and the action as group id, matching
	 * onCreateTrackContextMenu. An id of -1 means no track and goes to the superclass. Handled groups
	 * return true even when their preconditions fail and nothing happens.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem _Item) {
		
		int trackIndex = _Item.getItemId();
		
		if(trackIndex != -1) {
			
			int category = _Item.getGroupId();
			
			switch(category) {
	            case 1: // ringtone
	            	if(ringtoneAllowed)
	            	{
	                    // Each sound type follows the same chain: write-settings consent when
	                    // missing, then storage permission, then SetRingtoneService.
	                    if(canWriteSettings())
	                        requestStorageThenSet(PERMISSION_CHECK_RINGTONE,trackIndex);
	                    else
	                        requestWriteSettingsThenSet(PERMISSION_CHECK_RINGTONE, trackIndex);
	            	}
	                break;
	            case 2: // notification sound
	            	if(notificationAllowed)
	            	{
	                    if(canWriteSettings())
	                        requestStorageThenSet(PERMISSION_CHECK_NOTIFICATION_SOUND,trackIndex);
	                    else
	                        requestWriteSettingsThenSet(PERMISSION_CHECK_NOTIFICATION_SOUND, trackIndex);
	                }
	                break;
	            case 3: // alarm sound
	            	if(alarmAllowed)
	            	{
	                    if(canWriteSettings())
	                        requestStorageThenSet(PERMISSION_CHECK_ALARM_SOUND,trackIndex);
	                    else
	                        requestWriteSettingsThenSet(PERMISSION_CHECK_ALARM_SOUND, trackIndex);
	            	}
	                break;
	            case 4: // share
	            	if(shareAllowed)
	            	{
	            	    Intent shareIntent = null;
	            	    if(playlist != null)
	            	    {
	            	        AudioItem item = playlist.getItem(trackIndex);
	            	        if(item != null)
	            	        {
	            	            // getNowPlayingText already wraps the text in the listening_to
	            	            // string; an empty result falls back to listening to the app name.
	            	            String text = getNowPlayingText(item);
	            	            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppHelper.getAppName(this, this.appId)) : text;
	            	            shareIntent = new Intent("android.intent.action.SEND");
	            	            shareIntent.setType("text/plain");
	            	            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
	            	        }
	            	        else
	            	            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            	    }
	            	    else
	            	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	    if(shareIntent != null)
	            	        startActivity(shareIntent);
	            	}
	            	break;
	            case 6: // track info
	                if(playlist != null)
	                {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if(item != null)
	                    {
	                        // Only records the item; showDialog then runs onPrepareDialog, which
	                        // starts the lookup.
	                        this.pendingItem = item;
	                        showDialog(DLG_GETTING_TRACK_INFO);
	                    }
	                }
	                break;
	            case 11: // download, then play
	            {
	                if(playlist != null)
	                {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
	                    {
	                        // Builds a PLAY intent for AudioService, with the track index, player
	                        // type, playlist id and the manager's action prefix, wrapped as a
	                        // PendingIntent that the cache service fires once the download
	                        // completes.
	                        int requestCode = NotificationIds.next();
	                        Playlist currentList = this.playlist;
	                        String title = item.title;
	                        Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this, AudioService.class);
	                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", trackIndex);
	                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
	                        if(currentList != null)
	                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", currentList.id);
	                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX", Radio264404_PlaylistManager.getActionPrefix());
	                        if(title != null && !title.isEmpty())
	                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
	                        // A nested PendingIntent for a playlist LOAD is attached, under its
	                        // own NotificationIds request code, so the PendingIntents built here
	                        // stay separate.
	                        Intent loadIntent = Radio264404_PlaylistManager.createLoadIntent(this, "Radio264404_playlist.json");
	                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
	                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
	                        if(service != null)
	                        {
	                            // When the cache service is bound it is called directly; otherwise
	                            // AudioCacheService is started with a DOWNLOAD intent carrying the
	                            // same uri and the autoplay intent.
	                            if(audioCacheService != null)
	                                this.audioCacheService.downloadFile(item.uri, false, true, service);
	                            else
	                            {
	                                Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
	                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
	                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", service);
	                                startService(downloadIntent);
	                            }
	                            getEventName();
	                            getActivityTitleForAnalytics();
	                        }
	                        else
	                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
	                }
	            }
	            break;
	            case 12: // download
	            {
	                if(playlist != null)
	                {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
	                    {
	                    	// Same fallback as above, but with autoplay off and no PendingIntent
	                    	// attached.
	                    	if(audioCacheService != null)
	                            this.audioCacheService.queueDownload(item.uri);
	                        else
	                        {
	                           Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                           downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
	                           downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
	                           startService(downloadIntent);
	                        }
	
	                    }
	                }
	            }
	            break;
	            case 19: // delete cached file
	            {
	                if(playlist != null)
	                {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if(item != null)
	                    {
	                    	// Deletion also works unbound, by starting AudioCacheService with the
	                    	// DELETE action.
	                    	if(audioCacheService != null)
	                            this.audioCacheService.deleteCachedFile(item.uri);
	                        else
	                        {
	                           Intent deleteIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                           deleteIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
	                           startService(deleteIntent);
	                        }

	                    }
	                }
	            }
	            break;
	            case 13: // cancel download
	            {
	                // Unlike download and delete, cancel has no intent fallback and does nothing
	                // while the cache service is unbound.
	                if(playlist != null && this.audioCacheService != null)
	                {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if(item != null)
	                    {
	                        this.audioCacheService.cancelDownload(item.uri);
	                    }
	                }
	            }
	            break;
	            case 14:
	            case 15: // play
	                playTrack(trackIndex);
	                getEventName();
	                getActivityTitleForAnalytics();
	                break;
	            case 16: // pause
	            {
	                // Pause and stop act only when the service is playing this list and the chosen
	                // row is its current track; other rows are ignored.
	                if(this.audioService != null && playlist != null)
	                {
	                    boolean playlistAudioSame = playlist.isSameAs(this.audioService.getPlaylist());
	                    
	                    if(playlistAudioSame && playlist.isCurrentIndex(trackIndex))
	                    {
	                        this.audioService.playerType = 3;
	                        this.audioService.setAutoPlay(false);
	                        // The intent targets the service's own class and pause action, both
	                        // read from the bound instance.
	                        Intent playbackIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	                        startService(playbackIntent);
	                    }
	                }
	            }
	            break;
	            case 17: // stop
                {
                    if(this.audioService != null && playlist != null)
                    {
                        boolean playlistAudioSame = playlist.isSameAs(this.audioService.getPlaylist());
                        
                        if(playlistAudioSame && playlist.isCurrentIndex(trackIndex))
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent playbackIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(playbackIntent);
                        }
                    }
                }
                break;
	            case 18: // reset
	            {
                    // Reset stops the track if it is the one playing, then zeroes its cached size.
                    // The rows are redrawn after stopping even if no cache service is bound; for
                    // any other row the redraw needs a cache service.
                    if(this.audioService != null && playlist != null)
                    {
                        boolean playlistAudioSame = playlist.isSameAs(this.audioService.getPlaylist());
                        
                        boolean changed = false;
                        if(playlistAudioSame && playlist.isCurrentIndex(trackIndex))
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null)
                                this.audioCacheService.setItemSize(playlist.getItemUri(trackIndex),0);
                            changed = true;
                        }
                        else
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.setItemSize(playlist.getItemUri(trackIndex),0);
                                changed = true;
                            }
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
	            default:
	                // Unknown groups, and ids of -1, return the superclass result instead of true.
	                return super.onContextItemSelected(_Item);
			}
			
		} else {
			
			return super.onContextItemSelected(_Item);
			
		}
		
		return true;
	}

    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    @Override
	public void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264404_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Looked up after the stub inflates, so ids from the inflated controls resolve.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appId == -1)
            this.appId = AppHelper.getAppNameResId(this);
		// Local flag, true when a track info dialog was showing or a lookup was pending, and used
		// only to pick the playlist's maximum age below.
		boolean showingTrackInfo = false;
		if(_savedInstanceState != null)
		{
			showingTrackInfo = _savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one in onSaveInstanceState exactly.
			this.lastBadHtml = _savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)_savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null)
                showingTrackInfo = true;
            this.infoTitle = _savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = _savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = _savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = _savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = _savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = _savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = _savedInstanceState.getInt("TrackInfoScrollY",0);
			this.statusText = _savedInstanceState.getString("StatusText");
			if(this.statusText != null)
    			setTrackTitle(this.statusText);
			this.startProgressWhenReady = _savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = _savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = _savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        final Intent _mainIntent = getIntent();
		boolean fromNotification = false;
		if(_mainIntent != null)
		{
		    fromNotification = _mainIntent.getBooleanExtra("fromNotification", false);
		    // An autoplay track is taken from the intent only on a fresh launch that did not come
		    // from the notification.
		    if(_savedInstanceState == null && !fromNotification)
		    	this.autoPlayTrack = _mainIntent.getIntExtra(KEY_AUTO_PLAY_TRACK,-1);
		}
		// autoplay first item in playlist if there is no saved state
		this.autoPlayPending = (_savedInstanceState == null && !fromNotification );
		if(!Radio264404_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264404_track_types, R.array.Radio264404_track_files);
			if(this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// 86400000 ms is 24 hours, so a saved playlist older than a day is rejected; while
				// restoring track info, 0 is passed instead.
				long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
				Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.action.LOAD", null, this, Radio264404_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264404_playlist.json");
				intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			}
			else
			{
			    // Non-expandable playlists skip the manager and are built synchronously from the
			    // four resource arrays, with the same folder and id that expandPlaylist uses.
			    PlaylistBuilder builder = new PlaylistBuilder(this);
			    builder.folder = "Radio264404/radio_playlist_1";
			    PlaylistBuilder resourceBuilder = builder.addTracks(this,R.array.Radio264404_track_files, R.array.Radio264404_track_titles, R.array.Radio264404_track_descriptions, R.array.Radio264404_track_types);
			    resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
			    resourceBuilder.orderMode = getPlayOrder();
			    resourceBuilder.repeatMode = getStoredRepeatMode();
			    resourceBuilder.id = this.getClass().getName();
			    this.playlist = resourceBuilder.build();
			    refreshList();
			}
		}
		else
		{
			// The manager is busy and will broadcast the result; expandability is recomputed only
			// on a fresh start because a restored bundle already carries it.
			if (_savedInstanceState == null)
			{
				// skip playlist loading, so we must check at startup if it is expandable
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264404_track_types, R.array.Radio264404_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio264404_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ** ADS
		findViewById(R.id.contentAdLayout);
		AdHelper.load();
    
    	    final WindowManager wMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	    Display display = wMgr.getDefaultDisplay();
    	    if(display != null)
    	        this.displayRotation = display.getRotation();
    	    // -1 asks applyThemeColor to take the color from the toolbar theme.
    	    applyThemeColor(-1);
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int toolbarTitleColor) {
		// -1 means no swatch color is available, and the controls keep their background; the title
		// color is still passed on.
		if (toolbarBackgroundColor != -1)
		{
			this.toolbarSwatchColor = toolbarBackgroundColor;
	        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	        if (layout != null)
	        {
	            layout.setBackgroundColor(this.toolbarSwatchColor);
	        }
		}
		applyThemeColor(toolbarTitleColor);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
		AdHelper.load();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so that its callback cannot show dialogs on a
        // destroyed activity.
        if(this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.blinkTask.stop();
        this.audioService = null;
        super.onDestroy();
    }

	@Override
	protected void onRestoreInstanceState(final Bundle _savedInstanceState) {
		super.onRestoreInstanceState(_savedInstanceState);
	}

    @Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so that refreshList can restore the list position later.
		saveScrollPosition();
		this.retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during configuration teardown after onPause has reset the flag, so the flag is
		// true only while a configuration change is under way.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle _outState) {
		super.onSaveInstanceState(_outState);
        // Every key here is read back in onCreate; the scroll offset is taken from the live dialog
        // view only while the dialog is showing.
        if(this.pendingItem != null)
            _outState.putParcelable("GettingTrackInfo",this.pendingItem);
        _outState.putString("LastBad7Html", this.lastBadHtml);
        _outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
		        this.trackInfoScrollY = scrollView.getScrollY();
		        _outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
        _outState.putString("TrackInfoTitle", this.infoTitle);
        _outState.putString("TrackInfoAlbum", this.infoAlbum);
        _outState.putString("TrackInfoArtist", this.infoArtist);
        _outState.putString("TrackInfoYear", this.infoYear);
        _outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        _outState.putString("TrackInfoDescription", this.infoDescription);
		_outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		_outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		_outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		_outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if(this.playlistExpandable)
			AdHelper.refresh();
	}

	@Override
	public void onStart() {
		super.onStart();
        // The player mode is reread on every start from PodcastPreferences.
        this.playerType = PodcastPreferences.getPlayerMode(this);
		// Guarded by both flags, so a second onStart before the connection arrives does not bind
		// twice.
		if(!this.serviceBound && !this.bindRequested)
		{
		    this.bindRequested = true;
		    Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
        // Receivers are created and registered once per start and dropped in onStop, so they exist
        // only while the activity is visible.
        if(this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
        }
        if(this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
		if(this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null)
    			this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}
        // Updates the UI only when the service reference survived from an earlier binding;
        // otherwise onServiceConnected does it.
        updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if(this.playlistExpandable && !Radio264404_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
	    if(this.metadataTask != null)
	    {
	        this.metadataTask.cancel(true);
	        this.metadataTask = null;
	    }
        // Unbinds even when the bind was only requested, since the connection was handed to
        // bindService either way.
        if(this.serviceBound || this.bindRequested)
        {
        	unbindService(this.audioConnection);
        	this.serviceBound = false;
        	this.bindRequested = false;
        }
        if(this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
		if(this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find fresh views.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
	@Override
	public void onClick(final View _View) {
		if (_View != null) {
			int id = _View.getId();

			if(id == R.id.play)
			{
                // Play hands this playlist to the service and starts at its current index, or at 0
                // with no playlist.
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
			} 
			else if(id == R.id.pause)
			{
                if(this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
			} 
			else if(id == R.id.stop)
			{
                if(this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
			}
			else if(id == R.id.prev)
			{
			    // When the service plays this list, the service changes track; otherwise only the
			    // local current index moves and the rows are redrawn.
			    if(isPlaylistActive())
			    {
			        Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
			        startService(intent);
			    }
			    else if(this.playlist != null)
	            {
	                this.playlist.previous();
	                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                if(adapter != null)
	                    adapter.notifyDataSetChanged();
	            }
	            else
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
			else if(id == R.id.next)
            {
                if(isPlaylistActive())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if(this.playlist != null)
                {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
			else if(id == R.id.indicator_shuffle)
			{
	            // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
	            if(getPlayOrder() == OrderMode.SEQUENTIAL)
	                setPlayOrder(OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            else
	                setPlayOrder(OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
			    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
			    // there is no playlist.
			    RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
			    switch(repeatMode)
			    {
			    case OFF:
			        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			        break;
			    case ONE_TRACK:
	                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
			    case ALL_TRACKS:
	                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
			        break;
			    default:
			        break;
			    }
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem _Item) {
        // A false result passes the item on to the superclass, which is why the shuffle entries,
        // though handled, still reach it.
        boolean result;
        
        switch (_Item.getItemId()) {
        
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        break;
        case R.id.refresh:
        {
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        break;
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS,null);
                result = true;
            }
            else
                result = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF,null);
                result = true;
            }
            else
                result = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK,null);
                result = true;
            }
            else
                result = false;
            break;
        case R.id.share:
        {
            String text = "";
            // Prefers the service's now-playing text plus a shareable uri; otherwise the local
            // current item; the app name is the last fallback.
            if(this.audioService != null && this.audioService.hasTrack())
            {
                String songTitle = this.audioService.getNowPlayingText();
                if(songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, songTitle);
                AudioItem current = this.audioService.getCurrentItem();
                if(current != null && current.hasShareableUri())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + current.uri;
                }
            }
            else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
            {
                text = getNowPlayingText(this.playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppHelper.getAppName(this, this.appId)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            result = true;
        }
        break;
        case R.id.shuffle_mode_off:
            setPlayOrder(OrderMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setPlayOrder(OrderMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.stop:
            if(this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result || super.onOptionsItemSelected(_Item);
	}
	
    /**
     * Preconditions run in a fixed order: external storage must be mounted, the playlist must
     * exist, the position must be valid and the item must not be a live stream. Only then does
     * SetRingtoneService get the item, the folder and the type.
     */
    private void startSetRingtone(final int position, final int type) 
    {
        // verify storage is accessible
        if(isExternalStorageMounted())
        {
            if(this.playlist != null)
            {
                // An invalid position, such as a cleared NOT_CHECKED index, yields null and the
                // could-not-get-item toast.
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                    	// A ringtone needs isPhoneAvailable() to be true. That holds when there
                    	// is no TelephonyManager or its phone type is anything but
                    	// PHONE_TYPE_NONE.
                    	if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    	{
                    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    	}
                    	else
                    	{
	                        Intent intent = new Intent(this, SetRingtoneService.class);
	                        intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
	                        intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
	                        intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", type);
	                        startService(intent);
                    	}
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu _Menu, int position) {

		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			
			AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                _Menu.setHeaderTitle(item.title);
                _Menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                _Menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(this.ringtoneAllowed && isPhoneAvailable()) {
				_Menu.add(1, position, 0, R.string.audio_context_menu_ringtone);    					
			}
			
			if(this.notificationAllowed) {
				_Menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);    					
			}

			if(this.alarmAllowed) {
				_Menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);    					
			}

			if(this.shareAllowed) {
				_Menu.add(4, position, 0, R.string.audio_context_menu_share);    					
			}
			
		}
		
	}
    
	@Override
	public final void onTrackClicked(final int _Position) {
		// Negative positions are ignored.
		if(_Position < 0)
			return;

	    playTrack(_Position);
        getEventName();
        getActivityTitleForAnalytics();
	}


	/**
	 * Created with the activity, so it posts to the main thread; lookup callbacks use it for
	 * dialog changes.
	 */
	final private Handler handler = new Handler();

    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The list shown on screen; it is replaced by loaded or expanded playlists, or by the
	 * service's own instance when both match.
	 */
	private Playlist playlist;
    private View trackInfoView = null;
    /**
     * Contents of the track info dialog, filled by lookup callbacks, shown by onPrepareDialog and
     * kept across recreation.
     */
    int trackInfoScrollY = 0;
    String infoTitle = null;
    String infoAlbum = null;
    String infoArtist = null;
    String infoYear = null;
    String infoShoutcast = null;
    String infoDescription = null;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks an outstanding
     * bindService call; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

    /**
     * Mirrors the title text even when no title view exists, so it can be saved and restored.
     */
    private String statusText = null;
    
    volatile String lastBadHtml = null;

    private boolean blinkOn = false;
    
	private int displayRotation = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo = false;
	
    /**
     * The item waiting for info and the task fetching it; both are cleared when a result arrives,
     * the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem = null;
    InfoTask pendingTask = null;

    private Toast toast = null;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;
    
	/**
	 * Resolved in onCreate when still -1, and used for the app name in share fallbacks.
	 */
	int appId = -1;

	/**
	 * A track index from the launch intent, or -1; consumed by refreshList or onServiceConnected,
	 * whichever can play first.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
    
	private boolean playlistExpandable;

    private boolean retainingConfig;
    
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, which the spinner helpers need.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Remembers a spinner request made before the menu existed, and is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;

    private CacheConnectionState cacheConnectionState;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    /**
     * On connection the service is stored and the UI updated, then the playlists are reconciled:
     * an empty service list gets this one, and a matching one replaces the local list so both
     * share one instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The reference may come back null, which the checks below account for.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if(audioService != null && isPlaylistActive())
            {
                if(audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    if(blinkTask != null)
                        blinkTask.stop();
                }
            }
            if(playlist != null && audioService != null)
                {
                    Playlist svrList = audioService.getPlaylist();
                    if(svrList == null || svrList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if(playlist.isSameAs(svrList))
                    {
                        // update playlist with one from service
                        playlist = svrList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(svrList);
                    }
                    // A pending autoplay runs here when the playlist was ready before the service
                    // connected: an explicit track first, else track 0, as in refreshList only
                    // when playback is not cut off. With no playlist yet, refreshList handles it
                    // after loading.
                    if(autoPlayTrack >= 0)
                    {
                    	// Plays only if the service is stopped, or paused on another playlist;
                    	// paused on this same list, the autoplay is dropped and playback stays
                    	// paused.
                    	if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    		playTrack(autoPlayTrack);
                    	autoPlayTrack = -1;
                    	autoPlayPending = false;
                    }
                    	
                    else if(autoPlayPending)
                    {
                        	if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        		playTrack(0);
                        	autoPlayPending = false;
                    }
                }
            }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
        
    };

    /**
     * On connection the cache service is given the audio_cache.dat filename and merges in
     * Radio264404_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio264404_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheConnectionState = null;
        }
        
    };

    private CacheSyncTask metadataTask;

    private AudioService audioService;

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * Each tick flips the time view between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable(){
        @Override
        public final void run() {
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility(Radio264404.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio264404.this.blinkOn = !Radio264404.this.blinkOn;
            }            
        }});

    /**
     * Reads the service position into the seek bar and time text, and reposts itself every 1000 ms
     * while the service is playing; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run() {
            if(Radio264404.this.audioService == null)
                return;
            
            if(Radio264404.this.seekBar != null)
            {
                int seekPos = Radio264404.this.audioService.getPosition();
                if(seekPos != -1)
                {
                    Radio264404.this.seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else 
                {
                    Radio264404.this.seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }
                if(Radio264404.this.audioService.isPlaying())
                {
                    Radio264404.this.seekBar.postDelayed(Radio264404.this.progressRunnable, 1000);
                }
            }
            else
            {
                int seekPos = Radio264404.this.audioService.getPosition();
                if(seekPos != -1)
                {
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else 
                {
                    setTimeText("0:00");
                }
                if(Radio264404.this.audioService.isPlaying())
                {
                    // setTimeText has just looked up timeCurrentView, so the repost relies on the
                    // layout having that view.
                    Radio264404.this.timeCurrentView.postDelayed(Radio264404.this.progressRunnable, 1000);
                }
            }
        }};

	private void setTrackTitle(final String text)
	{
		// Stored before the view check, so the text is kept for saving even without a title view.
		this.statusText = text;
		if(this.trackTitleView == null)
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		if(this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

    private void setTimeText(final String text)
    {
        if(this.timeCurrentView == null)
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
    }

    private void showToast(final String text)
    {
        if(text != null && text.length() > 0)
        {
            // One toast is reused, so quick mode changes replace its text instead of queueing
            // toasts.
            if(this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a
     * labelled item appends a space and its uri. Without a title the uri is used. A non-empty
     * result is wrapped in the listening_to string; otherwise it is empty.
     */
    private String getNowPlayingText(final AudioItem item)
    {
        String displayText = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
    
                if(hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum)
                            title += ", " + album;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        title += album;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                
                if(item.hasShareableUri())
                {
                    if(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                displayText = title;
            }
            else
            {
                // Without a title the uri alone is used, and an empty uri gives "".
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    displayText = item.uri;
            }
        }
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    private void playTrack(final int position)
    {
        // The local index moves first, even when the service cannot play yet.
        if(this.playlist != null)
            this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Plays only when the adapter has an item at this position and the service is connected.
        if((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes updateNowPlayingUi fetch the title again, because it sets
            // the title only when this view is null.
            this.trackTitleView = null;
            if(!this.serviceBound)
            {
                this.bindRequested = true;
                // If not yet bound, binding with the same intent delivers the UI update through
                // onServiceConnected instead.
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service is playing this list; it fills the title, time and
        // buttons and starts the one-second progress updates while playing.
        if(this.audioService != null && isPlaylistActive())
        {
            if(this.audioService.hasTrack())
            {
                if(this.trackTitleView == null)
                    setTrackTitle(this.audioService.getNowPlayingText());
                int seekPos = this.audioService.getPosition();
                if(seekPos != -1)
                {
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if(this.audioService.isPlaying() && this.timeCurrentView != null)
                {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updateControlButtons(this.audioService.isPlaying());
        }
    }
    private boolean isPlaylistActive() {
	    // True only when the service holds a playlist that isSameAs this screen's list.
	    return this.audioService != null 
                && this.playlist != null 
                && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

    // Carries the service's playback position and state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(final Playlist loaded)
    {
        if(this.audioService != null && loaded != null)
        {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.ensureLoaded();
                // Runs when the service holds a different object: if that list does not match the
                // loaded one, the method returns without handing the loaded list over.
                if(!serviceList.equals(this.playlist))
                {
                    if(!serviceList.isSameAs(loaded))
                        return;
                    // The service's index is kept if its item is still the service's current
                    // track; otherwise the current item is searched in the loaded list, first as
                    // an item and then by uri, for example moving from index 2 to index 4 after a
                    // reorder.
                    int index = serviceList.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = loaded.indexOf(current);
                            if(index == -1)
                                index = loaded.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    if(loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service holds any list.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

	private void applyThemeColor(int navBackgroundColor)
	{
	    // -1 takes the toolbar theme's primary color; if the theme has none, the previous
	    // primaryColor stays.
	    if(navBackgroundColor == -1)
	    {
	        int attrResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
	        if(attrResId != 0)
	        {
	            navBackgroundColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, attrResId));
	            this.primaryColor = navBackgroundColor;
	        }
	    }
	    else
	        this.primaryColor = navBackgroundColor;
	    
	    this.secondaryColor = this.primaryColor;

	    int attrResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if(attrResId != 0)
        {
            this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, attrResId), this.primaryColor);
        }
        // The play and pause buttons, the title, the time text and the stop button are all tinted
        // with primaryColor.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if(playBtn != null)
            playBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if(pauseBtn != null)
            pauseBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
            title.setTextColor(this.primaryColor);
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(this.primaryColor);
        ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if(stopBtn != null)
            stopBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	}

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getRingtoneTypeName(final int ringtoneType)
    {
        int resId = 0;
        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            // Only the three RingtoneManager types used here are accepted.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        // One listener serves both buttons and tells them apart by which; back or an outside touch
        // goes to the cancel listener.
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264404_PlaylistManager.class);
        // Seeds the manager's static slot with a playlist that has settings but no tracks, before
        // the EXPAND request. Repeat is OFF here, but the expanded receiver applies the stored
        // repeat mode.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Radio264404/radio_playlist_1";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.orderMode = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio264404_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264404_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264404_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264404_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264404_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264404_playlist.json");
        // Asks the manager to save after expanding, so the expanded receiver does not save again.
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList() 
    {
        if(this.recyclerView == null)
            return;
        // The adapter is created on the first call and only updated with the new playlist
        // afterwards.
        if(this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this,this,this,this.playlist,R.layout.audio_list_row_radio264404));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        restoreScrollPosition();
        // Autoplay is tried once there is both a playlist and a service. An explicit track wins
        // over track 0, and playback starts only when the service is stopped or paused on another
        // list.
        if(this.playlist != null && this.audioService != null)
        {
        	if(this.autoPlayTrack >= 0)
        	{
	            boolean playlistAudioSame = this.playlist.isSameAs(this.audioService.getPlaylist());
	            if(this.audioService.isStopped() || (this.audioService.isPaused() && !playlistAudioSame))
	            {
	            	playTrack(this.autoPlayTrack);
	            }
	            this.autoPlayTrack = -1;
        	}
        	else if(this.autoPlayPending)
            {
                boolean playlistAudioSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !playlistAudioSame))
                {
                    playTrack(0);
                }
            }
        	else
        		return;
        	// Reached after either autoplay branch, so the pending flag is consumed whether or not
        	// playback started.
        	this.autoPlayPending = false;
        }
    }

    private OrderMode getPlayOrder() 
	{
        // A stored mode wins; without one the playlist's mode, then the service's, then
        // SEQUENTIAL; a stored name must match an OrderMode constant.
        String mode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        OrderMode orderMode = mode != null ? OrderMode.valueOf(mode) : null;
        if(orderMode == null)
        {
            if(this.playlist!= null)
                orderMode = this.playlist.orderMode;
            else if(this.audioService != null)
                orderMode = this.audioService.getOrderMode();
            else
                orderMode = OrderMode.SEQUENTIAL;
        }
        return orderMode;
    }

    private RepeatMode getStoredRepeatMode()
	{
        String mode = getAudioPrefs().getString("REPEAT_MODE", null);
        // Defaults to OFF when nothing is stored.
        return mode != null ? RepeatMode.valueOf(mode) : RepeatMode.OFF;
    }

	private void setPlayOrder(final OrderMode orderMode, final String toastMessage)
    {
        // Both lists are updated, which may be the same object, and the mode is persisted with a
        // synchronous commit.
        if(this.playlist != null)
            this.playlist.orderMode = orderMode;
        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(serviceList != null)
            serviceList.orderMode = orderMode;
        
        
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
	
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage)
	{
	    // The service is told through its setter while the local list only gets its field set; the
	    // mode is then persisted for getStoredRepeatMode.
	    if(this.audioService != null)
	        this.audioService.setRepeatMode(repeatMode);
        if(this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        
        
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    private SharedPreferences getAudioPrefs()
    {
        // A named preferences file, shared with any code that opens the same name.
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", 0);
    }

    private void restoreScrollPosition() {
        // Activity-private preferences; "listIndex" defaults to 0 when saveScrollPosition has
        // never run.
        SharedPreferences prefs = getPreferences(0);
        if(prefs != null)
        {
            int firstPos = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(firstPos);
        }
    }

    private void saveScrollPosition() {
	    if(this.layoutManager != null)
	    {
	        // NO_POSITION, when no row is fully visible, is stored as 0; the player state and
	        // current track are saved alongside.
	        int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	        if(firstPos == RecyclerView.NO_POSITION)
	            firstPos = 0;
	        SharedPreferences prefs = getPreferences(0);
	        if(prefs != null)
	        {
	            SharedPreferences.Editor editor = prefs.edit();
	            if(editor != null)
	            {
	                editor.putInt("listIndex", firstPos);
	                if(this.playlist != null)
	                {
	                    editor.putString("playerState", this.playlist.playbackState.name());
	                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
	        }
	    }
    }

    private boolean isPhoneAvailable() 
    {
    	TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as a phone.
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }

	private void startRefreshSpinner() 
    {
        // Before the menu exists, the request is only remembered and onCreateOptionsMenu replays
        // it.
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady  = true;
    }
    private void stopRefreshSpinner() 
    {
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a stale request is not replayed.
        this.startProgressWhenReady  = false;
    }

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager.action.SAVE", null, this, Radio264404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264404_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE
		// service starts.
		Radio264404_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}
	
    private boolean canWriteSettings() 
    {
    	// Only API 23 and above gate system settings writes; older versions are always allowed.
    	if(Build.VERSION.SDK_INT >= 23)
    		return Settings.System.canWrite(this);
    	return true;
    }

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    private void updateControlButtons(final boolean isPlaying) 
    {
    	// The pause button shows only while playing this list, and play shows otherwise; playing
    	// on another list keeps play visible.
    	final boolean showPause = isPlaying && isPlaylistActive();
    	if(this.playButton == null)
        	this.playButton = (ImageButton)findViewById(R.id.play);    	
        if(this.playButton != null)
        {
            if(showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
    	if(this.pauseButton == null)
    		this.pauseButton = (ImageButton)findViewById(R.id.pause);    	
        if(this.pauseButton != null)
        {
            if(showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewHtml(final String html)
    {
        // Null counts as not new, and so does a string equal to the last failed uri.
        return html != null && !html.equals(this.lastBadHtml);
    }
    
    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // Cleared before posting so the progress dialog's cancel listener has nothing left to
        // cancel.
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable(){
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    final String title, shoutcast;
                    // Compared by reference with StreamStats.empty(); real stats add the song
                    // title after a blank line and build a block with status, listeners, peak,
                    // maximum and bitrate.
                    if(stats != null && stats != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        title = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status reads as online.
                        builder.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners,stats.currentListeners,stats.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners,stats.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners,stats.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate,stats.bitrate));
                        shoutcast = builder.toString();
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }
                    infoTitle = title;
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }});
    }

}
