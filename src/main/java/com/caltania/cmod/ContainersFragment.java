/*
 * Drives the app's home screen. It either lists containers or, when every container is the
 * FrostLink runtime (an empty list counts), shows a single home panel whose labels follow the
 * account sign-in state. Pressing launch installs bundled runtime pieces on a worker thread, then
 * returns to the UI thread. There it starts sign-in, or finds or creates the runtime container,
 * rewrites its settings to a versioned profile, writes a bootstrap batch file and a desktop entry,
 * and starts the display activity. The fields loadedPlayerId and loadedDisplayName are shared
 * between the account panel and the list row subtitles.
 */
package com.caltania.cmod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltania.cmod.container.Container;
import com.caltania.cmod.container.ContainerManager;
import com.caltania.cmod.container.Shortcut;
import com.caltania.cmod.contentdialog.ContentDialog;
import com.caltania.cmod.contentdialog.StorageInfoDialog;
import com.caltania.cmod.contents.AdrenotoolsManager;
import com.caltania.cmod.contents.BundledContentInstaller;
import com.caltania.cmod.contents.ContentsManager;
import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.core.GPUInformation;
import com.caltania.cmod.core.PreloaderDialog;
import com.caltania.cmod.core.WineInfo;
import com.caltania.cmod.xenvironment.ImageFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainersFragment extends Fragment {
    /**
     * Name of the preferences file that caches the last fetched profile, keyed by player id, so a
     * matching id can show its name and avatar before the network fetch returns.
     */
    private static final String EA_PROFILE_PREFERENCES = "frostlink_ea_profile";
    private static final String EA_PROFILE_PLAYER_ID = "player_id";
    private static final String EA_PROFILE_DISPLAY_NAME = "display_name";
    private static final String EA_PROFILE_AVATAR_URL = "avatar_url";
    private static final String FROSTLINK_CONTAINER_NAME = "FrostLink Runtime";
    /**
     * Containers still carrying this older name count as the runtime and are renamed to the
     * current name when standardized.
     */
    private static final String LEGACY_FROSTLINK_CONTAINER_NAME = "FrostLink BFV";
    private static final String FROSTLINK_SHORTCUT_NAME = "FrostLink";
    private static final String FROSTLINK_WINE_VERSION = "Wine-11.0-1-arm64ec-0";
    private static final String FROSTLINK_WINDOWS_ROOT = "F:\\FrostLink";
    /**
     * Stored in each runtime container's extra data. A container whose stored value differs gets
     * the defaults reapplied on the next list load or launch, so raising this value
     * re-standardizes existing installs.
     */
    private static final String FROSTLINK_PROFILE_VERSION = "7";
    private static final String FROSTLINK_PROFILE_VERSION_KEY = "frostlinkProfileVersion";
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private ContainerManager manager;
    private PreloaderDialog preloaderDialog;
    private View frostLinkHome;
    private TextView runtimeStatusView;
    private TextView eaDisplayNameView;
    private TextView eaAccountStatusView;
    private ImageView eaAvatarView;
    private ProgressBar eaProfileProgress;
    private Button signInEaButton;
    private Button launchBattlefieldButton;
    /**
     * The player whose display name is already loaded in this fragment instance;
     * showAuthenticatedState compares it to skip a second profile fetch.
     */
    private String loadedPlayerId;
    /**
     * Also read by the list adapter to build the runtime row subtitle, so changes are followed by
     * notifyContainerListChanged.
     */
    private String loadedDisplayName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // Shared progress dialog for container create, duplicate and remove operations.
        preloaderDialog = new PreloaderDialog(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.containers_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.RecyclerView);
        emptyTextView = rootView.findViewById(R.id.TVEmptyText);
        frostLinkHome = rootView.findViewById(R.id.FrostLinkHome);
        runtimeStatusView = rootView.findViewById(R.id.TVRuntimeStatus);
        eaDisplayNameView = rootView.findViewById(R.id.TVEaDisplayName);
        eaAccountStatusView = rootView.findViewById(R.id.TVEaAccountStatus);
        eaAvatarView = rootView.findViewById(R.id.IDEaAvatar);
        eaProfileProgress = rootView.findViewById(R.id.PBEaProfile);
        signInEaButton = rootView.findViewById(R.id.BTSignInEA);
        launchBattlefieldButton = rootView.findViewById(R.id.BTLaunchBattlefieldV);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Only starts the sign-in flow; the new state is picked up by the refresh in onResume.
        signInEaButton.setOnClickListener((v) -> EaLoginManager.startLogin(requireContext()));
        launchBattlefieldButton.setOnClickListener((v) -> launchOrCreateFrostLinkContainer());

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager is created here, not in onCreate, and onResume checks it for null before
        // using it.
        manager = new ContainerManager(requireContext());
        // The list must load first: the account refresh below calls notifyContainerListChanged,
        // which needs the adapter in place for the row subtitle to update.
        loadContainersList();
        refreshFrostLinkAccountUi();
        AppCompatActivity activity = (AppCompatActivity)requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.setTitle("FrostLink");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh if onViewCreated has not yet created the manager.
        if (manager == null) return;
        // Reloading on every resume picks up containers edited in the detail fragment and sign-in
        // results that arrived while the fragment was paused.
        loadContainersList();
        refreshFrostLinkAccountUi();
    }

    private void loadContainersList() {
        ArrayList<Container> containers = manager.getContainers();
        // Migration runs before the adapter is built, so rows already show the standardized name.
        // It may rename containers and save their data to disk.
        migrateAndStandardizeFrostLinkContainers(containers);
        recyclerView.setAdapter(new ContainersAdapter(containers));
        // Home panel rule: an empty list gives true because the loop never runs. A list of only
        // the runtime container gives true. A list with the runtime plus one other container gives
        // false, and the list is shown instead.
        boolean showFrostLinkHome = true;
        for (Container container : containers) {
            if (!isFrostLinkContainer(container)) {
                showFrostLinkHome = false;
                break;
            }
        }
        frostLinkHome.setVisibility(showFrostLinkHome ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(showFrostLinkHome ? View.GONE : View.VISIBLE);
        // The empty-text view is always hidden; the home panel takes its place when there are no
        // containers.
        emptyTextView.setVisibility(View.GONE);
    }

    private void refreshFrostLinkAccountUi() {
        // Precedence is a stored player id first, then a pending authorization code, then signed
        // out. A code with no player id means sign-in returned but the auth store has not finished
        // yet.
        String selectedPlayerId = MaximaAuthStore.readSelectedPlayerId(requireContext());
        if (selectedPlayerId != null && !selectedPlayerId.isEmpty()) {
            showAuthenticatedState(selectedPlayerId);
            return;
        }
        String authorizationCode = EaLoginManager.getAuthorizationCode(requireContext());
        if (authorizationCode != null && !authorizationCode.isEmpty()) {
            showWaitingForMaximaState();
            return;
        }
        showSignedOutState();
    }

    private void showSignedOutState() {
        // Clearing the loaded profile makes the next authenticated state fetch the profile again
        // instead of reusing a previous player's name.
        loadedPlayerId = null;
        loadedDisplayName = null;
        eaAvatarView.setImageResource(R.mipmap.ic_launcher);
        eaDisplayNameView.setText("EA account");
        eaAccountStatusView.setText("Not connected");
        runtimeStatusView.setText("Sign in with EA to continue");
        eaProfileProgress.setVisibility(View.GONE);
        signInEaButton.setText("SIGN IN WITH EA");
        signInEaButton.setEnabled(true);
        launchBattlefieldButton.setText("OPEN FROSTLINK");
        launchBattlefieldButton.setEnabled(false);
        // Rebinds the list so the runtime row's subtitle switches to the signed-out text.
        notifyContainerListChanged();
    }

    private void showWaitingForMaximaState() {
        // Clears the loaded profile for the same reason as the signed-out state; launch stays
        // disabled until a player id exists.
        loadedPlayerId = null;
        loadedDisplayName = null;
        eaAvatarView.setImageResource(R.mipmap.ic_launcher);
        eaDisplayNameView.setText("EA account");
        eaAccountStatusView.setText("Login callback received");
        runtimeStatusView.setText("Waiting for Maxima authentication");
        eaProfileProgress.setVisibility(View.VISIBLE);
        signInEaButton.setText("SIGN IN AGAIN");
        signInEaButton.setEnabled(true);
        launchBattlefieldButton.setText("PREPARING MAXIMA");
        launchBattlefieldButton.setEnabled(false);
        notifyContainerListChanged();
    }

    /**
     * Shows cached name and avatar right away when the cache belongs to this player, then fetches
     * the profile unless this fragment instance already holds a name for the same player.
     */
    private void showAuthenticatedState(String selectedPlayerId) {
        runtimeStatusView.setText("Runtime ready");
        eaAccountStatusView.setText("Connected");
        signInEaButton.setText("SIGN IN AGAIN");
        signInEaButton.setEnabled(true);
        launchBattlefieldButton.setText("OPEN FROSTLINK");
        launchBattlefieldButton.setEnabled(true);

        // Load cached profile info
        SharedPreferences prefs = requireContext().getSharedPreferences(EA_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
        String cachedPlayerId = prefs.getString(EA_PROFILE_PLAYER_ID, "");
        String cachedDisplayName = prefs.getString(EA_PROFILE_DISPLAY_NAME, "");
        String cachedAvatarUrl = prefs.getString(EA_PROFILE_AVATAR_URL, "");
        // Example: selected id "123" with cached id "456" shows the placeholder label, because the
        // cache belongs to another player even if it holds a name.
        if (selectedPlayerId.equals(cachedPlayerId) && cachedDisplayName != null && !cachedDisplayName.isEmpty()) {
            loadedDisplayName = cachedDisplayName;
            eaDisplayNameView.setText(cachedDisplayName);
        } else {
            loadedDisplayName = null;
            eaDisplayNameView.setText("EA account");
        }
        // An empty cached URL, written when a fetched profile had no avatar, also falls back to
        // the launcher icon.
        if (selectedPlayerId.equals(cachedPlayerId) && cachedAvatarUrl != null && !cachedAvatarUrl.isEmpty()) {
            loadEaAvatar(cachedAvatarUrl);
        } else {
            eaAvatarView.setImageResource(R.mipmap.ic_launcher);
        }

        // loadedPlayerId is never set from the cache, so the first authenticated display in a
        // fragment instance always fetches once even when the cached name matched.
        if (selectedPlayerId.equals(loadedPlayerId) && loadedDisplayName != null && !loadedDisplayName.isEmpty()) {
            return;
        }

        // Set before the async call, so a resume during a pending fetch returns early when a
        // cached name was shown. Without a cached name, loadedDisplayName is still null and a
        // second fetch starts.
        loadedPlayerId = selectedPlayerId;
        eaProfileProgress.setVisibility(View.VISIBLE);
        EaPlayerProfileService.fetchPlayerProfile(selectedPlayerId, new EaPlayerProfileService.ProfileCallback() {
            @Override
            public void onSuccess(EaPlayerProfileService.PlayerProfile profile) {
                // The callback can arrive after the fragment is detached, when requireContext
                // would throw, so the result is dropped.
                if (!isAdded()) return;
                loadedPlayerId = profile.playerId;
                loadedDisplayName = profile.displayName;
                eaDisplayNameView.setText(profile.displayName);
                eaAccountStatusView.setText(profile.nickname != null && !profile.nickname.isEmpty() ? "Nickname: " + profile.nickname : "EA account connected");
                eaProfileProgress.setVisibility(View.GONE);
                // A null display name is cached as the placeholder label and a null avatar as an
                // empty string, which the cache check above treats as having no avatar.
                requireContext().getSharedPreferences(EA_PROFILE_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(EA_PROFILE_PLAYER_ID, profile.playerId)
                    .putString(EA_PROFILE_DISPLAY_NAME, profile.displayName != null ? profile.displayName : "EA account")
                    .putString(EA_PROFILE_AVATAR_URL, profile.avatarUrl != null ? profile.avatarUrl : "")
                    .apply();
                // Rebinds the list so the runtime row shows the fetched display name.
                notifyContainerListChanged();
                if (profile.avatarUrl != null && !profile.avatarUrl.isEmpty()) {
                    loadEaAvatar(profile.avatarUrl);
                }
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                // Keeps any name already shown, such as the cached one, and only falls back to the
                // placeholder when nothing was loaded.
                if (loadedDisplayName == null || loadedDisplayName.isEmpty()) {
                    loadedDisplayName = "EA account";
                    eaDisplayNameView.setText(loadedDisplayName);
                }
                eaAccountStatusView.setText("Connected • Profile unavailable");
                eaProfileProgress.setVisibility(View.GONE);
                signInEaButton.setText("SIGN IN AGAIN");
                signInEaButton.setEnabled(true);
                // Launch stays enabled on profile failure because a player id exists; only the
                // display details are missing.
                launchBattlefieldButton.setEnabled(true);
                notifyContainerListChanged();
                Log.w("FrostLinkAccount", "EA profile request failed: " + message);
            }
        });
    }

    /**
     * Loads the avatar asynchronously into the panel's image view, falling back to the launcher
     * icon on error. Both results are ignored once the fragment is detached.
     */
    private void loadEaAvatar(String avatarUrl) {
        EaPlayerProfileService.loadAvatar(avatarUrl, new EaPlayerProfileService.AvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                if (!isAdded()) return;
                eaAvatarView.setImageBitmap(avatar);
            }

            @Override
            public void onError() {
                if (!isAdded()) return;
                eaAvatarView.setImageResource(R.mipmap.ic_launcher);
            }
        });
    }

    /**
     * A full rebind is used because the runtime row subtitle is computed from fragment fields at
     * bind time, not stored in the adapter's data.
     */
    private void notifyContainerListChanged() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exact, case-sensitive comparison against both the current and the older runtime names.
     */
    private boolean isFrostLinkContainer(Container container) {
        String name = container.getName();
        return FROSTLINK_CONTAINER_NAME.equals(name) || LEGACY_FROSTLINK_CONTAINER_NAME.equals(name);
    }

    private void migrateAndStandardizeFrostLinkContainers(List<Container> containers) {
        for (Container container : containers) {
            standardizeFrostLinkContainerIfNeeded(container);
        }
    }

    /**
     * Reapplies the defaults only when the container still has the older name or its stored
     * profile version differs. Example: an extra of "6", or a missing one read as "", does not
     * equal "7", so the defaults are written and saved. Once "7" is stored, later calls do
     * nothing.
     */
    private void standardizeFrostLinkContainerIfNeeded(Container container) {
        if (!isFrostLinkContainer(container)) return;
        boolean renamedLegacyContainer = LEGACY_FROSTLINK_CONTAINER_NAME.equals(container.getName());
        boolean needsProfileUpdate = !FROSTLINK_PROFILE_VERSION.equals(container.getExtra(FROSTLINK_PROFILE_VERSION_KEY, ""));
        if (!renamedLegacyContainer && !needsProfileUpdate) return;

        applyFrostLinkContainerDefaults(container);
    }

    private String resolveFrostLinkWineVersion() {
        Context context = requireContext();
        ContentsManager contentsManager = new ContentsManager(context);
        // Contents are synced first so that a freshly installed Wine profile can be found by its
        // entry name.
        contentsManager.syncContents();

        if (contentsManager.getProfileByEntryName(FROSTLINK_WINE_VERSION) != null) {
            return FROSTLINK_WINE_VERSION;
        }

        // Falls back to the app's main Wine version when the preferred build is not installed.
        return WineInfo.MAIN_WINE_VERSION.identifier();
    }

    private String resolveFrostLinkGraphicsDriverVersion() {
        Context context = requireContext();
        String turnipVersion = "turnip26.1.0_R4";
        // Uses the bundled Turnip build only when the device reports it as supported; otherwise
        // the driver is "System".
        if (GPUInformation.isDriverSupported(turnipVersion, context)) {
            return turnipVersion;
        }
        return "System";
    }

    /**
     * Builds a semicolon-separated key=value list. For example, on an unsupported GPU it starts
     * "vulkanVersion=1.3;version=System;…".
     */
    private String buildFrostLinkGraphicsDriverConfig() {
        return "vulkanVersion=1.3;version=" + resolveFrostLinkGraphicsDriverVersion()
            + ";blacklistedExtensions=;maxDeviceMemory=0;presentMode=fifo;syncFrame=0;disablePresentWait=0;resourceType=auto;bcnEmulation=auto;bcnEmulationType=compute;bcnEmulationCache=0;gpuName=Device";
    }

    /**
     * Overwrites these fields, including any user edits to them, each time it runs. It also
     * renames older containers to the current name. The version extra is set just before saveData,
     * so it is stored together with the settings it describes.
     */
    private void applyFrostLinkContainerDefaults(Container container) {
        container.setName(FROSTLINK_CONTAINER_NAME);
        container.setScreenSize("1280x720");
        // This call syncs contents on every standardization, so it runs on whatever thread calls
        // this method.
        container.setWineVersion(resolveFrostLinkWineVersion());
        container.setGraphicsDriver("wrapper");
        container.setGraphicsDriverConfig(buildFrostLinkGraphicsDriverConfig());
        container.setRendererNative(false);
        container.setRendererPresentMode("fifo");
        container.setRendererDriverId("system");
        container.setRendererFilterMode(0);
        container.setRendererSwapRB(false);
        container.setDXWrapper("dxvk+vkd3d");
        container.setDXWrapperConfig("version=2.3.1-arm64ec-gplasync,framerate=0,async=1,asyncCache=1,maxFrameLatency=0,vkd3dVersion=None,vkd3dLevel=12_1,ddrawrapper=none,csmt=3,gpuName=NVIDIA GeForce GTX 480,videoMemorySize=2048,strict_shader_math=1,OffscreenRenderingMode=fbo,renderer=gl");
        container.setAudioDriver("pulseaudio");
        container.setEmulator("FEXCore");
        container.setFEXCoreVersion("2601");
        container.setBox64Version("0.4.2");
        container.setFEXCorePreset("INTERMEDIATE");
        container.setLC_ALL("pt_BR.UTF-8");
        container.setShowFPS(false);
        container.putExtra("hudMode", "0");
        container.setFullscreenStretched(false);
        container.setExclusiveXInput(true);
        container.setInputType(0x4);
        container.setStartupSelection((byte)1);
        container.putExtra(FROSTLINK_PROFILE_VERSION_KEY, FROSTLINK_PROFILE_VERSION);
        container.saveData();
    }

    /**
     * Initial data for a new runtime container. It covers fields the defaults method leaves alone,
     * such as envVars, wincomponents, drives, midiSoundFont and primaryController. The fields both
     * set get the same values.
     */
    private JSONObject buildFrostLinkContainerData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("name", FROSTLINK_CONTAINER_NAME);
        data.put("screenSize", "1280x720");
        // One space-separated string of NAME=value pairs passed to the container as environment
        // variables.
        data.put("envVars", "WRAPPER_MAX_IMAGE_COUNT=0 VKD3D_SHADER_MODEL=6_6 ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=512MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform,sysmem DXVK_HUD=devinfo,version,gpuload,fps DXVK_DISABLE_TIMELINE_SEMAPHORES=1");
        data.put("graphicsDriver", "wrapper");
        data.put("graphicsDriverConfig", buildFrostLinkGraphicsDriverConfig());
        data.put("rendererNative", false);
        data.put("rendererPresentMode", "fifo");
        data.put("rendererDriverId", "system");
        data.put("dxwrapper", "dxvk+vkd3d");
        data.put("dxwrapperConfig", "version=2.3.1-arm64ec-gplasync,framerate=0,async=1,asyncCache=1,maxFrameLatency=0,vkd3dVersion=None,vkd3dLevel=12_1,ddrawrapper=none,csmt=3,gpuName=NVIDIA GeForce GTX 480,videoMemorySize=2048,strict_shader_math=1,OffscreenRenderingMode=fbo,renderer=gl");
        data.put("audioDriver", "pulseaudio");
        data.put("emulator", "FEXCore");
        data.put("wincomponents", "direct3d=1,directsound=0,directmusic=0,directshow=0,directplay=0,xaudio=0,vcrun2010=1");
        data.put("drives", Container.DEFAULT_DRIVES);
        data.put("showFPS", false);
        data.put("fullscreenStretched", false);
        data.put("exclusiveXInput", true);
        data.put("inputType", 0x4);
        data.put("startupSelection", 1);
        data.put("fexcoreVersion", "2601");
        data.put("box64Version", "0.4.2");
        data.put("fexcorePreset", "INTERMEDIATE");
        data.put("wineVersion", resolveFrostLinkWineVersion());
        data.put("midiSoundFont", "");
        data.put("lc_all", "pt_BR.UTF-8");
        data.put("primaryController", 1);
        JSONObject extraData = new JSONObject();
        extraData.put("hudMode", "0");
        // The version is written at creation, so this container is not standardized again until
        // the constant changes.
        extraData.put(FROSTLINK_PROFILE_VERSION_KEY, FROSTLINK_PROFILE_VERSION);
        data.put("extraData", extraData);
        return data;
    }

    /**
     * Returns the first runtime container, standardized before it is handed back so the launch
     * uses current settings. Returns null if there is none or the manager is not yet created.
     */
    private Container findFrostLinkContainer() {
        if (manager == null) return null;
        for (Container container : manager.getContainers()) {
            if (isFrostLinkContainer(container)) {
                standardizeFrostLinkContainerIfNeeded(container);
                return container;
            }
        }
        return null;
    }

    private void launchOrCreateFrostLinkContainer() {
        // The application context is captured for the worker thread, so installation does not call
        // requireContext off the UI thread.
        Context appContext = requireContext().getApplicationContext();
        // The button is disabled before the worker starts so that repeated taps cannot queue
        // overlapping installs. Both result paths below re-enable it.
        launchBattlefieldButton.setEnabled(false);
        eaProfileProgress.setVisibility(View.VISIBLE);
        runtimeStatusView.setText("Preparing FrostLink runtime");

        // A new single-thread executor is created per launch press.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                FrostLinkAssetInstaller.ensureInstalled(appContext);
                // A false result is only reported to the user and logged; the launch continues. An
                // exception from any of these steps goes to the catch block and stops the launch.
                boolean optionalContentsInstalled = BundledContentInstaller.installAll(appContext);
                boolean turnipInstalled = new AdrenotoolsManager(appContext)
                    .extractDriverFromResources("turnip26.1.0_R4");
                Log.i("FrostLinkRuntime",
                    "Bundled Turnip installation result: " + turnipInstalled);
                Log.i("FrostLinkRuntime",
                    "Bundled content installation result: " + optionalContentsInstalled);

                // Checked on the worker thread: if the fragment was detached during installation,
                // no UI update is posted.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    eaProfileProgress.setVisibility(View.GONE);
                    launchBattlefieldButton.setEnabled(true);
                    if (!optionalContentsInstalled) {
                        runtimeStatusView.setText("Optional runtime installation failed");
                        Toast.makeText(
                            requireContext(),
                            "Proton 11 could not be installed. Check Logcat for BundledContentInstaller.",
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    // Runs on the UI thread after the install steps, because it touches views and
                    // starts activities.
                    continueLaunchOrCreateFrostLinkContainer();
                });
            }
            catch (Exception error) {
                Log.e("FrostLinkRuntime", "Could not prepare the FrostLink runtime.", error);
                // Logging happens before this check, so failures are recorded even when no UI
                // remains to show them.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    eaProfileProgress.setVisibility(View.GONE);
                    launchBattlefieldButton.setEnabled(true);
                    runtimeStatusView.setText("FrostLink runtime preparation failed");
                    Toast.makeText(
                        requireContext(),
                        "Unable to prepare FrostLink runtime: " + error.getMessage(),
                        Toast.LENGTH_LONG
                    ).show();
                });
            }
        });
        // The queued preparation still runs; the worker thread ends after it.
        executor.shutdown();
    }

    /**
     * Repeats the sign-in gate, since state may have changed during installation. With no player
     * id it either reports the pending authorization or starts sign-in. Otherwise it runs the
     * existing runtime container, or creates one.
     */
    private void continueLaunchOrCreateFrostLinkContainer() {
        String selectedPlayerId = MaximaAuthStore.readSelectedPlayerId(requireContext());
        if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
            String authorizationCode = EaLoginManager.getAuthorizationCode(requireContext());
            if (authorizationCode != null && !authorizationCode.isEmpty()) {
                Toast.makeText(requireContext(), "Waiting for Maxima authentication.", Toast.LENGTH_LONG).show();
            } else {
                EaLoginManager.startLogin(requireContext());
            }
            return;
        }

        Container existing = findFrostLinkContainer();
        if (existing != null) {
            runContainer(existing);
            return;
        }

        // With an invalid image filesystem it returns silently; the button was already re-enabled
        // by the caller.
        if (!ImageFs.find(requireContext()).isValid()) return;
        createAndRunFrostLinkContainer();
    }

    private void createAndRunFrostLinkContainer() {
        Context context = requireContext();
        ContentsManager contentsManager = new ContentsManager(context);
        // Synced before creation so the manager can resolve the content profiles the new container
        // refers to.
        contentsManager.syncContents();
        JSONObject data;
        try {
            data = buildFrostLinkContainerData();
        } catch (JSONException error) {
            Toast.makeText(context, "Unable to prepare FrostLink container: " + error.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        preloaderDialog.show(R.string.creating_container);
        manager.createContainerAsync(data, contentsManager, (container) -> {
            // The dialog is closed before the detached check, so it does not stay open if the
            // fragment was detached while the container was created.
            preloaderDialog.close();
            if (!isAdded()) return;
            if (container == null) {
                Toast.makeText(requireContext(), "Unable to create FrostLink Runtime.", Toast.LENGTH_LONG).show();
                return;
            }
            // Applies and saves the same defaults to the new container, then reloads the list so
            // the home panel and list visibility reflect it.
            applyFrostLinkContainerDefaults(container);
            loadContainersList();
            runContainer(container);
        });
    }

    /**
     * Rewrites the bootstrap script inside the container's C drive on every launch. The script
     * uses the F: root if the launcher is there, otherwise D:, and logs each step. It installs
     * each bundled redistributable once, recorded by a marker file, then runs the launcher and
     * returns its exit code, or 2 when the launcher is missing.
     */
    private File ensureFrostLinkBootstrap(Container container) {
        File driveDir = new File(container.getRootDir(), ".wine/drive_c/FrostLink");
        // A failed directory creation is only logged; the write below is still attempted.
        if (!driveDir.exists() && !driveDir.mkdirs()) {
            Log.e("FrostLinkLaunch", "Could not create the FrostLink bootstrap directory: " + driveDir.getAbsolutePath());
        }
        File bootstrap = new File(driveDir, "frostlink-bootstrap.bat");
        // The script uses CRLF line endings for cmd. It uses delayed expansion (!ERRORLEVEL!)
        // because %ERRORLEVEL% inside a parenthesized block is expanded when the block is parsed,
        // before the installer runs. In the final "endlocal & exit /b %FROSTLINK_EXIT_CODE%", the
        // variable is expanded before endlocal discards it, so the launcher's code survives.
        String script =
            "@echo off\r\n"
            + "setlocal EnableExtensions EnableDelayedExpansion\r\n"
            + "set \"ROOT=F:\\FrostLink\"\r\n"
            + "if not exist \"%ROOT%\\frostlink-launcher.exe\" set \"ROOT=D:\\FrostLink\"\r\n"
            + "set \"LOG=%ROOT%\\frostlink-launch.log\"\r\n"
            + "set \"WGPU_BACKEND=vulkan\"\r\n"
            + "set \"RUST_BACKTRACE=1\"\r\n"
            + ">\"%LOG%\" echo [FrostLink] Bootstrap started.\r\n"
            + ">>\"%LOG%\" echo [FrostLink] WGPU backend: %WGPU_BACKEND%\r\n"
            + ">>\"%LOG%\" echo [FrostLink] Runtime root: %ROOT%\r\n"
            + "if not exist \"%ROOT%\\frostlink-launcher.exe\" goto launcher_missing\r\n"
            + "if not exist \"C:\\FrostLink\" mkdir \"C:\\FrostLink\"\r\n"
            + "if exist \"%ROOT%\\redistributables\\VC_redist.x64.exe\" if not exist \"C:\\FrostLink\\vc_x64.done\" (\r\n"
            + "  >>\"%LOG%\" echo [FrostLink] Installing VC++ x64 runtime.\r\n"
            + "  \"%ROOT%\\redistributables\\VC_redist.x64.exe\" /install /quiet /norestart\r\n"
            + "  if !ERRORLEVEL! EQU 0 (\r\n"
            + "    echo installed>\"C:\\FrostLink\\vc_x64.done\"\r\n"
            + "  ) else (\r\n"
            + "    >>\"%LOG%\" echo [FrostLink] VC++ x64 installer exited with code !ERRORLEVEL!.\r\n"
            + "  )\r\n"
            + ")\r\n"
            + "if exist \"%ROOT%\\redistributables\\VC_redist.x86.exe\" if not exist \"C:\\FrostLink\\vc_x86.done\" (\r\n"
            + "  >>\"%LOG%\" echo [FrostLink] Installing VC++ x86 runtime.\r\n"
            + "  \"%ROOT%\\redistributables\\VC_redist.x86.exe\" /install /quiet /norestart\r\n"
            + "  if !ERRORLEVEL! EQU 0 (\r\n"
            + "    echo installed>\"C:\\FrostLink\\vc_x86.done\"\r\n"
            + "  ) else (\r\n"
            + "    >>\"%LOG%\" echo [FrostLink] VC++ x86 installer exited with code !ERRORLEVEL!.\r\n"
            + "  )\r\n"
            + ")\r\n"
            + ">>\"%LOG%\" echo [FrostLink] Launching %ROOT%\\frostlink-launcher.exe\r\n"
            + "pushd \"%ROOT%\"\r\n"
            + "\"%ROOT%\\frostlink-launcher.exe\" >>\"%LOG%\" 2>&1\r\n"
            + "set \"FROSTLINK_EXIT_CODE=!ERRORLEVEL!\"\r\n"
            + "popd\r\n"
            + ">>\"%LOG%\" echo [FrostLink] Launcher exited with code !FROSTLINK_EXIT_CODE!.\r\n"
            + "endlocal & exit /b %FROSTLINK_EXIT_CODE%\r\n"
            + ":launcher_missing\r\n"
            + ">>\"%LOG%\" echo [FrostLink] Launcher was not found in F:\\FrostLink or D:\\FrostLink.\r\n"
            + "endlocal & exit /b 2\r\n";
        FileUtils.writeString(bootstrap, script);
        Log.i("FrostLinkLaunch", "Bootstrap prepared: " + bootstrap.getAbsolutePath());
        return bootstrap;
    }

    /**
     * Writes the bootstrap first, then the desktop entry that runs it. The entry is kept under
     * app_data, not the container desktop, and any copy on the desktop is deleted so it no longer
     * appears there.
     */
    private File ensureFrostLinkShortcut(Container container) {
        ensureFrostLinkBootstrap(container);
        File appDataDir = new File(container.getRootDir(), "app_data/frostlink");
        if (!appDataDir.exists()) appDataDir.mkdirs();
        File legacyShortcut = new File(container.getDesktopDir(), "FrostLink.desktop");
        if (legacyShortcut.exists()) legacyShortcut.delete();
        File shortcut = new File(appDataDir, FROSTLINK_SHORTCUT_NAME + ".desktop");
        // The Java literal turns each run of eight backslashes in Exec into four in the file,
        // while execArgs keeps single backslashes. C:\FrostLink is the drive_c/FrostLink folder
        // where the bootstrap was just written.
        String content =
            "[Desktop Entry]\n"
            + "Name=" + FROSTLINK_SHORTCUT_NAME + "\n"
            + "Exec=wine \"C:\\\\\\\\windows\\\\\\\\system32\\\\\\\\cmd.exe\"\n"
            + "Type=Application\n"
            + "StartupNotify=true\n"
            + "StartupWMClass=frostlink-launcher.exe\n"
            + "\n"
            + "[Extra Data]\n"
            + "execArgs=/c \"C:\\FrostLink\\frostlink-bootstrap.bat\"\n";
        FileUtils.writeString(shortcut, content);
        return shortcut;
    }

    /**
     * The order matters: for the FrostLink container, settings are standardized and auth is synced
     * into the container before the shortcut is written and the display activity starts. Any other
     * container opens its own desktop, with no shortcut.
     */
    private void runContainer(Container container) {
        Context context = requireContext();
        File shortcutFile = null;
        if (isFrostLinkContainer(container)) {
            standardizeFrostLinkContainerIfNeeded(container);
            MaximaAuthStore.syncAuthToContainer(context, container.id);
            shortcutFile = ensureFrostLinkShortcut(container);
        }
        // The shortcut path is null for any other container, so only the runtime container is
        // opened through its shortcut.
        if (!XrActivity.isEnabled(context)) {
            Intent intent = new Intent(context, XServerDisplayActivity.class);
            intent.putExtra("container_id", container.id);
            if (shortcutFile != null) {
                intent.putExtra("shortcut_path", shortcutFile.getPath());
                intent.putExtra("shortcut_name", FROSTLINK_SHORTCUT_NAME);
            }
            requireActivity().startActivity(intent);
        }
        else {
            XrActivity.openIntent(requireActivity(), container.id, shortcutFile != null ? shortcutFile.getPath() : null);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears existing items first so a repeated call does not add the menu twice.
        menu.clear();
        inflater.inflate(R.menu.containers_menu, menu);

        MenuItem bpItem = menu.findItem(R.id.action_big_picture_mode);
        Drawable bpIcon = bpItem.getIcon();
        if (bpIcon != null) {
            // mutate gives this icon its own state, so the white tint does not spread to other
            // users of the same drawable.
            bpIcon.mutate();
            bpIcon.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_big_picture_mode:
                toggleBigPictureMode();
                return true;
            case R.id.containers_menu_add:
                // Returning false leaves the item unhandled when the image filesystem is not
                // valid, so no detail screen opens.
                if (!ImageFs.find(requireContext()).isValid()) return false;
                FragmentManager fragmentManager = getParentFragmentManager();
                // Added to the back stack, so Back returns to this list.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_down, R.anim.slide_out_up)
                        .addToBackStack(null)
                        .replace(R.id.FLFragmentContainer, new ContainerDetailFragment())
                        .commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void toggleBigPictureMode() {
        Intent intent = new Intent(requireContext(), BigPictureActivity.class);
        startActivity(intent);
        // Applies the fade animation to the activity switch just started.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Computes the runtime row subtitle with the same precedence as refreshFrostLinkAccountUi: no
     * player id gives a waiting or sign-in prompt, and an id with a loaded name gives that name.
     */
    private String getFrostLinkContainerSubtitle() {
        String selectedPlayerId = MaximaAuthStore.readSelectedPlayerId(requireContext());
        if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
            String authorizationCode = EaLoginManager.getAuthorizationCode(requireContext());
            return authorizationCode != null && !authorizationCode.isEmpty() ? "Waiting for Maxima authentication" : "Sign in with EA";
        }
        if (loadedDisplayName != null && !loadedDisplayName.isEmpty()) {
            return "Signed in as " + loadedDisplayName;
        }
        return "EA account connected";
    }

    /**
     * Holds the list it was given; each reload builds a new adapter instead of changing this one.
     */
    private class ContainersAdapter extends RecyclerView.Adapter<ContainersAdapter.ViewHolder> {
        private final List<Container> data;

        private ContainersAdapter(List<Container> data) {
            this.data = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_list_item, parent, false);
            return new ViewHolder(item);
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            // Listeners are cleared on recycle so a recycled row's lambda no longer holds the
            // container it was last bound to.
            holder.runButton.setOnClickListener(null);
            holder.menuButton.setOnClickListener(null);
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Container container = data.get(position);
            holder.imageView.setImageResource(R.drawable.icon_menu_container);
            holder.title.setText(container.getName());
            // The meta line shows the screen size for every container, the runtime included.
            holder.meta.setText(container.getScreenSize());

            if (isFrostLinkContainer(container)) {
                holder.subtitle.setText(getFrostLinkContainerSubtitle());
            }
            else {
                holder.subtitle.setText(container.getWineVersion());
            }

            // Only the runtime container is gated on sign-in here. This path calls runContainer
            // directly, skipping the install step that the home panel's launch button runs first.
            holder.runButton.setOnClickListener((v) -> {
                if (isFrostLinkContainer(container)) {
                    String selectedPlayerId = MaximaAuthStore.readSelectedPlayerId(requireContext());
                    if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
                        String authorizationCode = EaLoginManager.getAuthorizationCode(requireContext());
                        if (authorizationCode != null && !authorizationCode.isEmpty()) {
                            Toast.makeText(requireContext(), "Waiting for Maxima authentication.", Toast.LENGTH_LONG).show();
                        } else {
                            EaLoginManager.startLogin(requireContext());
                        }
                        return;
                    }
                }
                runContainer(container);
            });

            holder.menuButton.setOnClickListener((v) -> showListItemMenu(v, container));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        private void showListItemMenu(View anchor, final Container container) {
            final Context context = requireContext();
            PopupMenu popupMenu = new PopupMenu(context, anchor);
            popupMenu.inflate(R.menu.container_popup_menu);
            // setForceShowIcon exists only from API 29, so older devices show the menu without
            // icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                popupMenu.setForceShowIcon(true);
            }

            popupMenu.setOnMenuItemClickListener((item) -> {
                switch (item.getItemId()) {
                    case R.id.container_edit:
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_down, R.anim.slide_out_up)
                                .addToBackStack(null)
                                .replace(R.id.FLFragmentContainer, new ContainerDetailFragment(container.id))
                                .commit();
                        break;
                    case R.id.container_duplicate:
                        // Duplication runs only after confirmation; the list reloads once the
                        // async copy finishes.
                        Runnable action = () -> {
                            preloaderDialog.show(R.string.duplicating_container);
                            manager.duplicateContainerAsync(container, () -> {
                                preloaderDialog.close();
                                loadContainersList();
                            });
                        };
                        ContentDialog.confirm(context, R.string.do_you_want_to_duplicate_this_container, action);
                        break;
                    case R.id.container_remove:
                        ContentDialog.confirm(context, R.string.do_you_want_to_remove_this_container, () -> {
                            preloaderDialog.show(R.string.removing_container);
                            // Home-screen shortcuts pointing at this container object are disabled
                            // before the async removal starts.
                            for (Shortcut shortcut : manager.loadShortcuts()) {
                                if (shortcut.container == container) ShortcutsFragment.disableShortcutOnScreen(context, shortcut);
                            }
                            manager.removeContainerAsync(container, () -> {
                                preloaderDialog.close();
                                loadContainersList();
                            });
                        });
                        break;
                    case R.id.container_info:
                        new StorageInfoDialog(requireActivity(), container).show();
                        break;
                }
                // Every item is reported as handled, including ids that match no case.
                return true;
            });
            popupMenu.show();
        }

        /**
         * Caches the row's views once per holder, so binding does not repeat findViewById.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView runButton;
            private final ImageView menuButton;
            private final ImageView imageView;
            private final TextView title;
            private final TextView subtitle;
            private final TextView meta;

            private ViewHolder(View view) {
                super(view);
                runButton = view.findViewById(R.id.BTRun);
                menuButton = view.findViewById(R.id.BTMenu);
                imageView = view.findViewById(R.id.ImageView);
                title = view.findViewById(R.id.TVTitle);
                subtitle = view.findViewById(R.id.TVSubtitle);
                meta = view.findViewById(R.id.TVMeta);
            }
        }
    }
}
