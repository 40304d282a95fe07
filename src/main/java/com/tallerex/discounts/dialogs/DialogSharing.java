/*
 * Builds and at once shows a sharing dialog for one discount, in which each of four rows starts a
 * different share path. The constructor does all the work: it styles the window, pads and sizes
 * the rows and root through the App scaling helpers, wires the click listeners and then shows the
 * dialog, so constructing the object is enough to display it. The Facebook and Twitter rows first
 * check whether the app's package is installed; if it is, they aim an ACTION_SEND intent at its
 * share activity, and if not they open the service's web share page. The native Twitter path
 * attaches the discount picture from the ImageLoader disk cache through a FileProvider URI, mail
 * uses a mailto: SENDTO intent, and the remaining row hands off to DownloadAndShareTask.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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

import androidx.core.content.FileProvider;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.utils.DownloadAndShareTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class DialogSharing {
    private Activity activity;
    private Dialog myDialog;
    private App app;
    private DataDiscount discount;

    public DialogSharing(final Activity _activity, DataDiscount _discount) {
        app = (App) _activity.getApplication();
        discount = _discount;
        activity = _activity;
        myDialog = new Dialog(activity);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own drawing show, without the
        // default dialog frame behind it.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        myDialog.setContentView(R.layout.dialog_sharing);
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(true);
        // m is reused: this value pads the four rows, and it is reassigned below for the root
        // padding.
        int m = app.koefHeight(0.01);
        myDialog.findViewById(R.id.ll_facebook).setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_twitter).setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_mail).setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_other_sharing).setPadding(m, m, m, m);
        final LinearLayout ll_root = (LinearLayout) myDialog.findViewById(R.id.ll_root);
        // The width is written into the existing LayoutParams before show(), so the first layout
        // pass already uses it.
        ll_root.getLayoutParams().width = app.koefWidth(0.70);
        m = app.koefHeight(0.025);
        ll_root.setPadding(m, m, m, m);
        myDialog.findViewById(R.id.ll_other_sharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task gets the activity and the discount; the dialog is dismissed as soon as
                // execute() returns, without waiting for the task to finish.
                DownloadAndShareTask downloadAndShareTask = new DownloadAndShareTask(activity, discount);
                downloadAndShareTask.execute();
                myDialog.dismiss();
            }
        });
        myDialog.findViewById(R.id.ll_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.sendTrackerInfo("on click", "details", "share facebook");
                // The installed check looks only at the package; the actual share target is picked
                // below by activity name, so an installed app with no matching activity ends in
                // the toast.
                if (isFacebookInstaler()) {
                    try {
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        PackageManager pm = activity.getPackageManager();
                        // Resolution uses the action and type, not extras, so adding the subject
                        // and text after the query does not change the list.
                        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
                        share.putExtra(Intent.EXTRA_SUBJECT, "share");
                        share.putExtra(Intent.EXTRA_TEXT, discount.link);
                        boolean abShareenabled = false;
                        for (final ResolveInfo info : activityList) {
                            // Matching is on the activity class name, not the package, and the
                            // first match in the order the PackageManager returns wins.
                            if ((info.activityInfo.name).contains("facebook")) {
                                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                abShareenabled = true;
                                break;
                            }
                        }
                        if (abShareenabled) {
                            activity.startActivity(share);
                        } else {
                            // no Facebook share target: handled like a missing app
                            throw new ActivityNotFoundException();
                        }
                    } catch (ActivityNotFoundException e) {
                        app.makeToast("You don't seem to have Facebook installed on this device");
                    }
                } else {
                    // The discount link is appended as the u parameter of the web sharer page,
                    // which any handler of ACTION_VIEW for https opens.
                    String url = "https://www.facebook.com/sharer/sharer.php?u=" + discount.link;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }
            }
        });
        myDialog.findViewById(R.id.ll_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.sendTrackerInfo("on click", "details", "share twitter");
                if (isTwitterInstalled()) {
                    // Title, formatted price and link are joined by single spaces; for title
                    // Shoes, price text P and link L this gives "Shoes P L".
                    String text = discount.title + " " + app.formatPrice(discount.price, discount.currency) + " " + discount.link;
                    // Spaces are removed from the shop name so it forms one hashtag, e.g. "Big
                    // Shop" becomes "#BigShop", and the hashtag string resource follows it.
                    text += " #" + discount.shopName.replace(" ", "") + " " + activity.getString(R.string.text_for_sharing_hash_tags);
                    // The picture is taken from the image loader's disk cache under the discount's
                    // picture key, so what is shared is the cached file.
                    File outputFile = ImageLoader.getInstance().getDiskCache().get(discount.picture);
                    try {
                        boolean twitterFound = false;
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, text);
                        // The authority is the package name plus ".files" and has to match a
                        // FileProvider declared in the manifest; the read grant below lets the
                        // receiving app open this content URI.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", outputFile);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setType("*/*");
                        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones
                        // an implicit startActivity can launch.
                        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo info : resInfos) {
                            if ((info.activityInfo.name).contains("twitter")) {
                                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                twitterFound = true;
                                break;
                            }
                        }
                        if (twitterFound) {
                            activity.startActivity(share);
                        } else {
                            // The package is installed but exposes no matching activity, so the
                            // same intent goes to the system chooser and the user picks any
                            // target.
                            share = Intent.createChooser(share, "Choose one");
                            activity.startActivity(share);
                        }
                    } catch (ActivityNotFoundException e) {
                        app.makeToast("You don't seem to have twitter installed on this device");
                    }
                } else {
                    app.makeToast("Twitter App not found on device!");
                    // The web fallback text has no hashtags, and the link is sent twice, once
                    // inside the text and once as the url parameter.
                    String text = discount.title + " " + app.formatPrice(discount.price, discount.currency) + " " + discount.link;
                    String url = "https://twitter.com/intent/tweet?hashtags=&text=" + text + "&url=" + discount.link;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }
            }
        });
        myDialog.findViewById(R.id.ll_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    app.sendTrackerInfo("on click", "details", "share mail");
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_by_email_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, discount.title + " " + app.formatPrice(discount.price, discount.currency) +
                            " " + discount.link);
                    emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    // NEW_TASK starts the mail app in its own task rather than on top of this
                    // activity's stack.
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(emailIntent);
                } catch (Exception e) {
                }
            }
        });
        // Fonts are applied to every view under the root first; the caption is resized afterwards
        // in a posted runnable, so it runs after the dialog has been shown and laid out.
        app.overrideFonts(ll_root, app.koefHeight(0.03));
        final TextView tv_caption = (TextView) myDialog.findViewById(R.id.tv_caption);
        ll_root.post(new Runnable() {
            @Override
            public void run() {
                app.normalizeFontSize(tv_caption, app.koefHeight(0.035));
            }
        });
        myDialog.show();
    }

    /**
     * The package is looked up by name; NameNotFoundException means it is absent and the method
     * returns false.
     */
    private boolean isTwitterInstalled() {
        PackageManager manager = activity.getPackageManager();
        try {
            manager.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Same lookup as the Twitter check, on the Facebook package name.
     */
    private boolean isFacebookInstaler() {
        PackageManager manager = activity.getPackageManager();
        try {
            manager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
