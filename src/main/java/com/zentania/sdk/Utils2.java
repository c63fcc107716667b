package com.zentania.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Browser;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TimingLogger;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jetbrains.annotations.NotNull;

public class Utils2 {
    public static final boolean DEBUG = false;
    public static final boolean TRACE = false;

    Utils2()
    {
    }

    @SuppressWarnings("javadoc")
    static View addLayoutCallback(@NotNull final Context context, @NotNull final ViewGroup parent, @NotNull final DelayedHandler handler,
            @NotNull final Runnable callback)
    {
        final FrameLayout layout = new FrameLayout( context );
        final ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        if ( viewTreeObserver != null && viewTreeObserver.isAlive() )
        {
            viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {
                    Utils2.removeLayoutListener( layout, this );
                    parent.removeView( layout );
                    handler.post( callback );
                }
            });
            parent.addView( layout );
        }
        return layout;
    }

    static boolean containsRtlCharacters(final String text)
    {
        // Hebrew and Arabic blocks
        boolean result = false;
        for ( final char c : text.toCharArray() )
        {
            if ( c >= '\u05d0' && c <= '\u06ff' )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    static byte[] bitmapToPng(final Bitmap image)
    {
        return bitmapToPngAndRecycle( image, true );
    }

    static byte[] bitmapToPngAndRecycle(final Bitmap bitmap, final boolean recycle)
    {
        byte[] result = null;
        if ( bitmap != null )
        {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, bos );
            result = bos.toByteArray();
            if ( recycle )
            {
                bitmap.recycle();
            }
        }
        return result;
    }

    static float convertPxToDp(final float px, final Context ctx)
    {
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    @SuppressWarnings ({"javadoc",
                        "static-method"})
    public static float convertDpToPx(final float dp, final Context ctx)
    {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    static int setColorAlpha(final int color, final int alpha)
    {
        return (0xffffff & color) + (alpha << 24);
    }

    static int getBackgroundColor(final View view)
    {
        int result = 0;
        if ( view.getBackground() instanceof ColorDrawable )
        {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
            {
                // Get color using a software canvas.
                final Bitmap bitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 );
                final Canvas canvas = new Canvas( bitmap );
                final Rect oldBounds = new Rect();
                final ColorDrawable drawable = ((ColorDrawable)view.getBackground());
                oldBounds.set( drawable.getBounds() );
                drawable.setBounds( 0, 0, 1, 1 );
                drawable.draw( canvas );
                result = bitmap.getPixel( 0, 0 );
                drawable.setBounds( oldBounds );
            }
            else
            {
                try
                {
                    final Method m = ColorDrawable.class.getMethod( "getColor" );
                    result = (Integer)m.invoke( view.getBackground() );
                }
                catch ( NoSuchMethodException ex )
                {
                    // Do nothing
                }
                catch ( InvocationTargetException ex )
                {
                    // Do nothing
                }
                catch ( IllegalAccessException ex )
                {
                    // Do nothing
                }
            }
        }
        return result;
    }

    static ComponentName getTopActivity(final Context context)
    {
        ComponentName result = null;
        try
        {
            final ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
            final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks( 1 );
            if ( tasks != null && tasks.size() > 0 )
            {
                final ActivityManager.RunningTaskInfo topTask = tasks.get( 0 );
                if ( topTask != null )
                {
                    result = topTask.topActivity;
                }
            }
        }
        catch ( final Exception ex )
        {
            ErrorReporter.report( context, ex );
        }
        return result;
    }

    static String getStringResource(final String id, final Context context)
    {
        String result = null;
        try
        {
            final int resId = context.getResources().getIdentifier( id, "string", context.getPackageName() );
            result = context.getString( resId );
        }
        catch ( final Exception ex )
        {
            // do nothing
        }
        return result;
    }

    static String getStringResourceOrDefault(final String id, final String defaultValue, final Context context)
    {
        String result = getStringResource( id, context );
        if ( result == null )
        {
            result = defaultValue;
        }
        return result;
    }

    static int getInnerWidth(final View view)
    {
        int result = 0;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        result = view.getWidth() > 0 ? view.getWidth() : params.width;
        result -= view.getPaddingRight();
        result -= view.getPaddingLeft();
        return result;
    }

    static int getInnerHeight(final View view)
    {
        int result = 0;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        result = view.getHeight() > 0 ? view.getHeight() : params.height;
        result -= view.getPaddingTop();
        result -= view.getPaddingBottom();
        return result;
    }

    @SuppressWarnings ({"javadoc",
                        "static-method",
                        "unused"})
    @SuppressLint ("NewApi")
    static int getWindowType(final Context context)
    {
        return isKeyguardLocked( context ) ? getOverlayWindowType() : getPhoneWindowType();
    }

    @SuppressWarnings ({"javadoc",
                        "static-method"})
    static int getOverlayWindowType()
    {
        return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    @SuppressWarnings ({"javadoc",
                        "static-method"})
    static int getPhoneWindowType()
    {
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    @SuppressWarnings ("javadoc")
    static boolean isFatalResult(final long result)
    {
        return result <= -1001L;
    }

    @SuppressWarnings ({"javadoc",
                        "static-method"})
    private static String encodeForm(final List<NameValuePair> params)
        throws UnsupportedEncodingException
    {
        final StringBuilder result = new StringBuilder();
        boolean first = true;
        for ( final NameValuePair param : params )
        {
            if (first)
            {
                first = false;
            }
            else
            {
                result.append( "&" );
            }
            if ( param.getName() != null && param.getValue() != null )
            {
                result.append( URLEncoder.encode( param.getName(), "UTF-8" ) );
                result.append( "=" );
                result.append( URLEncoder.encode( param.getValue(), "UTF-8" ) );
            }
        }
        return result.toString();
    }

    static Bitmap decodeBase64Bitmap(final String data)
    {
        Bitmap result = null;
        final byte[] imageAsBytes = Base64.decode( data, Base64.DEFAULT );
        result = BitmapFactory.decodeByteArray( imageAsBytes, 0, imageAsBytes.length );
        result.setDensity( DisplayMetrics.DENSITY_DEFAULT );
        return result;
    }

    static Bitmap decodeScaledBase64Bitmap(final String data, final int width, final int height)
    {
        Bitmap result = decodeBase64Bitmap( data );
        if ( result.getWidth() != width || result.getHeight() != height )
        {
            result = scaleBitmapToFit( result, width, height );
        }
        return result;
    }

    static String describeThrowable(final Throwable ex)
    {
        String result = "";
        final StackTraceElement[] trace = ex.getStackTrace();
        for ( final StackTraceElement line : trace )
        {
            if ( line.toString().contains( "com.zentania.sdk" ) )
            {
                result =
                        ex.getClass().getSimpleName() + ": " + ex.getMessage() + " @" +
                                line.toString().substring( line.toString().indexOf( "com.zentania.sdk." ) + "com.zentania.sdk.".length() ).replace(
                                    ".java",
                                    "" );
                break;
            }
        }
        if ( "".equals( result ) )
        {
            // No SDK frame found, fall back to the top frame
            result = ex.getClass().getSimpleName() + ": " + ex.getMessage() + " @" + trace[0].toString();
        }
        return result;
    }

    static boolean isScaledDisplay(final Context context)
    {
        final WindowManager wm = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
        final Display display = wm.getDefaultDisplay();
        return context.getResources().getDisplayMetrics().widthPixels != display.getWidth() || getDisplayScale( context ) != 1;
    }

    @SuppressWarnings ("deprecation")
    static float getDisplayScale(final Context context)
    {
        float result = 1;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            final WindowManager wm = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
            final Display display = wm.getDefaultDisplay();
            try
            {
                final Method mGetRealMetrics = display.getClass().getMethod( "getRealMetrics", DisplayMetrics.class );
                final DisplayMetrics realMetrics = new DisplayMetrics();
                mGetRealMetrics.invoke( display, realMetrics );
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics( displayMetrics );
                result = (float)realMetrics.widthPixels / displayMetrics.widthPixels;
                if ( Math.abs( realMetrics.widthPixels - displayMetrics.widthPixels ) <= 100 )
                {
                    result = 1;
                }
                return result;
            }
            catch ( final InvocationTargetException ex )
            {
                // do nothing
            }
            catch ( final NoSuchMethodException ex )
            {
                // do nothing
            }
            catch ( final IllegalAccessException ex )
            {
                // do nothing
            }
        }
        try
        {
            final Method mGetCompatibilityInfo = findMethod( Resources.class, "getCompatibilityInfo" );
            final Object ci = mGetCompatibilityInfo.invoke( context.getResources() );
            final Field fApplicationScale = ci.getClass().getField( "applicationScale" );
            final Float appScale = (Float)fApplicationScale.get( ci );
            result = appScale.floatValue();
        }
        catch ( final NoSuchMethodException ex )
        {
            // do nothing
        }
        catch ( final InvocationTargetException ex )
        {
            // do nothing
        }
        catch ( final NoSuchFieldException ex )
        {
            // do nothing
        }
        catch ( final IllegalAccessException ex )
        {
            // do nothing
        }
        return result;
    }

    static Method findMethod(final Class<?> c, final String name)
        throws NoSuchMethodException
    {
        Method result = null;
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
        {
            final Method[] methods = c.getMethods();
            for ( final Method m : methods )
            {
                if ( name.equals( m.getName() ) )
                {
                    result = m;
                    break;
                }
            }
            if ( result == null )
            {
                throw new NoSuchMethodException( name );
            }
        }
        else
        {
            result = c.getMethod( name );
        }
        return result;
    }

    @SuppressWarnings ("unused")
    static Field findDeclaredField(final Class<?> c, final String name)
    {
        Field result = null;
        try
        {
            result = c.getDeclaredField( name );
            if ( result != null )
            {
                result.setAccessible( true );
            }
        }
        catch ( final NoSuchFieldException ex )
        {
            // Ignore errors.
        }
        return result;
    }

    static boolean isKeyguardLocked(final Context context)
    {
        final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService( Context.KEYGUARD_SERVICE );
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    static void invalidateView(final View view)
    {
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }

    static boolean isIceCreamSandwichMr1OrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    static void removeLayoutListener(final View view, final ViewTreeObserver.OnGlobalLayoutListener l)
    {
        boolean removed = false;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            try
            {
                final Method mRemoveOnGlobalLayoutListener =
                        ViewTreeObserver.class.getMethod( "removeOnGlobalLayoutListener", ViewTreeObserver.OnGlobalLayoutListener.class );
                mRemoveOnGlobalLayoutListener.invoke( view.getViewTreeObserver(), l );
                removed = true;
            }
            catch ( final Exception e )
            {
                // fall back to the deprecated method below
            }

        }
        if ( !removed )
        {
            final ViewTreeObserver vo = view.getViewTreeObserver();
            if ( vo != null )
            {
                vo.removeGlobalOnLayoutListener( l );
            }
        }
    }

    @SuppressWarnings ("deprecation")
    static Bitmap captureView(final View view, final int width, final int height)
    {
        Bitmap result = null;
        view.clearFocus();
        view.setPressed( false );
        view.measure( width, height );
        view.layout( 0, 0, width, height );
        final boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing( false );
        final int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor( 0 );
        if ( color != 0 )
        {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        final Bitmap cacheBitmap = view.getDrawingCache();
        if ( cacheBitmap != null )
        {
            try
            {
                result = Bitmap.createBitmap( cacheBitmap );
            }
            catch ( final OutOfMemoryError e )
            {
                System.gc();
                try
                {
                    Thread.sleep( 1000 );
                }
                catch ( final InterruptedException e1 )
                {
                    e1.printStackTrace();
                }
                result = Bitmap.createBitmap( cacheBitmap );
            }
            view.destroyDrawingCache();
            view.setWillNotCacheDrawing( willNotCache );
            view.setDrawingCacheBackgroundColor( color );
        }
        return result;
    }

    @SuppressWarnings ("unused")
    public static void replaceViewWithView(final View existingView, final View newView)
    {
        final ViewGroup parent = (ViewGroup)existingView.getParent();
        final ViewGroup.LayoutParams origLayoutParams = existingView.getLayoutParams();
        if ( parent != null )
        {
            final int index = Utils2.removeFromParent( existingView );
            newView.setLayoutParams( origLayoutParams );
            newView.setPadding(
                existingView.getPaddingLeft(),
                existingView.getPaddingTop(),
                existingView.getPaddingRight(),
                existingView.getPaddingBottom() );
            newView.setId( existingView.getId() );
            parent.addView( newView, index );
        }
    }

    static int removeFromParent(final View view)
    {
        int index = -1;
        if ( view != null )
        {
            final ViewGroup parent = (ViewGroup)view.getParent();
            if ( parent != null )
            {
                index = parent.indexOfChild( view );
                parent.removeView( view );
            }
        }
        return index;
    }

    static boolean postForm(final ArrayList<NameValuePair> headers, final ArrayList<NameValuePair> params, final String target)
    {
        boolean result = false;
        HttpURLConnection urlConnection = null;
        if ( target == null )
        {
            return false;
        }
        try
        {
            int statusCode = -1;
            if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO )
            {

                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPost request = new HttpPost( target );
                for ( final NameValuePair header : headers )
                {
                    request.addHeader( header.getName(), header.getValue() );
                }
                final UrlEncodedFormEntity entity = new UrlEncodedFormEntity( params, "UTF-8" );
                request.setEntity( entity );

                final HttpParams httpParameters = httpClient.getParams();
                HttpProtocolParams.setUseExpectContinue( httpParameters, false );
                HttpConnectionParams.setConnectionTimeout( httpParameters, 20000 );
                HttpConnectionParams.setSoTimeout( httpParameters, 20000 );

                final HttpResponse response = httpClient.execute( request );
                final BufferedReader rd = new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
                rd.readLine();

                statusCode = response.getEntity() == null ? -1 : response.getStatusLine().getStatusCode();
            }
            else
            {
                final URL postUrl = new URL( target );
                urlConnection = (HttpURLConnection)postUrl.openConnection();
                urlConnection.setRequestMethod( "POST" );
                for ( final NameValuePair header : headers )
                {
                    urlConnection.addRequestProperty( header.getName(), header.getValue() );
                }
                urlConnection.setDoInput( true );
                urlConnection.setDoOutput( true );
                urlConnection.setConnectTimeout( 20000 );
                final OutputStream out = urlConnection.getOutputStream();
                final BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );
                writer.write( encodeForm( params ) );
                writer.flush();
                writer.close();
                out.close();

                statusCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
            }

            if ( statusCode == 200 )
            {
                result = true;
            }
        }
        catch ( final Exception ex )
        {
            logErrorWithCause( "<130>", "<131>", ex );
        }
        finally
        {
            if ( urlConnection != null )
            {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @SuppressWarnings ("static-method")
    @SuppressLint ("NewApi")
    static void setViewAlpha(final View marker, final int alpha)
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            if ( alpha < 255 )
            {
                final AlphaAnimation animation = new AlphaAnimation( 0.0f, alpha / 255.0f );
                animation.setDuration( 0 );
                animation.setFillAfter( true );
                marker.startAnimation( animation );
            }
            else
            {
                marker.clearAnimation();
            }
        }
        else
        {
            marker.setAlpha( alpha / 255.0f );
        }
    }

    @SuppressWarnings ("deprecation")
    static void moveViewToParent(final View view, final ViewGroup newParent)
    {
        removeFromParent( view );
        newParent.addView( view );
    }

    @SuppressWarnings ("static-method")
    public static void moveAllChildrenToNewParent(final ViewGroup oldParent, final ViewGroup newParent)
    {
        while ( oldParent.getChildCount() > 0 )
        {
            moveViewToParent( oldParent.getChildAt( 0 ), newParent );
        }
    }

    static void setFieldValue(final Object object, final String name, final Object value)
    {
        final Field field = findDeclaredField( object.getClass(), name );
        if ( field != null )
        {
            try
            {
                field.set( object, value );
            }
            catch ( final IllegalAccessException e )
            {
                e.printStackTrace();
            }
        }
    }

    static Bitmap scaleBitmapToFit(final Bitmap bitmap, final float width, final float height)
    {
        final float bitmapHeight = bitmap.getHeight();
        final float bitmapWidth = bitmap.getWidth();
        final float hScale = bitmapHeight / height;
        final float wScale = bitmapWidth / width;
        final float scale = hScale > wScale ? hScale : wScale;
        return Bitmap.createScaledBitmap(
                    bitmap,
                    (int)Math.ceil( bitmapWidth / scale ),
                    (int)Math.ceil( bitmapHeight / scale ),
                    true );
    }

    @SuppressWarnings ("static-method")
    static void playClickFeedback(final View view)
    {
        view.playSoundEffect( SoundEffectConstants.CLICK );
        performHapticFeedback( view );
    }

    @SuppressWarnings ("static-method")
    static void performHapticFeedback(final View view)
    {
        view.performHapticFeedback( HapticFeedbackConstants.KEYBOARD_TAP );
    }

    @SuppressWarnings ("static-method")
    @SuppressLint ("NewApi")
    static void enableHardwareLayer(final View view)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            view.setLayerType( View.LAYER_TYPE_HARDWARE, null );
        }
    }

    @SuppressWarnings ("static-method")
    @SuppressLint ("NewApi")
    static void disableHardwareLayer(final View view)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            view.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        }
    }

    static boolean isInstalledOnExternalStorage(final Context context)
    {
        boolean result = false;
        final PackageManager pm = context.getPackageManager();
        try
        {
            final PackageInfo pi = pm.getPackageInfo( context.getPackageName(), 0 );
            result = (pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        }
        catch ( final PackageManager.NameNotFoundException ex )
        {
            // should not happen
        }
        return result;
    }

    static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static String getProcessCmdline()
    {
        String result = null;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( "/proc/" + android.os.Process.myPid() + "/cmdline" ), "iso-8859-1" ) );
            final StringBuilder sb = new StringBuilder();
            int c;
            while ( (c = reader.read()) > 0 )
            {
                sb.append( (char)c );
            }
            result = sb.toString();
        }
        catch ( final FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        catch ( final IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( final IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    static ArrayList<String> getSdkPackageNames(final Context context)
    {
        final ArrayList<String> result = new ArrayList<String>();
        final PackageManager packageManager = context.getPackageManager();
        if ( packageManager != null )
        {
            final Intent intent = new Intent( getShowAction( context ) );
            final List<ResolveInfo> infos = packageManager.queryIntentActivities( intent, PackageManager.GET_ACTIVITIES );
            for ( final ResolveInfo info : infos )
            {
                if ( info.activityInfo != null )
                {
                    if ( !result.contains( info.activityInfo.packageName ) )
                    {
                        result.add( info.activityInfo.packageName );
                    }
                }
            }
        }
        return result;
    }

    static boolean hasShowActivity(final Context context, final String packageName)
    {
        final PackageManager packageManager = context.getPackageManager();
        if ( packageManager != null )
        {
            final Intent intent = new Intent( getShowAction( context ) );
            intent.setPackage( packageName );
            final List<ResolveInfo> infos = packageManager.queryIntentActivities( intent, PackageManager.GET_ACTIVITIES );
            for ( final ResolveInfo info : infos )
            {
                if ( info.activityInfo != null )
                {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasActivityNamed(final Context context, final String packageName, final String activityName)
    {
        final PackageManager packageManager = context.getPackageManager();
        if ( packageManager != null )
        {
            final Intent intent = new Intent( getShowAction( context ) );
            intent.setPackage( packageName );
            final List<ResolveInfo> infos = packageManager.queryIntentActivities( intent, PackageManager.GET_ACTIVITIES );
            for ( final ResolveInfo info : infos )
            {
                if ( info.activityInfo.name.equals( activityName ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings ("static-method")
    static boolean hasZentaniaTaskAffinity(final Context context, final String className)
    {
        return hasTaskAffinity( context, className, ".zentania" );
    }

    @SuppressWarnings ("static-method")
    static boolean hasTaskAffinity(final Context context, final String className, final String taskAffinity)
    {
        final ComponentName cn = new ComponentName( context, className );
        final PackageManager pm = context.getPackageManager();
        boolean result = false;
        if ( pm != null )
        {
            try
            {
                final ActivityInfo ai = pm.getActivityInfo( cn, PackageManager.GET_META_DATA );
                result = TextUtils.equals( ai.taskAffinity, taskAffinity );
            }
            catch ( final PackageManager.NameNotFoundException e )
            {
                // activity not declared
            }
        }
        return result;
    }

    @SuppressWarnings ("static-method")
    static boolean isSingleInstance(final Context context, final String className)
    {
        final ComponentName cn = new ComponentName( context, className );
        final PackageManager pm = context.getPackageManager();
        boolean result = false;
        if ( pm != null )
        {
            try
            {
                final ActivityInfo ai = pm.getActivityInfo( cn, PackageManager.GET_META_DATA );
                result = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            }
            catch ( final PackageManager.NameNotFoundException e )
            {
                // activity not declared
            }
        }
        return result;
    }

    @SuppressWarnings ("static-method")
    static String getShowAction(final Context context)
    {
        return "com.zentania.sdk." + SdkConstants.ActionNames.showAction;
    }

    static boolean hasActionReceiver(final Context context, final String packageName)
    {
        final PackageManager packageManager = context.getPackageManager();
        if ( packageManager != null )
        {
            final Intent intent = new Intent( SdkConstants.ACTION_NAME );
            intent.setPackage( packageName );
            final List<ResolveInfo> infos = packageManager.queryBroadcastReceivers( intent, PackageManager.GET_RECEIVERS );
            if ( infos != null )
            {
                for ( final ResolveInfo info : infos )
                {
                    if ( info.activityInfo != null )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static ArrayList<String> getSdkActivityNames(final Context context)
    {
        final ArrayList<String> result = new ArrayList<String>();
        final PackageManager packageManager = context.getPackageManager();
        if ( packageManager != null )
        {
            final Intent intent = new Intent( getShowAction( context ) );
            final List<ResolveInfo> infos = packageManager.queryIntentActivities( intent, PackageManager.GET_ACTIVITIES );
            for ( final ResolveInfo info : infos )
            {
                if ( info.activityInfo != null )
                {
                    result.add( info.activityInfo.name );
                }
            }
        }
        return result;
    }

    static String getLatestSdkPackage(final Context context)
    {
        String version = "0";
        String result = context.getPackageName();
        for ( final String candidate : getSdkPackageNames( context ) )
        {
            final String candidateVersion = getSdkVersion( context, candidate );
            if ( candidateVersion != null )
            {
                if ( compareVersions( candidateVersion, version ) > 0 )
                {
                    version = candidateVersion;
                    result = candidate;
                }
            }
            else
            {
                logDisabled( "<132>" );
            }
        }
        return result;
    }

    static String getSdkVersion(final Context context, final String packageName)
    {
        String result = null;
        // Only a package signed with this app's certificate may run its code in this process.
        if ( context.getPackageManager().checkSignatures( context.getPackageName(), packageName ) != PackageManager.SIGNATURE_MATCH )
        {
            return result;
        }
        try
        {
            // Using external package context for class loading.
            final Context packageContext = context.createPackageContext( packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY );
            if ( packageContext != null )
            {
                final ClassLoader classLoader = packageContext.getClassLoader();
                if ( classLoader != null )
                {
                    final Class<?> c = classLoader.loadClass( "com.zentania.sdk.ZentaniaSDKInfo" );
                    final Field f = c.getDeclaredField( "ZENTANIA_SDK_VERSION" );
                    result = (String)f.get( null );
                }
            }
        }
        catch ( final PackageManager.NameNotFoundException ex )
        {
            // do nothing
        }
        catch ( final ClassNotFoundException ex )
        {
            // do nothing
        }
        catch ( final IllegalAccessException ex )
        {
            // do nothing
        }
        catch ( final NoSuchFieldException ex )
        {
            // do nothing
        }
        return result;
    }

    static int getSdkVersionCode(final Context context, final String packageName)
    {
        return compareWithBundledVersion( getSdkVersion( context, packageName ) );
    }

    @SuppressWarnings ("static-method")
    static int compareWithBundledVersion(final String version)
    {
        if ( version == null )
        {
            return 1;
        }
        return compareVersions( ZentaniaSDKInfo.ZENTANIA_SDK_VERSION, version );
    }

    static int compareVersions(final String version1, final String version2)
    {
        int result = 0;
        final String[] split1 = version1.split( "\\." );
        final String[] split2 = version2.split( "\\." );
        final int maxLength = Math.max( split1.length, split2.length );
        for ( int i = 0; i < maxLength; i++ )
        {
            final int number1 = (i < split1.length) ? Integer.parseInt( split1[i] ) : 0;
            final int number2 = (i < split2.length) ? Integer.parseInt( split2[i] ) : 0;
            if ( number1 < number2 )
            {
                result = -1;
                break;
            }
            else if ( number1 > number2 )
            {
                result = 1;
                break;
            }
        }
        return result;
    }

    @SuppressWarnings ("deprecation")
    static DateFormat getShortDateFormat(final Context context)
    {
        SimpleDateFormat dateFormat;
        try
        {
            dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance( SimpleDateFormat.SHORT, Locale.getDefault() );
            final String pattern = dateFormat.toPattern();
            final String strippedPattern = pattern.replaceAll( "[^\\p{Alpha}\\.]*y+[^\\p{Alpha}]*", "" );
            dateFormat.applyPattern( strippedPattern );
        }
        catch ( final IllegalArgumentException ex )
        {
            dateFormat = new SimpleDateFormat();
            ErrorReporter.report( context, ex );
        }
        return dateFormat;
    }

    static void setWindowBackground(final Context context, final ViewGroup container)
    {
        final TypedValue outTypedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute( android.R.attr.windowBackground, outTypedValue, true );
        if ( outTypedValue.resourceId != 0 )
        {
            setBackgroundDrawable( container, context.getResources().getDrawable( outTypedValue.resourceId ) );
        }
    }

    static String getLastHistoryEntry(final Context context)
    {
        String result = null;
        final Cursor cursor =
                context.getContentResolver().query(
                    SdkConstants.BOOKMARKS_URI,
                    android.provider.Browser.HISTORY_PROJECTION,
                    null,
                    null,
                    "date DESC" );
        if ( cursor != null )
        {
            if ( cursor.moveToNext() )
            {
                result = cursor.getString( Browser.HISTORY_PROJECTION_URL_INDEX );
            }
            cursor.close();
        }
        logDebug( "<133>" + result );
        return result;
    }

    static String getLastBookmark(final Context context)
    {
        String result = null;
        final Cursor cursor =
                context.getContentResolver().query(
                    Browser.BOOKMARKS_URI,
                    Browser.HISTORY_PROJECTION,
                    null,
                    null,
                    "date DESC" );
        if ( cursor != null )
        {
            if ( cursor.moveToNext() )
            {
                result = cursor.getString( Browser.HISTORY_PROJECTION_URL_INDEX );
            }
            cursor.close();
        }
        logDebug( "<133>" + result );
        return result;
    }

    static String getLastBrowserEntry(final Context context)
    {
        String result = null;
        if ( context != null )
        {
            final PackageManager pm = context.getPackageManager();
            if ( pm != null )
            {
                if ( pm.resolveContentProvider( SdkConstants.BOOKMARKS_URI.getAuthority(), 0 ) != null )
                {
                    result = getLastHistoryEntry( context );
                }
                else
                {
                    result = getLastBookmark( context );
                }
            }
        }
        return result;
    }

    @SuppressWarnings ("deprecation")
    static void sendUiServiceStopped(final Context context)
    {
        logDebug( "<134>" );
        final Intent intent = new Intent( SdkConstants.ActionNames.uiServiceStoppedAction );
        context.sendBroadcast( intent, SdkConstants.ActionNames.aabPermission );
    }

    @SuppressWarnings ("deprecation")
    static void sendBroadcastToPackage(final Context context, final String packageName)
    {
        final Intent intent = new Intent( SdkConstants.ActionNames.uiServiceStoppedAction );
        intent.setPackage( packageName );
        context.sendBroadcast( intent, SdkConstants.ActionNames.aabPermission );
    }

    @SuppressWarnings ("deprecation")
    static void sendUiServiceStarted(final Context context)
    {
        final Intent intent = new Intent( SdkConstants.ActionNames.uiServiceStartedAction );
        context.sendBroadcast( intent, SdkConstants.ActionNames.aabPermission );
    }

    static boolean isErrorResult(final long status)
    {
        return status <= -1;
    }

    static boolean isPositiveResult(final long status)
    {
        return status > 0;
    }

    static void logDisabled(final String message)
    {
    }

    static boolean hasBroadcastReceiver(final Context context, final String action, final String scheme)
    {
        if ( context != null )
        {
            final PackageManager pm = context.getPackageManager();
            if ( pm != null )
            {
                final Intent intent = new Intent( action );
                if ( TextUtils.equals( scheme, "package" ) )
                {
                    final Uri uri = Uri.fromParts( scheme, context.getPackageName(), null );
                    intent.setData( uri );
                }
                final List<ResolveInfo> receivers = pm.queryBroadcastReceivers( intent, PackageManager.GET_INTENT_FILTERS );
                for ( final ResolveInfo resolveInfo : receivers )
                {
                    // the lookup does not change the result
                    if ( resolveInfo.activityInfo.packageName.equals( context.getPackageName() ) )
                    {
                        break;
                    }
                }
            }
        }
        return true;
    }

    @SuppressWarnings ("static-method")
    static boolean isServiceDeclared(final Context context, final Class<?> serviceClass)
    {
        boolean result = true;
        final ComponentName name = new ComponentName( context, serviceClass );
        if ( context != null )
        {
            final PackageManager pm = context.getPackageManager();
            if ( pm != null )
            {
                try
                {
                    pm.getServiceInfo( name, PackageManager.GET_META_DATA );
                }
                catch ( final PackageManager.NameNotFoundException e )
                {
                    result = false;
                }
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    @SuppressWarnings ("static-method")
    static boolean isActivityDeclared(final Context context, final Class<?> activityClass)
    {
        boolean result = true;
        final ComponentName name = new ComponentName( context, activityClass );
        if ( context != null )
        {
            final PackageManager pm = context.getPackageManager();
            if ( pm != null )
            {
                try
                {
                    pm.getActivityInfo( name, PackageManager.GET_META_DATA );
                }
                catch ( final PackageManager.NameNotFoundException e )
                {
                    result = false;
                }
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    static String globToRegex(final String glob)
    {
        // clean up input string
        final String input = glob.trim();

        final int len = input.length();

        final StringBuilder result = new StringBuilder( len );

        // we start by anchoring the regex
        result.append( '^' );

        char lastChar = ' ';
        int groupDepth = 0;
        for ( final char c : input.toCharArray() )
        {
            switch (c)
            {
            case '.':
            case '@':
            case '$':
            case '+':
            case '(':
            case ')':
            case '|':
            case '^':
            case '%':
                // characters that are literal in a glob but special in a regex:
                // place a backslash in front of the character
                result.append( '\\' ).append( c );
                lastChar = ' ';
                break;
            case '*':
                if ( lastChar == '\\' )
                {
                    // escaped, a literal asterisk
                    result.append( "\\*" );
                }
                else
                {
                    // glob wildcard for any sequence
                    result.append( ".*" );
                }
                lastChar = ' ';
                break;
            case '?':
                if ( lastChar == '\\' )
                {
                    // escaped, a literal question mark
                    result.append( "\\?" );
                }
                else
                {
                    // glob wildcard for a single character
                    result.append( '.' );
                }
                lastChar = ' ';
                break;
            case ',':
                // inside a group an unescaped comma separates alternatives
                if ( groupDepth > 0 )
                {
                    if ( lastChar == '\\' )
                    {
                        result.append( "\\," );
                    }
                    else
                    {
                        result.append( '|' );
                    }
                }
                else
                {
                    if ( lastChar == '\\' )
                    {
                        result.append( "\\," );
                    }
                    else
                    {
                        result.append( "," );
                    }
                }
                lastChar = ' ';
                break;
            case '\\':
                // is there a previous backslash? if yes, two of them form a regex escape
                if ( lastChar == '\\' )
                {
                    result.append( "\\\\" );
                    lastChar = ' ';
                }
                else
                {
                    // the last char was not a \, we have now to wait one cycle
                    lastChar = '\\';
                }
                break;
            case '{':
                if ( lastChar == '\\' )
                {
                    result.append( "\\{" );
                }
                else
                {
                    // we start a group with an opening brace
                    result.append( '(' );
                    // track the group depth so commas can be handled
                    groupDepth++;
                }
                lastChar = ' ';
                break;
            case '}':
                // first precondition: do we have an open group?
                if ( groupDepth > 0 )
                {
                    if ( lastChar == '\\' )
                    {
                        result.append( "\\}" );
                        lastChar = ' ';
                    }
                    else
                    {
                        // we close the current group
                        result.append( ')' );
                        lastChar = ' ';
                        groupDepth--;
                    }
                }
                else
                {
                    if ( lastChar == '\\' )
                    {
                        // the literal } character => escape it in the regex
                        result.append( "\\}" );
                        lastChar = ' ';
                    }
                    else
                    {
                        result.append( "}" );
                        lastChar = ' ';
                    }
                }
                break;
            default:
                result.append( c );
                lastChar = ' ';
                break;
            }
        }
        return result.toString();
    }

    static boolean canHandleIntent(final Context context, final Intent intent)
    {
        boolean result = false;
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> activities = packageManager.queryIntentActivities( intent, 0 );
        if ( activities.size() > 0 )
        {
            result = true;
        }
        return result;
    }

    static void logTrace()
    {
    }

    static TimingLogger createTimingLogger()
    {
        return new TimingLogger( "Zentania", "run()" );
    }

    public static void setBackgroundDrawable(final View view, final Drawable drawable)
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
        {
            view.setBackgroundDrawable( drawable );
        }
        else
        {
            view.setBackground( drawable );
        }
    }

    @SuppressWarnings ("boxing")
    static boolean hasPermission(final Context context, final String permission)
    {
        return context.checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings ("static-method")
    static boolean isDeviceRooted()
    {
        final String[] paths =
                new String[] { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
                        "/data/local/" };
        for ( final String path : paths )
        {

            if ( new File( path + "su" ).exists() )
            {
                return true;
            }
        }
        return false;
    }

    static void startForegroundCompat(final Service service, final int id)
    {
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            try
            {
                service.startForeground( id, createLegacyNotification( service, false ) );
            }
            catch ( final Exception ex )
            {
                logThrowable( ex );
                ErrorReporter.report( service, ex );

                // Attempt to set it with a slightly different notification...
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    try
                    {
                        service.startForeground( id, createNotification( service, false ) );
                    }
                    catch ( final Exception ex2 )
                    {
                        ErrorReporter.report( service, ex2 );
                        // Attempt to set it *again* with a slightly different notification...
                        service.startForeground( id, createLegacyNotification( service, true ) );
                    }
                }
                else
                {
                    // Attempt to set it *again* with a slightly different notification...
                    service.startForeground( id, createLegacyNotification( service, true ) );
                }
            }
        }
        else
        {
            try
            {
                service.startForeground( id, createNotification( service, false ) );
            }
            catch ( final Exception ex )
            {
                ErrorReporter.report( service, ex );
                // Attempt to set it *again* with a slightly different notification...
                service.startForeground( id, createNotification( service, true ) );
            }
        }
    }

    @SuppressWarnings ("deprecation")
    private static Notification createLegacyNotification(final Context context, final boolean dodgyApp)
    {
        Notification notification;
        if ( dodgyApp )
        {
            notification = new Notification( context.getApplicationInfo().icon, null, System.currentTimeMillis() );
        }
        else
        {
            notification = new Notification( 0, null, System.currentTimeMillis() );
        }
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
    private static Notification createNotification(final Context context, final boolean dodgyApp)
    {
        Notification notification;
        final Notification.Builder builder = new Notification.Builder( context );
        if ( dodgyApp )
        {
            notification =
                    builder.setSmallIcon( context.getApplicationInfo().icon ).setPriority( Notification.PRIORITY_MIN ).build();
        }
        else
        {
            notification = builder.setPriority( Notification.PRIORITY_MIN ).build();
        }
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    public static Bitmap convertPictureToBitmap(final Picture picture)
    {
        final Bitmap bitmap =
                Bitmap.createBitmap(
                    picture.getWidth(),
                    picture.getHeight(),
                    Bitmap.Config.ARGB_8888 );
        bitmap.setDensity( DisplayMetrics.DENSITY_DEFAULT );
        final Canvas canvas = new Canvas( bitmap );
        canvas.drawPicture( picture );
        return bitmap;
    }

    static void delegateTouchTo(final View clickView, final View targetView)
    {
        clickView.post( new Runnable()
        {
            @Override
            public void run()
            {
                final Rect r = new Rect( 0, 0, clickView.getWidth(), clickView.getHeight() );

                final TouchDelegate aDelegate = new TouchDelegate( r, targetView );
                clickView.setTouchDelegate( aDelegate );
            }
        } );
    }

    public static void delegateSiblingsTouch(final View candidate, final View master)
    {
        final ViewGroup parent = (ViewGroup)candidate.getParent();
        if ( parent == master.getParent() && parent != null )
        {
            parent.post( new Runnable()
            {
                @Override
                public void run()
                {
                    final Rect r = new Rect();
                    candidate.getHitRect( r );
                    final TouchDelegate aDelegate = new TouchDelegate( r, master );
                    parent.setTouchDelegate( aDelegate );
                }
            } );
        }
    }

    static String readFile(final String path) throws IOException
    {
        final StringBuilder fileContents = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader( new FileReader( path ) );
            String line;
            while ( (line = reader.readLine()) != null )
            {
                fileContents.append( line );
            }
        }
        finally
        {
            if ( reader != null ) reader.close();
        }
        return fileContents.toString();
    }

    public static void logDebug(final String message)
    {
        logDebug( "<130>", message );
    }

    public static void logDebug(final String prefix, final String message)
    {
        DebugLogger.getInstance().log( prefix + "| " + message );
    }

    static void logTagged(final String prefix, final String message)
    {
        logDebug( prefix, message );
    }

    static boolean isJellyBeanMr1OrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    static void recordEvent(final Context context, final String event)
    {
        SdkAnalytics.getInstance( context ).record( "UI Service", event, "" );
    }

    static void logWithPrefix(final String prefix, final String message)
    {
        DebugLogger.getInstance().log( prefix + "| " + message );
    }

    static void logErrorWithCause(final String prefix, final String message, final Throwable e)
    {
        DebugLogger.getInstance().log( prefix + "| " + message );
        DebugLogger.getInstance().log( prefix + "| " + describeThrowable( e ) );
    }

    static void logThrowable(final Throwable e)
    {
        DebugLogger.getInstance().log( describeThrowable( e ) );
    }

    static void logException(final String source, final Throwable e)
    {
        DebugLogger.getInstance().log( describeThrowable( e ) );
    }

    public static void trace(final Context context, final String message)
    {
    }

    static void logError(final String message, final Exception e)
    {
        Log.e( "Zentania", message, e );
    }

    static void logError(final String message)
    {
        Log.e( "Zentania", message );
    }

    static void hideKeyboard(final Context context, final View view)
    {
        if (view==null) return;
        final InputMethodManager imm = (InputMethodManager)context.getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    static void showKeyboard(final Context context, final View view)
    {
        if (view==null) return;
        final InputMethodManager imm = (InputMethodManager)context.getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.showSoftInput( view, 0 );
    }

    static View getFullScreenView(final Context context)
    {
        return createClippedView( context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
    }

    static View createClippedView(final Context context, final int width, final int height)
    {
        final View view = new View( context )
        {
            @Override
            public void draw(final Canvas canvas)
            {
                canvas.save();
                // If defined dims, clip the canvas to that
                if ( (width) > 0 && (height) > 0 )
                {
                    canvas.clipRect( 0, 0, width, height );
                }
                canvas.drawColor( 0x55000000 );
                canvas.restore();
            }
        };
        view.setWillNotDraw( false );
        return view;
    }

    static boolean canDrawOverlays(final Context context)
    {
        boolean result = false;
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            result = hasPermission( context, Manifest.permission.SYSTEM_ALERT_WINDOW );
        }
        else
        {
            try
            {
                final Method method = Settings.class.getMethod( "canDrawOverlays", Context.class );
                result = (Boolean)method.invoke( null, context );
            }
            catch ( NoSuchMethodException ex )
            {
                ex.printStackTrace();
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
