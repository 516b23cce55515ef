/*
 * Robolectric tests that drive the Player activity through its list, buttons, context menus,
 * notification actions and broadcasts. They run against a MusicService instance handed to Player
 * when it binds, and against the catalogue seeded from the raw resource. Each test starts with an
 * empty shared playlist and a freshly launched activity. The helpers tap rows, pick menu items by
 * title, press buttons and read texts and icon resource ids, and they idle the main looper after
 * each action so queued broadcasts and callbacks run before the assertions.
 */
package com.velteza.chaganti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	Application app;
	MusicService service;
	ActivityController<Player> controller;
	Player player;
	ListView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		new SongsManager().clearList();
		// Every source lasts 60 s and prepares without delay, unless a test sets a different
		// provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The host's part: binding hands Player the running service.
		service = Robolectric.setupService(MusicService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicService.class), service.onBind(null));
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
		idle();
		// Services started during launch are cleared so the download test can check that none
		// starts before permission is granted.
		shadowOf(app).clearStartedServices();
		list = player.findViewById(R.id.listView);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	List<String> rows() {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		return out;
	}

	void click(int position) {
		// Rows are laid out first so that performItemClick finds a child view at the position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		idle();
	}

	void press(int id) {
		player.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	int icon(int id) {
		// Icons are compared by the drawable resource id each one was created from.
		return shadowOf(((ImageButton) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// Opens a FOLDER1 row, then one of its FOLDER2 rows.
	void open(int folder1, int folder2) {
		click(folder1);
		click(folder2);
	}

	// A tap on a file row, then a menu item by its title.
	void choose(int file, String title) {
		// Taps the file row, then clicks every item in the latest alert dialog whose title
		// matches.
		click(file);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(title))
				menu.clickOnItem(i);
		idle();
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		idle();
	}

	@Test
	public void launchShowsCatalogueNotificationAndBindsService() {
		// The root lists three FOLDER1 names in the order the catalogue first gives them.
		assertEquals(List.of("Ramayanam", "Bhagavatam", "Gita"), rows());
		assertEquals("Discourses", text(R.id.songTitle));
		assertSame(service, player.mService);
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// Notification 1 carries three actions, and a later test sends them by index: 0 previous,
		// 1 play/pause, 2 next.
		assertEquals(3, note.actions.length);
		// A later launch seeds again without doubling the rows.
		Robolectric.buildActivity(Player.class).setup();
		// A second launch leaves 10 rows in the table, so the second seeding added none.
		assertEquals(10, DatabaseUtils.queryNumEntries(new DataOpenHelper(app).getReadableDatabase(),
				DataOpenHelper.TABLE_NAME));
	}

	@Test
	public void browseOpensFoldersFilesAndTheMenu() {
		click(0);
		assertEquals("Ramayanam", text(R.id.songTitle));
		// FOLDER2 names follow first appearance, so Sundara Kanda comes before Bala Kanda.
		assertEquals(List.of("Sundara Kanda", "Bala Kanda"), rows());
		click(1);
		assertEquals("Bala Kanda", text(R.id.songTitle));
		assertEquals(List.of("Part1", "Part2"), rows());
		click(0);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			items.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
		assertEquals(List.of("Play", "Add to Playlist", "Add All to Playlist", "Download"), items);
		// A long press on another file opens the menu for that file.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		View row = list.getChildAt(1);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		list.showContextMenuForChild(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// The played title is the FILE_NAME, a dash, then the FOLDER2 name.
		assertEquals("Part2-Bala Kanda", text(R.id.playingTitle));
	}

	@Test
	public void backClimbsEachLevelAndLeavesThePlaylist() {
		// open(0, 1) reaches Ramayanam, then Bala Kanda.
		open(0, 1);
		press(R.id.playerButton);
		player.onBackPressed();
		assertEquals(List.of("Part1", "Part2"), rows());
		player.onBackPressed();
		assertEquals(List.of("Sundara Kanda", "Bala Kanda"), rows());
		player.onBackPressed();
		assertEquals("Discourses", text(R.id.songTitle));
		assertEquals(3, rows().size());
		// Back at the root moves the task to the back instead of finishing the activity.
		assertFalse(shadowOf(player).isTaskMovedToBack());
		player.onBackPressed();
		assertTrue(shadowOf(player).isTaskMovedToBack());
	}

	@Test
	public void homeButtonReturnsToTheRootFromThePlaylist() {
		open(1, 0);
		press(R.id.playerButton);
		press(R.id.chagantiButton);
		assertEquals("Discourses", text(R.id.songTitle));
		// Leaving the playlist swaps the button back from the home icon to the playlist icon.
		assertEquals(R.drawable.ic_playlist, icon(R.id.playerButton));
		click(2);
		assertEquals(List.of("Karma Yoga"), rows());
	}

	@Test
	public void playMakesAOneFilePlaylistAndPlaysIt() {
		// A 1000 ms prepare delay keeps the loading dialog on screen long enough to be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
		open(0, 1);
		choose(1, "Play");
		assertEquals("Playlist", text(R.id.songTitle));
		assertEquals(List.of("Part2-Bala Kanda"), rows());
		assertEquals("Part2-Bala Kanda", text(R.id.playingTitle));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		// Once the delay passes, onPrepared runs, the dialog closes and the play button shows
		// pause.
		wait(1000);
		assertFalse(loading.isShowing());
		assertEquals(R.drawable.ic_pause, icon(R.id.btnPlay));
		assertEquals(60000, service.getDuration());
	}

	@Test
	public void addToPlaylistStartsOnlyAnEmptyList() {
		open(0, 1);
		choose(0, "Add to Playlist");
		assertEquals("Added to Playlist!", ShadowToast.getTextOfLatestToast());
		// Adding to an empty playlist starts that song.
		assertEquals("Part1-Bala Kanda", text(R.id.playingTitle));
		player.onBackPressed();
		choose(1, "Add to Playlist");
		assertEquals(List.of("Part1-Bala Kanda", "Part2-Bala Kanda"), rows());
		// The second add is appended and leaves the playing title unchanged.
		assertEquals("Part1-Bala Kanda", text(R.id.playingTitle));
	}

	@Test
	public void addAllAppendsTheFolderInOrder() {
		open(0, 1);
		choose(0, "Add All to Playlist");
		assertEquals("Added All to Playlist!", ShadowToast.getTextOfLatestToast());
		// 5 s of playback gives the position that the final check uses to show the song was not
		// restarted.
		wait(5000);
		player.onBackPressed();
		player.onBackPressed();
		click(0);
		choose(0, "Add All to Playlist");
		// Adding all five files leaves them in add order: Bala's two parts, then Sundara's three.
		assertEquals(List.of("Part1-Bala Kanda", "Part2-Bala Kanda", "Part1-Sundara Kanda",
				"Part2-Sundara Kanda", "Part3-Sundara Kanda"), rows());
		// The list was not empty, so the first song goes on where it was.
		assertTrue(service.getCurrentPosition() >= 5000);
	}

	@Test
	public void playlistButtonAndPlayingTitleToggleThePlaylist() {
		press(R.id.playerButton);
		// An empty playlist gives a toast but still switches to the playlist view with the home
		// icon.
		assertEquals("Please add Pravachanam to Play!", ShadowToast.getTextOfLatestToast());
		assertEquals("Playlist", text(R.id.songTitle));
		assertEquals(R.drawable.ic_home, icon(R.id.playerButton));
		press(R.id.playerButton);
		assertEquals(3, rows().size());
		// The playing title toggles too: from the three root rows to the empty playlist, and back
		// to the root.
		press(R.id.playingTitle);
		assertEquals(0, rows().size());
		press(R.id.playingTitle);
		assertEquals("Discourses", text(R.id.songTitle));
	}

	@Test
	public void playlistRowPlaysThatSong() {
		open(0, 0);
		choose(0, "Add All to Playlist");
		// Row 2 of Sundara Kanda's three parts is Part3.
		click(2);
		assertEquals("Part3-Sundara Kanda", text(R.id.playingTitle));
	}

	@Test
	public void controlsPauseSeekAndChangeSong() {
		open(0, 1);
		choose(0, "Add All to Playlist");
		press(R.id.btnPlay);
		assertEquals(R.drawable.ic_play, icon(R.id.btnPlay));
		press(R.id.btnPlay);
		assertEquals(R.drawable.ic_pause, icon(R.id.btnPlay));
		press(R.id.btnForward);
		// A 100 ms tolerance allows for playback time between the press and the check.
		assertEquals(10000, service.getCurrentPosition(), 100);
		press(R.id.btnBackward);
		assertEquals(0, service.getCurrentPosition(), 100);
		press(R.id.btnNext);
		assertEquals("Part2-Bala Kanda", text(R.id.playingTitle));
		press(R.id.btnPrevious);
		assertEquals("Part1-Bala Kanda", text(R.id.playingTitle));
		// Waiting the full 60 s ends Part1, and onCompletion moves on to Part2.
		wait(60000);
		assertEquals("Part2-Bala Kanda", text(R.id.playingTitle));
	}

	@Test
	public void seekBarShowsTimesAndSeeks() {
		open(0, 1);
		choose(0, "Play");
		// At 15.5 s the label truncates to 0:15, and the progress is 15500 * 100 / 60000 = 25.83,
		// truncated to 25.
		wait(15500);
		assertEquals("0:15", text(R.id.songCurrentDurationLabel));
		assertEquals("1:00", text(R.id.songTotalDurationLabel));
		SeekBar bar = player.findViewById(R.id.songProgressBar);
		assertEquals(25, bar.getProgress());
		player.onStartTrackingTouch(bar);
		// 50 % of 60000 ms is a seek to 30000.
		bar.setProgress(50);
		player.onStopTrackingTouch(bar);
		idle();
		assertEquals(30000, service.getCurrentPosition());
	}

	@Test
	public void notificationActionsDriveTheService() throws Exception {
		open(0, 1);
		choose(0, "Add All to Playlist");
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		note.actions[2].actionIntent.send();
		idle();
		assertEquals("Next...", ShadowToast.getTextOfLatestToast());
		assertEquals("Part2-Bala Kanda", text(R.id.playingTitle));
		note.actions[0].actionIntent.send();
		idle();
		assertEquals("Previous...", ShadowToast.getTextOfLatestToast());
		assertEquals("Part1-Bala Kanda", text(R.id.playingTitle));
		note.actions[1].actionIntent.send();
		idle();
		assertEquals(R.drawable.ic_play, icon(R.id.btnPlay));
		// A recreated Player handles each action once.
		player = controller.recreate().get();
		idle();
		send("NEXT");
		assertEquals("Part2-Bala Kanda", text(R.id.playingTitle));
	}

	@Test
	public void downloadAsksPermissionThenStartsTheService() {
		String[] write = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		open(0, 1);
		choose(1, "Download");
		// The request uses code 1 and starts no service until the result arrives.
		assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
		assertNull(shadowOf(app).peekNextStartedService());
		player.onRequestPermissionsResult(1, write, new int[] { PackageManager.PERMISSION_DENIED });
		// A denial gives a toast and starts no download.
		assertEquals("No permission to save the file.", ShadowToast.getTextOfLatestToast());
		shadowOf(app).grantPermissions(write);
		player.onRequestPermissionsResult(1, write, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("Part2-Bala Kanda", started.getStringExtra("filename"));
		assertEquals("https://media.example/ramayanam/bala/part2.mp3", started.getStringExtra("urlpath"));
		// While the download runs, the footer stays visible and the player buttons are hidden.
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_footer_bg).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.player_buttons).getVisibility());
		// Nothing listens on port 1, so the download fails and Player says so.
		started.putExtra("urlpath", "http://127.0.0.1:1/part2.mp3");
		Robolectric.buildIntentService(DownloadService.class, started).handleIntent();
		idle();
		assertEquals("Download failed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noNetworkSaysSoInTitleAndAlert() {
		// With no active network, the network check reports 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(0, 1);
		click(0);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(0);
		// Runs one queued main-looper task rather than idling the whole queue.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Internet not available!", text(R.id.playingTitle));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Internet not available!", shadowOf(alert).getTitle());
	}

	@Test
	public void shareOffersAChooserWithText() {
		press(R.id.shareButton);
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://link.example/app"));
	}

	@Test
	public void rateOpensTheStoreOrItsWebPage() {
		press(R.id.rateButton);
		assertEquals("market://details?id=com.velteza.chaganti", shadowOf(player).getNextStartedActivity().getDataString());
		// With no app for the market link, the web page opens instead.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.velteza.chaganti"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		press(R.id.rateButton);
		assertEquals(web.getDataString(), shadowOf(player).getNextStartedActivity().getDataString());
	}

	@Test
	public void resumeRequeriesAndProgressBroadcastShowsLoading() {
		ContentValues row = new ContentValues();
		row.put("FOLDER1", "Puranam");
		// A row inserted directly with only FOLDER1 set appears as the fourth root entry once
		// pause and resume query again.
		new DataOpenHelper(app).getWritableDatabase().insert(DataOpenHelper.TABLE_NAME, null, row);
		controller.pause().resume();
		assertEquals("Puranam", rows().get(3));
		// A PROGRESS_DIALOGUE broadcast makes Player show a ProgressDialog.
		app.sendBroadcast(new Intent("PROGRESS_DIALOGUE").setPackage(app.getPackageName())
				.putExtra("PROGRESS_MESSAGE", "Please wait..."));
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog needs the activity's window, not the application.
		assertSame(player, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}
}
