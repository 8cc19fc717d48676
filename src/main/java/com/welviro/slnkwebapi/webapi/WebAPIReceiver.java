/*
 * Reacts to boot, forced-start, app update and shutdown broadcasts by deciding whether to start
 * WebAPIJob and by resetting web login state. A partial wake lock is held for up to ten seconds
 * while each broadcast is handled. The locked-boot case resets unlock and web-access state and
 * then continues into the normal boot path. The shutdown case sets IS_REBOOTING, which
 * WebAPIJob.onCreate reads on the next start.
 */
package com.welviro.slnkwebapi.webapi;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.lang.invoke.MethodHandles;
import java.util.List;

import app.telephony.LogUtil;

import webapi.WebApiSettings;

import system.UserPresentReceiver;

import com.welviro.preferenceui.SettingsProvider;

import notification.NotificationHelper;

import app.security.LoginScripts;

public class WebAPIReceiver extends BroadcastReceiver {

	private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		WebApiSettings conf = WebApiSettings.getInstance();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebAPI:WakelogTAG");
			// With reference counting off, the single release below frees the lock; the 10 s
			// timeout releases it if handling never reaches that release.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(10_000);
			String action = intent.getAction();
			LogUtil.logInfo("WebAPI", logTag, "onReceive",
					"Action - "+ action);
			switch (action) {
				case Intent.ACTION_LOCKED_BOOT_COMPLETED:
					UserPresentReceiver.deviceUnlocked = false;
					KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
					// Right after a locked boot the device reports itself unlocked only when no
					// PIN, pattern or password is set, so deviceUnlocked stays false otherwise.
					if(!km.isDeviceLocked()) {
						LogUtil.logInfo("WebAPI", logTag, "onReceive", "User has not set any PIN/Pattern/Password to unlock the device");
						UserPresentReceiver.deviceUnlocked = true;
					}
					WebApiSettings.getInstance().setForcedAuthenticateWebAccess(true);
					if(!conf.isRsaPublicKeyResetDone()){
						LogUtil.logInfo("WebAPI", logTag, "onReceive", "RSA public key for web password reset done");
						conf.setRsaPublicKeyResetDone();
						conf.setRsaPublicKeyWebPassword(null);
					}
					LoginScripts.initialize();
					// falls through to start the service as on a normal boot
				case Intent.ACTION_BOOT_COMPLETED:
				case "cisco.intent.action.FORCE_START_WEBAPI":
				case Intent.ACTION_MY_PACKAGE_REPLACED:
					// The service is scheduled and started only when at least one feature is on
					// and it is not already running. With both features off, the running and
					// reboot flags are cleared; with a feature on and the service running, nothing
					// changes.
					if (!(WebApiSettings.getInstance().isWebApiEnabled()
							|| WebApiSettings.getInstance().isWebAccessEnabled())
							|| WebAPIJob.isRunning) {
						if (!((WebApiSettings.getInstance().isWebApiEnabled()
								|| WebApiSettings.getInstance().isWebAccessEnabled()))) {
							WebApiSettings.getInstance().setWebApiRunning(false);
							SettingsProvider.getInstance(context).putBoolean("IS_REBOOTING", false);
						}
					} else {
						WebAPIJob.scheduleJob(context);
						context.startService(new Intent(context, WebAPIJob.class));
					}
					// After an app update every notification channel is deleted and the stored
					// channel ids cleared. Web access is also forced to re-authenticate, just as
					// on a locked boot.
					if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                        NotificationHelper channelHelper = new NotificationHelper(context);
                        List<NotificationChannel> channels = channelHelper.getNotificationChannels();
                        for (int i = 0; i < channels.size(); i++) channelHelper.deleteChannel(channels.get(i).getId());
                        WebApiSettings.getInstance().setServiceChannel(null);
                        WebApiSettings.getInstance().setNoSoundServiceChannel(null);
                        WebApiSettings.getInstance().setForcedAuthenticateWebAccess(true);
                        if (!conf.isRsaPublicKeyResetDone()) {
                            LogUtil.logInfo("WebAPI", logTag, "onReceive", "RSA public key for web password reset done");
                            conf.setRsaPublicKeyResetDone();
                            conf.setRsaPublicKeyWebPassword(null);
                        }
                        LoginScripts.initialize();
                    }
					break;
				case Intent.ACTION_SHUTDOWN:
					LogUtil.logInfo("WebAPI", logTag, "onReceive", "Android is shutting down");
					SettingsProvider.getInstance(context).putBoolean("IS_REBOOTING", true);
					break;
				default:
					LogUtil.logWarning("WebAPI", logTag, "onReceive",
							"Unhandled intent received in onReceive - " + intent.getAction());
			}
			if (wakeLock.isHeld()){
				wakeLock.release();
			}
		}else{
			LogUtil.logWarning("WebAPI", logTag, "onReceive", "onReceive could not acquire PowerManager");
		}
	}
}
