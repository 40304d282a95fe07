/*
 * Sets up process-wide services when the app starts and holds shared fields that other code reads
 * and writes through the application object. onCreate runs the setup in a fixed order: crash
 * handler, image loader, stored preferences, currency patterns, font, database connector,
 * analytics tracker, number format, Facebook SDK and finally the cursor window size.
 * read_preferences and write_preferences move the same set of fields to and from the default
 * SharedPreferences under matching keys. The remaining methods are shared helpers for
 * screen-relative sizes, font replacement and fitting, flag images, price formatting, country
 * names and analytics hits.
 */
package com.tallerex.discounts;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.CursorWindow;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.tallerex.discounts.base.DBConnector;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.utils.MyException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

public class App extends Application {
    /**
     * isDebuggable compares each signing certificate's subject to this name; a match means the
     * package is signed with the standard Android debug certificate.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Passed to newTracker only for APP_TRACKER; the other two trackers are built from XML
     * resources.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";
    public int LastTabIndex = 0;
    public ArrayList<DataDiscount> detailList;
    public JSONObject currencyJson;

    /**
     * koefWidth and koefHeight scale screenWidth and screenHeight, so both helpers return 0 while
     * these fields are still 0.
     */
    public int screenWidth;
    public int screenHeight;
    public Typeface fontMain = null;
    public DBConnector mDBConnector;
    public String selectedCountry = "";
    /**
     * When non-empty, write_preferences stores this value under selectedCountry in place of
     * selectedCountry itself, so it wins on the next read_preferences.
     */
    public String myLocalSelectedCountry = "";
    /**
     * read_preferences falls back to the same 7, so a fresh install and this initial value agree.
     */
    public int discountOrderBy = 7;
    public int discoutStyle = 0;
    public String registrationIdGCM = "";

    //location
    public String myCountry = "";
    public int showAdvertiseCount;
    /**
     * When nothing is stored, read_preferences uses the current time, so the first launch time
     * sticks only once write_preferences has saved it.
     */
    public long firstStartTime;
    public boolean isRate;
    public boolean isFirstRun;
    public boolean isClikedOnFilter;
    public boolean isGetPush = true;
    public long lastNewsDateLong = 0;
    public String regionShopsIds;
    public boolean isBuy;
    public boolean isRemoveBanner;
    long updateShops;
    int shopFastFilter = R.id.tv_fast_filter_all;

    // Флаг, нужно для AMAZON
    public static final boolean isForAmazon = false;


    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    private enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Filled lazily by getTracker, one Tracker per name; getTracker is synchronized so two threads
     * never create the same tracker twice.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private Tracker tracker;
    private DecimalFormat fmt;

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before the rest of the setup so an uncaught exception in any later step
        // reaches MyException.
        Thread.setDefaultUncaughtExceptionHandler(new MyException(this));
        // в качестве обработчика необработанных исключений устанавливаем наш класс MyException

        initImageLoader(getApplicationContext());
        // Runs before any code reads the persisted fields, which keep their initializer values
        // until it does.
        read_preferences();
        try {
            // If the asset is missing or malformed, currencyJson stays null and formatPrice falls
            // back to plain concatenation.
            currencyJson = new JSONObject(loadJSONFromAsset("jsons/curency_format.json"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        fontMain = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Ubuntu-R.ttf");// load font from assets
        mDBConnector = new DBConnector(this);
        // The send methods use this cached tracker, so they only work after onCreate has reached
        // this point.
        tracker = getTracker(TrackerName.APP_TRACKER);

        // Grouping in threes with a space separator, so 1234567 formats as "1 234 567"; the
        // decimal separator still comes from the default locale.
        fmt = new DecimalFormat();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(' ');
        fmt.setGroupingSize(3);
        fmt.setGroupingUsed(true);
        fmt.setDecimalFormatSymbols(otherSymbols);

        initFacebook();

        // Runs last, after the database connector exists, and changes the window size for every
        // cursor opened afterwards.
        fixCursorProblem();

    }


    /**
     * Each get supplies the default used when its key is absent, and the keys must match the ones
     * in write_preferences or values are lost between launches. myLocalSelectedCountry is not read
     * back, because write_preferences saves it under selectedCountry.
     */
    public void read_preferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        updateShops = sp.getLong("updateShops", 0);
        LastTabIndex = sp.getInt("LastTabIndex", 0);
        discountOrderBy = sp.getInt("discountOrderBy", 7);

        selectedCountry = sp.getString("selectedCountry", "");
        myCountry = sp.getString("myCountry", "");
        registrationIdGCM = sp.getString("registrationIdGCM", "");
        showAdvertiseCount = sp.getInt("showAdvertiseCount", 4);
        firstStartTime = sp.getLong("firstStartTime", new Date().getTime());
        isRate = sp.getBoolean("isRate", false);
        isFirstRun = sp.getBoolean("isFirstRun", true);
        isClikedOnFilter = sp.getBoolean("isClikedOnFilter", false);
        isGetPush = sp.getBoolean("isGetPush", true);
        lastNewsDateLong = sp.getLong("lastNewsDateLong", 0);
        regionShopsIds = sp.getString("regionShopsIds", "");
        isBuy = sp.getBoolean("isBuy", false);
        isRemoveBanner = sp.getBoolean("isRemoveBanner", false);
    }

    /**
     * apply() commits to memory at once and writes to disk in the background, so callers do not
     * block; the last apply wins if two run close together.
     */
    public void write_preferences() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        ed.putLong("updateShops", updateShops);
        ed.putInt("discountOrderBy", discountOrderBy);
        ed.putString("selectedCountry", myLocalSelectedCountry.isEmpty() ? selectedCountry : myLocalSelectedCountry);

        ed.putString("myCountry", myCountry);

        ed.putString("registrationIdGCM", registrationIdGCM);

        ed.putInt("LastTabIndex", LastTabIndex);
        ed.putInt("showAdvertiseCount", showAdvertiseCount);

        ed.putLong("firstStartTime", firstStartTime);

        ed.putBoolean("isRate", isRate);
        ed.putBoolean("isFirstRun", isFirstRun);
        ed.putBoolean("isClikedOnFilter", isClikedOnFilter);
        ed.putBoolean("isGetPush", isGetPush);

        ed.putLong("lastNewsDateLong", lastNewsDateLong);
        ed.putString("regionShopsIds", regionShopsIds);
        ed.putBoolean("isBuy", isBuy);
        ed.putBoolean("isRemoveBanner", isRemoveBanner);
        ed.apply();
    }

    public void makeToast(String message) {
        Toast.makeText(App.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rounds a fraction of the screen width to pixels, for example screenWidth 1080 and koef 0.25
     * give 270.
     */
    public int koefWidth(double koef) {
        return (int) Math.round(screenWidth * koef);
    }

    public int koefHeight(double koef) {
        return (int) Math.round(screenHeight * koef);
    }

    /**
     * Looks up a string resource by its name; when no resource exists, getIdentifier yields 0,
     * getString throws, and the name itself is returned unchanged.
     */
    public String getMyString(String strST) {
        String value = strST;
        try {
            value = getString(getResources().getIdentifier(strST, "string", getPackageName()));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Walks the view tree depth first and gives every TextView, including subclasses such as
     * Button and EditText, the main font. Only the bold flag of the old typeface is kept; a
     * TextView with no typeface gets the normal style.
     */
    public void overrideFonts(final View v) {
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                overrideFonts(vg.getChildAt(i));
            }
        } else if (v instanceof TextView) {
            boolean wasBold = false;

            if (((TextView) v).getTypeface() != null) {
                wasBold = ((TextView) v).getTypeface().isBold();
                if (wasBold) {
                    ((TextView) v).setTypeface(fontMain, Typeface.BOLD);
                } else {
                    ((TextView) v).setTypeface(fontMain, Typeface.NORMAL);
                }
            } else {
                ((TextView) v).setTypeface(fontMain, Typeface.NORMAL);
            }
        }

    }


    /**
     * Same walk as the one-argument version, but each TextView also gets newTextSize in raw pixels
     * before the font is swapped; any exception while reading the old typeface is ignored and the
     * view keeps its previous font.
     */
    public void overrideFonts(final View v, int newTextSize) {
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                overrideFonts(vg.getChildAt(i), newTextSize);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            boolean wasBold = false;

            if (((TextView) v).getTypeface() != null) {
                try {
                    wasBold = ((TextView) v).getTypeface().isBold();
                    if (wasBold) {
                        ((TextView) v).setTypeface(fontMain, Typeface.BOLD);
                    } else {
                        ((TextView) v).setTypeface(fontMain, Typeface.NORMAL);
                    }
                } catch (Exception e) {

                }
            }
            else {
                ((TextView) v).setTypeface(fontMain, Typeface.NORMAL);
            }

        }
    }

    public boolean isInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo returns null, the call throws, and the
            // method returns false.
            return connectivityManager.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
        }

        return false;
    }

    public void initImageLoader(Context context) {

        // Three loader threads, LIFO order so the most recently requested images load first, a 20
        // MB LRU memory cache and a disk cache of at most 50 MB or 150 files.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(20 * 1024 * 1024))
                .memoryCacheSize(20 * 1024 * 1024).memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(150)
                .imageDownloader(new BaseImageDownloader(context))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple());

        // ImageLoader must be initialised before any display call, which is why onCreate does this
        // near the start.
        ImageLoader.getInstance().init(config.build());
    }


    /**
     * Shows flags/<alias>.png from assets, with the alias lowercased so "US" and "us" both map to
     * flags/us.png; if the asset cannot be opened, the launcher icon is shown instead.
     */
    public void loadDataFromAsset(ImageView iv_img, String alias) {

        try {
            alias = alias.toLowerCase();
            //is flag exist in Assets
            iv_img.setTag(0);
            InputStream ims = getAssets().open("flags/" + alias + ".png");
            Drawable d = Drawable.createFromStream(ims, null);
            ims.close();
            iv_img.setImageDrawable(d);
        } catch (IOException ex) {

            iv_img.setImageResource(R.drawable.ic_launcher);

        }
    }


    /**
     * Shrinks the text in 0.5 sp steps until it fits the view's current width, with a floor of 8.
     * TextUtils.ellipsize returns the same object when the text already fits, so the identity
     * check ends the loop; starting at 14 it tries 14, 13.5, 13 and so on.
     */
    public float normalizeFontSize(TextView tv, float startSize) {
        float newSize = startSize;
        try {
            CharSequence text = tv.getText();
            int targetW = tv.getWidth();
            tv.setTextSize(newSize);
            TextPaint tp = tv.getPaint();
            CharSequence s = TextUtils.ellipsize(text, tp, targetW, TextUtils.TruncateAt.END);
            while (text != s) {
                newSize -= 0.5f;
                if (newSize <= 8) {
                    newSize = 8;
                    break;
                }

                tv.setTextSize(newSize);

                s = TextUtils.ellipsize(text, tv.getPaint(), targetW, TextUtils.TruncateAt.END);
            }
        } catch (Exception e) {

        }
        return newSize;
    }

    /**
     * Pixel-unit variant of the method above that measures against the caller's targetW rather
     * than the view's width and stops at 10 px instead of 8.
     */
    public float normalizeFontSize(TextView tv, float startSize, int targetW) {
        float newSize = startSize;
        try {
            CharSequence text = tv.getText();

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            TextPaint tp = tv.getPaint();
            CharSequence s = TextUtils.ellipsize(text, tp, targetW, TextUtils.TruncateAt.END);
            while (text != s) {
                newSize -= 0.5f;
                if (newSize <= 10) {
                    newSize = 10;
                    break;
                }

                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                s = TextUtils.ellipsize(text, tv.getPaint(), targetW, TextUtils.TruncateAt.END);
            }
        } catch (Exception e) {

        }
        return newSize;
    }

    /**
     * Reads the whole asset in one call sized by available() and decodes it as UTF-8; any
     * IOException is printed and null is returned.
     */
    private String loadJSONFromAsset(String alias) {
        String json = null;
        try {

            InputStream is = getAssets().open(alias);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }


    private String formatePrice(double price) {
        String p = price + "";
        int len = p.length() - 3;
        if (len > 0) {
            return p.substring(0, len) + "," + p.substring(len);
        } else return p;
    }

    /**
     * Looks up a pattern for the currency code in currencyJson and replaces "#" with the
     * space-grouped number, so a pattern "$#" with 1500 gives "$1 500". When the code is absent or
     * currencyJson is null, the result is the plain concatenation, such as "1500.0USD".
     */
    public String formatPrice(double price, String currancy_iso) {
        String priceResult;
        try {
            priceResult = currencyJson.getString(currancy_iso);
            priceResult = priceResult.replace("#", fmt.format(price));
        } catch (Exception e) {
            priceResult = price + currancy_iso;
        }
        return priceResult;
    }

    /**
     * Inserts a space before every third digit counted from the right, for example 1234567 becomes
     * "1 234 567".
     */
    private String myFormat(long price) {
        StringBuffer lPrice = new StringBuffer(price + "");
        StringBuffer formatedString = new StringBuffer();
        int i_index = 1;
        for (int i = lPrice.length() - 1; i > -1; i--) {
            formatedString.insert(0, lPrice.charAt(i));
            if (i_index % 3 == 0) formatedString.insert(0, " ");
            i_index++;
        }
        return formatedString.toString();
    }


    public String getCountryName(String countryISO) {
        String countryName;
        try {
            // Uses the platform's display name in the default locale; only if this throws does the
            // method fall back to the Countries table in the database.
            countryName = (new Locale("", countryISO)).getDisplayCountry();
        } catch (Exception e) {
            countryName = mDBConnector.Countries.getName(countryISO);
        }
        return countryName;
    }


    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        // Creates a tracker only on first request for a name, so later calls return the same
        // instance.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    // checks whether the app is signed with the debug certificate
    private boolean isDebuggable(Context ctx) {
        // Stops at the first certificate whose subject matches DEBUG_DN; a failed package lookup
        // or certificate parse leaves the result false.
        boolean debuggable = false;
        try {
            Signature[] signatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable) break;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (CertificateException e) {
        }
        return debuggable;
    }

    /**
     * Any exception while sending is swallowed, including the one thrown when tracker is still
     * null, so a failed hit never disrupts the caller.
     */
    public void sendTrackerInfo(String category, String action) {
        try {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        } catch (Exception e) {

        }


    }

    public void sendTrackerInfo(String category, String action, String label) {
        try {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } catch (Exception e) {

        }
    }

    public void sendScreenName(String screenName) {
        // The screen name stays set on the tracker and is attached to this screen-view hit and to
        // later hits until it is changed.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public String getVersion() {
        try {
            // Returns the manifest versionName, or an empty string if the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * The two calls sit in separate try blocks, so activation is still attempted when SDK
     * initialisation throws.
     */
    private void initFacebook() {
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Exception e) {
        }

        try {
            AppEventsLogger.activateApp(getApplicationContext());
        } catch (Exception e) {

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext and runs before onCreate, so classes from secondary
        // dex files are loadable during startup.
        MultiDex.install(this);
    }

    private void fixCursorProblem() {
        try {
            // Sets the private static field CursorWindow.sCursorWindowSize through reflection to
            // 100 MB; if the field is absent or not accessible, the exception is printed and the
            // platform default stays in effect.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, 100 * 1024 * 1024); //the 100MB is the new size
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
