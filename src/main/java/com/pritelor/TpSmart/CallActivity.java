/*
 * Runs the full-screen view for one SIP call made through the pjsua2 library, driven by the static
 * call held in MainActivity. Call-state updates arrive as Handler messages with code 2 on
 * activeCallHandler and pass through updateCallState. That method switches the ringtone, audio
 * mode, ringer mode, proximity wake lock, duration timer and visible buttons, while a Timer thread
 * posts code 5 to refresh the elapsed time. A contact lookup by the remote number fills the name,
 * the photo and the pending call-log row, which saveCallLog writes when hangupCall ends the call.
 * Toggles for dialpad, hold, mute, speaker and Bluetooth headset routing keep boolean fields in
 * step with the AudioManager, and onDestroy puts back the audio settings saved in onCreate.
 */
package com.pritelor.TpSmart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.pritelor.TpSmart.utils.WakeNotificationService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

import util.logging.Logger;
import app.proxy.Config;
import app.proxy.UsageTracker;

public class CallActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		Handler.Callback, OnClickListener {
	/**
	 * Set to true when a DISCONNECTED state is shown; static, so it is shared with code outside
	 * this instance.
	 */
	static boolean callEnded = true;
	/**
	 * Static, so a new instance starts with the last CallInfo until onCreate or a code 2 message
	 * replaces it.
	 */
	private static CallInfo currentCallInfo;
	/**
	 * Assigned this instance's callHandler in onCreate and cleared in hangupCall; the duration
	 * timer posts only while it is non-null, so clearing it stops updates to a finished screen.
	 */
	public static Handler activeCallHandler;
	CallLogDatabase callLogDb;
	/**
	 * Pending call_logs row: onCreate sets number, date_time and call_type, and the contact lookup
	 * adds name and thumbnail_uri. Accept (1) or reject (3) overwrites call_type, and saveCallLog
	 * adds duration.
	 */
	ContentValues callLogValues;

	TextView callStatusView, nameView, numberView, durationView;
	LinearLayout headerLayout, dialpadView, incallButtons;
	ImageButton hangupButton, acceptButton, rejectButton, dialpadButton,
			speakerButton, micButton, holdButton, bluetoothButton,
			addContactButton, deleteButton;
	ImageView photoView;
	EditText digitsField;
	AudioManager audioManager;
	MediaPlayer ringtonePlayer;
	WakeLock proximityWakeLock;
	/**
	 * Ringer mode read in onCreate before anything changes it; it is put back on disconnect and in
	 * hangupCall after the CONFIRMED state set the ringer silent.
	 */
	int originalRingerMode;
	Context appContext;
	boolean dialpadVisible, speakerOn, micMuted, onHold, bluetoothActive;
	String phoneNumber;
	/**
	 * Messages sent to this handler run handleMessage on the main thread, where the views may be
	 * changed.
	 */
	private final Handler callHandler = new Handler(this);
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	public SharedPreferences preferences;
	private SharedPreferences ratePreferences;
	String contactThumbnailUri = null, contactName = null,
			contactPhotoUri = null;
	private Timer durationTimer;
	SharedPreferences ringtonePreferences;
	/**
	 * The audio mode, speaker and mute values are read in onCreate and written back in onDestroy,
	 * so changes made during the call do not outlast the screen.
	 */
	private int savedAudioMode = AudioManager.MODE_NORMAL;
	private boolean savedSpeakerOn = false;
	private boolean savedMicMuted = false;
	/**
	 * True when the intent carried a "number" extra; it chooses call_type 0 or 2 and decides when
	 * the proximity lock is taken.
	 */
	boolean isOutgoing = false;
	AudioManager focusAudioManager = null;
	FocusListener focusListener = null;
	AudioManager bluetoothAudioManager = null;
	AdView adView;
	private ServiceConnection serviceConnection;
	private WakeNotificationService wakeService;
	private boolean serviceBound;
	/**
	 * Counts timer ticks, one per interval chosen in startDurationTimer; it is written on the
	 * Timer thread and read on the main thread by handleMessage.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Other code reads this column order by index: 2 is the display name, 4 the thumbnail URI and
	 * 5 the photo URI, and both URI columns fall back to the photo id column before Honeycomb.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] contactProjection = new String[] {
			PhoneLookup._ID, PhoneLookup.LOOKUP_KEY,
			PhoneLookup.DISPLAY_NAME,
			PhoneLookup.NUMBER,
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? PhoneLookup.PHOTO_THUMBNAIL_URI
					: PhoneLookup.PHOTO_ID,
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? PhoneLookup.PHOTO_URI
					: PhoneLookup.PHOTO_ID };

	/**
	 * The three arrays are parallel: entry i of each belongs to the same key, so reordering one
	 * without the others mislabels the dialpad.
	 */
	private final int[] dialpadButtonIds = { R.id.zero, R.id.one, R.id.two,
			R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
			R.id.nine, R.id.star, R.id.pound };

	final int[] dialpadNumberResIds = { R.string.dialpad_0_number,
			R.string.dialpad_1_number, R.string.dialpad_2_number,
			R.string.dialpad_3_number, R.string.dialpad_4_number,
			R.string.dialpad_5_number, R.string.dialpad_6_number,
			R.string.dialpad_7_number, R.string.dialpad_8_number,
			R.string.dialpad_9_number, R.string.dialpad_star_number,
			R.string.dialpad_pound_number };

	final int[] dialpadLetterResIds = { R.string.dialpad_0_letters,
			R.string.dialpad_1_letters, R.string.dialpad_2_letters,
			R.string.dialpad_3_letters, R.string.dialpad_4_letters,
			R.string.dialpad_5_letters, R.string.dialpad_6_letters,
			R.string.dialpad_7_letters, R.string.dialpad_8_letters,
			R.string.dialpad_9_letters, R.string.dialpad_star_letters,
			R.string.dialpad_pound_letters };

	@SuppressLint("InlinedApi")
	private String[] ringtoneNames = { phoneNumber };
	BluetoothAdapter bluetoothAdapter = null;
	private BluetoothProfile.ServiceListener profileListener;
	/**
	 * Set when no single headset was found, so onResume retries routing once the user comes back
	 * from the settings screen.
	 */
	private boolean pendingBluetoothSettings = false;
	private BluetoothHeadset bluetoothHeadset;
	/**
	 * Number of connected headset devices last reported; audio is routed only when it is exactly
	 * one.
	 */
	private int headsetCount = 0;

	/**
	 * Only a playing player is stopped and released, and the field is then nulled so the next
	 * startRingtone builds a fresh player. A player that exists but is not playing is left as it
	 * is.
	 */
	private void stopRingtone() {
		try {
			if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
				ringtonePlayer.stop();
				ringtonePlayer.release();
				ringtonePlayer = null;
			}

		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Opening the pad labels each key from the resource arrays, hides the contact header and
	 * photo, and tints the dialpad button; closing shows the header and photo again and clears the
	 * tint.
	 */
	private void toggleDialpad() {
		try {
			dialpadVisible = !dialpadVisible; // Toggle dialpad visibility
			int backgroundColor;
			if (dialpadVisible) {
				backgroundColor = getResources().getColor(
						R.color.dialer_theme_color_dark);
				final Resources resources = getResources();
				for (int i = 0; i < dialpadButtonIds.length; i++) {
					// Key i takes its digit from dialpadNumberResIds[i], and its letters from
					// dialpadLetterResIds[i] when the key layout has a letters view.
					final FrameLayout button = (FrameLayout) findViewById(dialpadButtonIds[i]);
					final TextView numberTextView = (TextView) button
							.findViewById(R.id.dialpad_key_number);
					final TextView lettersTextView = (TextView) button
							.findViewById(R.id.dialpad_key_letters);

					final String numberString = resources
							.getString(dialpadNumberResIds[i]);
					numberTextView.setText(numberString);
					button.setContentDescription(numberString);

					if (lettersTextView != null) {
						lettersTextView.setText(
								resources.getString(dialpadLetterResIds[i]));
					}

					// Keys get this activity as listener only here, so onClick for a key cannot
					// run before digitsField is assigned just below.
					button.setOnClickListener(this);
				}

				digitsField = (EditText) findViewById(R.id.digits);
				digitsField.setCursorVisible(false);

				headerLayout.setVisibility(View.GONE);
				photoView.setVisibility(View.GONE);
				dialpadView.setVisibility(View.VISIBLE);

				// A zero height with weight 1 makes the pad fill the space left in the parent
				// LinearLayout instead of using its own measured height.
				dialpadView.getLayoutParams().height = 0;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialpadView
						.getLayoutParams();
				layoutParams.weight = 1f;
				dialpadView.setLayoutParams(layoutParams);

				addContactButton.setVisibility(View.INVISIBLE);
				deleteButton.setVisibility(View.INVISIBLE);
			} else {
				backgroundColor = 0;
				headerLayout.setVisibility(View.VISIBLE);
				photoView.setVisibility(View.VISIBLE);
				dialpadView.setVisibility(View.GONE);
			}
			dialpadButton.setBackgroundColor(backgroundColor);
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}
	}

	/**
	 * The flag is flipped first. If the pjsua2 call throws, the flag is flipped back and the
	 * method returns before the button changes, so the flag and the icon stay matched.
	 */
	private void toggleHold() {
		try {
			onHold = !onHold; // Toggle hold status
			int backgroundColor;

			if (onHold) {
				CallOpParam prm = new CallOpParam();
				try {
					MainActivity.currentCall.setHold(prm);
				} catch (Exception e) {
					e.printStackTrace();
					onHold = false;
					return;
				}
				holdButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_play));
				backgroundColor = getResources().getColor(
						R.color.dialer_theme_color_dark);

			} else {
				CallOpParam prm = new CallOpParam();
				// Resuming is done by a re-INVITE that carries the unhold flag, not by a separate
				// unhold method.
				prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
				try {
					MainActivity.currentCall.reinvite(prm);
				} catch (Exception e) {
					e.printStackTrace();
					onHold = true;
					return;
				}
				backgroundColor = 0;
				holdButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_hold));

			}
			holdButton.setBackgroundColor(backgroundColor);
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}
	}

	/**
	 * micMuted and the AudioManager microphone mute are set together; onDestroy restores the mute
	 * state saved in onCreate.
	 */
	private void toggleMute() {
		try {
			micMuted = !micMuted; // Toggle mute status
			if (micMuted) {
				audioManager.setMicrophoneMute(true);
				micButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_mic_off));
				int backgroundColor = getResources().getColor(
						R.color.dialer_theme_color_dark);
				micButton.setBackgroundColor(backgroundColor);
			} else {
				audioManager.setMicrophoneMute(false);
				micButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_mic_on));
				int backgroundColor = 0;
				micButton.setBackgroundColor(backgroundColor);
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Same pattern as toggleMute: the flag, the AudioManager speakerphone and the icon change
	 * together, and onDestroy restores the saved speaker state.
	 */
	private void toggleSpeaker() {
		try {
			speakerOn = !speakerOn; // Toggle speaker status.
			if (speakerOn) {
				audioManager.setSpeakerphoneOn(true);
				speakerButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_speaker_off));
				int backgroundColor = getResources().getColor(
						R.color.dialer_theme_color_dark);
				speakerButton.setBackgroundColor(backgroundColor);
			} else {
				audioManager.setSpeakerphoneOn(false);
				speakerButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_speaker_on));
				int backgroundColor = 0;
				speakerButton.setBackgroundColor(backgroundColor);
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Called once from onCreate and again for every code 2 message. States below CONFIRMED show
	 * ringing on the callee side or progress on the caller side. CONFIRMED and later states set
	 * the audio mode, and CONFIRMED or DISCONNECTED then start or end the in-call display. A null
	 * CallInfo clears the status text.
	 */
	private void updateCallState(final CallInfo callInfo) {
		try {
			String stateText = "";
			TextView title = (TextView) findViewById(R.id.call_status);
			LinearLayout layout = (LinearLayout) findViewById(R.id.call_incoming_layout);

			if (callInfo != null) {
				int state;
				state = callInfo.getState().swigValue();

				// The calling side takes the proximity wake lock in any state; the isHeld check
				// keeps repeated updates from acquiring it more than once.
				if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
					if (proximityWakeLock != null
							&& !proximityWakeLock.isHeld()) {
						proximityWakeLock.acquire();

					}
				}
				// Comparing swig values relies on the pjsip state order: any state before
				// CONFIRMED, such as EARLY or CONNECTING, is still being set up.
				if (state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
						.swigValue()) {
					if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
						stateText = "Incoming call..";
						title.setText(stateText);
						startRingtone();

						layout.setVisibility(View.VISIBLE);
					} else {
						// Outgoing setup requests transient focus on the notification stream; that
						// focus is abandoned on disconnect or in saveCallLog.
						focusAudioManager.requestAudioFocus(focusListener,
								AudioManager.STREAM_NOTIFICATION,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						try {
							hangupButton.setVisibility(View.VISIBLE);
							incallButtons.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}

						stateText = callInfo.getStateText();
						// Engine state names are relabelled for display: EARLY shows "PROGRESS..."
						// and CONNECTING shows "CONNECTED".
						if (stateText.equalsIgnoreCase("EARLY")) {
							stateText = "PROGRESS...";
							Logger.instance.debug("TESTINGG in Progress");
						} else if (stateText.equalsIgnoreCase("CONNECTING")) {
							Logger.instance.debug("TESTINGG in Connecting");
							stateText = "CONNECTED";
						}
					}
					if (callInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
							.swigValue()) {
						Logger.instance.debug("TESTINGG in Connecting");
						stopRingtone();
					}
				} else if (callInfo.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
						.swigValue()) {
					Logger.instance.debug("TESTINGG in Confirmed1");
					// pref_key_echo_mode defaults to true, so with no stored value
					// MODE_IN_COMMUNICATION is used on Honeycomb and later, and MODE_IN_CALL
					// otherwise.
					if (preferences.getBoolean(
							"pref_key_echo_mode", true)
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					} else {
						audioManager.setMode(AudioManager.MODE_IN_CALL);
					}

					layout.setVisibility(View.GONE);
					stopRingtone();
					// A call without a number extra takes the proximity lock only from this point,
					// once the call is confirmed.
					if (!isOutgoing) {
						if (proximityWakeLock != null
								&& !proximityWakeLock.isHeld()) {
							proximityWakeLock.acquire();
						}
					}

					stateText = callInfo.getStateText();
					if (stateText.equalsIgnoreCase("CONFIRMED")) {
						stateText = "CONNECTED";
					}
					// Every CONFIRMED update calls startDurationTimer, and each such call creates
					// a Timer.
					if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
						durationView.setVisibility(View.VISIBLE);
						startDurationTimer();
						Logger.instance.debug("TESTINGG in Confirmed2");
						hangupButton.setVisibility(View.VISIBLE);
						incallButtons.setVisibility(View.VISIBLE);
						// The ringer is silenced for the answered call, and ringertoneChanged
						// records whether that changed anything: true unless the ringer was
						// already silent when onCreate ran.
						focusAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						if (originalRingerMode != AudioManager.RINGER_MODE_SILENT){
							ringtonePreferences.edit().putBoolean("ringertoneChanged", true).apply();

						}else{
							ringtonePreferences.edit().putBoolean("ringertoneChanged", false).apply();

						}
					} else if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
						// The end of the call is shown first: the timer stops, the hangup button
						// is greyed and disabled, the ringer is restored and a tone plays.
						callEnded = true;
						Logger.instance.debug("TESTINGG in disconnected1");
						stopDurationTimer();
						hangupButton.setVisibility(View.VISIBLE);
						hangupButton.setBackgroundColor(Color.GRAY);
						hangupButton.setEnabled(false);
						incallButtons.setVisibility(View.GONE);
						focusAudioManager.setRingerMode(originalRingerMode);
						ringtonePreferences.edit().putBoolean("ringertoneChanged", false).commit();

						stateText = "Call disconnected";
						final ToneGenerator toneGen = new ToneGenerator(
								AudioManager.STREAM_MUSIC, 100);
						toneGen.startTone(88, 100);
						focusAudioManager.abandonAudioFocus(focusListener);
						// After 500 ms the tone generator is freed and hangupCall runs, which
						// saves the log and finishes; the delay lets the tone play before the
						// screen closes.
						callHandler.postDelayed(new Runnable() {
							public void run() {
								Logger.instance.debug("TESTINGG in disconnectedRun");
								toneGen.release();
								hangupCall(hangupButton);
							}
						}, 500);
					}
				}

			}

			// Runs for every branch, so the status view shows whatever stateText holds last,
			// including an empty string.
			title.setText(stateText);

		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Static so it can run without this screen: it opens its own database and content resolver
	 * through MainActivity.appContext and writes one call_logs row with call_type 2 and an empty
	 * duration. Any exception is only logged, and if it happens before the insert no row is
	 * written.
	 */
	public static void logMissedCall(String number) {
		try {
			Logger.instance.debug("MISSED CALL");
			CallLogDatabase callLogDb = new CallLogDatabase(MainActivity.appContext);
			SQLiteDatabase db = callLogDb.getWritableDatabase();
			ContentValues callLogValues = new ContentValues();
			callLogValues.put("number", number);
			callLogValues.put("date_time", DateTimeHelper.now());
			callLogValues.put("call_type", 2);
			callLogValues.put("duration", "");
			Uri contactLookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			Cursor contactCursor = MainActivity.appContext
					.getContentResolver()
					.query(contactLookupUri,
							contactProjection, null, null, null);
			String contactName, contactPhotoUri, contactThumbnailUri;
			// Name and thumbnail come from the first matching contact; with no match the row keeps
			// only number, time, type and duration.
			if (contactCursor.getCount() > 0) {
				contactCursor.moveToFirst();
				contactName = contactCursor.getString(2);
				contactThumbnailUri = contactCursor.getString(4);
				contactPhotoUri = contactCursor.getString(5);
				callLogValues.put("name", contactName);
				callLogValues.put("thumbnail_uri", contactThumbnailUri);
			} else {
				Logger.instance.debug("Started uploadcontactphoto: "+
						"Contact Not Found @ " + number);

			}
			db.insert("call_logs", null, callLogValues);
			contactCursor.close();
			callLogDb.close();
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Called with the already toggled bluetoothActive value. If the adapter is switched off, the
	 * user is asked to turn it on under request code 100, and onActivityResult then calls this
	 * again. If the adapter is on, the headset profile proxy is queried asynchronously, and audio
	 * is routed only when exactly one headset is connected.
	 */
	private void setBluetoothRouting(boolean enable) {

		if (enable && bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				// The flag is set again once routing starts after the user enables Bluetooth.
				bluetoothActive = false;
				Intent turnOnBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(turnOnBtIntent, 100);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					profileListener = new BluetoothProfile.ServiceListener() {

						public void onServiceConnected(int profile,
								BluetoothProfile proxy) {
							if (profile == BluetoothProfile.HEADSET) {
								bluetoothHeadset = (BluetoothHeadset) proxy;

								Logger.instance.debug("Enters in is checked");
								List<BluetoothDevice> devices = bluetoothHeadset
										.getConnectedDevices();

								// The proxy is closed as soon as the device list is read; the
								// routing below goes through AudioManager, not the proxy.
								bluetoothAdapter.closeProfileProxy(
										BluetoothProfile.HEADSET, bluetoothHeadset);

								Logger.instance.debug("Connected headset count : "
										+ devices.size());
								headsetCount = devices.size();
								Logger.instance.debug("Connected headset count var: " + headsetCount);

								// One connected headset starts SCO and marks the button active.
								// Zero or two headsets open the system Bluetooth settings and set
								// pendingBluetoothSettings, so onResume checks again.
								if (headsetCount == 1) {

									Toast.makeText(CallActivity.this,
											"bluetooth on", Toast.LENGTH_SHORT)
											.show();
									bluetoothButton.setImageDrawable(getResources()
											.getDrawable(R.drawable.bluetooth));

									int backgroundColor = getResources().getColor(
											R.color.dialer_theme_color_dark);
									bluetoothButton.setBackgroundColor(backgroundColor);
									bluetoothActive = true;
									bluetoothAudioManager = (AudioManager) appContext
											.getSystemService(Context.AUDIO_SERVICE);
									// The mode goes to normal before SCO is switched on and
									// started, then to in-call; initBluetoothState and onResume
									// use the same order.
									bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
									bluetoothAudioManager.setBluetoothScoOn(true);
									bluetoothAudioManager.startBluetoothSco();
									bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
								} else {
									bluetoothActive = false;
									pendingBluetoothSettings = true;

									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
									startActivity(intent);
								}
							}

						}

						public void onServiceDisconnected(int profile) {
							if (profile == BluetoothProfile.HEADSET) {

								bluetoothAudioManager = (AudioManager) appContext
										.getSystemService(Context.AUDIO_SERVICE);
								bluetoothAudioManager.setBluetoothScoOn(false);
								bluetoothAudioManager.stopBluetoothSco();
								bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
								bluetoothHeadset = null;
							}

						}
					};
					bluetoothAdapter.getProfileProxy(this, profileListener,
							BluetoothProfile.HEADSET);

				} else {
					// Before Honeycomb only the toast and the button change; no audio route is
					// touched.
					Toast.makeText(this, "bluetooth_on", Toast.LENGTH_SHORT)
							.show();
					bluetoothButton.setImageDrawable(getResources().getDrawable(
							R.drawable.bluetooth));
					int backgroundColor = getResources().getColor(
							R.color.dialer_theme_color_dark);
					bluetoothButton.setBackgroundColor(backgroundColor);
				}
			}
		} else {

			// bluetooth off code, also taken on a device without Bluetooth
			bluetoothActive = false;
			Toast.makeText(this, "bluetooth_off", Toast.LENGTH_SHORT).show();
			bluetoothButton.setImageDrawable(getResources().getDrawable(
					R.drawable.bluetooth_off));
			int backgroundColor = 0;
			bluetoothButton.setBackgroundColor(backgroundColor);
			// Turning off stops SCO and returns the mode to normal, which also replaces the
			// in-call mode set in updateCallState.
			bluetoothAudioManager = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);
			bluetoothAudioManager.setBluetoothScoOn(false);
			bluetoothAudioManager.stopBluetoothSco();
			bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
			bluetoothHeadset = null;

		}
	}

	/**
	 * Splits seconds into minutes and seconds and adds an hours field only from 60 minutes up,
	 * each part padded to two digits. Example: 65 gives "01:05"; 3725 gives 62 minutes, which
	 * becomes hours 1 and minutes 2, so "01:02:05".
	 */
	public static String formatDuration(int duration) {
		int mins = duration / 60;
		int secs = duration % 60;
		int hours = 0;
		String timeString = "";
		if (mins >= 60) {
			hours = mins / 60;
			mins %= 60;
			timeString += hours < 10 ? "0" + hours + ":" : hours + ":";
		}
		timeString += mins < 10 ? "0" + mins + ":" : mins + ":";
		timeString += secs < 10 ? "0" + secs : secs;
		return timeString;
	}

	/**
	 * The saved duration is the text the view shows, so it follows the timer's ticks. "00:00" is
	 * used when the view was never found, and "" if reading it throws.
	 */
	private String getDurationText() {
		try {
			return durationView != null ? durationView.getText().toString()
					: "00:00";
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}
		return "";
	}

	/**
	 * Run once from onCreate to set the button from the current headset state. Unlike
	 * setBluetoothRouting, it never opens settings: zero or several headsets only set
	 * pendingBluetoothSettings.
	 */
	private void initBluetoothState() {
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			profileListener = new BluetoothProfile.ServiceListener() {

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						bluetoothHeadset = (BluetoothHeadset) proxy;

						Logger.instance.debug("Enters in is checked");
						List<BluetoothDevice> devices = bluetoothHeadset
								.getConnectedDevices();
						bluetoothAdapter.closeProfileProxy(
								BluetoothProfile.HEADSET, bluetoothHeadset);

						Logger.instance.debug("Connected headset count : " + devices.size());
						headsetCount = devices.size();
						Logger.instance.debug("Connected headset count var: " + headsetCount);

						if (headsetCount == 1) {
							Logger.instance.debug("662: ");
							bluetoothActive = true;
							bluetoothButton.setImageDrawable(getResources()
									.getDrawable(R.drawable.bluetooth));

							int backgroundColor = getResources().getColor(
									R.color.dialer_theme_color_dark);
							bluetoothButton.setBackgroundColor(backgroundColor);
							bluetoothAudioManager = (AudioManager) appContext
									.getSystemService(Context.AUDIO_SERVICE);
							bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
							bluetoothAudioManager.setBluetoothScoOn(true);
							bluetoothAudioManager.startBluetoothSco();
							bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
						} else {
							bluetoothButton.setImageDrawable(getResources()
									.getDrawable(R.drawable.bluetooth_off));
							bluetoothButton.setBackgroundColor(0);
							bluetoothActive = false;
							pendingBluetoothSettings = true;
						}
					}
				}

				// Any profile disconnect clears the active flag and the icon without touching the
				// audio routing.
				@Override
				public void onServiceDisconnected(int profile) {
					bluetoothActive = false;
					bluetoothButton.setImageDrawable(getResources().getDrawable(
							R.drawable.bluetooth_off));
					bluetoothButton.setBackgroundColor(0);
				}
			};
			bluetoothAdapter.getProfileProxy(this, profileListener,
					BluetoothProfile.HEADSET);

		} else {
			bluetoothActive = false;
			bluetoothButton.setImageDrawable(getResources().getDrawable(
					R.drawable.bluetooth_off));
			bluetoothButton.setBackgroundColor(0);
		}
	}

	/**
	 * Writes the pending callLogValues row with the duration text, then releases the ringtone and
	 * the proximity wake lock. It relies on onCreate having built callLogValues.
	 */
	private void saveCallLog() {
		try {
			focusAudioManager.abandonAudioFocus(focusListener);
			callLogDb = new CallLogDatabase(this);
			SQLiteDatabase db = callLogDb.getWritableDatabase();
			callLogValues.put("duration", getDurationText());
			db.insert("call_logs", null, callLogValues);
			callLogDb.close();
			stopRingtone();
			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * A ringtone already playing is kept. Otherwise a new player is created. If MediaPlayer.create
	 * returns null, start throws, and the exception is only printed.
	 */
	private void startRingtone() {
		try {
			// Focus is requested even when the ringtone is already playing.
			focusAudioManager.requestAudioFocus(focusListener,
					AudioManager.STREAM_NOTIFICATION,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			// updateCallState calls this on every pre-confirmed update of an incoming call, so
			// this check keeps a single looping player.
			if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
				return;
			}

			// Play the default ringtone
			ringtonePlayer = MediaPlayer.create(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

			ringtonePlayer.setLooping(true);
			ringtonePlayer.start(); // Start playback
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loader 0, started in onCreate, looks up the remote number through the contacts PhoneLookup
	 * filter with the shared column list.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		try {
			Uri contactLookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			return new CursorLoader(this, contactLookupUri, contactProjection,
					null, null, null);
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}
		return null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {

	}

	/**
	 * Runs on the main thread when the lookup finishes. With a match, the name shows above the
	 * number, and the name and thumbnail go into the pending log row. Without one, the number
	 * fills the name view and a placeholder image is shown.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contactName = cursor.getString(2);
				contactThumbnailUri = cursor.getString(4);
				contactPhotoUri = cursor.getString(5);
				callLogValues.put("name", contactName);
				callLogValues.put("thumbnail_uri", contactThumbnailUri);
			}
			if (contactName != null) {
				nameView.setText(contactName);
				numberView.setText(phoneNumber);
				numberView.setVisibility(View.VISIBLE);
			} else {
				nameView.setText(phoneNumber);
			}

			if (contactPhotoUri != null) {
				photoView.setImageURI(Uri.parse(contactPhotoUri));
			} else {
				photoView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.empty_contacts));
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Answers with 200 OK. The state change reaches the screen later as a code 2 message, which
	 * hides the accept layout and starts the timer.
	 */
	public void acceptCall(View view) {
		try {
			stopRingtone();
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
			try {
				MainActivity.currentCall.answer(prm);
			} catch (Exception e) {
				Logger.instance.debug(Log.getStackTraceString(e));
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * Code 2 carries a CallInfo in obj and redraws the call state; code 5 comes from the duration
	 * timer and reformats elapsedSeconds. Other codes return false, so the Handler's own handling
	 * can run.
	 */
	@Override
	public boolean handleMessage(Message m) {
		try {
			if (m.what == 2) {
				currentCallInfo = (CallInfo) m.obj;
				updateCallState(currentCallInfo);
			} else if (m.what == 5) {
				durationView.setText(CallActivity.formatDuration(elapsedSeconds));
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

		return true;
	}

	/**
	 * Ends the screen and the call: it may show an interstitial ad, saves the log, stops the
	 * timer, detaches activeCallHandler and finishes, then hangs up with status DECLINE and
	 * reports usage. The ringer restore at the end runs when the try completes or throws, but the
	 * early return below skips it.
	 */
	public void hangupCall(View view) {
		try {
			// Interstitials load only when no VPN is active and adsStatus is 2; the banner in
			// onCreate uses a looser test, any non-zero status.
			if (!MainActivity.isVpnActive(CallActivity.this)
					&& MainActivity.adsStatus == 2) {
				final InterstitialAd interstitialAd = new InterstitialAd(
						this);
				interstitialAd
						.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
						}
					}
				});
			}
			saveCallLog();
			stopDurationTimer();
			activeCallHandler = null;
			// finish() only schedules the close, so the hangup and usage steps below still run in
			// this call.
			finish();
			MainActivity.ringingFlag = false;
			Config.muted = false;

			TimeVal duration;
			if (MainActivity.currentCall != null) {
				CallOpParam prm = new CallOpParam();
				prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
				try {
					MainActivity.currentCall.hangup(prm);
				} catch (Exception e) {
					Logger.instance.debug(Log.getStackTraceString(e));
				}
				// With no CallInfo the duration cannot be read, so usage is reported without a
				// check and the shared call reference is cleared.
				if (MainActivity.currentCall.getInfo() == null) {
					Logger.instance.debug("Duration not found");
					new UsageTracker().onCallEnded();
					MainActivity.currentCall = null;
					return;
				}
				duration = MainActivity.currentCall.getInfo()
						.getConnectDuration();

			} else {
				// With no current call, the duration is taken from MainActivity.callDuration.
				duration = MainActivity.callDuration;
			}

			// Total duration in seconds
			double durationInSeconds = duration.getSec()
					+ duration.getMsec() / 1000.0;

			Logger.instance.debug("Duration =" + durationInSeconds);
			// Example: 12 s and 500 ms give 12.5. Usage is reported only for a non-zero connect
			// time, so a call with no connect time is not counted.
			if (durationInSeconds != 0.0) {
				new UsageTracker().onCallEnded();
			}
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}
		focusAudioManager.setRingerMode(originalRingerMode);
		ringtonePreferences.edit().putBoolean("ringertoneChanged", false).apply();
	}

	/**
	 * 100 is the request code setBluetoothRouting uses when it asks for the adapter to be turned
	 * on; only RESULT_OK retries routing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent){
		// Was the result for our intent?
		if (requestCode == 100){
			// Did the user enable bluetooth?
			if (resultCode == Activity.RESULT_OK){
				setBluetoothRouting(true);
			}
		}
	}

    /**
     * Does nothing on focus changes. An instance is only passed as the key to requestAudioFocus
     * and abandonAudioFocus, which need the same listener to release the focus.
     */
    class FocusListener implements OnAudioFocusChangeListener{

        CallActivity activity;
        public FocusListener(CallActivity activity ){

            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
        }

    }
	/**
	 * Back is ignored, so the screen closes only through hangupCall.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * For each dialpad key, the DTMF digit is sent on the current call if one exists, and the
	 * digit is appended to the field either way. Views with no matching id return without any
	 * change.
	 */
	@Override
	public void onClick(View view) {
		try {
			CharSequence valueToAppend = "";
			switch (view.getId()) {
			case R.id.one:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 1");
					MainActivity.currentCall.dialDtmf("1");
				}
				valueToAppend = "1";
				break;
			case R.id.two:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 2");
					MainActivity.currentCall.dialDtmf("2");
				}
				valueToAppend = "2";
				break;
			case R.id.three:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 3");
					MainActivity.currentCall.dialDtmf("3");
				}
				valueToAppend = "3";
				break;
			case R.id.four:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 4");
					MainActivity.currentCall.dialDtmf("4");
				}
				valueToAppend = "4";
				break;
			case R.id.five:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 5");
					MainActivity.currentCall.dialDtmf("5");
				}
				valueToAppend = "5";
				break;
			case R.id.six:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 6");
					MainActivity.currentCall.dialDtmf("6");
				}
				valueToAppend = "6";
				break;
			case R.id.seven:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 7");
					MainActivity.currentCall.dialDtmf("7");
				}
				valueToAppend = "7";
				break;
			case R.id.eight:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 8");
					MainActivity.currentCall.dialDtmf("8");
				}
				valueToAppend = "8";
				break;
			case R.id.nine:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 9");
					MainActivity.currentCall.dialDtmf("9");
				}
				valueToAppend = "9";
				break;
			case R.id.star:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf *");
					MainActivity.currentCall.dialDtmf("*");
				}
				valueToAppend = "*";
				break;
			case R.id.zero:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf 0");
					MainActivity.currentCall.dialDtmf("0");
				}
				valueToAppend = "0";
				break;
			case R.id.pound:
				if (MainActivity.currentCall != null) {
					Logger.instance.debug("ng : Dial Dtmf #");
					MainActivity.currentCall.dialDtmf("#");
				}
				valueToAppend = "#";
				break;

			default:
				return;
			}
			digitsField.append(valueToAppend);
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * The handler is published and the wake service bound before the views are found. The remote
	 * number comes from the intent or from the call's URI, and the audio state is saved before the
	 * speaker is forced off. updateCallState and the Bluetooth and ad setup sit after the try, so
	 * they still run if part of the setup throws.
	 */
	@SuppressLint("InvalidWakeLockTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_call);
			getSupportActionBar().hide();
			appContext = getApplicationContext();
			focusAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Read before any call-state update silences the ringer, so it holds the user's own
			// setting.
			originalRingerMode = focusAudioManager.getRingerMode();
			focusListener = new FocusListener(this);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			View decorView = getWindow().getDecorView();
			decorView.setBackgroundColor(Color.BLACK);
			ringtonePreferences = getSharedPreferences("ringertoneChanged", MODE_PRIVATE);
			ringtonePreferences.edit().putInt("initialRingerMode", originalRingerMode).apply();

			activeCallHandler = callHandler;
			// wakeService is held while the binding is connected and cleared when the service
			// disconnects.
			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName componentName,
						IBinder iBinder) {
					WakeNotificationService.WakeBinder binder = (WakeNotificationService.WakeBinder) iBinder;
					wakeService = binder.getService();
					Logger.instance.debug("TESTING WakeNotification Service is Running.");
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					wakeService = null;
					Logger.instance.debug("TESTING WakeNotification Service is Disconnected.");
				}
			};
			bindWakeService();
			if (MainActivity.currentCall != null) {
				try {
					currentCallInfo = MainActivity.currentCall.getInfo();
				} catch (Exception e) {
					Logger.instance.debug(Log.getStackTraceString(e));
				}
			}

			speakerOn = false;
			micMuted = false;
			onHold = false;
			dialpadVisible = false;
			bluetoothActive = false;
			incallButtons = findViewById(R.id.incall_buttons);
			callStatusView = (TextView) findViewById(R.id.call_status);
			nameView = (TextView) findViewById(R.id.call_name);
			numberView = (TextView) findViewById(R.id.call_number);
			durationView = (TextView) findViewById(R.id.call_duration);
			bluetoothButton = (ImageButton) findViewById(R.id.bluetooth);
			photoView = (ImageView) findViewById(R.id.call_photo);
			hangupButton = (ImageButton) findViewById(R.id.call_hangup);
			hangupButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hangupCall(v);
				}
			});
			acceptButton = (ImageButton) findViewById(R.id.call_incoming_receive);
			acceptButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Accept and reject override call_type before acting: 1 for answered and 3 for
					// rejected, replacing the 2 set below for a call without a number extra.
					callLogValues.put("call_type", 1);
					acceptCall(v);
				}
			});
			rejectButton = (ImageButton) findViewById(R.id.call_incoming_hangup);
			rejectButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					callLogValues.put("call_type", 3);
					hangupCall(v);
				}
			});

			speakerButton = (ImageButton) findViewById(R.id.speaker);
			dialpadButton = (ImageButton) findViewById(R.id.dtmf_dialpad_button);
			micButton = (ImageButton) findViewById(R.id.mic);
			holdButton = (ImageButton) findViewById(R.id.hold);

			dialpadView = (LinearLayout) findViewById(R.id.dialpad_view);
			headerLayout = (LinearLayout) findViewById(R.id.call_detail_header);
			addContactButton = (ImageButton) findViewById(R.id.dialpad_add_contact);
			deleteButton = (ImageButton) findViewById(R.id.deleteButton);

			dialpadButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleDialpad();
				}
			});
			speakerButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleSpeaker();
				}
			});
			micButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleMute();
				}
			});
			holdButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleHold();
				}
			});

			Intent intent = getIntent();
			phoneNumber = intent.getStringExtra("number");
			// With no number extra, the number is the text between the first ':' and the first '@'
			// of the remote URI; for example sip:1234@host gives 1234. A URI without '@' throws
			// here, and the rest of this block is skipped.
			if (phoneNumber == null) {
				String rawUri = currentCallInfo.getRemoteUri();
				int indexOfColon = rawUri.indexOf(':');
				int indexOfAt = rawUri.indexOf('@');
				phoneNumber = currentCallInfo.getRemoteUri().substring(
						indexOfColon + 1, indexOfAt);
				isOutgoing = false;
			} else {
				isOutgoing = true;
			}

			// For any role other than the callee, the hangup and in-call buttons show at once; an
			// incoming call shows them only once confirmed.
			if (currentCallInfo.getRole() != pjsip_role_e.PJSIP_ROLE_UAS) {
				hangupButton.setVisibility(View.VISIBLE);
				incallButtons.setVisibility(View.VISIBLE);
			}

			getSupportLoaderManager().initLoader(0, null, this);

			callLogValues = new ContentValues();
			callLogValues.put("number", phoneNumber);
			callLogValues.put("date_time", DateTimeHelper.now());
			callLogValues.put("call_type",
					isOutgoing ? 0 : 2);

			// FETCHING SPEAKER INITIAL/SAVED STATE
			audioManager = (AudioManager) getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			// Captured before the speaker is forced off below, so onDestroy restores the values
			// from before the call.
			savedAudioMode = audioManager.getMode();
			savedSpeakerOn = audioManager.isSpeakerphoneOn();
			savedMicMuted = audioManager.isMicrophoneMute();
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			audioManager.setSpeakerphoneOn(false);

			// Initialize proximity sensor
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			proximitySensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			try{
				// The wake-lock level is read through reflection. If the field is missing or the
				// device has no proximity sensor, the lock stays null, and every use checks for
				// null.
				int field = PowerManager.class
						.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
				proximityWakeLock = proximitySensor != null ? powerManager.newWakeLock(field,
						"sensor") : null;
		}catch (Exception e){
			Logger.instance.debug("sensor error " + e);
			proximityWakeLock = null;
		}
			// These flags let the call screen show over the lock screen, turn the display on and
			// keep it on during the call.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}
		// The state is shown once the views, preferences and wake lock above are set up.
		updateCallState(currentCallInfo);

		initBluetoothState();
		// The flag is flipped before routing, so setBluetoothRouting receives the requested new
		// state; routing can set it back to false when no single headset is found.
		bluetoothButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bluetoothActive = !bluetoothActive;
				setBluetoothRouting(bluetoothActive);
			}
		});

		adView = (AdView) findViewById(R.id.adView1);

		MobileAds.initialize(this,
				"ca-app-pub-0000000000000000~0000000000");

		AdRequest adRequest = new AdRequest.Builder()
				.build();
		// The banner shows only when no VPN is active and adsStatus is not 0.
		if (!(MainActivity.isVpnActive(CallActivity.this))
				&& MainActivity.adsStatus != 0) {
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}
	}
	/**
	 * Undoes what onCreate and the call set up: it unbinds the service, stops the timer and
	 * ringtone, re-enables the keyguard, releases the proximity lock, restores the saved audio
	 * values and ends Bluetooth SCO.
	 */
	@Override
	protected void onDestroy() {
		try {
			unbindWakeService();
			stopDurationTimer();
			stopRingtone();
			final KeyguardLock keyguardLock = ((KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE))
					.newKeyguardLock("keyguard");
			keyguardLock.reenableKeyguard();
			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}

			if (audioManager != null) {
				audioManager.setMode(savedAudioMode);
				audioManager.setSpeakerphoneOn(savedSpeakerOn);
				audioManager.setMicrophoneMute(savedMicMuted);
			}

			bluetoothAudioManager = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);
			bluetoothAudioManager.setBluetoothScoOn(false);
			bluetoothAudioManager.stopBluetoothSco();
			bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
			bluetoothHeadset = null;
			super.onDestroy();
		} catch (Exception e) {
			Logger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
		}

	}

	/**
	 * AppInit.init() runs on every resume. If settings were opened for Bluetooth and the adapter
	 * is on, the headset is queried again. pendingBluetoothSettings is cleared either way, so the
	 * retry happens once per settings visit.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		AppInit.init();
		if (pendingBluetoothSettings
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (bluetoothAdapter.isEnabled()) {

				profileListener = new BluetoothProfile.ServiceListener() {

					@SuppressLint("NewApi")
					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						if (profile == BluetoothProfile.HEADSET) {
							bluetoothHeadset = (BluetoothHeadset) proxy;

							Logger.instance.debug("Enters");
							List<BluetoothDevice> devices = bluetoothHeadset
									.getConnectedDevices();

							bluetoothAdapter.closeProfileProxy(
									BluetoothProfile.HEADSET, bluetoothHeadset);
							Logger.instance.debug("Connected headset count : " + devices.size());
							headsetCount = devices.size();

							if (headsetCount == 1) {

								Toast.makeText(CallActivity.this,
										"bluetooth on", Toast.LENGTH_LONG)
										.show();
								bluetoothButton.setImageDrawable(getResources()
										.getDrawable(R.drawable.bluetooth));

								int backgroundColor = getResources().getColor(
										R.color.dialer_theme_color_dark);
								bluetoothButton.setBackgroundColor(backgroundColor);
								bluetoothActive = true;
								bluetoothAudioManager = (AudioManager) appContext
										.getSystemService(Context.AUDIO_SERVICE);
								bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
								bluetoothAudioManager.setBluetoothScoOn(true);
								bluetoothAudioManager.startBluetoothSco();
								bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);

							} else {
								Toast.makeText(CallActivity.this,
										"No connected device",
										Toast.LENGTH_LONG).show();
								bluetoothButton.setImageDrawable(getResources()
										.getDrawable(R.drawable.bluetooth_off));
								bluetoothButton.setBackgroundColor(0);
							}
						}
					}

					@Override
					public void onServiceDisconnected(int profile) {

						if (profile == BluetoothProfile.HEADSET) {

							bluetoothHeadset = null;
						}
					}
				};
				bluetoothAdapter.getProfileProxy(this, profileListener,
						BluetoothProfile.HEADSET);
			}
		}
		pendingBluetoothSettings = false;
	}

	/**
	 * serviceBound is set only when bindService succeeds, so unbindWakeService unbinds only a real
	 * binding.
	 */
	void bindWakeService() {
		Intent intent = new Intent(this,
				WakeNotificationService.class);

		if (bindService(intent, serviceConnection, BIND_AUTO_CREATE)) {
			serviceBound = true;
		} else {
			Logger.instance.debug("TESTING Requested Service doesn't Exist.");
		}

	}

	void unbindWakeService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}

	}
	/**
	 * The tick interval is 1000 ms by default. overheadType 2 reads pref_key_ratepermin, which
	 * defaults to 1000. overheadType 1, or skipOverhead false, scales the tunnel overhead as
	 * h*1000/60, so h 60 gives 1000 ms and h 30 gives 500 ms. Results of zero or less fall back to
	 * 1000. Each tick adds one to elapsedSeconds, so the shown time advances once per tick
	 * whatever the interval.
	 */
	public void startDurationTimer() {
		long timerInterval = 1000; // Default to 1 second

		if(Config.overheadType ==2)
		{
			ratePreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			timerInterval = ratePreferences.getLong("pref_key_ratepermin",1000);
			Logger.instance.debug("TESTINGG ","OverHeadTypeLink "+timerInterval);
		} else if(Config.overheadType ==1 || !Config.skipOverhead){
			long h = SettingsTunnel.getOverHead();
			timerInterval = (h * 1000) / 60;
			Logger.instance.debug("TESTINGG ", "OverHeadTypeBSS "+timerInterval);
		}

		if (timerInterval <= 0) {

			timerInterval = 1000; // Fallback to 1 sec

		}

		durationTimer = new Timer();

		durationTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				elapsedSeconds++;
				// The handler is copied to a local once, so a concurrent null from hangupCall
				// cannot land between the check and the send.
				Handler handler = activeCallHandler;
				if (handler != null) {
					Message.obtain(handler, 5).sendToTarget();
				}
			}
		}, 0, timerInterval);
	}

	/**
	 * Cancelling ends the current Timer. The field is not nulled, and a second cancel on the same
	 * Timer has no effect.
	 */
	public void stopDurationTimer() {
		if (durationTimer != null) {
			durationTimer.cancel();
		}

	}

}
