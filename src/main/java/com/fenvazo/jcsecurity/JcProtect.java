/*
 * Checks at runtime that the app's signing-certificate digest, as lowercase hex, equals a string
 * the caller supplies, and on a mismatch shows a JcAlert that finishes the activity. All state is
 * static. bind must run first to store the activity and compute the digest, and setButtonColor and
 * addFbProfile must come before protect to affect its alert. Each method returning JcProtect hands
 * back a new instance with no fields of its own, so chained calls reach the same static state.
 * getSHA1 displays the computed digest so it can be copied and passed to protect or isProtected.
 */
package com.fenvazo.jcsecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

public class JcProtect {
    /**
     * Set by bind and read by getSHA1, the copy listener and protect, so each of them needs bind
     * to have run.
     */
    private static Activity activity;
    private static String signatureHash = null;
    public static  String DEVELOPER = "Jane Doe (Sample Dev)";
    public static double VERSION = 1.0;
    private static boolean hasFbProfile = false;
    private static boolean buttonColorSet = false;
    private static int buttonColor = 0;
    private static String fbProfile = "";

    /**
     * Digests each signature's bytes with the algorithm named by the encoded string. sha1 is
     * overwritten on each pass, so only the last signature's digest is kept. Any exception,
     * including the one toHex raises when no signature leaves sha1 null, stores the exception's
     * message (possibly null) in place of the digest.
     */
    public static JcProtect bind(Activity a) {
        activity = a;
        try {
            byte[] sha1 = null;

            final PackageInfo info = a.getPackageManager().getPackageInfo(
                    a.getPackageName(),
                    PackageManager.GET_SIGNATURES
            );

            for (Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance(decodeBase64("U0hB"));

                md.update(signature.toByteArray());
                sha1 = md.digest();
            }

            signatureHash = toHex(sha1);
        } catch (Exception e){
            signatureHash = e.getMessage();
        }
        return new JcProtect();
    }

    private static final int MASK_BYTE = 0xFF;
    private static final int NIBBLE_SHIFT = 0x4;
    private static final int NIBBLE_MASK = 0xF;
    private static final String HEX_CHARS = "0123456789abcdef";

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking turns byte -6 into 250,
     * which gives 'f' (250 >>> 4 = 15) and then 'a' (250 & 0xF = 10). The output is twice the
     * input length.
     */
    private static String toHex(final byte[] buf) {
        final StringBuilder result = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            final int b = buf[i] & MASK_BYTE;
            result.append(HEX_CHARS.charAt(b >>> NIBBLE_SHIFT))
                    .append(HEX_CHARS.charAt(b & NIBBLE_MASK));
        }

        return result.toString();
    }

    /**
     * Shows whatever signatureHash holds, which is either the hex digest or an exception message
     * from bind.
     */
    public static void getSHA1() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(signatureHash);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, decodeBase64("Q29weQ=="), new CopyClickListener());
        alertDialog.show();
    }

    static class CopyClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clip",signatureHash);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Uses a built-in encoded message as the alert text.
     */
    public static JcProtect protect(String sigSHA1) {
        protect(sigSHA1, decodeBase64("VGhpcyBhcHAgaXMgbW9kaWZpZWQuIFdlIGFyZSBOT1QgYWxsb3cgdG8gZWRpdCwgbW9kaWZ5IG9yIG1ha2UgYSBjb3B5IG9mIG91ciBhcHAgd2l0aG91dCBvdXIgcGVybWlzc2lvbi4gUGxlYXNlIGRvd25sb2FkIG91ciBvZmZpY2lhbCBhcHAgYW5kIHVzZSBpdC4="));
        return new JcProtect();
    }

    /**
     * Does nothing when the hashes match. On a mismatch, the confirm button finishes the activity,
     * and a contact button appears when a profile was added. The colour is set after showAlert, so
     * it goes directly onto the live buttons.
     */
    public static JcProtect protect(String sigSHA1, String alertMessage) {
        if(!matchesSignature(sigSHA1)) {
            JcAlert alert = new JcAlert();

            alert.callFinishOnConfirm();

            if (hasFbProfile) {
                alert.addFbProfile(fbProfile);
                alert.showAlert(activity, alertMessage);
            } else {
                alert.callFinishOnConfirm();
                alert.showAlert(activity, alertMessage);
            }

            if(buttonColorSet){
                alert.setButtonColor(buttonColor);
            }
        }

        return new JcProtect();
    }

    public static JcProtect setButtonColor(int buttonColor){

        buttonColorSet = true;
        JcProtect.buttonColor = buttonColor;

        return new JcProtect();
    }

    /**
     * Unlike JcAlert.addFbProfile there is no empty check here. JcAlert still drops an empty id,
     * so in that case the contact button stays out.
     */
    public static JcProtect addFbProfile(String fbId) {

        hasFbProfile = true;
        fbProfile = fbId;

        return new JcProtect();
    }

    public static boolean isProtected(String sigSHA1) {
        return matchesSignature(sigSHA1);
    }

    /**
     * TextUtils.equals counts two nulls as equal, so a null argument matches when signatureHash is
     * also null. The comparison is case-sensitive, so the supplied hex must be lowercase like
     * toHex output.
     */
    private static boolean matchesSignature(String suppliedSignature) {
        return TextUtils.equals(signatureHash, suppliedSignature);
    }

    private static String decodeBase64(String input){
        return new String(Base64.decode(input, Base64.DEFAULT));
    }
}
