package app.message.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.util.List;

import d.a.a.d.a.ads.AdHelper;
import app.base.AdFragment;
import app.data.AppPreferences;
import app.dialog.DialogManager;
import app.store.ui.BillingManager;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;
import kr.co.talravo.common.activity.MainActivity;

/** 설정 화면을 구성하는 Fragment. 사용 권한 안내 다이얼로그와 설정값 동기화 기능을 제공합니다. */
public class SettingFragment extends AdFragment {
    /**
     * Set in onViewCreated and cleared in onDestroy before the superclass call, so getInstance returns
     * null before the first view is built and after onDestroy runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static SettingFragment INSTANCE;

    /** 다이얼로그 기반 권한 요청 플로우를 담당하는 매니저 인스턴스 */
    private DialogManager dialogHelper = new DialogManager();

    /** 동물 사용·터치 설정 뷰 (오버레이 권한이 없을 때만 보이는 안내 텍스트 포함) */
    private View usePetButton;              // 동물 사용 설정 행 버튼 (오버레이 권한 연동)
    private SwitchCompat usePetSwitch;      // 동물 사용 스위치 (오버레이 권한 필요)
    private TextView usePetText;            // 동물 사용 텍스트 (오버레이 권한 필요)
    private TextView overlaysText;          // 오버레이 권한 필요 안내 (주 텍스트)
    private TextView overlaysHint;          // 오버레이 권한 필요 안내 (보조 텍스트)
    private View touchButton;               // 터치 상호작용 설정 행 버튼
    private SwitchCompat touchSwitch;       // 터치 상호작용 스위치
    private TextView touchLabel;            // 터치 상호작용 라벨

    /** 앱 숨김·알림 설정 뷰 */
    private View appHideButton;             // 앱 숨김 설정 행 버튼 (사용 기록 접근 연동)
    private SwitchCompat appHideSwitch;     // 앱 숨김 스위치 (사용 기록 접근 필요)
    private TextView appHideText;           // 앱 숨김 텍스트 (사용 기록 접근 필요)
    private TextView accessHideText;        // 사용 기록 접근 필요 안내 (주 텍스트, 조건부 표시)
    private TextView accessHideText2;       // 사용 기록 접근 필요 안내 (보조 텍스트, 조건부 표시)
    private View notificationButton;        // 알림 설정 행 버튼 (알림 접근 연동)
    private SwitchCompat notificationSwitch; // 알림 설정 스위치 (알림 접근 필요)
    private TextView notificationText;      // 알림 설정 텍스트 (알림 접근 필요)
    private TextView accessNotiText;        // 알림 접근 필요 안내 텍스트 (조건부 표시)

    /** 음성 설정 뷰 (음성 출력에 사용 기록 접근이 필요) */
    private View speechButton;              // 음성 출력 설정 행 버튼 (사용 기록 접근 연동)
    private View freqSpeechButton;          // 음성 출력 빈도 설정 행 버튼 (사용 기록 접근 연동)
    private SwitchCompat speechSwitch;      // 음성 출력 스위치 (사용 기록 접근 필요)
    private TextView speechText;            // 음성 출력 텍스트 (사용 기록 접근 필요)

    /** 진동 설정 뷰 */
    private View vibrateButton;             // 진동 사용 설정 행 버튼
    private SwitchCompat vibrateSwitch;     // 진동 사용 스위치

    /** 잠금 화면 표시 설정 뷰 (Android O 미만에서만 표시) */
    private View showLockButton;            // 잠금화면에서도 사용 설정 버튼
    private SwitchCompat showLockSwitch;    // 잠금화면에서도 사용 설정 스위치

    /** 음성 출력 빈도 설정 뷰 */
    private TextView talkFreqText;          // 음성 출력 빈도 텍스트
    private AppCompatSpinner talkSpinner;   // 음성 출력 빈도 선택 스피너

    /** 동물 이미지 품질 및 크기 설정 뷰 */
    private RadioGroup charQualityGroup;    // 동물 이미지 품질 선택 RadioGroup (높음/낮음)
    private AppCompatSpinner zoomSpinner;   // 동물 표시 크기(줌) 선택 스피너
    private AppCompatSpinner imgQualitySpinner; // 동물 이미지 품질 선택 스피너

    /**
     * Callers must handle null, because INSTANCE is only set while this fragment has a created
     * view.
     */
    public static SettingFragment getInstance() {
        return INSTANCE;
    }

    public static SettingFragment newInstance(Bundle arguments) {
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Permissions can change while the user is in system settings, so the switches and row states
     * are rebuilt from preferences and live permission checks each time this runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        syncSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read once for the one-time setup below. The click listeners read Build.VERSION.SDK_INT
        // again on their own.
        final int sdkInt = Build.VERSION.SDK_INT;

        INSTANCE = this;

        attachToolbar((ViewGroup) view.findViewById(R.id.layoutToolbar), (Toolbar) view.findViewById(R.id.toolbar));
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.settings_title);
            getActionBar().setDisplayShowTitleEnabled(true);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // 다이얼로그 버튼 클릭 시 권한 설정 화면으로 이동하는 리스너 등록
        dialogHelper.setListener(new DialogManager.DialogListener() {
            @Override
            public void onClick(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int which) {
                final int SDK_INT = Build.VERSION.SDK_INT;

                // The superclass handler runs before the tag switch. Tags with no case here, such
                // as "dlBadge", get only that default handling.
                super.onClick(tag, entry, dialog, which);

                switch(tag) {
                    // 오버레이 권한 다이얼로그: 시스템 오버레이 설정 화면으로 이동 (요청 코드 100)
                    case "dlOverlays":
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                entry.dismiss();
                                // The overlay settings screen is only opened on 23 and above.
                                // Below that, the positive button just closes the dialog.
                                if (SDK_INT >= 23) {
                                    // Request code 100 matches the code handleArguments uses to
                                    // open this same dialog.
                                    SettingFragment.this.startActivityForResult(
                                            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + SettingFragment.this.requireContext().getPackageName())),
                                            100);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                entry.cancel();
                                break;
                        }
                        break;

                    // 알림 접근 권한 다이얼로그: 시스템 알림 리스너 설정 화면으로 이동 (요청 코드 102)
                    case "dlNotification":
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                entry.dismiss();
                                // Request code 102 lets a result handler tell this screen apart
                                // from the overlay screen (100).
                                SettingFragment.this.startActivityForResult(
                                        SDK_INT >= 22
                                                ? new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                                                : new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                                        102);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                entry.cancel();
                                break;
                        }
                        break;

                    // 사용 기록 접근 권한 다이얼로그: 시스템 사용 기록 설정 화면으로 이동 (Android L+ 이상)
                    case "dlUsage":
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                entry.dismiss();
                                // Usage access settings open with startActivity, so no result
                                // comes back. The screen picks up the new state when onResume calls
                                // syncSettings.
                                if (SDK_INT >= 21) {
                                    SettingFragment.this.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                entry.cancel();
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onShow(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                super.onShow(tag, entry, dialog);
                // adView is null when ads are disabled or the banner build failed. The catch
                // absorbs that case as well as a missing entry.
                try {
                    getAd(tag).adView.resume();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDismiss(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                super.onDismiss(tag, entry, dialog);
                try {
                    getAd(tag).adView.pause();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        final App app = (App) getAppInstance();
        final MainService mainService = (MainService) app.getService("MainService");
        // Each permission dialog below follows the same pattern: an optional ad layout, then
        // options, then an entry stored under its tag. Each click handler and handleArguments look
        // up the entry by that tag.
        AdHelper.getAdRequest();
        AdView adView;
        LinearLayout adLayout;
        DialogManager.DialogOptions dialogOptions;

        // 광고 레이아웃에서 id 1은 광고 뷰, id 2는 등록할 광고 영역
        if (!app.getStateHolder().adFree) {
            // Reset to null before each attempt. If the build throws partway, the dialog gets no
            // view and no ad, not the previous dialog's ad.
            adView = null;
            adLayout = null;
            try {
                AdHelper.AdDialogBuilder adBuilder = app.createAdBannerDialog(getActivity(), true, false);
                adBuilder.setTitleRes(R.string.common_need_permissions);
                adBuilder.setMessageRes(R.string.common_display_over_other_apps);
                adLayout = adBuilder.build();
                adView = (AdView) adLayout.findViewById(1);
                addAdView(adLayout.findViewById(2));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            adView = null;
            adLayout = null;
        }
        // Built whether or not the ad succeeded. setView receives null when there is no ad layout.
        dialogOptions = new DialogManager.DialogOptions(getContext());
        dialogOptions.setTag("dlOverlays");
        dialogOptions.setView(adLayout);
        dialogOptions.setTitleRes(R.string.common_need_permissions);
        dialogOptions.setMessageRes(R.string.common_display_over_other_apps);
        dialogOptions.setPositiveRes(R.string.settings_title);
        dialogOptions.setNegativeRes(R.string.common_cancel);
        putAd(dialogOptions.tag, new AdHelper.AdContainer(dialogHelper.createEntry(dialogOptions), adView));

        // "dlUsage" exists only on 21 and above. The usage-access click paths and handleArguments
        // code 101 only ask for it when hasUsageAccess can be false on that level.
        if (sdkInt >= 21) {
            if (!app.getStateHolder().adFree) {
                adView = null;
                adLayout = null;
                try {
                    AdHelper.AdDialogBuilder adBuilder = app.createAdBannerDialog(getActivity(), true, false);
                    adBuilder.setTitleRes(R.string.common_need_permissions);
                    adBuilder.setMessageRes(R.string.common_usage_access);
                    adLayout = adBuilder.build();
                    adView = (AdView) adLayout.findViewById(1);
                    addAdView(adLayout.findViewById(2));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                adView = null;
                adLayout = null;
            }
            dialogOptions = new DialogManager.DialogOptions(getContext());
            dialogOptions.setTag("dlUsage");
            dialogOptions.setView(adLayout);
            dialogOptions.setTitleRes(R.string.common_need_permissions);
            dialogOptions.setMessageRes(R.string.common_usage_access);
            dialogOptions.setPositiveRes(R.string.settings_title);
            dialogOptions.setNegativeRes(R.string.common_cancel);
            putAd(dialogOptions.tag, new AdHelper.AdContainer(dialogHelper.createEntry(dialogOptions), adView));
        }

        if (!app.getStateHolder().adFree) {
            adView = null;
            adLayout = null;
            try {
                AdHelper.AdDialogBuilder adBuilder = app.createAdBannerDialog(getActivity(), true, false);
                adBuilder.setTitleRes(R.string.common_need_permissions);
                adBuilder.setMessageRes(R.string.common_notification_access);
                adLayout = adBuilder.build();
                adView = (AdView) adLayout.findViewById(1);
                addAdView(adLayout.findViewById(2));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            adView = null;
            adLayout = null;
        }
        dialogOptions = new DialogManager.DialogOptions(getContext());
        dialogOptions.setTag("dlNotification");
        dialogOptions.setView(adLayout);
        dialogOptions.setTitleRes(R.string.common_need_permissions);
        dialogOptions.setMessageRes(R.string.common_notification_access);
        dialogOptions.setPositiveRes(R.string.settings_title);
        dialogOptions.setNegativeRes(R.string.common_cancel);
        putAd(dialogOptions.tag, new AdHelper.AdContainer(dialogHelper.createEntry(dialogOptions), adView));

        if (!app.getStateHolder().adFree) {
            adView = null;
            adLayout = null;
            try {
                AdHelper.AdDialogBuilder adBuilder = app.createAdBannerDialog(getActivity(), true, false);
                adBuilder.setTitleRes(R.string.common_need_permissions);
                adBuilder.setMessageRes(R.string.common_display_over_other_apps);
                adLayout = adBuilder.build();
                adView = (AdView) adLayout.findViewById(1);
                addAdView(adLayout.findViewById(2));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            adView = null;
            adLayout = null;
        }
        dialogOptions = new DialogManager.DialogOptions(getContext());
        dialogOptions.setTag("dlBadge");
        dialogOptions.setView(adLayout);
        dialogOptions.setTitleRes(R.string.common_need_permissions);
        dialogOptions.setMessageRes(R.string.common_display_over_other_apps);
        dialogOptions.setPositiveRes(R.string.settings_title);
        dialogOptions.setNegativeRes(R.string.common_cancel);
        putAd(dialogOptions.tag, new AdHelper.AdContainer(dialogHelper.createEntry(dialogOptions), adView));

        // This banner has no dialog text and is placed in the screen's own ad frame. That frame
        // becomes visible only if every step here succeeds.
        if (!app.getStateHolder().adFree) {
            try {
                adLayout = app.createAdBannerDialog(getActivity(), false, false).build();
                adView = (AdView) adLayout.findViewById(1);
                addAdView(adLayout.findViewById(2));
                FrameLayout layoutAd = (FrameLayout) view.findViewById(R.id.layoutAdv);
                layoutAd.addView(adLayout);
                layoutAd.setVisibility(View.VISIBLE);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // 권한별 텍스트 라벨 및 버튼 뷰 참조 초기화
        overlaysText = (TextView) view.findViewById(R.id.set_txtOverlays);
        overlaysHint = (TextView) view.findViewById(R.id.set_txtOverlays2);
        accessHideText = (TextView) view.findViewById(R.id.set_txtAccessHide);
        accessHideText2 = (TextView) view.findViewById(R.id.set_txtAccessHide2);
        accessNotiText = (TextView) view.findViewById(R.id.set_txtAccessNoti);
        // The text is set here once. updateVisibility only toggles whether it is shown.
        accessNotiText.setText(R.string.common_notification_access);

        usePetButton = view.findViewById(R.id.set_btnUsePet);
        usePetSwitch = (SwitchCompat) view.findViewById(R.id.set_chkUsePet);
        usePetText = (TextView) view.findViewById(R.id.set_txtUsePet);

        appHideButton = view.findViewById(R.id.set_btnAppHidePet);
        appHideSwitch = (SwitchCompat) view.findViewById(R.id.set_chkAppHidePet);
        appHideText = (TextView) view.findViewById(R.id.set_txtAppHidePet);

        notificationButton = view.findViewById(R.id.set_btnUseNotification);
        notificationSwitch = (SwitchCompat) view.findViewById(R.id.set_chkUseNotification);
        notificationText = (TextView) view.findViewById(R.id.set_txtUseNotification);

        speechButton = view.findViewById(R.id.set_btnUseSpeech);
        speechSwitch = (SwitchCompat) view.findViewById(R.id.set_chkUseSpeech);
        speechText = (TextView) view.findViewById(R.id.set_txtUseSpeech);
        freqSpeechButton = view.findViewById(R.id.set_btnUseFreqSpeech);

        vibrateButton = view.findViewById(R.id.set_btnUseVibrate);
        vibrateSwitch = (SwitchCompat) view.findViewById(R.id.set_chkUseVibrate);
        TextView usevibValue = (TextView) view.findViewById(R.id.set_txtUseVibrate);

        touchButton = view.findViewById(R.id.set_btnUseTouch);
        touchSwitch = (SwitchCompat) view.findViewById(R.id.set_chkUseTouch);
        touchLabel = (TextView) view.findViewById(R.id.set_txtUseTouch);

        showLockButton = view.findViewById(R.id.set_btnShowLock);
        showLockSwitch = (SwitchCompat) view.findViewById(R.id.set_chkShowLock);
        TextView showLockValue = (TextView) view.findViewById(R.id.set_txtShowLock);
        // The lock-screen row is hidden from 26 (Android O) onward, but its switch is still synced
        // and kept in preferences.
        showLockButton.setVisibility(sdkInt >= 26 ? View.GONE : View.VISIBLE);

        talkSpinner = (AppCompatSpinner) view.findViewById(R.id.set_spnTalk);
        talkFreqText = (TextView) view.findViewById(R.id.set_txtTalkFreq);

        charQualityGroup = (RadioGroup) view.findViewById(R.id.set_rdoCharQualityGroup);
        AppCompatRadioButton charQualityHigh = (AppCompatRadioButton) view.findViewById(R.id.set_rdoCharQualityHigh);
        AppCompatRadioButton charQualityLow = (AppCompatRadioButton) view.findViewById(R.id.set_rdoCharQualityLow);
        TextView charQualityValue = (TextView) view.findViewById(R.id.set_txtCharQuality);
        imgQualitySpinner = (AppCompatSpinner) view.findViewById(R.id.set_spnImgQuality);
        TextView txtImgQuality = (TextView) view.findViewById(R.id.set_txtImgQuality);
        zoomSpinner = (AppCompatSpinner) view.findViewById(R.id.set_spnZoom);
        TextView zoomValue = (TextView) view.findViewById(R.id.set_txtSize);

        // 뷰 참조 설정 완료 후 동기화하여 저장된 설정값을 UI에 반영
        syncSettings();

        usePetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 오버레이 권한이 없으면 권한 요청 다이얼로그로 안내
                if (Build.VERSION.SDK_INT >= 23
                        && !Settings.canDrawOverlays(getContext())) {
                    // The switch is disabled while the dialog is open. updateVisibility, run from
                    // the next sync, decides its state again once the permission is known.
                    usePetSwitch.setEnabled(false);
                    dialogHelper.getEntry("dlOverlays").show();
                } else {
                    // Checked again because updateVisibility can leave the row disabled when the
                    // permission condition does not apply.
                    if (usePetButton.isEnabled()) {
                        // 동물 사용: 스위치 상태를 토글
                        usePetSwitch.setChecked(!usePetSwitch.isChecked());
                    }
                }
            }
        });

        appHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 사용 기록 접근 권한이 없으면 권한 요청 다이얼로그로 안내
                if (Build.VERSION.SDK_INT >= 21
                        && !app.hasUsageAccess()) {
                    dialogHelper.getEntry("dlUsage").show();
                } else {
                    if (appHideButton.isEnabled()) {
                        // 앱 숨김: 스위치 상태를 토글
                        appHideSwitch.setChecked(!appHideSwitch.isChecked());
                    }
                }
            }
        });

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 알림 접근 권한이 있고 행이 활성화되어 있으면 토글, 아니면 권한 요청 다이얼로그로 안내
                if (app.isNotificationListenerEnabled() && notificationButton.isEnabled()) {
                    // 알림: 스위치 상태를 토글
                    notificationSwitch.setChecked(!notificationSwitch.isChecked());
                }
                else {
                    dialogHelper.getEntry("dlNotification").show();
                }
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 사용 기록 접근 권한이 없으면 권한 요청 다이얼로그로 안내
                if (Build.VERSION.SDK_INT >= 21
                        && !app.hasUsageAccess()) {
                    dialogHelper.getEntry("dlUsage").show();
                } else {
                    if (speechButton.isEnabled()) {
                        // 음성 출력: 스위치 상태를 토글
                        speechSwitch.setChecked(!speechSwitch.isChecked());
                    }
                }
            }
        });

        vibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vibrateButton.isEnabled()) {
                    // 진동: 스위치 상태를 토글
                    vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
                }
            }
        });

        touchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 오버레이 권한이 없으면 권한 요청 다이얼로그로 안내
                if (Build.VERSION.SDK_INT >= 23
                        && !Settings.canDrawOverlays(getContext())) {
                    touchSwitch.setEnabled(false);
                    dialogHelper.getEntry("dlOverlays").show();
                } else {
                    if (touchButton.isEnabled()) {
                        // 터치 사용: 스위치 상태를 토글
                        touchSwitch.setChecked(!touchSwitch.isChecked());
                    }
                }
            }
        });

        touchButton = view.findViewById(R.id.set_btnUseTouch);
        touchSwitch = (SwitchCompat) view.findViewById(R.id.set_chkUseTouch);

        showLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 잠금화면 표시: 스위치 상태를 토글
                showLockSwitch.setChecked(!showLockSwitch.isChecked());
            }
        });

        // Each switch listener saves its preference first, so MainService sees the new value when
        // it is told to update. A null mainService means the value is only saved.
        usePetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetUse(getContext(), isChecked);

                // MainService가 있으면 변경 사항을 즉시 반영
                if (mainService != null) {
                    mainService.updateNotification();
                }
            }
        });

        appHideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetHideApp(getContext(), isChecked);
                // Hiding the app changes what counts as the current app, so the current instance
                // id is reset to this package before the notification is refreshed.
                app.setCurrentInstanceId(app.getPackageName());
                if (mainService != null) {
                    mainService.updateNotification();
                }
            }
        });

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetUseNotificationApp(getContext(), isChecked);
                // setChecked calls the listener only on a real change. The nested sync sets the
                // same value again, so it cannot recurse.
                syncSettings();
            }
        });

        speechSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetUseSpeechApp(getContext(), isChecked);
                syncSettings();
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetUseVibrate(getContext(), isChecked);
                if (mainService != null) {
                    mainService.applySettingsIfRunning();
                }
            }
        });

        touchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetUseTouch(getContext(), isChecked);
                // 터치 설정 변경 시 MainService에 즉시 반영
                if (mainService != null) {
                    mainService.updateNotification();
                    // The touch setting also turns the pet's touch handling in MainService on or
                    // off, not just the notification.
                    mainService.setTouchEnabled(isChecked);
                }
            }
        });

        showLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSettingPetViewOnLocked(getContext(), isChecked);
                // MainService가 있으면 변경 사항을 즉시 반영
                if (mainService != null) {
                    mainService.updateOverlayLayout();
                }
            }
        });

        // 음성 출력 빈도 스피너 선택 변경 시 선택 위치를 빈도 값으로 변환하여 저장
        talkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Position maps to the talk frequency: 0→40, 1→30, 2→20, 3→10. syncSettings
                // reverses this with upper bounds.
                AppPreferences.setSettingFrequencyTalk(getContext(),
                        (position == 3 ? 10 : (position == 2 ? 20 : (position == 1 ? 30 : 40))));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 동물 이미지 품질 라디오 그룹 선택 변경 시 설정 저장 및 MainService에 즉시 반영
        charQualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Radio id maps to an animation quality of 0 (high) or 1 (low). The same number goes
            // to setAnimationQuality as a byte.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.set_rdoCharQualityHigh:
                        AppPreferences.setSettingQualityAnimation(getContext(), 0);
                        if (mainService != null) {
                            mainService.setAnimationQuality((byte) 0);
                        }
                        break;
                    case R.id.set_rdoCharQualityLow:
                        AppPreferences.setSettingQualityAnimation(getContext(), 1);
                        if (mainService != null) {
                            mainService.setAnimationQuality((byte) 1);
                        }
                        break;
                }
            }
        });

        // 동물 이미지 품질 스피너 선택 변경 시 설정 저장 및 MainService에 즉시 반영
        imgQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // The spinner position is stored as is and reused as the scale byte, so the
                // adapter order is the stored value.
                AppPreferences.setSettingResolution(getContext(), position);
                if (mainService != null) {
                    mainService.applyScale((byte) position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 동물 표시 크기 스피너 선택 변경 시 줌 값(%) 저장 및 MainService에 즉시 반영
        zoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Position maps to zoom percent: 0→125, 1→100, 2→75, 3→50. Any other position
                // falls back to 75.
                AppPreferences.setSettingSizeZoom(getContext(),
                        (position == 3 ? 50 : (position == 2 ? 75 : (position == 1 ? 100 : (position == 0 ? 125 : 75)))));
                if (mainService != null) {
                    // The stored percent is read back and divided by 100. For example, 75 is
                    // passed as 0.75.
                    mainService.setPetScale((float) AppPreferences.getSettingSizeZoom(getContext())/(float) 100);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 전달받은 Arguments에 요청 코드가 있으면 해당 권한 다이얼로그를 즉시 표시
        handleArguments(getArguments());

        BillingManager.getInstance(getAppContext(), "SettingFragment", new BillingManager.PurchaseListener() {

            @Override
            public void onBeforeQuery() {
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Ads are decided from the stored subscription SKU, not from the purchases list
                // passed in. A non-null SKU pauses them.
                if (AppPreferences.getSubscriptionSku(getAppContext()) != null) {
                    // 구독 중이면 광고 중지
                    pauseAds();
                } else {
                    resumeAds();
                }
            }
            
        }).queryPurchases();
    }

    /**
     * Preconditions are that onViewCreated has bound every view field and that getContext() returns a
     * context. Calling it earlier fails on the first null field.
     */
    public void syncSettings() {
        Context mContext = getContext();

        usePetSwitch.setChecked(AppPreferences.isSettingPetUse(mContext));
        appHideSwitch.setChecked(AppPreferences.isSettingPetHideApp(mContext));
        notificationSwitch.setChecked(AppPreferences.isSettingPetUseNotificationApp(mContext));
        speechSwitch.setChecked(AppPreferences.isSettingPetUseSpeechApp(mContext));
        vibrateSwitch.setChecked(AppPreferences.isSettingPetUseVibrate(mContext));
        touchSwitch.setChecked(AppPreferences.isSettingPetUseTouch(mContext));
        showLockSwitch.setChecked(AppPreferences.isSettingPetViewOnLocked(mContext));

        // Any stored value other than 1 selects high quality. Unknown values therefore show as
        // high.
        charQualityGroup.check(
                AppPreferences.getSettingQualityAnimation(mContext) == 1
                        ? R.id.set_rdoCharQualityLow
                        : R.id.set_rdoCharQualityHigh);

        // Upper bounds round odd stored values to a step. For example, 25 selects position 1, and
        // 5 selects position 3. When the spinner reports that selection, its listener saves the
        // step value, so 25 becomes 30.
        int talkFreq = AppPreferences.getSettingFrequencyTalk(mContext);
        talkSpinner.setSelection(
                talkFreq <= 10 ? 3 : (talkFreq <= 20 ? 2 : (talkFreq <= 30 ? 1 : 0)));
        // The stored value is used directly as a position, so it must fall within the spinner's
        // item range.
        imgQualitySpinner.setSelection(AppPreferences.getSettingResolution(mContext));
        int zoom = AppPreferences.getSettingSizeZoom(mContext);
        // Values between steps round up to the next step. For example, 60 selects 75 (position 2).
        // Values above 125 select position 1 (100), matching the listener's fallback only after
        // that step is saved.
        zoomSpinner.setSelection(
                zoom <= 50 ? 3 : (zoom <= 75 ? 2 : (zoom <= 100 ? 1 : (zoom <= 125 ? 0 : 1))));

        // Runs after the checked states are set. It changes only enabled and visibility state, not
        // values.
        updateVisibility();

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            try {
                // Page 0 of the main activity's content is assumed to be the pet list. Any failure
                // in that lookup or cast is swallowed so the settings sync still completes.
                PetListFragment petListFragment = (PetListFragment) mainActivity
                        .getContentFragment()
                        .getFragmentAt(0);
                petListFragment.onPermissionsChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_appbar, container, false);

        ViewGroup contentTopContainer = (ViewGroup) view.findViewById(R.id.container_contents);
        // The settings content goes inside the shared app-bar frame, and onViewCreated finds its
        // views through the returned root.
        contentTopContainer.addView(inflater.inflate(R.layout.contents_setting, container, false));

        return view;
    }

    public void updateVisibility() {
        Context mContext = getContext();
        App mApp = (App) getAppInstance();

        // 권한 없음일 때만 안내 텍스트 표시, 나머지 항목은 비활성화
        overlaysText.setVisibility(Build.VERSION.SDK_INT >= 23
                && !Settings.canDrawOverlays(mContext)
                    ? View.VISIBLE : View.GONE);
        overlaysHint.setVisibility(Build.VERSION.SDK_INT >= 23
                && !Settings.canDrawOverlays(mContext)
                    ? View.VISIBLE : View.GONE);
        // Overlay and usage permission checks only apply from 23 and 21 onward. Below those
        // levels, the rows are always enabled.
        setRowEnabled(usePetButton, usePetSwitch, usePetText, Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(mContext));
        setRowEnabled(touchButton, touchSwitch, touchLabel, Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(mContext));
        // After the row is disabled, its outer button is turned back on, so a tap still reaches
        // the click listener and opens the permission dialog. The switch and label stay disabled.
        if (Build.VERSION.SDK_INT >= 23
                && !Settings.canDrawOverlays(mContext)) {
            usePetButton.setEnabled(true);
            touchButton.setEnabled(true);
        }

        accessHideText.setVisibility(Build.VERSION.SDK_INT >= 21
                && !mApp.hasUsageAccess()
                    ? View.VISIBLE : View.GONE);
        accessHideText2.setVisibility(Build.VERSION.SDK_INT >= 21
                && !mApp.hasUsageAccess()
                    ? View.VISIBLE : View.GONE);
        accessNotiText.setVisibility(!mApp.isNotificationListenerEnabled()
                    ? View.VISIBLE : View.GONE);
        setRowEnabled(appHideButton, appHideSwitch, appHideText, Build.VERSION.SDK_INT < 21 || mApp.hasUsageAccess());
        setRowEnabled(speechButton, speechSwitch, speechText, Build.VERSION.SDK_INT < 21 || mApp.hasUsageAccess());
        setRowEnabled(freqSpeechButton, talkSpinner, talkFreqText, Build.VERSION.SDK_INT < 21 || mApp.hasUsageAccess());
        // Same pattern for the three usage-access rows: the button stays clickable so taps lead to
        // "dlUsage". The frequency spinner stays disabled.
        if (Build.VERSION.SDK_INT >= 21
                && !mApp.hasUsageAccess()) {
            appHideButton.setEnabled(true);
            speechButton.setEnabled(true);
            freqSpeechButton.setEnabled(true);
        }
        setRowEnabled(notificationButton, notificationSwitch, notificationText, mApp.isNotificationListenerEnabled());
        // The notification button is also clickable when accessibility is off, even if the
        // listener permission is granted. In that case the click handler either toggles the switch
        // or shows the dialog.
        if (!mApp.isNotificationListenerEnabled()
                || !mApp.isAccessibilityEnabled()) {
            notificationButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        INSTANCE = null;

        super.onDestroy();
    }

    /**
     * 전달받은 요청 코드(100: 오버레이, 101: 사용 기록 접근)를 처리합니다.
     * 일치하면 해당 권한 요청 다이얼로그를 즉시 표시합니다.
     *
     * @param bundle 전달된 Arguments
     */
    public void handleArguments(Bundle bundle) {
        // A null bundle or an absent key does nothing. The default of -1 matches no case.
        if (null != bundle) {
            // Only codes 100 (overlay) and 101 (usage access) open a dialog. Other byte values are
            // ignored.
            switch(bundle.getByte("kr.co.talravo.intent.bundle.request", (byte) -1)) {
                case 100:
                    dialogHelper.getEntry("dlOverlays").show();
                    break;

                // "dlUsage" is only created on 21 and above, so this code is expected only there.
                case 101:
                    dialogHelper.getEntry("dlUsage").show();
                    break;
            }
        }
    }

    /**
     * 설정 항목 행 전체의 활성화 상태를 일괄 변경합니다.
     *
     * @param button 클릭 가능한 행 컨테이너 뷰
     * @param toggle 상태를 표시하는 스위치 또는 스피너
     * @param label  전체 항목 설명 텍스트
     * @param enabled 활성화 여부
     */
    public void setRowEnabled(View button, View toggle, TextView label, boolean enabled) {
        // The button, toggle and label are always set together. Callers that need the button
        // clickable turn it back on afterwards.
        button.setEnabled(enabled);
        toggle.setEnabled(enabled);
        label.setEnabled(enabled);
    }
}
