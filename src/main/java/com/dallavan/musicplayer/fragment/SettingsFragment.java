/*
 * Runs the app's settings screen, where each row shows a stored preference or starts an action
 * when tapped. onCreate loads the shared preferences and the history option strings. onViewCreated
 * then binds the views and fills them from those preferences, so it must not run before onCreate.
 * All six rows send taps to one onClick. For the lock-screen row, that method checks the overlay
 * permission, then the phone-state permission, then calls toggleLockScreen. toggleLockScreen flips
 * the switch, saves the new state and starts or stops LockService to match.
 */
package com.dallavan.musicplayer.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.DialogHelper;
import com.dallavan.musicplayer.util.ToastUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import java.util.Locale;

/**
 * One instance listens for taps on every row registered in bindViews, and onClick tells them apart
 * by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private SwitchCompat lockSwitch;
    private TextView languageText;
    private TextView historyText;

    /**
     * Set in onCreate and used by every helper below, so no helper may run before onCreate.
     */
    private SharedPreferences prefs;
    /**
     * Each entry is shown as the history count, and parsed as an integer when chosen in
     * showHistoryDialog.
     */
    private String[] historyOptions;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppUtils.getPreferences(getActivity());
        historyOptions = getResources().getStringArray(R.array.history_options);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run before showLanguage and showHistoryCount, because those two write
        // into the TextViews it assigns.
        setupToolbar(view);
        bindViews(view);
        showLanguage();
        showHistoryCount();
        setupLockSwitch(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_settings);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves settings by popping the back stack, which returns to whatever screen
                // added this fragment.
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void bindViews(View view) {
        languageText = view.findViewById(R.id.tv_language);
        historyText = view.findViewById(R.id.tv_history_count);
        view.findViewById(R.id.btn_language).setOnClickListener(this);
        view.findViewById(R.id.btn_cloud).setOnClickListener(this);
        view.findViewById(R.id.btn_history).setOnClickListener(this);
        view.findViewById(R.id.btn_feedback).setOnClickListener(this);
        view.findViewById(R.id.btn_about).setOnClickListener(this);
        view.findViewById(R.id.btn_lock_screen_control).setOnClickListener(this);
    }

    /**
     * Uses the stored language code, or the device default when none is stored, and shows its name
     * in the current locale; for example "fr" reads as "French" on an English device. Any
     * exception is printed and the label keeps its layout text.
     */
    private void showLanguage() {
        try {
            String lang = prefs.getString("pref_language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(lang);
            languageText.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHistoryCount() {
        // The number is shown as plain decimal text, and showHistoryDialog later matches that text
        // against the option strings.
        int numOfHistory = prefs.getInt("pref_num_of_song_history", AppConstants.DEFAULT_HISTORY_COUNT);
        historyText.setText(String.valueOf(numOfHistory));
    }

    private void setupLockSwitch(View view) {
        // While the cancel flag is set, the enabled flag is forced off before the switch reads it,
        // so the switch always starts unchecked in that case.
        if (prefs.getBoolean("pref_cancel_enable_lock_screen", false)) {
            prefs.edit().putBoolean("pref_enable_lock_screen", false).apply();
        }
        lockSwitch = view.findViewById(R.id.switch_lock_screen_control);
        lockSwitch.setChecked(prefs.getBoolean("pref_enable_lock_screen", false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_language:
                showLanguageDialog();
                break;
            case R.id.btn_cloud:
                // Swaps the main container to the music tabs and adds the change to the back
                // stack, so Back returns to this screen.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, new MusicTabsFragment())
                        .addToBackStack(null)
                        .commit();
                // Show an ad on roughly half of the visits
                if (System.currentTimeMillis() % 2L == 0)
                    ((MainActivity) requireActivity()).showAd();
                break;
            case R.id.btn_history:
                showHistoryDialog();
                break;
            case R.id.btn_feedback:
                // Hands the app name and a fixed support address to AppUtils.sendEmail.
                AppUtils.sendEmail(requireActivity(),
                        getString(R.string.app_name),
                        "support@app.example"
                );
                break;
            case R.id.btn_about:
                try {
                    // Looks up this package's version name with no extra flags; if the lookup
                    // throws, the error is printed and no dialog appears.
                    PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);

                    String msg = getString(R.string.version) + ": " + pInfo.versionName;
                    DialogHelper.showMessageDialog(getActivity(), getString(R.string.dialog_about_title), msg, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_lock_screen_control:
                // While the cancel flag is set, a tap only shows a toast and returns, and the
                // switch and service are left as they are.
                if (prefs.getBoolean("pref_cancel_enable_lock_screen", false)) {
                    ToastUtils.show(getContext(), getString(R.string.msg_need_to_unlock_screen_first), Toast.LENGTH_SHORT);
                    return;
                }

                // An unchecked switch means this tap turns the lock on, and only turning it on
                // asks for permissions; turning it off goes straight to toggleLockScreen.
                boolean needsOverlayPermission = !lockSwitch.isChecked();

                // On API 23 and above, without overlay permission the user is sent to this
                // package's overlay settings page and the method returns; the switch stays off, so
                // the user must tap again after granting.
                if (needsOverlayPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + requireActivity().getPackageName()));
                        startActivityForResult(intent, AppConstants.REQUEST_OVERLAY_PERMISSION);
                        return;
                    }
                }

                if (needsOverlayPermission) {
                    // Asks for READ_PHONE_STATE; the lock is toggled whether it is granted or
                    // denied, and a denial also shows a toast.
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.READ_PHONE_STATE)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    toggleLockScreen();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    super.onPermissionDenied(response);
                                    toggleLockScreen();
                                    ToastUtils.show(requireContext(), "If you do not grant this permission, the screen lock will not be lost when a call comes in", Toast.LENGTH_SHORT);
                                }
                            }).check();
                } else {
                    toggleLockScreen();
                }

                break;

            default:
                break;
        }
    }

    private void toggleLockScreen() {
        // Flips the current state instead of taking a target. For example, off becomes checked,
        // the preference is saved as true and LockService is started; on becomes unchecked, false
        // is saved and the service is stopped.
        boolean checked = !lockSwitch.isChecked();
        lockSwitch.setChecked(checked);
        prefs.edit().putBoolean("pref_enable_lock_screen", checked).apply();

        if (checked) {
            requireContext().startService(new Intent(getActivity(), LockService.class));
        } else {
            requireContext().stopService(new Intent(getActivity(), LockService.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the overlay settings only reports a still-missing permission; the lock is
        // not turned on here.
        if (requestCode == AppConstants.REQUEST_OVERLAY_PERMISSION) {
            // Below API 23 there is no overlay permission to check, so this request code does
            // nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.need_overlay_permission), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showHistoryDialog() {
        // Preselects the option whose text matches the shown count, ignoring case; if none
        // matches, the first option stays selected.
        int checkedItem = 0;
        for (int i = 0; i < historyOptions.length; i++) {
            if (historyOptions[i].equalsIgnoreCase(historyText.getText().toString())) {
                checkedItem = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogStyle)
                .setSingleChoiceItems(R.array.history_options, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        historyText.setText(historyOptions[which]);
                        // Options must be numeric strings, or parseInt throws inside this click
                        // handler; the label and preference are updated together before the dialog
                        // closes.
                        prefs.edit().putInt("pref_num_of_song_history", Integer.parseInt(historyOptions[which])).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null);
        AlertDialog dialog = builder.create();
        // getWindow can return null, and the animation style has to be set before show for it to
        // apply.
        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.MyDialogAnimation;
        }
        dialog.show();
    }

    private void showLanguageDialog() {
        try {
            // Uses the same fallback as showLanguage, so the preselected entry agrees with the
            // label.
            String lang = prefs.getString("pref_language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }

            String[] languageCodes = getResources().getStringArray(R.array.language_code);
            final String[] displayNames = new String[languageCodes.length];
            int checkedItem = 0;
            // Builds display names in the same order as the codes, so an index picked in the
            // dialog maps straight back to its code; if no code matches, item 0 is checked.
            for (int i = 0; i < languageCodes.length; i++) {
                Locale locale = new Locale(languageCodes[i]);
                displayNames[i] = locale.getDisplayLanguage();
                if (lang.equalsIgnoreCase(languageCodes[i])) {
                    checkedItem = i;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogStyle)
                    .setSingleChoiceItems(displayNames, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the code and updates the label right away from the parallel
                            // displayNames array.
                            prefs.edit().putString("pref_language", languageCodes[which]).apply();
                            languageText.setText(displayNames[which]);
                            ToastUtils.show(getActivity(), R.string.msg_change_ui_language, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, null);
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.getAttributes().windowAnimations = R.style.MyDialogAnimation;
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
