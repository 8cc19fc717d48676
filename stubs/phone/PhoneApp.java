package phone;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the phone app (com.cisco.phone): the broadcasts it receives from the app, kept in
 * step with its provider (PhoneProvider) and answered with the broadcasts the phone sends.
 * - cisco.intent.action.NEW_OUTGOING_CALL (extra android.intent.extra.PHONE_NUMBER) and
 *   cisco.intent.system.action.ACTION_CALL (extra cisco.intent.system.phoneNumber): dials on the
 *   selected line (or the first registered one): adds a calls row in CALL_STATE_CALLING and sends
 *   cisco.intent.action.CALL_CHANGED.
 * - cisco.intent.action.SERVICE_CONTROL with cisco.intent.extra.action "restart": the phone
 *   restarts: its live calls end (CALL_CHANGED, CALL_STATE_DISCONNECTED) and each line registers
 *   again (cisco.intent.action.ACCOUNT_CHANGED).
 * - cisco.intent.action.CALL_CONTROL: SIPCMD_INCALL_ALERT_TONE plays the alert tone in the call.
 * - com.cisco.intent.action.UCM_CLIENT with actionValue 20: reloads its configuration.
 * When its preferences hold a web password (com.cisco.phone/web_password), it hands it to the app
 * (cisco.intent.action.CRYPTOGRAPHY_REQUEST, actionValue 2, web_password) once the app is up and
 * after each reload.
 */
public class PhoneApp extends BroadcastReceiver {

    static final String CALL_CONTROL = "cisco.intent.action.CALL_CONTROL";
    static final String SERVICE_CONTROL = "cisco.intent.action.SERVICE_CONTROL";
    static final String NEW_OUTGOING_CALL = "cisco.intent.action.NEW_OUTGOING_CALL";
    static final String ACTION_CALL = "cisco.intent.system.action.ACTION_CALL";
    static final String UCM_CLIENT = "com.cisco.intent.action.UCM_CLIENT";
    static final String LIVE = "callState<>'CALL_STATE_DISCONNECTED' AND callState<>'CALL_STATE_NULL'";

    /** Registers the phone's receivers, each guarded by the permission its senders name. */
    public static PhoneApp install(Context context) {
        PhoneApp phone = new PhoneApp();
        register(context, phone, CALL_CONTROL, "cisco.permission.CALL_CONTROL");
        register(context, phone, NEW_OUTGOING_CALL, "cisco.permission.CALL_CONTROL");
        register(context, phone, ACTION_CALL, "cisco.permission.CALL_CONTROL");
        register(context, phone, SERVICE_CONTROL, "cisco.permission.SERVICE_CONTROL");
        register(context, phone, UCM_CLIENT, "com.cisco.ucmclient.permission.SHARE_FILES");
        sendWebPassword(context);
        return phone;
    }

    private static void sendWebPassword(Context context) {
        String password = PreferenceStores.get("com.cisco.phone", "web_password");
        if (!TextUtils.isEmpty(password)) {
            context.sendBroadcast(new Intent("cisco.intent.action.CRYPTOGRAPHY_REQUEST").putExtra("actionValue", 2)
                    .putExtra("web_password", password));
            System.out.println("[phone] web password sent");
        }
    }

    private static void register(Context context, BroadcastReceiver receiver, String action, String permission) {
        context.registerReceiver(receiver, new IntentFilter(action), permission, null, Context.RECEIVER_EXPORTED);
        System.out.println("[phone] listening to " + action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case NEW_OUTGOING_CALL:
                dial(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
                break;
            case ACTION_CALL:
                dial(context, intent.getStringExtra("cisco.intent.system.phoneNumber"));
                break;
            case SERVICE_CONTROL:
                String action = intent.getStringExtra("cisco.intent.extra.action");
                if ("restart".equals(action)) {
                    restart(context);
                } else {
                    System.out.println("[phone] service control not handled: " + action);
                }
                break;
            case CALL_CONTROL:
                System.out.println("[phone] call control " + intent.getStringExtra("cisco.intent.extra.command")
                        + " (" + intent.getStringExtra("cisco.intent.extra.alert_type") + ") for call "
                        + intent.getIntExtra("cisco.intent.extra.callid", -1));
                break;
            case UCM_CLIENT:
                if (intent.getIntExtra("actionValue", -1) == 20) {
                    PreferenceStores.reload();
                    System.out.println("[phone] configuration reloaded");
                    sendWebPassword(context);
                }
                break;
            default:
        }
    }

    private void dial(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            System.out.println("[phone] dial without a number");
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String selected = PreferenceStores.get("com.cisco.phone", "selected_line_acct_id");
        String line = "regFailed=0 AND pjAccount>=0";
        int account = -1;
        int pjAccount = -1;
        try (Cursor accounts = resolver.query(PhoneProvider.uri("accts"), null, line, null, "_id")) {
            while (accounts.moveToNext()) {
                int id = accounts.getInt(accounts.getColumnIndexOrThrow("_id"));
                if (account < 0 || String.valueOf(id).equals(selected)) {
                    account = id;
                    pjAccount = accounts.getInt(accounts.getColumnIndexOrThrow("pjAccount"));
                }
            }
        }
        if (account < 0) {
            System.out.println("[phone] no registered line to dial " + number);
            return;
        }
        ContentValues call = new ContentValues();
        call.put("pjAccount", pjAccount);
        call.put("uniqueId", UUID.randomUUID().toString());
        call.put("farDispName", "");
        call.put("farUserName", number);
        call.put("incoming", 0);
        call.put("inConference", 0);
        call.put("isBackgroundCall", 0);
        call.put("respCode", 0);
        call.put("callState", "CALL_STATE_CALLING");
        call.put("mediaState", "MEDIA_STATE_NULL");
        call.put("nanoStartConnect", 0);
        call.put("msDurationConnect", 0);
        Uri row = resolver.insert(PhoneProvider.uri("calls"), call);
        int callId = Integer.parseInt(row.getLastPathSegment());
        System.out.println("[phone] dialling " + number + " on line " + (account + 1) + ": call " + callId);
        sendCallChanged(context, callId, account, "CALL_STATE_CALLING");
    }

    private void restart(Context context) {
        System.out.println("[phone] restarting");
        ContentResolver resolver = context.getContentResolver();
        try (Cursor calls = resolver.query(PhoneProvider.uri("calls"), null, LIVE, null, "_id")) {
            while (calls.moveToNext()) {
                int callId = calls.getInt(calls.getColumnIndexOrThrow("_id"));
                int pjAccount = calls.getInt(calls.getColumnIndexOrThrow("pjAccount"));
                ContentValues ended = new ContentValues();
                ended.put("callState", "CALL_STATE_DISCONNECTED");
                ended.put("mediaState", "MEDIA_STATE_NULL");
                resolver.update(PhoneProvider.uri("calls/" + callId), ended, null, null);
                sendCallChanged(context, callId, accountOf(resolver, pjAccount), "CALL_STATE_DISCONNECTED");
            }
        }
        try (Cursor accounts = resolver.query(PhoneProvider.uri("accts"), null, "pjAccount>=0", null, "_id")) {
            while (accounts.moveToNext()) {
                Intent changed = new Intent("cisco.intent.action.ACCOUNT_CHANGED");
                changed.putExtra("cisco.intent.extra.regStateChanged", true);
                changed.putExtra("cisco.intent.extra.isregistered",
                        accounts.getInt(accounts.getColumnIndexOrThrow("regFailed")) == 0);
                changed.putExtra("cisco.intent.extra.tableIndex", accounts.getInt(accounts.getColumnIndexOrThrow("_id")));
                context.sendBroadcast(changed);
            }
        }
    }

    private static int accountOf(ContentResolver resolver, int pjAccount) {
        try (Cursor accounts = resolver.query(PhoneProvider.uri("accts"), new String[] { "_id" },
                "pjAccount=?", new String[] { String.valueOf(pjAccount) }, null)) {
            return accounts.moveToFirst() ? accounts.getInt(0) : -1;
        }
    }

    private static void sendCallChanged(Context context, int callId, int account, String callState) {
        int live;
        try (Cursor calls = context.getContentResolver().query(PhoneProvider.uri("calls"), null, LIVE, null, null)) {
            live = calls.getCount();
        }
        Intent changed = new Intent("cisco.intent.action.CALL_CHANGED");
        changed.putExtra("cisco.intent.extra.callStateChanged", true);
        changed.putExtra("cisco.intent.extra.mediaStateChanged", false);
        changed.putExtra("cisco.intent.extra.callstate", callState);
        changed.putExtra("cisco.intent.extra.callid", callId);
        changed.putExtra("cisco.intent.extra.tableIndex", account);
        changed.putExtra("cisco.intent.extra.numberActiveCalls", live);
        context.sendBroadcast(changed);
    }
}
