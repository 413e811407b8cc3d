/*
 * Exercises JcProtect and JcAlert under Robolectric by installing a package with chosen
 * certificate bytes, binding an activity, then reading back whatever dialog was shown. sign and
 * sha1 hash the same UTF-8 bytes, so each test computes its expected hex hash independently of the
 * library. alertTexts walks the latest dialog depth first, so the tests read index 0 as the
 * watermark, index 1 as the message and the last entry as the confirm button. Tests bind before
 * calling protect or getSHA1, and set the colour or profile before protect.
 */
package com.fenvazo.jcsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * JcProtect's static fields outlive a test, so each test sets what it relies on. An app that is
 * not signed here has no signatures, so bind fails and any protect is a mismatch.
 */
@RunWith(RobolectricTestRunner.class)
public class JcSecurityTest {
    /**
     * Used wherever a test needs protect or isProtected to see a hash other than the bound one.
     */
    private static final String OTHER_SHA1 = "0000000000000000000000000000000000000000";

    /** Installs the app signed with these certificates: the stand-in for a signed APK. */
    private static void sign(String... certificates) {
        // Installing under the application's own package name makes these the signatures that a
        // lookup of this app returns.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        // Signatures keep the order of the arguments, which the several-signatures test depends
        // on.
        info.signatures = new Signature[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            // Each Signature wraps the raw UTF-8 bytes of its string, not a real certificate.
            info.signatures[i] = new Signature(certificates[i].getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String sha1(String certificate) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads each byte to two lowercase digits and formats a negative byte as unsigned,
            // so 0x0a gives "0a", -1 gives "ff", and 20 digest bytes give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Activity activity() {
        // setup runs create, start and resume, so the activity can host a dialog.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The shown alert's text views: watermark, message, contact button if attached, confirm. */
    private static List<TextView> alertTexts() {
        List<TextView> texts = new ArrayList<>();
        // Starting at the window's content frame collects only the alert's own views.
        collect(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<TextView> texts) {
        // Buttons are collected here too, since Button extends TextView.
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            // Visiting children in index order, depth first, fixes the positions the tests index
            // into.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static TextView confirm() {
        List<TextView> texts = alertTexts();
        // Taking the last entry finds the confirm button whether or not a contact button sits
        // before it.
        return texts.get(texts.size() - 1);
    }

    @Test
    public void bindKeepsTheLowercaseHexOfTheCertificate() throws Exception {
        // This digest has a byte below 0x10 and bytes above 0x7f.
        sign("certificate");
        // Runs ExampleActivity.onCreate, which does the bind that this test checks.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        // Passes only if the kept hash keeps the leading zero and uses unsigned lowercase digits,
        // as sha1 does.
        assertTrue(JcProtect.isProtected(sha1("certificate")));
        assertFalse(JcProtect.isProtected(OTHER_SHA1));
    }

    @Test
    public void bindKeepsTheLastOfSeveralSignatures() throws Exception {
        // The release certificate is listed second, so the check passes only if bind keeps the
        // last entry.
        sign("debug certificate", "release certificate");
        JcProtect.bind(activity());

        assertTrue(JcProtect.isProtected(sha1("release certificate")));
    }

    @Test
    public void unsignedAppFailsTheCheckAndTheExampleShowsTheBuiltInAlert() throws Exception {
        // No sign call is made, so the example's protect call shows the alert.
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        assertFalse(JcProtect.isProtected(sha1("certificate")));
        // The error text is kept in place of a hash, so not even a null matches.
        assertFalse(JcProtect.isProtected(null));
        // The example passes no message, so this non-empty text comes from the built-in default.
        assertFalse(alertTexts().get(1).getText().toString().isEmpty());
        confirm().performClick();
        assertTrue(app.isFinishing());
    }

    @Test
    public void getSHA1ShowsTheHashAndCopiesIt() throws Exception {
        sign("certificate");
        Activity activity = activity();
        JcProtect.bind(activity);
        JcProtect.getSHA1();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getSHA1 shows a standard AlertDialog whose message is the bound hash, not the custom
        // layout that protect builds.
        assertEquals(sha1("certificate"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click runs before the clipboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sha1("certificate"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void protectShowsTheGivenMessageOnlyOnAMismatch() throws Exception {
        sign("certificate");
        JcProtect.bind(activity());
        JcProtect.protect(sha1("certificate"), "Modified");
        // A matching hash shows no dialog at all, so no latest dialog exists.
        assertNull(ShadowDialog.getLatestDialog());

        // A fresh activity is bound so the mismatch alert can be checked for finishing on its own.
        Activity activity = activity();
        JcProtect.bind(activity);
        JcProtect.protect(OTHER_SHA1, "Modified");
        assertEquals("Modified", alertTexts().get(1).getText().toString());
        confirm().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void protectAppliesTheColourAndTheContactButtonThatFinishes() {
        JcProtect.setButtonColor(Color.BLUE);
        JcProtect.addFbProfile("4");
        Activity activity = activity();
        JcProtect.bind(activity);
        JcProtect.protect(OTHER_SHA1);

        List<TextView> texts = alertTexts();
        // Four text views means a contact button sits between the message and the confirm button.
        assertEquals(4, texts.size());
        // Index 2 is the contact button and index 3 the confirm button; both take the colour set
        // before protect.
        assertEquals(Color.BLUE, texts.get(2).getCurrentTextColor());
        assertEquals(Color.BLUE, texts.get(3).getCurrentTextColor());
        // The social app is not installed here, so a toast says so.
        texts.get(2).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        // Clicking the contact button finishes the activity as well as showing the toast.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyProfileIdLeavesNoContactButton() {
        JcProtect.addFbProfile("");
        JcProtect.bind(activity());
        JcProtect.protect(OTHER_SHA1);

        // Three text views means no contact button was added.
        assertEquals(3, alertTexts().size());
    }

    @Test
    public void alertTakesSettersBeforeShowAndConfirmsInOrder() {
        Activity activity = activity();
        // A one-element array lets the anonymous listener set a flag, since captured locals must
        // be effectively final.
        boolean[] ran = {false};
        JcAlert alert = new JcAlert();
        alert.setButtonColor(Color.BLUE);
        alert.setConfirmButtonText("Leave");
        alert.callFinishOnConfirm();
        alert.setOnConfirmClickListener(new OnConfirmClickListener() {
            @Override
            public void onClick(View v) {
                // When the listener runs, the dialog is already dismissed but the activity is not
                // yet finishing, which fixes the order: dismiss, listener, then finish.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertFalse(activity.isFinishing());
                ran[0] = true;
            }
        });
        alert.showAlert(activity, "Message");

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        // Back does not dismiss the alert, so only the confirm button closes it.
        assertTrue(dialog.isShowing());
        TextView confirm = confirm();
        assertEquals("Leave", confirm.getText().toString());
        assertEquals(Color.BLUE, confirm.getCurrentTextColor());
        confirm.performClick();
        assertTrue(ran[0]);
        // callFinishOnConfirm makes the click finish the activity after the listener has run.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertTakesSettersAfterShowAndFinishesOnlyWhenAsked() {
        Activity activity = activity();
        JcAlert alert = new JcAlert();
        alert.showAlert(activity, "Message");
        TextView confirm = confirm();
        // Before any setter is called, the confirm button shows a non-empty default label.
        assertFalse(confirm.getText().toString().isEmpty());

        // Setters called after showAlert change the view already on screen, checked through the
        // same confirm reference.
        alert.setButtonColor(Color.RED);
        alert.setConfirmButtonText("Later");
        assertEquals("Later", confirm.getText().toString());
        assertEquals(Color.RED, confirm.getCurrentTextColor());
        confirm.performClick();
        // Without callFinishOnConfirm, a confirm click only dismisses the dialog and leaves the
        // activity running.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void watermarkShowsTheToastWithoutFinishing() {
        Activity activity = activity();
        new JcAlert().showAlert(activity, "Message");

        // Index 0 is the watermark; clicking it shows a toast but does not finish the activity.
        alertTexts().get(0).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }
}
