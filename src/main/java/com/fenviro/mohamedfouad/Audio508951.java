/*
 * Presents one playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle
 * and repeat controls. It drives playback by sending intents to a bound AudioService and redraws
 * itself from the local broadcasts that service sends. The playlist is either built at once from
 * resource arrays or obtained from the playlist-manager service, which loads, expands and saves a
 * JSON file and answers with broadcasts; each list that arrives is synced into the audio service
 * so the service's current track stays selected. A bound AudioCacheService holds download state
 * per track, and a background task reconciles those entries with files on storage and with the
 * item now playing. Per-track context menus set ringtone, notification or alarm sounds after a
 * write-settings step and a storage-permission step, and also share, download, cancel, delete,
 * rewind and open a metadata dialog; services are bound and receivers registered in onStart and
 * all are released in onStop.
 */
package com.fenviro.mohamedfouad;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, which is why refreshPlaylistView passes this three
 * times when it creates the PlaylistAdapter.
 */
public class Audio508951 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.OnPlaylistItemContextMenuListener
{
    private static boolean initialized = true;
    /**
     * One resolver shared by every instance; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Accent tint for the play, pause, previous and next buttons and for the title and time texts,
     * and for the shuffle or repeat indicator while that mode is on; applyToolbarColors replaces
     * it with the swatch or toolbar-theme color.
     */
    private int primaryColor = -536870913;
    /**
     * Muted tint for the shuffle and repeat indicators while they are off; applyToolbarColors
     * derives it from primaryColor through the toolbar theme's secondary text color.
     */
    private int iconTintColor = -536870913;
    /**
     * Background from the last toolbar swatch that was not -1, painted onto the music-controls
     * bar.
     */
    private int toolbarColor;

    // State
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * True from the cache service's connection until onStop or a disconnect; startCacheRefresh
     * starts nothing while it is false.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These switches gate the ringtone, notification, alarm and share entries twice: when
     * onCreatePlaylistMenu adds them and again when onContextItemSelected handles them.
     * shareActionEnabled instead controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; each run of blinkTimer's task shows or hides the
     * current-time view from it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Position of this class's simple name in the activity_000_classes array, found in onCreate;
     * -1 when absent. Share text falls back to the title ActivityTitles gives for this index.
     */
    int activityIndex = -1;

    // Display
    private int displayRotation = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen; cleared by its OK button or a cancel,
     * saved and restored across recreation, and it also chooses the max age passed by onCreate's
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; clearTrackInfo and showTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six text fields from here down feed the sections of the track-info dialog;
     * onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null only while a fetch is running. It is saved
     * as a parcelable so a recreated activity knows a fetch was underway.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; the progress dialog's cancel and onDestroy cancel it, and the
     * success and failure paths set it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Text reported by the last failed stream-metadata fetch; isNewBadHtml compares a live item's
     * uri against it so a matching stream is shown without another fetch. Volatile, so a write
     * made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    // Data
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager service; then the list is saved in onStop,
     * reloaded or expanded in onRestart, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 if the service is idle;
     * both clear it afterwards.
     */
    private boolean pendingResume;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player mode, read from PodcastPreferences in every onStart.
     */
    private Mode playerMode = Mode.STREAM;

    // Media player
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered: onStart registers only when the
     * field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheController cacheHandle;

    // Cache manager
    private AudioCacheService audioCacheService;
    /**
     * Most recently started reconciliation task; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;

    // Permissions
    private int pendingPermissionRequest = -1;
    /**
     * With the request type above (1 ringtone, 2 notification, 3 alarm), holds the track index
     * carried across the write-settings screen and the storage-permission request; -1 in both
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // List view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item while the menu has one, else null; startRefreshing replaces its action view
     * with a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can start
     * the progress view then; it is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * One Toast is created lazily and reused; showToast only changes its text before showing it
     * again.
     */
    private Toast toast = null;

    // UI refresh
    private final Handler handler = new Handler();

    /**
     * Builds share text for one item. With a title, album, artist and year follow in parentheses,
     * joined by commas and skipping empty ones, and a remote item's uri is appended after a space.
     * Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)",
     * which is then passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String str = "";
        String title = item != null ? item.title : null;

        // An untitled item gives its uri, or nothing when the uri is empty or the item is null;
        // the remote-uri suffix is not added in this case, so the uri never appears twice.
        if (title == null || title.length() <= 0) {
            if (item != null) {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    str = item.uri;
            }
        } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are only written when at least one of the three parts is present;
            // otherwise the bare title is used.
            if (hasAlbum || hasArtist || hasYear) {
                str = title + " (";
                if (hasAlbum) {
                    str = str + album;
                    if (hasArtist) {
                        str = str + ", " + artist;
                    }
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasArtist) {
                    str = str + artist;
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasYear) {
                    str = str + year;
                }
                str = str + ")";
            } else {
                str = title;
            }
            // isRemote decides the suffix: a title-only remote item becomes the title, one space,
            // then its uri, while local items get only the description.
            if (item.isRemote()) {
                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + item.uri;
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Second step of setting a sound, reached once write-settings access is held. The type doubles
     * as the permission request code, so onRequestPermissionsResult can map the answer back to the
     * same sound type; the pending fields keep the track index for that callback.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // Storage must be granted before a sound file can be written.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, an explanation dialog comes first; OK repeats the
            // request with the pending type as request code, and Cancel, any other button or a
            // dismissal clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio508951.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The flow continues in onRequestPermissionsResult; the pending fields stay set
                // for it.
                return;
            }
            // A first request, or one the system wants no rationale for: the answer reaches
            // onRequestPermissionsResult under the same type code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Storage access is already held, so the sound is set at once. Codes 1, 2 and 3 map to the
        // ringtone, notification and alarm types; any other code starts nothing but still clears
        // the pending fields.
        switch (type) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Sends a LOAD command to the playlist manager for the activity's JSON file, with the given
     * limit as the max-age extra. onCreate passes one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, or
     * 0 when a track-info dialog or fetch was carried over; onRestart passes one day. The answer
     * is handled by PlaylistManagerReceiver's loaded and not-loaded branches.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.action.LOAD", null, this, Audio508951_PlaylistManager.class);
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.FILENAME", "Audio508951_playlist.json");
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a live stream's info. The fetch fields are cleared at once, so a cancel or a saved
     * state no longer sees a running fetch; the rest is posted to the handler, which was created
     * with the activity and so runs the dialog calls on the main thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 // The progress dialog is removed rather than dismissed, so the
                                 // next showDialog for it builds a new one.
                                 removeDialog(3);
                                 if (stats != null && stats != ShoutcastStats.empty()) {
                                     String lineSep = System.getProperty("line.separator");
                                     // With stats the title gains the current song after a blank
                                     // line: title "Radio" with song "Tune" gives "Radio", two
                                     // line separators, then "Tune". An empty current song leaves
                                     // the plain title.
                                     trackInfoTitle = stats.getCurrentSong().length() > 0 ? item.title + lineSep + lineSep + stats.getCurrentSong() : item.title;
                                     // The stats block has five lines: online or offline status,
                                     // current and unique listeners together, peak, maximum and
                                     // bitrate, each from its own format string.
                                     trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep + getString(R.string.metadata_bitrate, stats.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Artist, album and year stay empty for streams, so
                                 // onPrepareDialog hides those three sections.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // Shows the info dialog; onPrepareDialog fills it from the fields
                                 // just set.
                                 showDialog(2);
                                 isNewBadHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Empties every track-info field and the dialog's scroll position.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Shows the title field in an info dialog that is already open; onPrepareDialog fills the rest
     * when the dialog is shown.
     */
    void refreshTrackInfoViews() {
        // Does nothing until the dialog has been created once, because trackInfoView is only set
        // in onCreateDialog.
        if (trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle);
            }
        }
    }

    /**
     * The metadata fetch has ended: it is dropped, so neither a cancel nor the saved state finds it.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // Shuffle on keeps the current drawable and only takes the accent color; off, and any
            // other mode, reset the shuffle icon and use the muted tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, persists it under
     * PLAYLIST_MODE for loadShuffleMode, and may show a toast. Turning shuffle on reshuffles the
     * local list first, so its new order can be handed to the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist svcPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null) {
                    // The local order is copied only when it fits the service list: the service
                    // list is empty, or both have the same count. Example: a local order of 5
                    // entries and 5 service items is copied; 4 service items make the service list
                    // shuffle on its own instead.
                    if (playlist != null && playlist.shuffleOrder != null && (svcPlaylist.items == null || svcPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == svcPlaylist.items.size())) {
                        // A new ArrayList, so a later reshuffle of one list does not reorder the
                        // other.
                        svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes the preference file before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    private void updateRepeatIndicator(Playlist.RepeatMode playlistRepeat) {
        ImageView img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color;
            // OFF shows the plain repeat icon in the muted tint, ONE_TRACK the repeat-one icon in
            // the accent color, and ALL_TRACKS the plain icon in the accent color; any other value
            // falls back to the muted plain icon.
            switch (playlistRepeat) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Sets the mode on the service and on the activity's list, redraws the indicator, and persists
     * it under REPEAT_MODE for loadRepeatMode; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OK and Cancel share one listener, which tells them apart by the button code; a back press or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is made visible: pause only while the given flag is true and
     * the service holds this activity's playlist. Both views are looked up once and cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShow = isPlaying && isServiceActive();

        {
            ImageButton playBtn = playButton;
            if (playBtn == null) {
                playBtn = findViewById(R.id.play);
                playButton = playBtn;
            }
            if (playBtn != null) {
                if (shouldShow) {
                    playBtn.setVisibility(View.GONE);
                } else {
                    playBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        {
            ImageButton pauseBtn = pauseButton;
            if (pauseBtn == null) {
                pauseBtn = findViewById(R.id.pause);
                pauseButton = pauseBtn;
            }
            if (pauseBtn != null) {
                if (shouldShow) {
                    pauseBtn.setVisibility(View.VISIBLE);
                } else {
                    pauseBtn.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    /**
     * False for null and for a value equal to the text stored by the last stream-metadata failure;
     * onPrepareDialog uses a false result to skip another fetch for that stream.
     */
    private boolean isNewBadHtml(String manifestHtml) {
        return manifestHtml != null && !manifestHtml.equals(lastBadHtml);
    }
    /**
     * First step of setting a sound when write-settings access is missing. OK opens the system
     * screen that grants it for this app's package under request code 50, and onActivityResult
     * resumes from there; Cancel, other buttons and a dismissal clear the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenviro.mohamedfouad"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            // Only a service that already holds a list gets its index and state matched; otherwise
            // the new list is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                Playlist current = playlist;
                boolean unchanged = true;
                // The activity's current list is compared with the service's: the same object, or
                // equal title, identifier, class name, folder, modes, source, source type, items
                // and shuffle order, counts as unchanged. A null current list counts as changed.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectEquality.equal(servicePlaylist.title, current.title) || !ObjectEquality.equal(servicePlaylist.identifier, current.identifier)
                                || !ObjectEquality.equal(servicePlaylist.activityClassName, current.activityClassName) || !ObjectEquality.equal(servicePlaylist.folder, current.folder)
                                || !ObjectEquality.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectEquality.equal(servicePlaylist.source, current.source)
                                || !ObjectEquality.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectEquality.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectEquality.equal(servicePlaylist.items, current.items) || !ObjectEquality.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                // When they differ, the new list is only handed over if the service's list is the
                // same playlist per isSamePlaylist; a different playlist returns here and leaves
                // the service as it is.
                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list holds the service's
                    // current item there. Otherwise the current item is searched for in the new list.
                    if (trackIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // First an equals match, then a case-insensitive uri match.
                                    // Example: the service plays the item at index 2 and the new
                                    // list moved it to index 4; index 2 fails isSame, the search
                                    // finds it at 4, and the new list's current index becomes 4.
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String serviceUri = serviceItem.uri;
                                if (newPlaylist.items != null && serviceUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (serviceUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An item not found leaves -1, which is not a valid index, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                } else newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                // The new list records the service's player state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list; the new list is handed over without index
            // or state changes then, and startPosition is reset either way.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Tints the controls. A value of -1 means no color was supplied: the toolbar theme's text
     * color is used when a theme is set, else primaryColor keeps its earlier value. The muted icon
     * tint is then the theme's secondary text color derived from that accent, or the accent itself
     * when there is no toolbar theme.
     */
    private void applyToolbarColors(int bgColor) {
        if (bgColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                bgColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                primaryColor = bgColor;
            }
        } else {
            primaryColor = bgColor;
        }
        iconTintColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }

        // play button
        {
            // Play, pause, previous, next, the title and both time texts take the accent; only the
            // shuffle and repeat indicators take the muted tint, and updateShuffleIndicator and
            // updateRepeatIndicator recolor those two from their modes.
            ImageView playBtn = findViewById(R.id.play);
            if (playBtn != null)
                playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        {
            ImageView pauseBtn = findViewById(R.id.pause);
            if (pauseBtn != null)
                pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        {
            TextView titleView = findViewById(R.id.track_title);
            if (titleView != null)
                titleView.setTextColor(primaryColor);
        }

        // current time
        {
            TextView currentView = findViewById(R.id.time_current);
            if (currentView != null)
                currentView.setTextColor(primaryColor);
        }

        // prev button
        {
            ImageView prevBtn = findViewById(R.id.prev);
            if (prevBtn != null)
                prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // next button
        {
            ImageView nextBtn = findViewById(R.id.next);
            if (nextBtn != null)
                nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        {
            ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
            if (shuffleIcon != null)
                shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        {
            ImageView repeatIcon = findViewById(R.id.indicator_repeat);
            if (repeatIcon != null)
                repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        {
            TextView totalView = findViewById(R.id.time_total);
            if (totalView != null)
                totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type
     * once storage, the item and the device allow it; each refusal is reported by a long toast
     * instead. The type must be one of the three sound types, because getTypeLabel throws for any
     * other.
     */
    private void startSetRingtone(int trackIndex, int type) {
        // Read-only storage is refused here, because the sound file has to be written.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live items are refused for every sound type, with the type's label in the
                    // message.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone radio is refused only for the ringtone type;
                        // notification and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenviro.mohamedfouad.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenviro.mohamedfouad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenviro.mohamedfouad.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the view up on first use and caches it in its field.
     */
    private void setTotalTimeText(String str) {
        TextView tv = totalTimeView;
        if (tv == null) {
            tv = findViewById(R.id.time_total);
            totalTimeView = tv;
        }
        if (tv != null) {
            tv.setText(str);
        }
    }
    /**
     * Starts playing one track of the activity's list. The item is read from the adapter's list
     * only to check the index holds something; nothing happens without an item or a bound service.
     * The service gets the activity's list, the play action carries the index, and startService
     * keeps the service running apart from the binding.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            if (adapter.playlist != null) {
                audioItem = adapter.playlist.getItem(position);
            }
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenviro.mohamedfouad.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes refreshPlayerUi treat the title as unset
                // and replace it with the service's now-playing text.
                trackTitleView = null;
                // When not bound, binding with the same intent lets onServiceConnected redraw the
                // player; when bound, it is redrawn at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }
    private void setCurrentTimeText(String str) {
        TextView tv = currentTimeView;
        if (tv == null) {
            tv = findViewById(R.id.time_current);
            currentTimeView = tv;
        }
        if (tv != null) {
            tv.setText(str);
        }
    }
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its label for messages; anything but ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    /**
     * statusText is updated even when no title view is found, so a later refresh, a broadcast
     * check or the saved state still has the text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        TextView statusView = trackTitleView;
        if (statusView == null) {
            statusView = findViewById(R.id.track_title);
            trackTitleView = statusView;
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }
    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A new playlist with
     * this activity's id, the stored modes and the class name is registered as the manager's
     * current list before the EXPAND command is sent, and the command asks for a save afterwards.
     * The progress view runs until the expanded broadcast or an expanding error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508951_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio508951/playlist_949360_816712_508951";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio508951_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508951_track_files);
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508951_track_titles);
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508951_track_descriptions);
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508951_track_types);
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.FILENAME", "Audio508951_playlist.json");
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Puts the activity's list into the adapter, creating the adapter the first time, scrolls back
     * to the row savePlaybackState stored, and then may start playback once both a list and the
     * service exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without the list or the service nothing can be started; autoPlayTrack and pendingResume
        // stay set for onServiceConnected.
        if(playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayTrack >= 0)
        {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on a different playlist.
            // Example: autoPlayTrack 3 with the service paused on this playlist leaves it paused,
            // yet the request is still consumed.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
            {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingResume)
        {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
            {
                // A resume request starts from the first track under the same condition.
                playTrackAt(0);
            }
        }

        pendingResume = false;
    }
    /**
     * Named preference file holding the shuffle and repeat modes; list position and player state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenviro.mohamedfouad.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the name setRepeatMode stored under REPEAT_MODE, or OFF when none was stored yet.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = null;
        Playlist.RepeatMode repeatMode = null;
        preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Reads the name setShuffleMode stored under PLAYLIST_MODE, or SEQUENTIAL when none was stored
     * yet.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = null;
        Playlist.ShuffleMode shuffleMode = null;
        preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Saves the first fully visible list row, or 0 when none is fully visible, which
     * refreshPlaylistView scrolls back to; the player state and current index are added when a
     * list exists. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service is bound and holds the same playlist as this activity; most controls
     * send service commands only then and otherwise act on the local list.
     */
    private boolean isServiceActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * progress view later.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Restores the plain refresh item and drops any remembered request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Redraws the player from the service. The seek bar is looked up again each time because
     * onStop clears it. When the service holds this list the bar is enabled, sized to the duration
     * and positioned; otherwise every control is reset to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean serviceReady = audioService != null && isServiceActive();
            if (serviceReady) {
                seekBar.setEnabled(true);
                // Before the track is prepared only the progress is reset; duration and position
                // are not asked for.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text was set, or the title still reads no-track, so an error
                    // message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position is known; the bar and the text show zero instead.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop while playing; progressUpdater reposts
                    // itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek; progress set by code is ignored. The seek
                // reaches the service only while it holds this list, but the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive state: the bar is disabled, both times read 0:00, the title reads no-track,
            // the blink stops, and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Registers the activity's list with the playlist manager and then sends the SAVE command; the
     * list must be registered first, since the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.action.SAVE", null, this, Audio508951_PlaylistManager.class);
        intent.putExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.FILENAME", "Audio508951_playlist.json");
        Audio508951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posts the blink task once and marks it scheduled, so repeated calls while paused do not
     * stack posts.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            DelayedTask timer = blinkTimer;
            if (!timer.scheduled)
            {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.scheduled = true;
            }
        }
    }

    /**
     * Cancels a scheduled blink and leaves the time visible; with no time view or timer it returns
     * without changes.
     */
    private void stopBlinking()
    {
        if (blinkTimer == null || currentTimeView == null)
        {
            return;
        }
        blinkTimer.handler.removeCallbacks(blinkTimer.task);
        blinkTimer.scheduled = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Binding to the audio service ends here. The UI is redrawn, the time blinks if the service is
     * paused on this list, and the two lists are reconciled before any pending auto-play or resume
     * starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the cast requires the bound service
            // to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (Audio508951.this.isServiceActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the activity's list.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object and shows it; from then on both share one list object, so
                    // shuffle and index changes on one are seen by the other.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Auto-play takes precedence over resume; both are cleared afterwards so neither
                // fires again from refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingResume = false;
                } else if (pendingResume) {
                    playTrackAt(0);
                    pendingResume = false;
                }
            }
            // The indicators are redrawn from the stored modes, not from the service's list.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; the audioService field keeps its last instance until
            // onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, whose instance is stored in audioCacheService. On connect
     * the service is switched to the shared cache file, a per-activity cache file is merged in
     * when one is found, and the list's entries are reconciled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = Audio508951.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // With a map already loaded from another named file, that map is registered under
                // its file and saved before switching; a map without a file name is switched with
                // true as the second argument; with no map the shared file is switched to
                // directly.
                if (cacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFile, cacheService.currentMap);
                            cacheService.save(cacheService.currentFile);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            if ("Audio508951_cache.dat".length() > 0) {
                // The activity's own cache file is handed to AudioCacheLoader with the
                // merge-and-delete extra when it is found and is not the service's current file;
                // the loader is started from the cache service's context.
                if (!AudioCacheService.isNotFound(cacheService, "Audio508951_cache.dat")) {
                    if (!"Audio508951_cache.dat".equals(cacheService.currentFile)) {
                        Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                        loaderIntent.putExtra("com.example.audioapp.extra.FILENAME", "Audio508951_cache.dat");
                        loaderIntent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(loaderIntent);
                    }
                }
            }
            // Reconciliation runs now; the LOADED broadcast from the cache service triggers it
            // again.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheHandle is dropped as well; audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Checks the list's cache entries in the background: once the cache service is bound, and
     * again when the list or the cache's loaded file arrives, which come in either order.
     */
    private void startCacheRefresh() {
        if (cacheServiceBound) {
            // A new task each time, since an AsyncTask instance can only be executed once.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    private DelayedTask blinkTimer = new DelayedTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the time when blinkVisible is true and hides it otherwise, then flips the
                // flag, so successive runs alternate.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Redraws the bar and the time text from the service's position and reposts itself every 1000
     * ms while playing. The loop ends when the service stops playing or when onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's entries for the list on a background thread and returns a
     * Boolean telling whether any entry changed. The activity field must be set before execute,
     * since doInBackground reads everything through it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio508951 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // With no list or no cache service the result is false and nothing is touched.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since only the files' existence is
                // checked.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback marks are only set when the service holds this list; then the
                    // service's current item decides which row is current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list an empty item is used, and the final
                    // marking step is skipped anyway because isCurrentPlaylist is false.
                    AudioItem curAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String uri = nextItem.uri;
                            boolean isCurrentItem;
                            if (curAudioItem != null && nextItem.uri != null && curAudioItem.uri != null) {
                                // Both uris go through normalizeUri and are compared
                                // case-insensitively, so forms it maps together still match.
                                isCurrentItem = AudioItem.normalizeUri(nextItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(curAudioItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // An entry marked cached whose file is gone, or whose storage is
                                // not mounted, is marked uncached.
                                if (entry.isCached) {
                                    if (!(mounted && activity.cachedFileExists(entry.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet marked cached is marked cached
                                    // when its file exists, or reset to NONE when it does not.
                                    // Example: state DOWNLOADED with the file present becomes
                                    // cached; with the file deleted it becomes NONE. Either way it
                                    // counts as a change.
                                    if (mounted && activity.cachedFileExists(entry.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued entries are sent for download when downloads are enabled
                                // and the item is cacheable and not live.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isCacheable() && !nextItem.type.isLive()) {
                                        activity.audioCacheService.requestDownload(nextItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A playing or streaming mark left on an item that is not now
                                    // playing, or on a list the service does not hold, is set back
                                    // to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The now-playing item is marked STREAMING or PLAYING while it plays,
                            // or PAUSED while paused; a stopped service marks nothing.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback marks are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                if (entry.isCached) {
                                    if (!(mounted && activity.cachedFileExists(entry.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mounted && activity.cachedFileExists(entry.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; the adapter is redrawn only when an
            // entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // AndromoActivity configuration

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio508951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver, with the "material" key, whether the parent screen can be
        // reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Lifecycle methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used for the settings screen; the result
        // code is ignored and the grant is checked directly. When granted,
        // setRingtoneWithPermission continues to the storage step with the remembered type and
        // index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // Both remembered values must be set; -1 in either leaves nothing to resume.
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, the list and the playlist. The playlist is built from resource arrays
     * at once, or requested from the manager service, whose answer PlaylistManagerReceiver
     * handles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio508951_activity_title);
        // The controls bar is a ViewStub; inflating replaces it with the music_controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls and casts it to LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        {
            // Buttons are cached in their fields so updatePlayPauseButtons finds them without
            // another lookup; all six control views send their clicks to onClick.
            ImageButton playBtn = playButton;
            if (playBtn == null) {
                playBtn = findViewById(R.id.play);
                playButton = playBtn;
            }
            if (playBtn != null) {
                playBtn.setOnClickListener(this);
            }
        }

        {
            ImageButton pauseBtn = pauseButton;
            if (pauseBtn == null) {
                pauseBtn = findViewById(R.id.pause);
                pauseButton = pauseBtn;
            }
            if (pauseBtn != null) {
                pauseBtn.setOnClickListener(this);
            }
        }

        {
            ImageButton prevBtn = findViewById(R.id.prev);
            if (prevBtn != null) {
                prevBtn.setOnClickListener(this);
            }
        }

        {
            ImageButton nextBtn = findViewById(R.id.next);
            if (nextBtn != null) {
                nextBtn.setOnClickListener(this);
            }
        }

        {
            ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
            if (shuffleBtn != null) {
                shuffleBtn.setOnClickListener(this);
            }
        }

        {
            ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
            if (repeatBtn != null) {
                repeatBtn.setOnClickListener(this);
            }
        }

        // list view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs only while the index is still -1, so once per instance.
        if (activityIndex == -1) {
            String[] items = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName();
            int count = items.length;
            int pos = -1;
            for (int i = 0; i < count; i++) {
                // Example: package "com.fenviro.mohamedfouad" and entry "Audio508951" form the
                // full name "com.fenviro.mohamedfouad.Audio508951".
                if (className.equals(packageName + "." + items[i])) {
                    pos = i;
                    break;
                }
            }
            activityIndex = pos;
        }

        boolean shouldLoadPlaylist = false;

        // Restores the dialog, status and menu state written by onSaveInstanceState. A restored
        // fetch item means a fetch was cut off, which makes the playlist load below pass 0 as its
        // max age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            shouldLoadPlaylist = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once, before the service reconnects.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, which means no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingResume = false;

        // playlist init
        if (!Audio508951_PlaylistManager.isLoading(this))
        {
            // Reached only when the manager is not loading: an expandable list is requested from
            // the manager, any other is built here. While the manager is busy, its pending answer
            // supplies the list instead.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a plain start passes 86,400,000 ms, one day; a recreation with the info
                // dialog open or a fetch underway passes 0.
                requestPlaylistLoad(!showingTrackInfo && !shouldLoadPlaylist ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {

                // A non-expandable list is built synchronously from the four parallel resource
                // arrays of files, titles, descriptions and types, with the stored modes, and
                // shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio508951/playlist_949360_816712_508951";
                playlistBuilder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCE_ARRAYS;
                Resources resources = getResources();
                playlistBuilder.setTracks(
                        resources.getStringArray(R.array.Audio508951_track_files),
                        resources.getStringArray(R.array.Audio508951_track_titles),
                        resources.getStringArray(R.array.Audio508951_track_descriptions),
                        resources.getStringArray(R.array.Audio508951_track_types));
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start has no restored flags, so they are computed here; a recreation keeps
            // the restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Shows the progress view when the manager is in the middle of expanding.
            if (Audio508951_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady repeats this with swatch
        // colors.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress dialog shown while
     * metadata is fetched; onPrepareDialog fills 2 and starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in the trackInfoView field because onPrepareDialog, refreshTrackInfoViews
                // and onSaveInstanceState need its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request starts fresh; with no task running the dialog only
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry becomes an always-shown action with its own icon, or is removed
        // entirely.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a refresh that started
        // before the menu existed gets its progress view now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; the bindings are released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        final boolean handled;
        switch (itemId) {
            // Share text. Before the service has prepared a track, the list's current item is
            // described; after, the service's now-playing text is used unless it is empty or the
            // no-track string, and a remote item's uri is appended after a space. Example: text
            // "Tune" for a remote item gives the listening_to form of "Tune", a space, then its
            // uri.
            case R.id.share:
                String shareText = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() <= 0) {
                        } else if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                // With nothing to describe, the activity's title fills the format instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshPlaylistView scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries report not handled, so the base class still receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat entries act only when a list exists; otherwise the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Stop goes to the service whatever list it holds; without a bound service nothing is
            // sent, yet the item counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section has a heading, a separator line and a text view; a section with null or
        // empty text has all three hidden. The title always shows, with a fallback string when
        // empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                boolean haveText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                View content = trackInfoView.findViewById(R.id.artist_text);
                if (haveText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        ((TextView) content).setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                haveText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = trackInfoView.findViewById(R.id.album_text);
                if (haveText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        ((TextView) content).setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                haveText = trackInfoYear != null && trackInfoYear.length() > 0;
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = trackInfoView.findViewById(R.id.year_text);
                if (haveText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        ((TextView) content).setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                haveText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = trackInfoView.findViewById(R.id.shoutcast_text);
                if (haveText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        ((TextView) content).setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                haveText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = trackInfoView.findViewById(R.id.description_text);
                if (haveText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        ((TextView) content).setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll offset, and it posts
                        // the scroll so it runs after the text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the item set by onContextItemSelected or restored from saved
            // state. Live items use StreamMetadataTask, assets AssetMetadataTask on a file
            // descriptor, anything else LocalMetadataTask on the uri; each failure shows a toast
            // and removes the progress dialog on the main thread.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    StreamMetadataTask.StreamMetadataTaskListener streamListener = new StreamMetadataTask.StreamMetadataTaskListener() {
                        @Override
                        public final void onMetadataReady(AudioItem streamItem, ShoutcastStats shoutcastStats, String str) {
                            // Success goes to showTrackInfo, which closes the progress dialog and
                            // opens the info dialog.
                            showTrackInfo(audioItem, shoutcastStats);
                        }

                        @Override
                        public final void onMetadataFailed(AudioItem audioItem, ShoutcastStats shoutcastStats, String str) {
                            // The failure text is kept so isNewBadHtml can compare the next live
                            // item's uri against it.
                            lastBadHtml = str;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio508951.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // A stream that matches the last failure is shown at once without stats.
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                        return;
                    }
                    trackInfoItem = audioItem;
                    StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(audioItem.uri);
                    return;
                }
                MetadataTask.MetadataTaskListener localListener = new MetadataTask.MetadataTaskListener() {
                    @Override
                    public final void onMetadataReady(AudioItem audio, TrackMetadata metadata) {
                        // Local metadata goes to Audio508951_TrackInfoCallback together with the
                        // item taken when the dialog was prepared.
                        new Audio508951_TrackInfoCallback(Audio508951.this, audioItem).onTrackInfo(metadata);
                    }

                    @Override
                    public final void onMetadataFailed(AudioItem audio, TrackMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Audio508951.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                trackInfoItem = audioItem;
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(localListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // Assets are opened under the playlist folder when it has one. Example:
                        // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, which lands in the failure path below.
                        assetTask.execute(getAssets().openFd(fileName));
                        return;
                    } catch (IOException io) {
                        io.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Audio508951.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read from their uri.
                LocalMetadataTask localTask = new LocalMetadataTask(localListener);
                trackInfoTask = localTask;
                localTask.execute(audioItem.uri);
                return;
            }
            // With no item there is nothing to fetch, so the failure message is shown and the
            // progress dialog removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio508951.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry matching the stored shuffle mode, and below the one matching the
        // stored repeat mode, each time the menu is shown; any repeat mode other than ONE_TRACK or
        // ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem child = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem child = sub.findItem(checkedId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission, and the alarm (3) again maps to
     * RingtoneManager.TYPE_ALARM. An empty array, as from an interrupted request, starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. An EXPANDED status expands again; a SAVED status
        // loads the saved file with a one-day age limit; other statuses do nothing.
        if (playlistExpandable) {
            boolean shouldScheduleRefresh;
            AdHelper.notifyRestart();
            PlaylistStatus status = Audio508951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                shouldScheduleRefresh = false;
            } else shouldScheduleRefresh = status == PlaylistStatus.SAVED;
            if (shouldScheduleRefresh) requestPlaylistLoad(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch, title and menu state that onCreate restores. The fetch item is
     * stored only while a fetch runs, and the scroll offset only while the dialog is showing with
     * its view inflated; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless it is bound or a bind is pending, registers each receiver
        // not yet registered, binds the cache service when not bound, and redraws the player,
        // which shows the no-track state until the service connects.
        super.onStart();
        // Player mode is read fresh on every start.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // A connection still pending counts as bound here, so a second bind is not issued.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.fenviro.mohamedfouad.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play commands send.
            bindIntent.putExtra("com.fenviro.mohamedfouad.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // The cache LOADED receiver reruns startCacheRefresh after the cache file has been
            // loaded.
            IntentFilter cacheFilter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        if (!cacheServiceBound) {
            // The cache service is bound whenever the flag is false; connecting sets the flag.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the audio service
            // all go to AudioServiceReceiver, which ignores them unless the service holds this
            // list.
            IntentFilter filter = new IntentFilter("com.fenviro.mohamedfouad.broadcast.STATE_CHANGED");
            filter.addAction("com.fenviro.mohamedfouad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenviro.mohamedfouad.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenviro.mohamedfouad.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenviro.mohamedfouad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviro.mohamedfouad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenviro.mohamedfouad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts all
            // go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save any modifications to the playlist unless a save is already in progress.
        if (playlistExpandable && !Audio508951_PlaylistManager.isSaving(this))
        {
            // Saved only when no save is running, so two saves of the same file do not overlap.
            savePlaylist();
        }

        // The reconciliation loop stops at its next isCancelled check, and no redraw follows.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both bind flags are reset, so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is still held and is released too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart bound the cache service whenever it was not bound, so it is held here
        unbindService(cacheConnection);
        // Unregistering every receiver here pairs with onStart registering them whenever their
        // fields are null.
        cacheServiceBound = false;
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next use look them up again, and
        // the progress loop ends because it stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Hides the progress view and drops any remembered refresh.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // -1 means the swatch gave no background; the title color is passed on as the accent,
        // where -1 falls back to the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Interface implementations

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the activity's list to the service and starts at its current index,
                // or at 0 when there is no list; without a bound service the click does nothing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.fenviro.mohamedfouad.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.fenviro.mohamedfouad.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                // Pause and stop go to the service whatever list it holds.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.next:
                    // With the service on this list, next goes to the service; otherwise the local
                    // list advances as a manual skip and the list redraws, and with no list a
                    // toast explains.
                    if (isServiceActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.prev:
                    // Previous works the same way, moving the local list back when the service
                    // holds another list.
                    if (isServiceActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // The stored mode decides the toggle: sequential turns shuffle on, anything
                    // else turns it off, each with a toast.
                    Playlist.ShuffleMode playlistMode = loadShuffleMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, announcing each
                    // step.
                    Playlist.RepeatMode repeat = loadRepeatMode();
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Context menu selection. The item id is the track index and the group id names the action,
     * matching the groups onCreatePlaylistMenu adds; group 6 stores the track and opens the
     * metadata progress dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 set a sound, and the group is the type code. Without
                        // write-settings access the settings screen comes first, then the storage
                        // permission. A disabled switch falls through to the base class.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                                return true;
                            }
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                                return true;
                            }
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                                return true;
                            }
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    case 4:
                        // Share describes the selected track, falling back to the activity title;
                        // a missing item or list shows a toast and falls through to the base
                        // class.
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if (selectedItem != null) {
                                    String description = describeItem(selectedItem);
                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        Intent stopPlaybackIntent;
                        switch (groupId) {
                            // Download and play, for cacheable non-live items only. A play command
                            // for this index is wrapped in a pending intent to fire after the
                            // download, carrying this list's id, the manager's action prefix and a
                            // pending load command for the manager.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(index);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                                        // Each pending intent gets a fresh request code, because
                                        // the system treats pending intents with equal intents and
                                        // equal request codes as the same one, and extras alone do
                                        // not tell them apart.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String itemTitle = selectedItem.title;
                                        Intent playIntent = new Intent("com.fenviro.mohamedfouad.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.fenviro.mohamedfouad.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.fenviro.mohamedfouad.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.fenviro.mohamedfouad.extra.PLAYLIST_ID", currentPlaylist.identifier);
                                        }
                                        String managerPrefix = Audio508951_PlaylistManager.getActionPrefix();
                                        playIntent.putExtra("com.fenviro.mohamedfouad.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                                        if (itemTitle != null && !itemTitle.isEmpty()) {
                                            playIntent.putExtra("com.fenviro.mohamedfouad.extra.TITLE", itemTitle);
                                        }
                                        Intent managerLoadIntent = Audio508951_PlaylistManager.newLoadIntent(this, "Audio508951_playlist.json");
                                        PendingIntent managerLoadPending = PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0);
                                        playIntent.putExtra("com.fenviro.mohamedfouad.extra.PLAYLIST_LOAD_INTENT", managerLoadPending);
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With the cache service bound it is called directly;
                                            // otherwise a DOWNLOAD command with the autoplay
                                            // extras is sent to the service class.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Download only, for cacheable non-live items, through the bound
                            // service or a DOWNLOAD intent with autoplay off.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(index);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.requestDownload(selectedItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.example.audioapp.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:
                                // Cancel acts only while the cache service is bound and the entry
                                // is queued or downloading; the CANCEL intent names the uri, the
                                // current time and the cache service's current file.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(index);
                                    if (selectedItem != null) {
                                        AudioCacheService acs = this.audioCacheService;
                                        String uri = selectedItem.uri;
                                        if (acs.currentMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.CacheState cur = acs.currentMap.getState(uri);
                                            if (cur == CacheItem.CacheState.QUEUED || cur == CacheItem.CacheState.DOWNLOADING) {
                                                Intent stopIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, acs.getApplicationContext(), FileDownloader.class);
                                                stopIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                                                stopIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                                                stopIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", acs.currentFile);
                                                acs.startService(stopIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                return true;
                            // Both play groups start the track through playTrackAt.
                            case 14:
                            case 15:
                                playTrackAt(index);
                                break;
                            case 16:
                                // Pause and stop apply only when this row is the service's current
                                // track on this list; otherwise the selection is consumed with no
                                // effect.
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    stopPlaybackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(stopPlaybackIntent);
                                    return true;
                                }
                                return true;
                            case 17:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    stopPlaybackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopPlaybackIntent);
                                    return true;
                                }
                                return true;
                            case 18:
                                // Rewind: the playing track seeks to 0, and with the cache service
                                // bound its stored resume position is reset to 0 too; a track that
                                // is not playing only has the resume position reset. The list
                                // redraws after either.
                                if (audioService != null && this.playlist != null) {
                                    boolean handled;
                                    boolean isNowPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                                    if (isNowPlaying) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setResumePosition(this.playlist.getUri(index), 0);
                                        }
                                        handled = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setResumePosition(this.playlist.getUri(index), 0);
                                        handled = true;
                                    } else {
                                        handled = false;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                // Delete removes the stored copy through the bound service or a
                                // DELETE intent.
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(index);
                                    if (selectedItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.delete(selectedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.audioapp.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Unknown groups go to the base class.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // The item is stored before showDialog, since onPrepareDialog reads trackInfoItem
                // to start the fetch.
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    this.trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Public methods

    @Override
    public final void onCreatePlaylistMenu(ContextMenu menu, int index) {
        // Builds a track's context menu only for a valid index. Every entry uses the track index
        // as its item id and the action as its group id, which onContextItemSelected switches on.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem selectedItem = this.playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // Playback and cache actions are offered where onContextItemSelected acts on them.
                // What needs the cache state is offered once the cache service is bound.
                boolean isNowPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                // A stored copy hides the two download entries and offers delete instead.
                boolean stored = audioCacheService != null && audioCacheService.isStored(selectedItem.uri);
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                if (isNowPlaying) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered on the playing track, or on any track when the cache service
                // can reset its resume position.
                if (audioService != null && (isNowPlaying || audioCacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (selectedItem.isCacheable() && !selectedItem.type.isLive() && !stored) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered only while the cache map says the track is queued or
                // downloading.
                CacheItem.CacheState cacheState = audioCacheService != null && audioCacheService.currentMap != null ? audioCacheService.currentMap.getState(selectedItem.uri) : null;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (stored) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the refusal in
            // startSetRingtone.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onPlaylistItemSelected(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Inner classes

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the audio service's broadcasts in the controls; every broadcast is ignored while
         * the service holds a different list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServiceActive()) {
                return;
            }
            if ("com.fenviro.mohamedfouad.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenviro.mohamedfouad.extra.STATE");
                intent.getIntExtra("com.fenviro.mohamedfouad.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped clears the bar and the time, shows play and stops the blink; the
                    // title is blanked unless it already reads no-track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        } else {
                            setTrackTitleText("");
                            break;
                        }
                    // Preparing already shows pause and takes the now-playing text as title, with
                    // the bar at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());

                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws from the service, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenviro.mohamedfouad.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.fenviro.mohamedfouad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }

            } else if ("com.fenviro.mohamedfouad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenviro.mohamedfouad.extra.NOW_PLAYING_TEXT");
                // An empty text reads as no-track. While the service is stopped, a non-empty text
                // becomes an empty title, unless the title already reads no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.fenviro.mohamedfouad.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenviro.mohamedfouad.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenviro.mohamedfouad.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title; a null message changes nothing.
                    setTrackTitleText(errorMessage);
                }
            }
            return;
        }
    }

    /**
     * Reruns reconciliation each time the cache service reports its file loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file is loaded
            startCacheRefresh();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviro.mohamedfouad.SetRingtoneService.RINGTONE_SET".equals(action) || "com.fenviro.mohamedfouad.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list and is synced into the service, a missing list triggers an expansion, and an expanding
     * error stops the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent playlistIntent) {
            String action = playlistIntent.getAction();
            if ("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the same playlist as the old one, and then the service receives the new
                // list afterwards.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio508951_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing keeps the service's current track selected in the new list before
                    // the view shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheRefresh();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is written back to the file at once.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isServiceActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio508951_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheRefresh();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion finished, whether or not a list came back, so the progress view stops.
                stopRefreshing();
            } else if ("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = playlistIntent.getStringExtra("com.fenviro.mohamedfouad.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Load and save errors change nothing here; only an expanding error stops
                        // the progress view.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }
}
