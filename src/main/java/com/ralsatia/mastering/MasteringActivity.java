/*
 * Runs the native mastering engine in one full-screen activity. A static block loads the native
 * library when the class is initialised. onCreate then passes the OS version, APK path, storage
 * root and screen size to native code, creates the machines, and reads return codes from
 * nativeConsumeReturnCode until it gives 0. HandleReturnCode turns each code into an Android
 * action, such as opening a page, sharing or scanning an exported track, or changing audio and
 * window settings. The lifecycle callbacks send focus, quicksave and quickload events to native
 * code and start, pause or stop audio through a MasteringAudioOutputManager.
 */
package com.ralsatia.mastering;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MasteringActivity extends Activity
{
	// A magic number to uniquely identify our request
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 101;

    /**
     * Created in onCreate after the return-code loop, so code that runs before then must not touch
     * it; HandleReturnCode checks it for null in the immersive branch.
     */
    private GLSurfaceView		m_GLView;
	MasteringAudioOutputManager m_AudioOutputMgr;
	/**
	 * Set to the running instance in onCreate and cleared in onDestroy, so it is null outside that
	 * span.
	 */
	public static MasteringActivity m_MasteringActivity;
    public static final boolean g_bAmazonMarket = false;

	/**
	 * Read by the system-bar listener, onWindowFocusChanged and the immersive branch of
	 * HandleReturnCode to decide whether the sticky-immersive and hide-navigation flags join the
	 * fullscreen flag.
	 */
	private boolean	m_bWantsImmersive;

	/**
	 * Holds the external storage path with a trailing slash, so other paths are built by appending
	 * names directly, as onActivityResult does with "Mastering/samples/editor/".
	 */
	private String m_sRootPath;
	/**
	 * Set only when onCreate has just run a quickload, so that the next onResume skips
	 * nativeOnFocusGained once; onResume then clears it.
	 */
	private boolean m_bHasCalledQuickload;
	/**
	 * Set the first time onResume opens the all-files-access settings screen and never cleared, so
	 * each activity instance opens that screen at most once.
	 */
	private boolean m_bAskedStorageManager;

	private static final int	PREF_WAKELOCK = 0,
								PREF_MARKET_RESPONSE = 1,
								PREF_SET_ANDROIDID = 2,
								PREF_CHECK_TOKEN = 3,
								PREF_MARKET_COMM_RESULT = 4,
								PREF_ALT_UNLOCK = 6,
								PREF_BUGGY_TEGRA_MIC = 7;
								
	private final static int	MIDI_DISABLED = 0,
								MIDI_ONSCREEN_DEVICE = 1,
								MIDI_ONE_CHANNEL_PER_MACHINE = 2;

	private final static String LICENCE_TOKEN = "l_token";

	/**
	 * HandleReturnCode compares LAUNCH_VIDEO, LAUNCH_MANUAL, LAUNCH_URL, GET_FULL_VERSION and
	 * EXIT_APP by equality. It tests the other codes as single bits, and the bits below some of
	 * them carry a value.
	 */
	private final static int	RETCODE_FULLVERSION_REQUEST = 4,
								RETCODE_LAUNCH_VIDEO = 16,
								RETCODE_REFRESH_STATUS = 8,
								RETCODE_GETMORE_SKINS = (1<<23),
								RETCODE_GET_MORE = 64,
								RETCODE_GET_FULL_VERSION = (1<<27),
								RETCODE_WEBSITE = (1<<12),
								RETCODE_SHARE = (1<<26),
								RETCODE_LAUNCH_MANUAL = (1<<7),
								RETCODE_ENABLE_RECORDING = (1<<14),
								RETCODE_SCAN_EXPORTED_TRACK = (1<<13),
								RETCODE_MIDI_MODE = (1<<11),
                                RETCODE_SET_ALLOW_ROTATION = (1<<10),
								RETCODE_SET_BACKGROUND_PLAY = (1<<9),
								RETCODE_SET_LATENCY = (1<<8),
								RETCODE_SET_IMMERSIVE = (1<<24),
								RETCODE_LAUNCH_HELP_PAGE = 32,
								RETCODE_SET_SOUND_ENGINE = (1<<18),
								RETCODE_SET_MIC_INPUT = (1<<19),
								RETCODE_LAUNCH_VOCALITY = (1<<21),
								RETCODE_LAUNCH_URL = (1<<20),
								RETCODE_EXIT_APP = (1<<25),
								RETCODE_SET_WAKELOCK = 2;
	/**
	 * Set by the static block when System.loadLibrary fails, so the class still initialises and
	 * onCreate can try AltLoadNativeLib instead.
	 */
	public static boolean m_bCouldntLoadLib;

	static
	{
		try
		{
			System.loadLibrary("mastering");
		}
		catch (UnsatisfiedLinkError e)
		{
			m_bCouldntLoadLib = true;
		}
	}
		
	//------------------------
	public void CheckForMountedSDCard()
	{
		// Called from onCreate and on every resume; when storage is not mounted, the dialog's only
		// button finishes the activity.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
			final AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
			alertBox.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.nosdcard).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
			{					
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
		}		
	}

	//------------------------
	// Extracts the native library from the APK and loads it when the normal load failed
	private void AltLoadNativeLib()
	{
		PackageManager pm = getPackageManager();
		ApplicationInfo ai = null;
		
		try {
		    ai = pm.getApplicationInfo( "com.ralsatia.mastering", 0);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
            throw new RuntimeException("Unable to locate Mastering libraries, please uninstall then re-install app.");
		}

		try {
			// A copy extracted on an earlier launch is loaded as it is, so the APK is scanned only
			// when no copy exists.
			File file = new File(getFilesDir() + "/libmastering_alt.so");
			if(file.exists()) {
				System.load(file.getPath());
				return;
			}
		    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(ai.sourceDir)));
		    byte[] buffer = new byte[4096];
		    // Starts one past the last supported ABI, so any matching entry counts as better at
		    // first. For example, with ABIs {arm64-v8a, armeabi-v7a}, a v7a entry seen first is
		    // written (index 1), and a later arm64 entry (index 0) overwrites it. If the arm64
		    // entry comes first, the v7a entry is skipped.
		    int nBestABI = Build.SUPPORTED_ABIS.length;
		    
		    for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry())
		    {
		        String path = ze.getName();
		        // An entry is extracted only if its ABI is one that the device runs, and preferred to
		        // that of any entry extracted before it.
		        int nABI = 0;
		        while (nABI < nBestABI && !path.equals("lib/" + Build.SUPPORTED_ABIS[nABI] + "/libmastering.so"))
		            nABI++;
		        if (nABI < nBestABI)
		        {
		            nBestABI = nABI;
		            FileOutputStream out = new FileOutputStream(file.getPath());
		            int sz;
		            while ((sz = zin.read(buffer)) != -1)
		                out.write(buffer,0,sz);
		            out.close();
		            zin.closeEntry();
		        }
		    }

		    zin.close();
		    // On an IOException the error is only printed and no library is loaded, so any later
		    // native call fails.
		    System.load(file.getPath());

		} catch(IOException e) {
		    e.printStackTrace();
		}
	}

	//------------------------
	@Override protected void onCreate(Bundle bundle)
	{
		// The replacement library has to be loaded before the first native call below, which is
		// nativeSetOSVersion.
		if(m_bCouldntLoadLib)
			AltLoadNativeLib();

		m_MasteringActivity = this;
		m_bHasCalledQuickload = false;
		
		m_AudioOutputMgr = new MasteringAudioOutputManager();

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        String	outRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // A device output rate of 48000 Hz makes the native side resample. The Java output path
        // itself always opens its AudioTrack at 44100 Hz.
        if (outRate.equals("48000"))
        {
	        MasteringAudioOutputManager.wantResample(true);
        }

		nativeSetOSVersion(Build.VERSION.SDK_INT);

		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		PackageManager pm = getPackageManager();
		ApplicationInfo ai = null;
		
		try
		{
		    ai = pm.getApplicationInfo( "com.ralsatia.mastering", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		    e.printStackTrace();
		    throw new RuntimeException("Unable to locate assets, aborting...");
		}

		// The request is asynchronous, so onCreate carries on without the permission; onResume
		// reports the all-files-access state to native code separately.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					0);
		}

		nativeSetAPKPath(ai.sourceDir);
		CheckForMountedSDCard();

		m_sRootPath = Environment.getExternalStorageDirectory().getPath() + "/";
		nativeSetRootPath(m_sRootPath);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float fWidth = dm.widthPixels / dm.xdpi;
		float fHeight = dm.heightPixels / dm.ydpi;
		// Computes the diagonal in inches times 1000. For example, 1080x1920 pixels at 400 dpi
		// gives 2.7 by 4.8 inches, a diagonal of about 5.507, and so 5507.
		int nScreenSize = (int)((float)Math.sqrt((fWidth * fWidth) + (fHeight * fHeight)) * 1000.0f);
		nativeSetScreenSize(nScreenSize);

		m_bWantsImmersive = true;

		nativeCreateMachines();
		// Codes produced while the machines are created are handled before any view exists.
		int retCode = nativeConsumeReturnCode();

		// This drains every code queued while the machines were created. m_GLView is still null at
		// this point, so the immersive branch only keeps the wish, which the focus and system bar
		// handlers apply.
		while(retCode != 0)
		{
			HandleReturnCode(retCode);
			retCode = nativeConsumeReturnCode();
		}
				
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
			(new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// Restore full screen once the system bars are shown again
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
							m_GLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | (m_bWantsImmersive != false ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));
					}
				});
		
		super.onCreate(bundle);

		m_GLView = new MasteringGLSurfaceView(this);
		setContentView(m_GLView);

		// See if we're launching from a file association
		Intent intent = getIntent();

		// When the activity is launched with a file, that file is handed to native code and the
		// method returns, so the quickload step below and its flag are skipped for that launch.
		if(intent != null)
		{
			Uri uri = intent.getData();

			if(uri != null)
			{
				nativeSetLaunchFile(GetLaunchFilePath(uri));
				return;
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is read and then set to false on disk before nativeOnQuickLoad runs, and set
		// back to true only after onCreate gets past the load. If the process dies during the
		// load, the next start reads false and skips the quickload.
		boolean bQuicksaveLoaded = prefs.getBoolean("quicksave_loaded", false);
		editor.putBoolean("quicksave_loaded", false); // If we crash during load, we won't get quicksaved
		editor.commit();

		if(bQuicksaveLoaded == true)
		{
			nativeOnQuickLoad();
			m_bHasCalledQuickload = true;
		}

		editor.putBoolean("quicksave_loaded", true);
		editor.commit();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			Uri uri = intent.getData();

			if(uri != null)
				nativeSetLaunchFile(GetLaunchFilePath(uri));
		}
	}

	//------------------------
	// A content URI has no path that the native side can open, so its data is copied into the
	// cache folder under the file's own name, and the copy is opened.
	private String GetLaunchFilePath(Uri uri)
	{
		// Non-content URIs, such as file URIs, already carry a path native code can open, so it is
		// returned directly.
		if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return uri.getPath();

		String sName = uri.getLastPathSegment();
		try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
		{
			if(cursor != null && cursor.moveToFirst())
				sName = cursor.getString(0);
		}

		// Only the last component of the display name is kept, so the copy always lands directly
		// in the cache folder; for example, "a/b.wav" becomes "b.wav".
		File file = new File(getCacheDir(), new File(sName).getName());
		try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file))
		{
			FileUtils.copy(in, out);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The path is returned even when the copy failed, so the file may be missing or partial.
		return file.getPath();
	}

	@Override protected void onStart()
	{
		// Returns at once if playback is already running, as it still is after a stop while
		// background audio was on.
		m_AudioOutputMgr.BeginPlayback();

		super.onStart();
	}
	
	@Override protected void onResume()
	{
		CheckForMountedSDCard();

		// The settings screen is opened once per activity, so a user who declines is not sent
		// back to it. The native side is given the current state on every resume.
		boolean hasPermission = Environment.isExternalStorageManager();
		if (!hasPermission && !m_bAskedStorageManager) {
			m_bAskedStorageManager = true;
			// The permission is not granted, request it
			try {
				// Preferred way for Android 11+
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
			} catch (Exception e) {
				// Fallback for devices that might not handle the app-specific intent
				Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
			}
		}
		nativeHasStoragePermission(hasPermission);

		m_AudioOutputMgr.PausePlackback(false);

		// Skipped right after onCreate performed a quickload, so that start does not also count as
		// a focus gain.
		if(m_bHasCalledQuickload == false)
            nativeOnFocusGained();

		m_bHasCalledQuickload = false;

		m_GLView.onResume();

		super.onResume();
	}

	@Override protected void onPause()
	{
		// Audio keeps running while paused when native code reports that background play is on.
		if(nativeBGAudio() == false)
			m_AudioOutputMgr.PausePlackback(true);

		nativeOnFocusLost();

		m_GLView.onPause();

		super.onPause();
	}

	@Override protected void onStop()
	{
		// Saves native state before audio is stopped, on every stop, so a later onCreate can
		// quickload it.
		nativeOnQuickSave();

		// Stopping clears the manager's started flag, so the next onStart creates fresh playback.
		if(nativeBGAudio() == false)
			m_AudioOutputMgr.StopPlayback();

		super.onStop();
	}
	
	@Override protected void onDestroy()
	{
		m_MasteringActivity = null;
		super.onDestroy();
		
	}
    
//	------------------------
    public void HandleReturnCode(int nRendererReturnCode)
    {
		// Only the first matching branch of this chain runs, so a code with several bits set is
		// handled by the earliest test that matches. The wakelock, full-version and exit checks
		// below form a second, separate chain.
		if(nRendererReturnCode == RETCODE_LAUNCH_VIDEO)
		{
		}
		else if(nRendererReturnCode == RETCODE_LAUNCH_MANUAL)
		{
			// Launch manual
			startActivity(new Intent(Intent.ACTION_VIEW,
		            Uri.parse("http://www.audio-vendor.example/download/Mastering_1.0.0.pdf")));
		}
		else if((nRendererReturnCode & RETCODE_SET_IMMERSIVE) != 0)
		{
			//immersive mode
			m_bWantsImmersive = (nRendererReturnCode & 0x00FFFFFF) != 0;

			if(m_GLView==null)
				return;
			
			runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					// Posted to the UI thread because the view's system UI flags are changed from
					// this handler.
					m_GLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | (m_bWantsImmersive != false? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));
				}    
			});
			
		}
		
		else if((nRendererReturnCode & RETCODE_SET_BACKGROUND_PLAY) != 0)
		{
			// Background play: nothing to do here
		}
		else if((nRendererReturnCode & RETCODE_SET_LATENCY) != 0)
		{
			// The low 8 bits carry the buffer quality. For example, code (1<<8)|2 passes 2, which
			// the manager maps to 1024 samples on the AudioTrack path or 16 buffers on OpenSL.
			int nLatency = nRendererReturnCode & 0xFF;

			m_AudioOutputMgr.ChangeNumProcessSamples(nLatency);
		}
		else if((nRendererReturnCode & RETCODE_SET_SOUND_ENGINE) != 0)
		{
			// A value of 1 selects OpenSL
			boolean bUseOpenSL = (nRendererReturnCode & (0x3FFFF)) == 1;
			m_AudioOutputMgr.UseOpenSL(bUseOpenSL);
		}
		
		else if((nRendererReturnCode & RETCODE_WEBSITE) != 0)
		{
			startActivity(new Intent(Intent.ACTION_VIEW,
		            Uri.parse("http://www.audio-vendor.example")));
		}
		else if((nRendererReturnCode & RETCODE_SHARE) != 0)
		{
			// The mask keeps bits 0 to 25 and drops the share bit 26, so (1<<26)|1 selects the
			// generic share sheet.
			int nService = nRendererReturnCode & 0x03FFFFFF; //ShareFlag (0= soundcloud, 1=other)

			byte[] lpFilename = new byte[1024];

			// Native code fills the 1024-byte buffer and returns how many bytes are valid; only
			// that many are turned into the string.
			int nFilenameLength = nativeGetExportedTrackName(lpFilename);

			String sFilename = new String(lpFilename, 0, nFilenameLength);

			// Collapse doubled slashes
			sFilename = sFilename.replace("//", "/");

			if(nService == 0)
			{
				// SoundCloud
				try
				{
					PackageManager pm = getPackageManager();
					// Throws when the SoundCloud app is not installed, and that case opens its
					// store page instead of sharing.
					pm.getApplicationInfo("com.soundcloud.android", 0);
				}
				catch(PackageManager.NameNotFoundException e)
				{
					String s = "https://play.google.com/store/apps/details?id=com.soundcloud.android";
					// The store-app URI scheme is used only if the Play Store package is present;
					// otherwise the web page is opened.
					try {
						getPackageManager().getPackageInfo("com.android.vending", 0);
						s = "market://details?id=com.soundcloud.android";
					}
					catch (Exception e2) {
					}

					Intent intent = new Intent(Intent.ACTION_VIEW,
					                           Uri.parse(s));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
					return;
				}

				File f = new File(sFilename);

				// The file is passed as a content URI from this app's FileProvider, whose
				// authority is the package name plus ".fileprovider". It is launched with request
				// code 0, which onActivityResult matches.
				Intent intent = new Intent(
					"com.soundcloud.android.SHARE").putExtra(
					Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", f));

				startActivityForResult(intent, 0);

			}
			
			else if(nService == 1)
			{ //other service
				
				String sExport = "";

                int nPos = sFilename.lastIndexOf(".");
                if (nPos != -1)
                    sExport = sFilename.substring(nPos);
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The MIME type comes from the extension, ignoring case, and a track with any
				// other extension is not shared at all.
				if (sExport.equalsIgnoreCase(".wav"))
					intent.setType("audio/wav");
				else if (sExport.equalsIgnoreCase(".ogg"))
					intent.setType("audio/ogg");
				else if (sExport.equalsIgnoreCase(".mp3"))
					intent.setType("audio/mpeg");
				else if(sExport.equalsIgnoreCase(".flac"))
					intent.setType("audio/flac");
				else
					return;
				
				File f = new File(sFilename);
				Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// The URI grant goes to every package that can receive the intent, since the
				// chooser target is not known in advance.
				List<ResolveInfo> receivers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : receivers) {
					String packageName = resolveInfo.activityInfo.packageName;
					grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				startActivity(Intent.createChooser(intent, "How do you want to share?"));
			}
		}
    	else if((nRendererReturnCode & RETCODE_SCAN_EXPORTED_TRACK) != 0)
    	{
    		try
    		{
    			byte[] lpFilename = new byte[1024];
	            
    			int nFilenameLength = nativeGetExportedTrackName(lpFilename);
    			// Asks the media scanner to index the exported file so that other apps can see it;
    			// any exception here is ignored.
    			MediaScannerConnection.scanFile(this, new String[]{new String(lpFilename, 0, nFilenameLength)}, null, null);
    		}

    		catch(Exception e)
    		{
    		}
    	}
    	else if(nRendererReturnCode == RETCODE_LAUNCH_URL)
    	{
    		byte[] lpSongURL = new byte[256];
    		
    		nativeGetSongURL(lpSongURL);

    		startActivity(new Intent(Intent.ACTION_VIEW,
    	            Uri.parse(new String(lpSongURL).trim())));
    	}

        // Only codes 2 and 3 pass this test: code 3 keeps the screen on and code 2 lets it turn
        // off. Larger codes whose bit 1 happens to be set are not mistaken for this request.
        if(nRendererReturnCode <= 3 && (nRendererReturnCode & RETCODE_SET_WAKELOCK) != 0)
        {
            // Bit 0 set: keep the screen on; clear: allow it to turn off
            final boolean bKeepScreenOn = (nRendererReturnCode & 1) != 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bKeepScreenOn) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
        else if (nRendererReturnCode == RETCODE_GET_FULL_VERSION)
        {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralsatia.mastering"));
            startActivity(marketIntent);
        }
        else if(nRendererReturnCode == RETCODE_EXIT_APP)
            finish();
    }

	//------------------------
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the SoundCloud share started in HandleReturnCode, which may return an
		// "output_file" name in its extras.
		if(data != null && requestCode == 0 && resultCode == RESULT_OK)
		{
			Bundle extras = data.getExtras();
			String sOutputFile = extras != null ? extras.getString("output_file") : null;

			if(sOutputFile != null)
			{
				File editorDir = new File(m_sRootPath + "Mastering/samples/editor/");
				File outputFile = new File(editorDir, sOutputFile);

				try
				{
					String sEditorDir = editorDir.getCanonicalPath() + File.separator;

					// The name is loaded only if its resolved path stays inside the editor folder.
					// "take1.wav" is accepted, but "../take1.wav" resolves outside the folder and
					// is ignored.
					if(outputFile.getCanonicalPath().startsWith(sEditorDir))
						nativeLoadWAV(m_sRootPath + "Mastering/samples/editor/" + sOutputFile);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Focus returning can leave the system bars visible, so the fullscreen and immersive flags
		// are applied again each time.
		if(hasFocus)
			m_GLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | (m_bWantsImmersive != false ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));
	}
    
	//------------------------
	private static native boolean nativeBGAudio();
	private static native void nativeOSCMessage(String sAddress);
	private static native void nativeLoadPlugin(String sPath);
	private static native void nativeOnQuickSave();
	private static native void nativeOnQuickLoad();
	private static native int nativeGetExportedTrackName(byte[] lpFilename);
	private static native void nativeGetSongURL(byte[] lpURL);
	private static native void nativeLoadWAV(String sFile);
	private static native void nativeSetMIDISupported(boolean bMIDISupported);
	private static native void nativeSetGetMoreSupported(boolean bGetMoreSupported);
	private static native void nativeOnMIDIMessage(int nCode, int nControl, int nSubControl, int nValue);
	private static native void nativeSetPalette(byte[] pStartColour);
	private static native void nativeOnFocusGained();
	private static native void nativeOnFocusLost();
	
	private static native void nativeSetOSVersion(int nVersion);
	private static native void nativeSetScreenSize(int nSize);
	private static native void nativeSetBillingSupported(boolean bSupported);
	private static native void nativeSetIPAddress(String sIP);
	private static native void nativeResetNagScreen();
	private static native void nativeSetAPKPath(String sAPKPath);
	private static native void nativeSetRootPath(String sRootPath);
	private static native void nativeSetBufferSize(int nBufferSize, int nBufferCount);
	private static native void nativeCreateMachines();
	private static native boolean nativeIsUnlocked();
	/**
	 * onCreate treats a return value of 0 as no pending code.
	 */
	private static native int nativeConsumeReturnCode();
	private static native int nativeSetPrefs(int nPrefID, int nValue);
	private static native void nativeHasStoragePermission(boolean bGranted);
	private static native void nativeSetLaunchFile(String sLaunchFile);
	static native boolean nativeOnSystemKey(int nKeyID);	
}
