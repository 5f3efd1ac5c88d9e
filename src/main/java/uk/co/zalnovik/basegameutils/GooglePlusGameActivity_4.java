package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Base activity for sign-in, player profile images and achievement and leaderboard screens.
 * Subclasses supply view and string ids by overriding the getters that return -1.
 */
public abstract class GooglePlusGameActivity_4 extends FragmentActivity {

	static final String TAG = "Multiplayer";

	protected boolean googlePlusCompatible = false;										// is the device compatible with Google+
	protected boolean googlePlusSwitchedOff = false;									// has the Google+ login been switched off
	public int getGooglePlusText1_StringID() { return -1; }
	public int getGooglePlusText2_StringID() { return -1; }
	public int getGooglePlusText_ViewID() { return -1; }
	public int getSignInButton_ViewID() { return -1; }
	public int getSignOutButton_ViewID() { return -1; }
	public int getPlusOneButton_ViewID() { return -1; }
	public int getSwitchOffButton_ViewID() { return -1; }

	// Request code to use when launching the resolution activity
	public static final int RC_RESOLVE = 5000;
	// Request code to use when showing a Play Games SDK UI
	public static final int RC_UNUSED = 5001;
	// Request code to user when signing in
	protected static final int RC_SIGN_IN = 9001;
	// Request code to user when searching players
	protected static final int RC_SEARCH_PLAYERS = 9002;
	// Request code to use when selecting invitations or opponents
	static final int RC_SELECT_PLAYERS = 10000;
	// Request code to use when showing the "Look At The User's Matches" UI.
	static final int RC_LOOK_AT_MATCHES = 10001;

	// Client bitmask values
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_SNAPSHOT = 8;

	/**
     * Bitmask indicating which clients we will want to request. By default, only
     * Games (CLIENT_GAMES) is requested.
     */
    protected int mRequestedClients = CLIENT_GAMES;

    /**
     * Client for sign-in and out
     */
	protected GoogleSignInClient mSignInClient = null;
	/**
	 * Information about the signed in user. Only valid if the user is signed in.
	 */
	protected GoogleSignInAccount mGoogleSignInAccount = null;

	/**
	 * Achievements client
	 *
	 */
	protected AchievementsClient mAchievementsClient = null;

	/**
	 * Leaderboards client
	 *
	 */
	protected LeaderboardsClient mLeaderboardsClient = null;

	/**
	 * SnapShots for cloud save and load
	 *
 	 */
	protected SnapshotsClient mSnapshotClient = null;

	/**
	 * Player Information
	 *
	 */
	protected PlayersClient mPlayersClient = null;
	protected ImageManager mImageManager = null;
	protected Player mThisPlayer = null;
	protected String mThisPlayer_GPGId = null;
	protected Drawable mThisPlayerImage = null;
	protected Player mOpponentPlayer = null;
	protected Player mSearchForPlayer = null;
	public HashMap<String, Player> mAllMatchPlayers = new HashMap<String, Player>();
	public HashMap<String, Player> mInvitePlayers = new HashMap<String, Player>();
	public HashMap<String, Drawable> mPlayerImages = new HashMap<String, Drawable>();
	public HashMap<String, Drawable> mPlayerImages_Gameplay = new HashMap<String, Drawable>();
	public static final int MAX_PLAYER_INFO = 20;
	public List<String> mRecentPlayers_Ids = new ArrayList<String>();
	public List<Player> mRecentPlayers_Players = new ArrayList<Player>();

	// Should we start the flow to sign the user in?
	private boolean mConnectOnStart = false;

	private boolean mMultiplayerTokenChanged = false;

	public abstract boolean IsAmazonVersion();

	/**
	 * By default only the games client is requested.
	 */
	public GooglePlusGameActivity_4() {
		setRequestedClients(CLIENT_GAMES);
	}

	public GooglePlusGameActivity_4(int requestedClients) {
		setRequestedClients(requestedClients);
	}
	
	public abstract Handler GetActivityHandler();
	public abstract Activity GetMainActivityContext();

	/**
	 * Sign out and disconnect from the APIs.
	 * 
	 */
	protected void signOut() {
		if (isGoogleCompatible()) {
			Log.d("AIF_SIGNIN", "signOut");
			// mSignInClient is created in onCreate() under the same compatibility check, so the
			// guard above keeps it from being used while null.
			mSignInClient.signOut()
					.addOnCompleteListener(
							this,
							new OnCompleteListener<Void>() {
								@Override
								public void onComplete(
										@NonNull Task<Void> task) {
									updateUIAfterSignOut();
								}
							});

			// These fields are cleared at once, before the sign-out task finishes, so isSignedIn()
			// is already false when signOut() returns. updateUIAfterSignOut() runs later, from the
			// completion callback.
			mGoogleSignInAccount = null;
			mThisPlayer = null;
			mThisPlayer_GPGId = null;
			mThisPlayerImage = null;

			// Persisting false stops onStart() from signing in silently on later launches until
			// the user signs in manually again.
			mConnectOnStart = false;
			saveConnectOnStartSetting();
		}
	}

	public void updateUIAfterSignOut() { 
	}

	public void updateUIAfterGoogleSignIn(boolean signedIn) {
	}

	/**
	 * Loads the signed in player and their profile image
	 */
	public void getCurrentPlayerSignedIn(final GoogleSignInAccount account, boolean refresh) {
		// This needs mPlayersClient and mImageManager, which are set only in onConnected(), so
		// call it only after a sign-in has succeeded.
		mPlayersClient.getCurrentPlayer()
				.addOnCompleteListener(new OnCompleteListener<Player>() {
					@Override
					public void onComplete(@NonNull Task<Player> task) {
						Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Complete");
						mThisPlayer = task.isSuccessful() ? task.getResult() : null;
						if (mThisPlayer != null) {
							Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player not null");

							// load the profile image
							Uri playerImageUrl = mThisPlayer.getIconImageUri();

							mImageManager.loadImage(imageLoadListener,
									playerImageUrl);
						} else {
							Log.w("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player null");
						}
					}
				});
	}


	public boolean mErrorWithProfile = false;
	public boolean isDoingTurn = false;
	public boolean m_delayDisconnect = false;
	public boolean m_exitAppAfterDisconnect = false;
	/**
	 * The drawable is stored and the UI refreshed even when the load reports failure, so
	 * mThisPlayerImage may be null afterwards.
	 */
	private ImageManager.OnImageLoadedListener imageLoadListener = new ImageManager.OnImageLoadedListener() {
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean loaded) {
			if (!loaded) {
				Log.e(TAG, "player image wasn't loaded");
			}
			mThisPlayerImage = drawable;
			updateThisPlayerUI();
		}
	};

	protected void updateThisPlayerUI() { 
	}

	/**
	 * Puts the player's profile image into the given view, from the cache or
	 * by loading it. Returns true if an image was set or a load was started.
	 */
	public boolean loadPlayerProfileIconToView(final ImageView viewToUpdate, Player player, boolean forceReload, boolean forGameplay) {
		if (player == null) {
			return false;
		}
		Drawable currentDrawable = viewToUpdate.getDrawable();
		String playerId = player.getPlayerId();
		// A view that already shows an image is left alone unless forceReload is set.
		if (currentDrawable == null || forceReload) {
			HashMap<String, Drawable> images = mPlayerImages;
			if (forGameplay) {
				images = mPlayerImages_Gameplay;
			}
			// If the key is present but its value is null, this returns false and starts no new
			// load.
			if (images.containsKey(playerId)) {
				Drawable cachedImage = images.get(playerId);
				if (cachedImage != null) {
					viewToUpdate.setImageDrawable(cachedImage);
					return true;
				}
			} else {
				Uri imageUri = player.getIconImageUri();
				if (imageUri != null) {
					mImageManager.loadImage(new ImageManager.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(Uri uri, Drawable drawable, boolean loaded) {
							if (!loaded) {
								Log.e(TAG, "player image wasn't loaded");
							}
							if (drawable != null) {
								// The load callback fills both caches and sets the view, whichever
								// cache was asked for. Nothing is cached when the drawable is
								// null.
								mPlayerImages.put(playerId, drawable);
								// the gameplay copy gets its own mutable drawable state
								mPlayerImages_Gameplay.put(playerId,
										drawable.getConstantState().newDrawable().mutate());
								viewToUpdate.setImageDrawable(drawable);
							}
						}
					}, imageUri);
					// True here means a load was started, not that the image has arrived; the view
					// is set later in the callback.
					return true;
				}
			}
		}
		return false;
	}

	// if you use FireBase then you need to load the Auth details too?
	public boolean shouldSignIntoFirebaseToo() { return false; }

	GoogleSignInOptions getSignInOptions() {
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		// The games scope is added only when CLIENT_GAMES is in the requested bitmask.
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			builder.requestScopes(Games.SCOPE_GAMES_LITE);
		}

		return builder.build();
	}

	protected boolean isGoogleCompatible() {
		// The Amazon check comes first, so it wins even after compatibility has been cached as
		// true.
		if (IsAmazonVersion()) {
			return false;
		}
		if (googlePlusCompatible) {
			return true;
		}
		// Only a positive result is cached in googlePlusCompatible; a negative result is checked
		// again on every call.
		if (HelperAPIs.getAndroidVersion() >= 9) {
			googlePlusCompatible = true;
			return true;
		}
		return false;
	}

	protected boolean isGoogleSwitchedOn() {
		if (isGoogleCompatible()) {
			if (isSignedIn()) {
				return true;
			} else {
				// The switch-off flag matters only while signed out. A signed-in user always
				// counts as switched on.
				return !googlePlusSwitchedOff;
			}
		} else {
			return false;
		}
	}

	protected boolean isSignedIn() {
		return (isGoogleCompatible() && mGoogleSignInAccount != null);
	}
	
	public void beginUserInitiatedSignIn() {
		if (isGoogleCompatible()) {
			Log.d("AIF_SIGNIN", "beginUserInitiatedSignIn");
			// Start the sign in flow
			Intent signInIntent = mSignInClient.getSignInIntent();
			if (signInIntent != null) {
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		}
	}

	/**
	 * Try to sign in without displaying dialogs to the user. If the user has
	 * already signed in previously, it will not show dialog.
	 */
	private void signInSilently() {
		// Check for existing Google Sign In account, if the user is already signed in
		// the GoogleSignIn.getLastSignedInAccount will return the GoogleignAccount
		// Check if the GoogleignAccount has the Needed scopes
		GoogleSignInOptions signInOptions = getSignInOptions();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account != null) {
			Log.d("AIF_SIGNIN", "signInSilently  Account ID:" + account.getId());
			Log.d("AIF_SIGNIN", "signInSilently  ServerAuthCode present:" + (account.getServerAuthCode() != null));
		}
		// The stored account is used directly only when it exists, passes the permission check for
		// the requested scopes and getServerAuthCode() is non-null; if any check fails, a silent
		// sign-in task runs instead, and a failure there is only logged.
		if (account != null && GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray()) && account.getServerAuthCode() != null) {
			onConnected(account);
			Log.d("AIF_SIGNIN", "signInSilently  hasPermissions");
		} else {
			Log.d("AIF_SIGNIN", "signInSilently  doesn't have permissions");

			// If none existing, initiate a silent signin
			Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getClient(this, signInOptions).silentSignIn();
			signInAccountTask.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
					if (task.isSuccessful()) {
						Log.d("AIF_SIGNIN", "signInSilently  Task Success");
						GoogleSignInAccount account = task.getResult();
						onConnected(account);
					} else {
						Log.w("AIF_SIGNIN", "signInSilently  Task Fail ", task.getException());
					}
				}
			});
		}
	}
	
	/**
	 * The clients and the image manager must exist before onSignInSucceeded(), because that method
	 * may open achievements or leaderboards and may load from the cloud.
	 */
	private void onConnected(GoogleSignInAccount googleSignInAccount) {
		Log.d("AIF_SIGNIN", "onConnected(): connected to Google APIs");

		 mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
		 mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
		 mSnapshotClient = Games.getSnapshotsClient(this, googleSignInAccount);
		 mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);

		 mImageManager = ImageManager.create(this);

		onSignInSucceeded(googleSignInAccount);
	}

	private void onDisconnected() {
		Log.d("AIF_SIGNIN", "onDisconnected()");

		mAchievementsClient = null;
		mLeaderboardsClient = null;
		mSnapshotClient = null;

		onSignInFailed();
	}

	/**
	 * Each view is looked up before use, so a layout without some of these views is skipped
	 * without error.
	 */
	public void onSignInFailed() {
		Log.w("AIF_SIGNIN", "onSignInFailed");
		mGoogleSignInAccount = null;

		if (findViewById(getGooglePlusText_ViewID()) != null) {
			((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
		}

		if (findViewById(getSignInButton_ViewID()) != null) {
			findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
		}

		if (findViewById(getSignOutButton_ViewID()) != null) {
			findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
		}

		// The plus-one view is touched only when a subclass supplies a real id instead of the
		// default -1.
		if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) {
			findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN) {
			// A cancelled sign-in leaves all state unchanged and shows no dialog. Any other result
			// code is parsed, and a failure is reported to the user.
			if (resultCode != RESULT_CANCELED) {
				// The signed in account is stored in the result.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

				try {
					Log.d("AIF_SIGNIN", "signInManually  Task Success");
					GoogleSignInAccount signed = task.getResult(ApiException.class);
					onConnected(signed);

					// This is set only after a manual sign-in succeeds. From then on every
					// onStart() tries a silent sign-in.
					mConnectOnStart = true;
					saveConnectOnStartSetting();

				} catch (ApiException e) {
					Log.w("AIF_SIGNIN", "signInManually  Task Failure");
					String message = e.getMessage();
					if (message == null || message.isEmpty()) {
						message = "Sign In Error";
					}

					// This clears the achievements, leaderboards and snapshot clients and the
					// account. mPlayersClient and mImageManager keep their last values.
					onDisconnected();

					new AlertDialog.Builder(this)
							.setMessage(message)
							.setNeutralButton(android.R.string.ok, null)
							.show();
				}
			}

		} else if (requestCode == RC_SEARCH_PLAYERS) {
			if (resultCode != Activity.RESULT_CANCELED) {
				if (resultCode == Activity.RESULT_OK) {
					// Get the player which has been selected
					mSearchForPlayer = data.<Player>getParcelableArrayListExtra("player_search_results").get(0);
					
					onSearchPlayerCompleted();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 if (isGoogleCompatible()) {
			 Log.d("AIF_SIGNIN", "onCreate  GoogleSignIn.getClient");
			 // Other methods use mSignInClient only when isGoogleCompatible() is true, so it must
			 // be created here under the same condition.
			 mSignInClient = GoogleSignIn.getClient(this, getSignInOptions());
		 }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void multiplayerResume() { };
	
	@Override
	protected void onStart() {
		super.onStart();

		if (isGoogleCompatible()) {
			// check if we should start the flow by default to sign the user in.

			SharedPreferences settings = getSharedPreferences(
					"GOOGLE_PLAY_GAMES_2", 0);
			// These settings are re-read on every start, so a value saved in onStop() or signOut()
			// takes effect on the next start.
			mConnectOnStart = settings.getBoolean("mConnectOnStart", false);
			mMultiplayerTokenChanged = settings.getBoolean("mMultiplayerTokenChanged", false);
			
			String oldDeviceLanguage = settings.getString("mDeviceLanguage", "not set");
			mDeviceLanguageNeedsToBeSubmittedDatabase = settings.getBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", true);
			mDeviceLanguage = Locale.getDefault().getISO3Language();
			// On the first run the stored value is "not set", so this never matches and the flag
			// is forced to true. The flag is also forced true whenever the device language changes
			// between starts.
			if (!oldDeviceLanguage.equals(mDeviceLanguage)) {
				mDeviceLanguageNeedsToBeSubmittedDatabase = true;
			}

			if (mConnectOnStart) {
				signInSilently();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (isGoogleCompatible()) {
			// The connect-on-start flag is saved each time the activity stops.
			saveConnectOnStartSetting();
		}
	}

	public void onSignInSucceeded(GoogleSignInAccount account) {
		Log.d("AIF_SIGNIN", "onSignInSucceeded");
		mGoogleSignInAccount = account;

		if (findViewById(getGooglePlusText_ViewID()) != null) {
			((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
		}

		if (findViewById(getSignInButton_ViewID()) != null) {
			findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
		}

		if (findViewById(getSignOutButton_ViewID()) != null) {
			findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
		}

		if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) {
			findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
		}
		
		// The switch-off checkbox is greyed out and disabled while signed in.
		if ((getSwitchOffButton_ViewID() != -1) && (findViewById(getSwitchOffButton_ViewID()) != null)) {
			((CheckBox) findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
			((CheckBox) findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
		}
		
		processGoogleLogging();

		// 1 opens achievements, 2 opens all leaderboards, 3 opens the leaderboard in
		// mMoveToAfterSignIn_specific. Any other value does nothing.
		if (mMoveToAfterSignIn == 1) { // achievements
			if (isSignedIn()) {
				showAchievements();
			}
		} else if (mMoveToAfterSignIn == 2) { // all leaderboards
			if (isSignedIn()) {
				showAllLeaderboards();
			}
		} else if (mMoveToAfterSignIn == 3) { // one specific leaderboard
			if (isSignedIn()) {
				showLeaderboard(mMoveToAfterSignIn_specific);
			}
		}
		// The value is reset after one use, so the requested screen opens only once per request.
		mMoveToAfterSignIn = -1;
				
		if (UsesCloudSave()) {
			loadFromCloud();
		}
}
	
	public void prepareSignInButtons(View.OnClickListener GooglePlusClicked, Typeface mRobotoBoldCondensed, int androidVersion) {
		if (isGoogleCompatible()) {
			Log.d("AIF_SIGNIN", "prepareSignInButtons");

			// prepare button to always look the same
			if (mGoogleFont == null) {
				mGoogleFont = Typeface.createFromAsset(getAssets(),"Roboto-Medium.ttf");
			}

			if (findViewById(getSignInButton_ViewID()) != null) {
				((Button) findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
			}

			if (findViewById(getSignInButton_ViewID()) != null) {
				findViewById(getSignInButton_ViewID()).setOnClickListener(GooglePlusClicked);
			}

			if (findViewById(getSignOutButton_ViewID()) != null) {
				findViewById(getSignOutButton_ViewID()).setOnClickListener(GooglePlusClicked);
				((Button) findViewById(getSignOutButton_ViewID())).setTypeface(mRobotoBoldCondensed, androidVersion);
			}

			if (isSignedIn()) {
				// we're currently signed in
				if (findViewById(getGooglePlusText_ViewID()) != null) {
					((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
					((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(mRobotoBoldCondensed, androidVersion);
				}

				if (findViewById(getSignInButton_ViewID()) != null) {
					findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
				}

				if (findViewById(getSignOutButton_ViewID()) != null) {
					findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
				}

				if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) {
					findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
				}
				
			} else {
				if (findViewById(getGooglePlusText_ViewID()) != null) {
					((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
					((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(mRobotoBoldCondensed, androidVersion);
				}

				if (findViewById(getSignInButton_ViewID()) != null) {
					findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
				}

				if (findViewById(getSignOutButton_ViewID()) != null) {
					findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
				}
				if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) {
					findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
				}
			}
		}
	}
	
	public Typeface mGoogleFont = null;

	public void saveGameBeforeLogin() {};

	/**
	 * Sets the bitmask of clients the user wants to access.
     */
	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}
	
	/**
	 * Shows the "achievements" UI for the current player. This will launch an
	 * Activity provided by the Google Play Services APIs.
	 */
	protected void showAchievements() {

		Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this))
				.getAchievementsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						if (intent == null)
							return;
						startActivityForResult(intent, RC_UNUSED);
					}
				});
	}

	/**
	 * Shows all leaderboards
	 * 
	 */
	protected void showAllLeaderboards() {
		Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
				.getAllLeaderboardsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						if (intent == null)
							return;
						startActivityForResult(intent, RC_UNUSED);
					}
				});
	}

	/**
	 * Shows one leaderboards
	 * 
	 * @param leaderboardId
	 */
	protected void showLeaderboard(String leaderboardId) {
		Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
				.getLeaderboardIntent(leaderboardId)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						if (intent == null)
							return;
						startActivityForResult(intent, RC_UNUSED);
					}
				});
	}

	/**
	 * mPlayersClient is set only in onConnected(), so this needs a completed sign-in first.
	 */
	public void searchPlayer() {
		mPlayersClient.getPlayerSearchIntent()
				.addOnCompleteListener(new OnCompleteListener<Intent>() {
					@Override
					public void onComplete(@NonNull Task<Intent> task) {
						Intent intent = task.isSuccessful() ? task.getResult() : null;
						if (intent == null) {
							return;
						}
						startActivityForResult(intent, RC_SEARCH_PLAYERS);
					}
				});
	}

	public void onSearchPlayerCompleted() {};

	public void loadFromCloud() {}

	public abstract boolean UsesCloudSave();
	public String mMoveToAfterSignIn_specific;

	public byte[] onStateConflict(byte[] localData, byte[] remoteData) { return null; }
	public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {}

	public void onUserDataUpdated() {};
	
	/**
	 * Indicate the action we would like to perform when sign in succeeds
	 */
	public int mMoveToAfterSignIn = -1;
	public void startGame() {}
	
	/**
	 * the device's current ISO3 language
	 */
	protected String mDeviceLanguage;

	/**
	 * boolean indicating if the deviceLanguage needs to be submitted to the database
	 */
	protected boolean mDeviceLanguageNeedsToBeSubmittedDatabase;
	
	/**
	 * Save the Connect on Start Setting.
	 * 
	 */
	protected void saveConnectOnStartSetting() {
		// commit() writes to disk synchronously, so the value is stored before this method
		// returns.
		SharedPreferences.Editor spe = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE).edit();
		spe.putBoolean("mConnectOnStart", mConnectOnStart);
		spe.commit();
	}	
	
	public void processGoogleLogging() {
	}
}
