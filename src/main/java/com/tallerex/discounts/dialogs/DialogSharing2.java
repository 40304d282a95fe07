/*
 * Shows a dialog that shares the app itself rather than a single item: each row sends a fixed
 * string resource together with a Play Store link built from the app's own package name. As in
 * DialogSharing, the constructor styles, sizes, wires and shows the dialog in one go, so
 * construction alone displays it. The Facebook and Twitter rows try the installed app's
 * ACTION_SEND activity and otherwise open the service's web share page. Mail uses a mailto: SENDTO
 * intent, and SMS uses a VIEW intent with the mms-sms type and an sms_body extra. The caller's
 * context is not stored in a field; the listeners capture the constructor parameter instead.
 */
package com.tallerex.discounts.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

import java.util.List;

public class DialogSharing2 {
    private Dialog myDialog;
    private App app;
    /**
     * The caption is held in a field so the posted runnable can reach it after layout.
     */
    private TextView tv_caption;

    /**
     * The passed context owns the dialog and starts the Facebook, Twitter and SMS intents. The
     * mail handler starts its intent from the application context instead.
     */
    public DialogSharing2(final Context context) {
        // The application object has to be an App; any other Application class makes this cast
        // throw ClassCastException.
        app = (App) context.getApplicationContext();
        myDialog = new Dialog(context);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        myDialog.setContentView(R.layout.dialog_sharing2);
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(true);
        // m pads the four rows first and is reassigned below for the root padding.
        int m = app.koefHeight(0.01);
        myDialog.findViewById(R.id.ll_facebook).setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_twitter).setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_mail).setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_sms).setPadding(m, m, m, m);
        final LinearLayout ll_root = (LinearLayout) myDialog.findViewById(R.id.ll_root);
        ll_root.getLayoutParams().width = app.koefWidth(0.70);
        m = app.koefHeight(0.025);
        ll_root.setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is rebuilt on each click by get_link_on_market.
                String link = get_link_on_market();
                if (isFacebookInstaler()) {
                    try {
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        PackageManager pm = context.getPackageManager();
                        // The activities are queried with only the action and type set; extras
                        // added afterwards do not affect resolution.
                        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
                        share.putExtra(Intent.EXTRA_SUBJECT, "share");
                        share.putExtra(Intent.EXTRA_TEXT, link);
                        boolean abShareenabled = false;
                        for (final ResolveInfo info : activityList) {
                            // The first activity whose class name contains "facebook" becomes the
                            // explicit target.
                            if ((info.activityInfo.name).contains("facebook")) {
                                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                abShareenabled = true;
                                break;
                            }
                        }
                        if (abShareenabled) {
                            context.startActivity(share);
                        } else {
                            // no Facebook share target: handled like a missing app
                            throw new ActivityNotFoundException();
                        }
                    } catch (ActivityNotFoundException e) {
                        app.makeToast("You don't seem to have Facebook installed on this device");
                    }
                } else {
                    // The Play Store link becomes the u parameter of the web sharer page, opened
                    // by a browser through ACTION_VIEW.
                    String url = "https://www.facebook.com/sharer/sharer.php?u=" + link;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            }
        });
        myDialog.findViewById(R.id.ll_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shared text comes from a string resource, so it follows the device locale;
                // the mail and SMS rows use the same resource.
                String text = app.getString(R.string.text_for_sharing);
                String link = get_link_on_market();
                if (isTwitterInstalled()) {
                    try {
                        boolean twitterFound = false;
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
                        // The attachment is the app's splash drawable, addressed by an
                        // android.resource URI built from the package name.
                        Uri uri = Uri.parse("android.resource://" + app.getApplicationContext().getPackageName() + "/drawable/splash");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("*/*");
                        // MATCH_DEFAULT_ONLY limits the list to activities an implicit
                        // startActivity can launch.
                        List<ResolveInfo> resInfos = app.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo info : resInfos) {
                            if ((info.activityInfo.name).contains("twitter")) {
                                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                twitterFound = true;
                                break;
                            }
                        }
                        if (twitterFound) {
                            context.startActivity(share);
                        } else {
                            // Twitter is installed but no activity matched by name, so the system
                            // chooser offers every target for the same intent.
                            share = Intent.createChooser(share, "Choose one");
                            context.startActivity(share);
                        }
                    } catch (ActivityNotFoundException e) {
                        app.makeToast("You don't seem to have twitter installed on this device");
                    }
                } else {
                    app.makeToast("Twitter App not found on device!");
                    // For text T and link L the URL ends in "&text=T&url=L", with the hashtags
                    // parameter left empty.
                    String url = "https://twitter.com/intent/tweet?hashtags=&text=" + text + "&url=" + link;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            }
        });
        myDialog.findViewById(R.id.ll_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = app.getString(R.string.text_for_sharing);
                String link = get_link_on_market();

                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                // The subject is the bare text, and the body adds the link on a new line.
                emailIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(emailIntent);
            }
        });
        myDialog.findViewById(R.id.ll_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = app.getString(R.string.text_for_sharing);
                String link = get_link_on_market();
                // The SMS body is the text, a newline, then the link.
                String smsBody = text + "\n" + link;
                Intent smsIntent;
                try {
                    smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.putExtra("sms_body", smsBody);
                    // The mms-sms type picks the messaging app; if starting it throws, the catch
                    // shows a toast and prints the stack trace.
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    context.startActivity(smsIntent);
                } catch (Exception e) {
                    app.makeToast("SMS faild, please try again later!");
                    e.printStackTrace();
                }
            }
        });
        app.overrideFonts(ll_root, app.koefHeight(0.03));
        tv_caption = (TextView) myDialog.findViewById(R.id.tv_caption);
        ll_root.post(new Runnable() {
            @Override
            public void run() {
                app.normalizeFontSize(tv_caption, app.koefHeight(0.035));
            }
        });
        myDialog.show();
    }


    /**
     * Protected, so a subclass can supply another link; for package a.b the result ends in
     * "details?id=a.b".
     */
    protected String get_link_on_market() {
        return "https://play.google.com/store/apps/details?id=" + app.getApplicationContext().getPackageName();
    }

    /**
     * Uses the application's PackageManager; NameNotFoundException means the Twitter package is
     * absent, giving false.
     */
    private boolean isTwitterInstalled() {
        PackageManager manager = app.getPackageManager();
        try {
            manager.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Same package lookup as the Twitter check, on the Facebook package name.
     */
    private boolean isFacebookInstaler() {
        PackageManager manager = app.getPackageManager();
        try {
            manager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }


}
