package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * This class holds data defining a mini-app.
 */

public class ZentaniaMiniApp {

    private static final boolean DEBUG = false;
    
    long appId;
    String className;
    Intent contentIntent;
    /**
     * -1 means unset; getIconOpacity reports that as 255.
     */
    int iconOpacity = -1;
    /**
     * 0 means unset; getBubbleSize returns 25 for any value below 10.
     */
    int bubbleSize;
    
    @Deprecated
    Bundle extras;
    String packageName;
    int type;
    
    int soundType;
    int alertMode;
    long[] vibratePattern;
    int ringerMode;
    
    public int bubbleBackgroundColor = 0x00000000;
    public byte[] icon = null;
    public final static int FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN = 0x10000000; 
    @SuppressWarnings("WeakerAccess")
    public final static int FLAG_AVAILABLE_ON_LOCK_SCREEN = 0x11000000;
    @SuppressWarnings("WeakerAccess")
    public final static int FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN = 0x01000000;
    /**
     * getLockScreenAvailability also maps 0 to this default.
     */
    int lockScreenAvailability = FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN; 
    public int notificationBadgeNumber;
    public CharSequence contentTitle, contentText, notificationText;
    public Date when;
    boolean collapsed = false;
    boolean dismissible = true;
    
    int sortOrder;
    Uri soundUri;
    public long notificationSnoozeDuration;
    OpenFilterList contextFilter;
    
    int order;

    ZentaniaMiniApp() {
    }

    ZentaniaMiniApp(Context appContext, Intent intent, int type) {
        init(appContext, intent, type);
    }

    ZentaniaMiniApp(Context context, Class<?> targetActivity, int type) {
        Intent intent = new Intent(context, targetActivity);
        init(context, intent, type);
    }

    /**
     * An unknown class name surfaces as an unchecked RuntimeException wrapping
     * ClassNotFoundException.
     */
    ZentaniaMiniApp(Context context, String className, int type) {
        Intent intent;

        try {
            Class<?> targetActivity = Class.forName(className);
            intent = new Intent(context, targetActivity);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        init(context, intent, type);
    }

    /**
     * The intent, icon bytes, extras, date, sound URI, vibrate pattern and filter are duplicated.
     * Strings and CharSequence fields are shared, and appId is kept.
     */
    ZentaniaMiniApp(ZentaniaMiniApp app) {
        this.appId = app.appId;
        this.className = app.className;

        if (app.contentIntent != null) {
            this.contentIntent = new Intent(app.contentIntent);
        }

        if (app.icon != null) {
            this.icon = app.icon.clone();
        }

        this.bubbleBackgroundColor = app.bubbleBackgroundColor;
        this.iconOpacity = app.iconOpacity;
        this.bubbleSize = app.bubbleSize;

        if (app.extras != null) {
            this.extras = new Bundle(app.extras);
        }

        this.packageName = app.packageName;
        this.type = app.type;

        this.notificationBadgeNumber = app.notificationBadgeNumber;
        this.contentTitle = app.contentTitle;
        this.contentText = app.contentText;
        this.notificationText = app.notificationText;

        if (app.when != null) {
            this.when = new Date(app.when.getTime());
        }

        this.sortOrder = app.sortOrder;
        this.soundType = app.soundType;
        this.alertMode = app.alertMode;

        if (app.soundUri != null) {
            this.soundUri = app.soundUri.buildUpon().build();
        }

        if (app.vibratePattern != null) {
            this.vibratePattern = app.vibratePattern.clone();
        }

        this.ringerMode = app.ringerMode;
        this.collapsed = app.collapsed;
        this.dismissible = app.dismissible;
        this.lockScreenAvailability = app.lockScreenAvailability;

        this.notificationSnoozeDuration = app.notificationSnoozeDuration;

        if (app.contextFilter != null) {
            try {
                // The filter is rebuilt through a no-arg instance of the same runtime class. If
                // construction fails, the copy has no filter.
                this.contextFilter = app.contextFilter.getClass().newInstance();
                this.contextFilter.mode = app.contextFilter.mode;
                for (String pattern : app.contextFilter.patterns) {
                    this.contextFilter.patterns.add(pattern);
                }
            } catch (IllegalAccessException | InstantiationException e) {
            }
        }

        this.order = app.order;
    }

    void init(Context appContext, Intent intent, int type) {
        packageName = appContext.getPackageName();

        // Needs an explicit component; the class name is taken from it.
        className = intent.getComponent().getClassName();

        this.type = type;
        try {
            // The title defaults to the app label, or "" if the lookup throws.
            contentTitle = appContext.getString(appContext.getApplicationInfo().labelRes);
        } catch (Exception e) {
            contentTitle = "";
        }

        contentIntent = new Intent(intent);
        // The content intent is restricted to the app's own package.
        contentIntent.setPackage(packageName);
    }

    /**
     * Sets the mini app icon using the provided PNG byte array.
     * @return Reference of the modified instance, to allow chaining operations on the mini app object.
     * @param icon Bitmap data.
     */

    public ZentaniaMiniApp setIcon(byte[] icon) {
        // The array is stored as given, not copied, so later writes to it show through.
        this.icon = icon;
        return this;
    }

    /**
     * Sets the mini app icon using a copy of the provided bitmap.
     * @return Reference of the modified instance, to allow chaining operations on the mini app object.
     * @param bitmap Bitmap data.
     */

    public ZentaniaMiniApp setIcon(Bitmap bitmap) {

        // An immutable copy is encoded, so the caller's bitmap is untouched.
        Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(), false);
        byte[] data = Utils2.bitmapToPng(copiedBitmap);

        return setIcon(data);
    }

    /**
     * Set the icon of the mini app using app resources.
     * @param context The app Context.
     * @param resource The resource of the image located in /res/drawable/.
     * @return Reference of the modified instance, to allow chaining operations on the mini app object.
     */

    public ZentaniaMiniApp setIcon(Context context, int resource) {
        try {
            Drawable drawable = context.getResources().getDrawable(resource);
            // Only bitmap resources work here, because the cast fails for other drawable types.
            // Only NotFoundException becomes a ZentaniaException.
            BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
            Bitmap bitmap = bmpDrawable.getBitmap();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

            icon = os.toByteArray();
        } catch (Resources.NotFoundException e) {
            throw new ZentaniaException("Mini app icon not found - Does your application has an icon?");
        }

        return this;
    }

    /**
     * Set the content intent. This intent will be delivered to the app when the user clicks the mini app bubble.
     * @param intent Intent to send.
     * @return Reference to the modified instance, to allow chaining operations on the mini app object.
     */
    public ZentaniaMiniApp setContentIntent(Intent intent) {
        this.contentIntent = new Intent(intent);

        className = intent.getComponent().getClassName();
        // packageName is set by init. With the no-arg constructor it is still null here.
        contentIntent.setPackage(packageName);

        return this;
    }

    /**
     * Retrieve the content intent. This intent will be delivered to the app when the user clicks the mini app bubble.
     * @return The mini app content intent.
     */
    public Intent getContentIntent() {
        // A copy is returned so callers cannot change the stored intent.
        return new Intent(contentIntent);
    }

    /**
     * The identifier by which the mini app is referenced.
     */
    public long getAppId() {
        return appId;
    }

    /**
     * Set the opacity value of the mini app icon
     *
     * @param opacity mini app opacity, value must be between 0-255, where 255 is fully opaque and 0 is fully transparent
     */
    public void setIconOpacity(int opacity) {
        // Inclusive range: 0 and 255 are accepted.
        if (opacity < 0 || opacity > 255) {
            throw new ZentaniaException("Invalid bubble opacity. Alpha channel value should be between 0 - 255");
        } 

        iconOpacity = opacity;
    }

    /**
     * Return the alpha channel value of the bubble icon. Value will be between 0-255. If not defined will return 255;
     */
    public int getIconOpacity() {
        if (iconOpacity == -1) { 
            return 255;
        } else {
            return iconOpacity;
        }
    }
    
    /**
     * <p>
     * Set the radius of the bubble in dp.
     * 
     * @param size Bubble size in dp. Valid values are within the range 10 and 50. defualt value is 25.
     */
    public void setBubbleSize(int size) {
        // Inclusive range 10 to 50. A stored value below 10 can only be the unset default of 0.
        if (size < 10 || size > 50) {
            throw new ZentaniaException("Invalid bubble size. Bubble radius should be between 10 - 50 dp");
        }
        bubbleSize = size;
    }
    
    /**
     * Get bubble radius in dp. Returns 25 if no valid size was set.
     */
    public int getBubbleSize() {
        if (bubbleSize < 10) {
            return 25;
        }
        
        return bubbleSize;
    }

    /**
     * Set the lock screen availability behaviour of the mini-app. Must be one of the following values: 
     * {@link #FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN}, {@link #FLAG_AVAILABLE_ON_LOCK_SCREEN} or {@link #FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN}.
     * <p>The default value is {@link #FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN} The mini-app will not be shown on the lock screen.</p>
     */
    public void setLockScreenAvailability(int flag) {
        if (flag != FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN 
            && flag != FLAG_AVAILABLE_ON_LOCK_SCREEN 
            && flag != FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN) {
            throw new ZentaniaException("Invalid lock screen avaialabiliy flag. You shuold use one of the following: \n" +
                    "ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN, \n" +
                    "ZentaniaMiniApp.FLAG_AVAILABLE_ON_LOCK_SCREEN, \n" +
                    "ZentaniaMiniApp.FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN");
        }

        lockScreenAvailability = flag;
    }

    /**
     * Returns the lock screen availability behaviour. Might return any of the following values:
     * {@link ZentaniaMiniApp#FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN}, 
     * {@link ZentaniaMiniApp#FLAG_AVAILABLE_ON_LOCK_SCREEN}, 
     * {@link ZentaniaMiniApp#FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN}.
     * @return lock screen availability behaviour.
     */
    public int getLockScreenAvailability() {
        // The field is package-private and may be 0 when never set through the setter.
        if (lockScreenAvailability == 0) {
            return FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;
        } else {
            return lockScreenAvailability;
        }
    }

    void log(String msg) {
        Utils2.logTagged("<384>", msg);
    }
}
