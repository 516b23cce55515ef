/*
 * Browses a three-level catalogue (top folders, sub-folders, then files) from a local database in
 * one ListView, and lets the user play, queue or download a file through a context menu while
 * driving a bound music service. The list content changes by swapping cursors on a single
 * SimpleCursorAdapter. `level` and `isPlaylist` record what is on screen, and the back and home
 * handlers undo those swaps. Buttons, list taps and notification actions send playback commands
 * straight to the service. The service reports preparing and playing state by broadcasts, and
 * these update the loading dialog, the play icon and a 100 ms progress loop. The service is bound
 * in onStart, and both the binding and the receiver registered in onCreate are released in
 * onDestroy.
 */
package com.velteza.chaganti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

public class Player extends Activity implements SeekBar.OnSeekBarChangeListener {

	// Permission
	private static final int WRITE_PERMISSION_REQUEST_CODE = 1;
	
	private ImageButton Play;
	private ImageButton Next, Previous, Playlist;
	private ImageButton Forward, Backward;
	private ImageButton shareButton, rateButton, homeButton;
	private SeekBar ProgressBar;
	private TextView TitleLabel;
	private TextView CurrentDurationLabel, TotalDurationLabel;

	private TextView playingTitle;

	private Handler mHandler = new Handler();

	private SongsManager songManager;
	private int currentSongIndex = 0;
	
	/**
	 * Stays null until onServiceConnected runs, so every control that calls it depends on the
	 * binding having completed.
	 */
	MusicService mService;
	/**
	 * Prevents onStart from binding a second time, and keeps onServiceConnected from calling
	 * initialize twice. It is cleared on disconnect and in onDestroy.
	 */
	boolean mBound = false;

	ListView nameList;
	SimpleCursorAdapter cursorAdapter;
	DataAdapter adapter_ob;
	DataOpenHelper helper_ob;
	Cursor cursor;
	/*
	 * level =0 -> folder1 list, level =1 -> folder2 list, level =2 -> files,
	 * level =3 -> a file is selected
	 */
	int level = 0;
	/**
	 * folder1_name and folder2_name hold the path the user opened. file_name and file_url come
	 * from the file row that was tapped or long-pressed, and playSong, addToPlaylist and
	 * downloadSong read them.
	 */
	String folder1_name = "", folder2_name = "", file_name = "",
			file_url = "";

	private TextView titleView = null;
	/**
	 * isLong set to true makes onCreateContextMenu add no items. isPlaylist is true while the list
	 * shows the service playlist rather than the catalogue.
	 */
	private boolean isLong = false, isPlaylist = false;

	/**
	 * Replaced on each onResume and on each PROGRESS_DIALOGUE broadcast. Every use checks for null
	 * because a broadcast can arrive before the first onResume.
	 */
	private ProgressDialog pd;
	
	private BroadcastReceiver mBroadcastReceiver;
	
    // Broadcast actions
    private static final String PLAY_ACTION = "PLAY";
    /**
     * The receiver compares incoming intent actions with these exact strings. The notification's
     * three actions also use them, so their broadcasts reach the same receiver.
     */
    private static final String PAUSE_ACTION = "PAUSE";
    private static final String PREVIOUS_ACTION = "PREVIOUS";
    private static final String NEXT_ACTION = "NEXT";
    
    private static final String DOWNLOAD_ACTION = "DOWNLOAD";
    private static final String SERVICE_IS_PREPARING = "SERVICE_IS_PREPARING";
    private static final String SERVICE_IS_PLAYING = "SERVICE_IS_PLAYING";
    private static final String PROGRESS_DIALOGUE = "PROGRESS_DIALOGUE";
	
	/**
	 * Updated from SERVICE_IS_PREPARING broadcasts. While it is true, the next tick of
	 * mUpdateTimeTask returns without posting itself again.
	 */
	boolean service_preparing = false;
	private boolean service_isPlaying = false;
	
	/**
	 * Static, so code outside any instance can read it through isPlayerActive(). It is set in
	 * onCreate.
	 */
	static boolean isPlayerActive = false;

	static boolean isPlayerActive() {
		return isPlayerActive;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		
		isPlayerActive = true;
		
		// Must run before the receiver is registered, because the receiver writes to Play,
		// ProgressBar and playingTitle, and a broadcast can arrive as soon as it is registered.
		setupViews();
		
		setupNotificationAndReceiver();

	}

	public void setupViews() {

		nameList = this.findViewById(R.id.listView);
		titleView = findViewById(R.id.songTitle);

		adapter_ob = new DataAdapter(this);
		adapter_ob.insertRowsProd();
		// Column Name for fetching DB
		String column_name[] = { "FOLDER1" };
		// Fields in Xml to map
		int update[] = { R.id.folder_file_name };

		// Start at level 0, with the list showing the top folder names.
		cursor = adapter_ob.queryFolder1();
		// With auto-requery the list refreshes when the cursor's data changes.
		cursorAdapter = new SimpleCursorAdapter(this, R.layout.row, cursor,
				column_name, update, SimpleCursorAdapter.FLAG_AUTO_REQUERY);

		nameList.setAdapter(cursorAdapter);

		registerForContextMenu(nameList);

		nameList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The menu acts on the pressed file. Playlist rows have no file for it.
				if (level != 3 || isPlaylist)
					isLong = true;
				else {
					Cursor temp_cursor = (Cursor) parent.getItemAtPosition(position);
					file_name = temp_cursor.getString(temp_cursor.getColumnIndex("FILE_NAME"));
					file_url = temp_cursor.getString(temp_cursor.getColumnIndex("FILE_URL"));
				}
				// Returning false leaves the long press unconsumed, so the context menu registered
				// above still opens. onCreateContextMenu then adds items only if isLong is false.
				return false;
			}
		});

		nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// In playlist mode, a row's position equals its index in the service playlist,
				// because activePlaylist adds rows in order 0 to size-1.
				if (isPlaylist) {
					// A message with what == 1 does nothing. Any other value dismisses the loading
					// dialog and shows an alert.
					Handler networkHandler = new Handler()
			    	{
			    		public void handleMessage(Message msg) {
			    			switch (msg.what) {
			    			case 1 :
			    				break;
			    			default :
			    				playingTitle.setText("Internet not available!");
			    				if (pd != null)
				    				pd.dismiss();
			    				AlertDialog.Builder builder = new AlertDialog.Builder(Player.this);
			    				builder.setTitle("Internet not available!");
			    				builder.setMessage("Please connect to play...");
			    				builder.setPositiveButton("OK", null);
			    				builder.show();
			    				break;
			    			}
			    		}
			    	};
			    	Utilities.isNetworkAvailable(getApplicationContext(), networkHandler, 2000);
					// Playback is requested right away, not from inside networkHandler, so it does
					// not wait for the check's message.
					mService.playSong(position);
				} else {
					// Clearing isLong lets the tap at level 3 open a menu that has its items.
					isLong = false;
					// Each tap moves one level deeper, up to 3. For example, a tap at level 0
					// reads FOLDER1 from the row and lists that folder's sub-folders at level 1.
					// At level 3 the level stays put, so another tap selects a different file in
					// the same list.
					if (level == 0)
						level = 1;
					else if (level == 1)
						level = 2;
					else if (level == 2)
						level = 3;
					Bundle bundle = new Bundle();
					// The row comes from the cursor that was on screen when tapped, which is the
					// previous level's cursor, before the swap below.
					Cursor temp_cursor = (Cursor) parent
							.getItemAtPosition(position);

					if (level == 1) {
						folder1_name = temp_cursor.getString(temp_cursor
								.getColumnIndex("FOLDER1"));
						// Binds FOLDER2 into the same row view, using the `update` array from the
						// enclosing setupViews.
						cursor = adapter_ob.queryFolder2(folder1_name);
						String column_name[] = { "FOLDER2" };
						cursorAdapter.changeCursorAndColumns(cursor,
								column_name, update);
						cursorAdapter.notifyDataSetChanged();
						titleView.setText(folder1_name);
					} else if (level == 2) {
						folder2_name = temp_cursor.getString(temp_cursor
								.getColumnIndex("FOLDER2"));
						cursor = adapter_ob.queryFiles(folder1_name,
								folder2_name);
						// Two columns are given but only one view id, and SimpleCursorAdapter
						// binds as many columns as there are view ids, so only FILE_NAME is shown.
						// FILE_URL is read straight from the cursor.
						String column_name[] = { "FILE_NAME", "FILE_URL" };
						int update[] = { R.id.folder_file_name };
						cursorAdapter.changeCursorAndColumns(cursor,
								column_name, update);
						cursorAdapter.notifyDataSetChanged();
						titleView.setText(folder2_name);
					} else if (level == 3) {
						file_name = temp_cursor.getString(temp_cursor
								.getColumnIndex("FILE_NAME"));
						file_url = temp_cursor.getString(temp_cursor
								.getColumnIndex("FILE_URL"));
						// Opens the context menu on a plain tap. isLong was cleared above, so the
						// menu gets its four items.
						view.showContextMenu();
					}

				}

			}

		});

		Play = findViewById(R.id.btnPlay);
		Forward = findViewById(R.id.btnForward);
		Backward = findViewById(R.id.btnBackward);
		Next = findViewById(R.id.btnNext);
		Previous = findViewById(R.id.btnPrevious);
		Playlist = findViewById(R.id.playerButton);

		shareButton = findViewById(R.id.shareButton);
		rateButton = findViewById(R.id.rateButton);
		homeButton = findViewById(R.id.chagantiButton);

		ProgressBar = findViewById(R.id.songProgressBar);
		TitleLabel = findViewById(R.id.songTitle);

		playingTitle = findViewById(R.id.playingTitle);

		CurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
		TotalDurationLabel = findViewById(R.id.songTotalDurationLabel);

		songManager = new SongsManager();

		ProgressBar.setOnSeekBarChangeListener(this);

		// These buttons, and the seek bar handlers below, call mService directly and need the
		// binding to have completed.
		Play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mService.playOrPause();
			}
		});

		Forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mService.forwardSong();
			}
		});

		Backward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mService.backwardSong();
			}
		});

		Next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mService.nextSong();
			}
		});

		Previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mService.previousSong();
			}
		});

		// Leaving the playlist goes through onBackPressed, which brings back the catalogue level
		// that was showing before.
		Playlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPlaylist) {
					Playlist.setImageResource(R.drawable.ic_home);
					activePlaylist();
				} else {
					Playlist.setImageResource(R.drawable.ic_playlist);
					onBackPressed();
				}
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the playlist view without the level bump that onBackPressed applies,
				// since the list resets to level 0 here in any case.
				if (isPlaylist) {
					Playlist.setImageResource(R.drawable.ic_playlist);
					isPlaylist = false;
					hidePlayer();
				}
				String[] column_name = {"FOLDER1"};
				int[] update = {R.id.folder_file_name};
				cursor = adapter_ob.queryFolder1();
				cursorAdapter.changeCursorAndColumns(cursor, column_name, update);
				cursorAdapter.notifyDataSetChanged();
				titleView.setText(R.string.Title);
				level = 0;
			}
		});

		playingTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPlaylist) {
					Playlist.setImageResource(R.drawable.ic_home);
					activePlaylist();
				} else {
					Playlist.setImageResource(R.drawable.ic_playlist);
					onBackPressed();
				}
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareSub = "Chaganti Pravachanalu";
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
				String shareBody = "Listen/Download all discourses of Guru Sri 'Chaganti Pravachanalu' @ https://link.example/app Thanks!";
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});
		
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String appName = getApplicationContext().getPackageName();
				// Uses the store app's market scheme. If no activity can handle that URI,
				// startActivity throws ActivityNotFoundException and the catch opens the store's
				// web page for the same package instead.
				Uri uri = Uri.parse("market://details?id=" + appName);
		        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
		            startActivity(goToMarket);
		        } catch (ActivityNotFoundException e) {
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
		        }
			}
		});

	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The guard ignores a repeated connection callback once a service is held.
			if (!mBound) {
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			mService.initialize();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// bind to the service
		if (!mBound) {
			Intent intent = new Intent(this, MusicService.class);
			// BIND_AUTO_CREATE creates the service if it is not running. onStart runs each time
			// the activity becomes visible, which is why the mBound check is needed.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Only calls super and leaves the binding in place, so the service stays bound while the
	 * activity is hidden. Unbinding happens in onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setupNotificationAndReceiver() {

		CreateNotification();

		mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Before the binding completes there is no service to drive.
                if (mService == null && (PLAY_ACTION.equals(action) || NEXT_ACTION.equals(action)
                		|| PREVIOUS_ACTION.equals(action))) {
                	// PLAY, NEXT and PREVIOUS broadcasts that arrive before mService is set are
                	// dropped. The other actions do not touch the service.
                	return;
                } else if (PLAY_ACTION.equals(action)) {
                    mService.playOrPause();
                } else if (NEXT_ACTION.equals(action)) {
                	Utilities.toastMaker(context, "Next...");
                	mService.nextSong();
                } else if (PREVIOUS_ACTION.equals(action)) {
                	Utilities.toastMaker(context, "Previous...");
                	mService.previousSong();
                } else if (DOWNLOAD_ACTION.equals(action)) {
                	Bundle extras = intent.getExtras();
	            	// Starts at RESULT_OK, so a broadcast with no extras counts as success.
	            	int download_result = RESULT_OK;
                	if (extras != null) {
                		download_result = extras.getInt("result");
                		// Only RESULT_OK, or a missing extras bundle, counts as success.
                		if (download_result != RESULT_OK)
                			Utilities.toastMaker(context, "Download failed!");
                	}
                } else if (SERVICE_IS_PREPARING.equals(action)) {
                	Bundle extras = intent.getExtras();
                	if (extras != null) {
	                	String progress_message = extras.getString("PROGRESS_MESSAGE");
	                	// Every preparing broadcast updates the flag and the title text, including
	                	// one that ends preparation.
	                	service_preparing = extras.getBoolean("IS_PREPARING");
	                	String playingTitleText = extras.getString("PLAYING_TITLE");
	                	playingTitle.setText(playingTitleText);
	                	// While preparing, the existing dialog is reused with new text and shown.
	                	// It appears only if onResume or PROGRESS_DIALOGUE has already created pd.
	                	if (service_preparing) {
                        if (pd != null){
	                			pd.setTitle("Loading");
	                			pd.setMessage(progress_message);
	                			pd.setIndeterminate(true);
	                			pd.show();
	                		}
	                	} else {
	                		if (pd != null)
	                			pd.dismiss();
	                		// When preparation ends, the bar resets to 0 out of 100 and the update
	                		// loop restarts. This is the main place the loop starts after the
	                		// early return in mUpdateTimeTask ended it.
	                		Play.setImageResource(R.drawable.ic_pause);
	                		ProgressBar.setProgress(0);
	                		ProgressBar.setMax(100);
	                		updateProgressBar();
	                	}
                	}
                } else if (SERVICE_IS_PLAYING.equals(action)) {
                	Bundle extras = intent.getExtras();
                	if (extras != null) {
                		// The button shows the play icon when the service is paused and the pause
                		// icon when it is playing.
                		service_isPlaying = extras.getBoolean("IS_PLAYING");
                        if (!service_isPlaying){
                            Play.setImageResource(R.drawable.ic_play);
                        } else{
                        Play.setImageResource(R.drawable.ic_pause);
                    }
                	}
                } else if (PROGRESS_DIALOGUE.equals(action)) {
                	Bundle extras = intent.getExtras();
                	if (extras != null) {
                		String progress_message = extras.getString("PROGRESS_MESSAGE");
                		// Replaces pd with a newly shown indeterminate dialog. Later preparing
                		// broadcasts update or dismiss this one.
                		pd = ProgressDialog.show(Player.this, "Loading", 
                				 progress_message, true);
                		pd.setCancelable(true);
                	}
                }
            }
        };
        
        // Actions handled by the receiver
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(PLAY_ACTION);
        iFilter.addAction(PAUSE_ACTION);
        iFilter.addAction(NEXT_ACTION);
        iFilter.addAction(PREVIOUS_ACTION);
        iFilter.addAction(DOWNLOAD_ACTION);
        iFilter.addAction(SERVICE_IS_PLAYING);
        iFilter.addAction(SERVICE_IS_PREPARING);
        iFilter.addAction(PROGRESS_DIALOGUE);
        // From API 33, registering a runtime receiver requires an exported flag.
        // RECEIVER_NOT_EXPORTED limits it to the app's own broadcasts, and the notification
        // intents meet that by setting the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mBroadcastReceiver, iFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Registered on the application context, so onDestroy must unregister on the same
            // context.
            getApplicationContext().registerReceiver(mBroadcastReceiver, iFilter);
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		if (cursor != null) {
			// Re-runs the query behind the current cursor, so the list reflects changes made while
			// the activity was paused.
			cursor.requery();
		}
		
		// A new dialog is made on every resume so that pd belongs to the current window. It is not
		// shown here.
		pd = new ProgressDialog(Player.this);
		pd.setCancelable(true);

	}

	public void updateProgressBar() {
	        // The first tick runs 100 ms later. Each later tick posts itself again.
	        mHandler.postDelayed(mUpdateTimeTask, 100);        
	}

	public void activePlaylist() {
		// Makes a repeated call a no-op, so the playlist rows are not rebuilt while already
		// showing.
		if (isPlaylist)
			return;
		isPlaylist = true;
		// Changing Button Image to Home Button
		Playlist.setImageResource(R.drawable.ic_home);

		titleView.setText("Playlist");
	
		showPlayer();

		// CursorAdapter needs an `_id` column. The 0 in `update` matches no view, so only
		// songTitle is bound into the row.
		String column_name[] = { "_id", "songTitle" };
		int update[] = { 0, R.id.folder_file_name };
		MatrixCursor matrix_cursor = new MatrixCursor(column_name);
		// Each row's `_id` is the song's index i in the service playlist, in playlist order.
		for (int i = 0; i < mService.playlistSize(); i++) {
			HashMap<String, String> song = mService.getSong(i);
			matrix_cursor.addRow(new Object[] { i, song.get("songTitle") });
		}
		
		cursorAdapter.changeCursorAndColumns(matrix_cursor, column_name, update);
	
        // With an empty playlist the list is blank, and the toast tells the user how to fill it.
        if(mService.playlistSize() == 0){
            Utilities.toastMaker(getApplicationContext(), "Please add Pravachanam to Play!");
        }
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			try{
				// Returning here without posting the runnable again stops the loop until a
				// SERVICE_IS_PREPARING broadcast with false restarts it.
				if (service_preparing)
					return;
				
					// An empty playlist also stops the loop, after showing one toast.
					if(mService.playlistSize() == 0){
                    Utilities.toastMaker(getApplicationContext(), "Please add Pravachanam to Play!");
                } else{
					long totalDuration = mService.getDuration();
					long currentDuration = mService.getCurrentPosition();

					// Displaying Total Duration time
					TotalDurationLabel.setText(""
							+ Utilities.milliSecondsToTimer(totalDuration));
					// Displaying time completed playing
					CurrentDurationLabel.setText(""
							+ Utilities.milliSecondsToTimer(currentDuration));
					// Updating progress bar
					int progress = Utilities.getProgressPercentage(
							currentDuration, totalDuration);
					// The bar's max is set to 100 when preparation ends, and the percentage from
					// Utilities is written against that scale.
					ProgressBar.setProgress(progress);

					// Running this thread after 100 milliseconds
					mHandler.postDelayed(this, 100);
				}

			} catch (IllegalArgumentException e) {
				// Both catches end the loop as well, because the repost above is skipped when a
				// service call throws.
				e.printStackTrace();
            } catch (IllegalStateException e) {
            	e.printStackTrace();
            }
		}
    };

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the loop while the user drags, so a tick cannot move the thumb away from the
		// finger.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		long totalDuration = mService.getDuration();
		// Utilities turns the bar position and the total length into a position in milliseconds.
		// The service is asked to seek there, and then the loop restarts.
		int currentPosition = Utilities.progressToTimer(seekBar.getProgress(),
				totalDuration);

		// forward or backward to certain seconds
		mService.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

	@Override
	public void onDestroy() {
		// The binding and the receiver are made for this activity, so they end with it.
		if (mBound) {
			// Unbinding here, not in onStop, keeps the service bound for as long as the activity
			// exists.
			unbindService(mConnection);
			mBound = false;
		}
		getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {

		// The level is bumped so that the branch below shows the same catalogue list that was open
		// before the playlist. For example, level 2 becomes 3, the level 3 branch lists the files
		// again, and level is set back to 2.
		if (isPlaylist) {
			Playlist.setImageResource(R.drawable.ic_playlist);
			isPlaylist = false;
			hidePlayer();
			if (level < 3)
				level++;
		}
		if (level == 1) {
			String column_name[] = { "FOLDER1" };
			int update[] = { R.id.folder_file_name };
			cursor = adapter_ob.queryFolder1();
			cursorAdapter.changeCursorAndColumns(cursor, column_name, update);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(R.string.Title);
			level = 0;
		} else if (level == 2) {
			String column_name[] = { "FOLDER2" };
			int update[] = { R.id.folder_file_name };
			cursor = adapter_ob.queryFolder2(folder1_name);
			cursorAdapter.changeCursorAndColumns(cursor, column_name, update);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(folder1_name);
			level = 1;
		} else if (level == 3) {
			String column_name[] = { "FILE_NAME" };
			int update[] = { R.id.folder_file_name };
			cursor = adapter_ob.queryFiles(folder1_name, folder2_name);
			cursorAdapter.changeCursorAndColumns(cursor, column_name, update);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(folder2_name);
			level = 2;
		} 
		else {
			// At level 0 the task moves to the background instead of the activity finishing, so
			// the binding and the receiver stay alive.
			moveTaskToBack(true);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (!isLong) {
			super.onCreateContextMenu(menu, v, menuInfo);
			// All four items share group 0, the list view's id and order 0. onContextItemSelected
			// tells them apart only by title.
			menu.add(0, v.getId(), 0, "Play");
			menu.add(0, v.getId(), 0, "Add to Playlist");
			menu.add(0, v.getId(), 0, "Add All to Playlist");
			menu.add(0, v.getId(), 0, "Download");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Menu items only act on a selected file. At any other level the selection goes unhandled.
		if (level != 3)
			return false;
		
		Handler networkHandler = new Handler()
    	{
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			case 1 :
    				break;
    			default :
    				playingTitle.setText("Internet not available!");
    				if (pd != null)
	    				pd.dismiss();
    				AlertDialog.Builder builder = new AlertDialog.Builder(Player.this);
    				builder.setTitle("Internet not available!");
    				builder.setMessage("Please connect to listen/download...");
    				builder.setPositiveButton("OK", null);
    				builder.show();
    				break;
    			}
    		}
    	};
    	// This check runs for every handled item. The chosen action below runs straight after it,
    	// without waiting for its message.
    	Utilities.isNetworkAvailable(getApplicationContext(), networkHandler, 2000);
		
		if (item.getTitle() == "Play") {
			playSong();
			// After playing or queueing, the list switches to the playlist so the new song can be
			// seen.
			activePlaylist();
		} else if (item.getTitle() == "Add to Playlist") {
			Utilities.toastMaker(getApplicationContext(), "Added to Playlist!");
			addToPlaylist();
			activePlaylist();
		} else if (item.getTitle() == "Add All to Playlist") {
			Utilities.toastMaker(getApplicationContext(), "Added All to Playlist!");
			addAllToPlaylist();
			activePlaylist();
		} 
		else if (item.getTitle() == "Download") {
			// If permission is missing, a request is made and the download starts from
			// onRequestPermissionsResult instead.
			if(hasWritePermission())
				downloadSong();
		}
		else {
			return false;
		}
		return true;
	}
	
	private boolean hasWritePermission() {
        // Before API 23, storage permission is granted at install time, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_CODE :
                // Only the first result is checked. A download starts only if that result is the
                // storage permission and it was granted.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    downloadSong();
                } else {
                    Utilities.toastMaker(this, "No permission to save the file.");
                }
                break;
        }
    }
	
	public void downloadSong() {

		// The saved name combines the file and its sub-folder. For example, file "Part1" in
		// sub-folder "Talks" gives "Part1-Talks".
		String filename = file_name + "-" + folder2_name;
		
		Intent downloadIntent = new Intent(this, DownloadService.class);
		downloadIntent.putExtra("filename", filename);
		downloadIntent.putExtra("urlpath", file_url);
		this.startService(downloadIntent);
		
		Utilities.toastMaker(getApplicationContext(), "Download Started...");
		
		LinearLayout footerLayout = findViewById(R.id.player_footer_bg);
	    // Convert the dps to pixels
		ViewGroup.LayoutParams params = footerLayout.getLayoutParams();
		// Converts 60 dp to pixels for the current display. At a density of 2.0 this is 120 px.
		// The footer stays visible while the player buttons are hidden.
		params.height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		footerLayout.setVisibility(View.VISIBLE);

		LinearLayout playerButtons = findViewById(R.id.player_buttons);
		playerButtons.setVisibility(View.GONE);
		
		
	}

	/**
	 * Function to play a song
	 * */
	public void playSong() {
		// Remove previous songs from the list
		songManager.clearList();

		// Add current song to Playlist
		songManager.addSong(file_name + "-" + folder2_name, file_url);

		// Play the playlist from first song
		currentSongIndex = 0;
		// This clears songManager's list and adds a single song, so index 0 is the file that was
		// just chosen.
		mService.playSong(currentSongIndex);
	}
	
	public void showPlayer(){
		LinearLayout playerButtons;
		playerButtons = findViewById(R.id.player_buttons);
		playerButtons.setVisibility(View.VISIBLE);
		
		LinearLayout footerLayout = findViewById(R.id.player_footer_bg);
	    // Convert the dps to pixels
		ViewGroup.LayoutParams params = footerLayout.getLayoutParams();
		// With the buttons showing, the footer grows to 100 dp. hidePlayer and downloadSong use 60
		// dp.
		params.height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		footerLayout.setVisibility(View.VISIBLE);		
		
		ProgressBar.setVisibility(View.VISIBLE);

		playingTitle.setVisibility(View.VISIBLE);
	}
	
	public void hidePlayer(){
		LinearLayout playerButtons;
		playerButtons = findViewById(R.id.player_buttons);
		playerButtons.setVisibility(View.GONE);
		
		// If songManager still has songs, the footer stays visible at 60 dp so the playing title
		// remains on screen. Otherwise the footer is hidden.
		if (songManager.playListSize() > 0) {
			LinearLayout footerLayout = findViewById(R.id.player_footer_bg);
		    // Convert the dps to pixels
			ViewGroup.LayoutParams params = footerLayout.getLayoutParams();
			params.height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		} else {
			LinearLayout footerLayout = findViewById(R.id.player_footer_bg);
			footerLayout.setVisibility(View.GONE);
		}
		ProgressBar.setVisibility(View.GONE);
	}

	public void addToPlaylist() {

		int size = songManager.playListSize();
		songManager.addSong(file_name + "-" + folder2_name, file_url);
		// Playback starts only when this add took an empty list to a non-empty one. For example, a
		// size of 0 becomes 1 and index 0 starts playing, while a size of 3 becomes 4 and nothing
		// restarts.
		if (size == 0 && songManager.playListSize() > 0) {
			currentSongIndex = 0;
			mService.playSong(currentSongIndex);
		}

	}

	public void addAllToPlaylist() {

		String name, url;
		int size = songManager.playListSize();
		// Queries the files of the current sub-folder again, so the whole folder is queued no
		// matter which row was pressed.
		cursor = adapter_ob.queryFiles(folder1_name, folder2_name);

		// moveToFirst returns false for an empty folder, and then the loop is skipped.
		if (cursor.moveToFirst()) {
			do {
				name = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
				url = cursor.getString(cursor.getColumnIndex("FILE_URL"));
				songManager.addSong(name + "-" + folder2_name, url);
			} while (cursor.moveToNext());
		}
		cursor.close();
    	// The same rule as addToPlaylist applies: playback starts only if the list was empty
    	// before this call.
    	if(size == 0 && songManager.playListSize() > 0){
        		currentSongIndex = 0;
        		mService.playSong(currentSongIndex);
    	}
        

	}
	
	void CreateNotification() {
    	Intent intentBack = new Intent(this, Player.class);
    	intentBack.setAction(Intent.ACTION_MAIN);
    	intentBack.addCategory(Intent.CATEGORY_LAUNCHER);
    	// The content intent carries the launcher action and category, so tapping the notification
    	// brings the player back.
    	PendingIntent pIntentBack = PendingIntent.getActivity(this, 0 , intentBack, 0);
    	
    	NotificationCompat.Builder notificationBuilder =
    	        new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setContentTitle("Chaganti Pravachanalu")
    	        .setContentText("Chaganti Pravachanalu")
    	        .setContentIntent(pIntentBack);
    	
        Intent actionIntent = new Intent();
        actionIntent.setAction(PREVIOUS_ACTION);
        actionIntent.setPackage(getPackageName());
        // All three actions use request code 12345. Their intents differ in action, so each
        // PendingIntent is separate. FLAG_UPDATE_CURRENT refreshes an existing one with the same
        // intent.
        PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 12345, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_previous_notif, "", pendingActionIntent);
        
        actionIntent = new Intent(); 
        actionIntent.setAction(PLAY_ACTION);
        actionIntent.setPackage(getPackageName());
        pendingActionIntent = PendingIntent.getBroadcast(this, 12345, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_play_pause_notif, "", pendingActionIntent);
        
        actionIntent = new Intent();
        actionIntent.setAction(NEXT_ACTION);
        actionIntent.setPackage(getPackageName());
        pendingActionIntent = PendingIntent.getBroadcast(this, 12345, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_next_notif, "", pendingActionIntent);
          
    	// Build the notification and set it.
    	Notification note = notificationBuilder.build();
        NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 is fixed, so each onCreate replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(1, note);
    }
	
}
