/*
 * Builds and shows a non-cancelable custom dialog in code, with no layout resource. The dialog
 * holds a message, an optional contact button and a confirm button. Setters called before
 * showAlert only store values and flags, and showAlert reads them while it builds the views. Once
 * shown is true, the button setters write straight to the live buttons instead. Listeners attached
 * after the dialog is shown handle clicks: confirm dismisses the dialog and may run a callback and
 * finish the activity, while the contact button and the watermark open a profile link through
 * openFacebookProfile.
 */
package com.fenvazo.jcsecurity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class JcAlert {
    /**
     * Sets the text colour of both buttons. The flag makes showAlert use this colour instead of
     * its green default, and after showing, the colour goes straight onto the existing views.
     */
    public void setButtonColor(int color){
        buttonColorSet = true;

        if(shown){
            confirmButton.setTextColor(color);
            contactButton.setTextColor(color);
        }else{
            buttonColor = color;
        }
    }

    /**
     * Uses the same store-or-apply pattern as setButtonColor: before showAlert the text waits in
     * confirmText, and afterwards it replaces the live confirm label.
     */
    public void setConfirmButtonText(CharSequence text){
        confirmTextSet = true;
        if(shown){

            confirmButton.setText(text);
        }else{
            confirmText = text;
        }
    }

    /**
     * The flag is only read when confirm is clicked, so it takes effect whether it is called
     * before or after showAlert.
     */
    public void callFinishOnConfirm() {
        this.finishOnConfirm = true;
    }

    /**
     * A null or empty id is ignored and leaves any earlier profile in place. showAlert reads the
     * flag to decide whether to add the contact button and its separator, so this must be called
     * before showing.
     */
    public void addFbProfile(String fbProfileId) {
        if (!TextUtils.isEmpty(fbProfileId)) {
            this.hasFbProfile = true;
            this.fbProfile = fbProfileId;
        }
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener){
        this.hasConfirmListener = true;
        this.confirmListener = listener;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 1.5, 5 dp gives 7.5
     * + 0.5 = 8 px; at 2.0 it gives 10.5, which truncates to 10. density is only set in showAlert,
     * so any earlier call returns 0.
     */
    private int dpToPixels(int dp){
        return (int) (dp * this.density + 0.5f);
    }

    /**
     * Builds the view tree from top to bottom: watermark row, scrollable message, separator,
     * optional contact button with its own separator, then the confirm button. shown is set first,
     * so setter calls made from now on go to the views rather than the stored fields.
     */
    public void showAlert(final Activity activity, String message){
        shown = true;
        this.density = activity.getResources().getDisplayMetrics().density;
        this.dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close the dialog, so only the buttons dismiss it.
        dialog.setCancelable(false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout root = new LinearLayout(activity);
        root.setLayoutParams(layoutParams);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rootBg = new GradientDrawable();
        // This radius is in raw pixels and is not converted from dp.
        rootBg.setCornerRadius(30.0f);
        rootBg.setColor(Color.WHITE);
        root.setBackground(rootBg);

        LinearLayout.LayoutParams wlLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout wlLayout = new LinearLayout(activity);
        wlLayout.setLayoutParams(wlLayoutParams);
        wlLayout.setPadding(0, this.dpToPixels(5), this.dpToPixels(5), 0);
        // Pins the watermark to the right edge of the full-width row.
        wlLayout.setGravity(Gravity.RIGHT);

        root.addView(wlLayout);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's touch-feedback attribute. Its resource id is reused further down as
        // the background of both buttons.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        TextView watermark = new TextView(activity);
        watermark.setText("\u24d8 Powered by SD");
        watermark.setBackground(createRoundedBackground());
        watermark.setTextSize(12.0f);
        watermark.setPadding(this.dpToPixels(5), this.dpToPixels(2), this.dpToPixels(5), this.dpToPixels(2));
        watermark.setClickable(true);

        wlLayout.addView(watermark);

        Drawable watermarkForeground;

        // The styled array must be recycled after the drawable is read. From API 23, where plain
        // views have a foreground, the drawable becomes the watermark's touch feedback on top of
        // its rounded background.
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        watermarkForeground = a.getDrawable(0);
        a.recycle();

        if (Build.VERSION.SDK_INT >= 23) {
            watermark.setForeground(watermarkForeground);
        }

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // The weight gives the message area any leftover height in the vertical root. The same
        // params object is also reused for the scroll view.
        mLayoutParams.weight = 1;

        LinearLayout messageLayout = new LinearLayout(activity);
        messageLayout.setLayoutParams(mLayoutParams);

        root.addView(messageLayout);

        ScrollView messageScrollView = new ScrollView(activity);
        messageScrollView.setLayoutParams(mLayoutParams);
        // Stretches short content to fill the scroll view's height.
        messageScrollView.setFillViewport(true);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        applyTextAppearance(activity, messageView);
        messageView.setPadding(
                this.dpToPixels(20),
                this.dpToPixels(10),
                this.dpToPixels(20),
                this.dpToPixels(20)
        );
        messageView.setTextColor(Color.BLACK);

        messageScrollView.addView(messageView);
        messageLayout.addView(messageScrollView);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                this.dpToPixels(1)
        );

        // Makes a 1 dp line with uneven side margins, 14 dp on the left and 10 dp on the right;
        // both separators share these params.
        sParams.setMargins(this.dpToPixels(14), 0, this.dpToPixels(10), 0);

        View bSeparator = new View(activity);
        bSeparator.setLayoutParams(sParams);
        bSeparator.setBackgroundColor(Color.LTGRAY);
        root.addView(bSeparator);

        this.contactButton = new TextView(activity);

        this.contactButton.setLayoutParams(lParams);
        this.contactButton.setGravity(Gravity.CENTER);
        applyTextAppearance(activity, this.contactButton);
        // The label is decoded at runtime from an encoded string.
        this.contactButton.setText(decodeBase64("Q09OVEFDVCBERVZFTE9QRVI="));
        this.contactButton.setPadding(
                this.dpToPixels(20),
                this.dpToPixels(10),
                this.dpToPixels(20),
                this.dpToPixels(10)
        );

        this.contactButton.setClickable(true);
        this.contactButton.setBackgroundResource(typedValue.resourceId);

        View bSeparatorMd = new View(activity);

        bSeparatorMd.setId(910014);
        bSeparatorMd.setLayoutParams(sParams);
        bSeparatorMd.setBackgroundColor(Color.LTGRAY);

        // The contact button is created either way, so colour setters can always reach it. It is
        // only added to the layout when addFbProfile received a non-empty id before this call.
        if(this.hasFbProfile) {

            root.addView(this.contactButton);
            root.addView(bSeparatorMd);
        }

        this.confirmButton = new TextView(activity);

        this.confirmButton.setLayoutParams(lParams);
        this.confirmButton.setGravity(Gravity.CENTER);
        applyTextAppearance(activity, this.confirmButton);

        // Without a prior setConfirmButtonText call, the default label is decoded from an encoded
        // string.
        if(confirmTextSet){
            this.confirmButton.setText(confirmText);
        }else{
            this.confirmButton.setText(decodeBase64("RVhJVA=="));
        }

        this.confirmButton.setPadding(
                this.dpToPixels(20),
                this.dpToPixels(10),
                this.dpToPixels(20),
                this.dpToPixels(10)
        );

        this.confirmButton.setClickable(true);
        this.confirmButton.setBackgroundResource(typedValue.resourceId);

        root.addView(this.confirmButton);

        // Colours are applied here because the buttons only exist from this point on; the default
        // is a fixed green.
        if(buttonColorSet){
            confirmButton.setTextColor(buttonColor);
            contactButton.setTextColor(buttonColor);
        }else{
            confirmButton.setTextColor(Color.parseColor("#00a000"));
            contactButton.setTextColor(Color.parseColor("#00a000"));
        }

        dialog.setContentView(root);
        // A transparent window background lets the root's rounded corners show instead of the
        // dialog's default frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        this.confirmButton.setOnClickListener(new DismissClickListener(activity));
        this.contactButton.setOnClickListener(new ProfileClickListener(activity));
        watermark.setOnClickListener(new PageClickListener(activity));
    }

    /**
     * Confirm handler: dismisses first, then runs the callback only if one was registered, then
     * finishes the activity when callFinishOnConfirm was used.
     */
    class DismissClickListener implements View.OnClickListener{
        private final Activity activity;

        DismissClickListener(Activity activity) {
            this.activity = activity;
        }
        @Override public void onClick(View v){
            dialog.dismiss();
            if(hasConfirmListener) {
                confirmListener.onClick(v);
            }
            if(finishOnConfirm) {
                activity.finish();
            }
        }
    }

    /**
     * Opens the stored profile, then dismisses the dialog and always finishes the activity, whether
     * or not the link opened.
     */
    class ProfileClickListener implements View.OnClickListener{
        private final Activity activity;

        ProfileClickListener(Activity activity) {
            this.activity = activity;
        }
        @Override public void onClick(View v) {
            openFacebookProfile(activity, fbProfile);
            dialog.dismiss();
            activity.finish();
        }
    }

    /**
     * Watermark handler: opens a fixed, encoded profile id and leaves the dialog open.
     */
    class PageClickListener implements View.OnClickListener{
        private final Activity activity;

        PageClickListener(Activity activity) {
            this.activity = activity;
        }
        @Override public void onClick(View v) {
            openFacebookProfile(activity, decodeBase64("MTAwMDEyMTgzNTU3NzIw"));
        }
    }

    class FallbackPageClickListener implements  View.OnClickListener{
        private final Activity activity;

        FallbackPageClickListener(Activity activity){
            this.activity = activity;
        }
        @Override public void onClick(View v){
            openFacebookProfile(activity, decodeBase64("MTAwMDEyMTgzNTU3NzIw"));
        }
    }

    /**
     * Picks the overload by API level: the Context-taking form below 23, the single-argument form
     * from 23 on. Both apply the platform medium text style.
     */
    private void applyTextAppearance(Context context, TextView textView) {
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        } else {
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
        }
    }

    /**
     * Chooses between two encoded link prefixes by checking whether a specific package is enabled.
     * If enabled, it opens the first prefix plus the id; if installed but disabled, the second. If
     * the package is not installed, getApplicationInfo throws NameNotFoundException and only a
     * long toast appears, with no link opened.
     */
    private void openFacebookProfile(Context context, String profileId) {
        try {
            if (context.getPackageManager().getApplicationInfo(decodeBase64("Y29tLmZhY2Vib29rLmthdGFuYQ=="), 0).enabled) {
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                decodeBase64("ZmI6Ly9wcm9maWxlLw==") + profileId
                        ))
                );
            } else {
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                decodeBase64("aHR0cHM6Ly93d3cuZmFjZWJvb2suY29tLw==") + profileId
                        ))
                );
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, decodeBase64("RmFjZWJvb2sgaXNuJ3QgaW5zdGFsbGVkIG9uIHlvdXIgZGV2aWNlLg=="), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the decoded bytes into text with the platform default charset through new
     * String(byte[]).
     */
    private String decodeBase64(String input){
        return new String(Base64.decode(input, Base64.DEFAULT));
    }

    /**
     * Draws a white rectangle with a 1 dp light-grey border. The eight radii are x and y pairs for
     * the four corners, each 20 raw pixels. It uses dpToPixels, so it must run after density is
     * set.
     */
    private GradientDrawable createRoundedBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setStroke(dpToPixels(1), Color.LTGRAY);
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.WHITE);
        float radius = 20;
        background.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        return background;
    }

    /**
     * Stays false unless addFbProfile receives a non-empty id.
     */
    private boolean hasFbProfile = false;
    private boolean hasConfirmListener;
    /**
     * Switches the setters from storing values to writing to the views; it is set as showAlert
     * begins.
     */
    private boolean shown = false;
    private float density;
    private boolean finishOnConfirm = false;
    private String fbProfile = "";
    private boolean buttonColorSet = false;
    private boolean confirmTextSet = false;
    private int buttonColor;
    /**
     * These views are created in showAlert and stay null until then.
     */
    private Dialog dialog;
    private TextView confirmButton;
    private TextView contactButton;
    private OnConfirmClickListener confirmListener;
    private CharSequence confirmText;
}
