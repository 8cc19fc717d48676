/*
 * Shows a non-cancelable dialog about a server certificate that failed verification and lets the
 * user accept or reject it. onCreate reads the raw message, target URL and underscore-joined
 * certificate details from the intent, builds the dialog around the certificate-details layout,
 * shows it, and only then fills in its text views. Accepting whitelists the issuer-serial key
 * currently held by CertificateRegistry and resends the raw message to the URL through
 * WebConnector. Rejecting clears that key. Either choice finishes the activity.
 */
package com.welviro.slnkwebapi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cisco.webapi.R;

import net.WebConnector;
import app.telephony.LogUtil;
import app.trust.CertificateRegistry;

/**
 * Report the SSL certificate error via alert dialog, and the registry will handle the certificate
 * issue.
 * 
 */
public class ReportSSLErrorActivity extends AppCompatActivity {

    /**
     * Kept in a field so showCertificateDetails can find views inside the dialog's inflated custom
     * layout.
     */
    private AlertDialog certDialog;

    /**
     * The whitelist entry is the registry's current issuer-serial key, not anything parsed from
     * certificateDetails; the details only decide whether anything is whitelisted and resent. With
     * null details the activity just finishes.
     */
    private void acceptCertificate(String certificateDetails, String rawMessage, String messageUrl, DialogInterface dialog, int which) {
        if (certificateDetails != null) {
            CertificateRegistry.getInstance().addToWhitelist(CertificateRegistry.getInstance().getIssuerSerialKey());
            WebConnector.getInstance().sendPost(rawMessage, messageUrl);
        }
        finish();
    }

    /**
     * Clearing the registry's pending key means a later accept has no key left over from this
     * certificate.
     */
    private void rejectCertificate(DialogInterface dialog, int which) {
        dialog.dismiss();
        CertificateRegistry.getInstance().setIssuerSerialKey(null);
        finish();
    }

    /**
     * This will separate the extracted certificate detail string and will split each details
     * assigned value and append with its key.
     * 
     * @param certificateDetails underscore-separated certificate details
     */
    private void showCertificateDetails(String certificateDetails) {
        // Expects to run after show(), because the custom view set with setView is inflated only
        // when the dialog is shown; before that the lookups below return null.
        if (null != certDialog && null != certificateDetails) {
            // Needs at least seven fields in order: issued-to common name, issued-to organisation,
            // serial number, issuer common name, issuer organisation, start date and expiry date.
            // For example "a_b_c_d_e_f_g" puts "a" under issued-to and "g" under expiry; fewer
            // fields throw ArrayIndexOutOfBoundsException.
            String[] splitUpString = certificateDetails.split("_");
            ((TextView) certDialog.findViewById(R.id.cert_issue_to_info)).setText(String.format(getString(R.string.common_name) + " : %s ", splitUpString[0]));
            ((TextView) certDialog.findViewById(R.id.cert_issue_to_org)).setText(String.format(getString(R.string.org_name) + " : %s ", splitUpString[1]));
            ((TextView) certDialog.findViewById(R.id.cert_serial_number)).setText(String.format(getString(R.string.serial_number) + " : %s ", splitUpString[2]));
            ((TextView) certDialog.findViewById(R.id.cert_issued_by)).setText(String.format(getString(R.string.common_name) + " : %s ", splitUpString[3]));
            ((TextView) certDialog.findViewById(R.id.cert_issue_by_org)).setText(String.format(getString(R.string.org_name) + " : %s ", splitUpString[4]));
            ((TextView) certDialog.findViewById(R.id.cert_issue_date)).setText(String.format(getString(R.string.begins_on) + " : %s ", splitUpString[5]));
            ((TextView) certDialog.findViewById(R.id.cert_issue_expiry_date)).setText(String.format(getString(R.string.expires_on) + " : %s ", splitUpString[6]));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug("WebAPI", "ReportSSLErrorActivity", "onCreate", "");
        String rawMessage = getIntent().getStringExtra("EXTRA_MESSAGE_RAW");
        String messageUrl = getIntent().getStringExtra("EXTRA_MESSAGE_URL");
        String certificateDetails = getIntent().getStringExtra("cisco.intent.action.SSL_EXTRA_STRING");
        // The OK lambda captures the three extras so the accept path has them without extra
        // fields; setCancelable(false) forces a choice between the two buttons.
        certDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> acceptCertificate(certificateDetails, rawMessage, messageUrl, dialog, which))
                .setNegativeButton(R.string.btn_cancel, this::rejectCertificate)
                .setMessage(getString(R.string.ssl_cert_error)).setView(R.layout.ssl_certificate_details).setCancelable(false).create();
        certDialog.setTitle(R.string.ssl_cert_error_title);
        certDialog.show();
        // Must follow show(), since the detail views only exist once the dialog is showing.
        showCertificateDetails(certificateDetails);
    }
}
