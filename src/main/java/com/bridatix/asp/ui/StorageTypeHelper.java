/*
 * Helpers for cloud-storage providers: checks of sign-in country and linked devices against the
 * data model, a simple notification dialog, and loading of provider images. An image is looked up
 * first in an optional in-memory map, then in a file in the application cache directory. Only then
 * is it downloaded from the URL that the provider's SignInInfo gives for the requested ImgType,
 * and a downloaded image is written back as a file. loadStorageImage runs this lookup on a
 * background thread and posts the bitmap to an ImageView, using the view's tag to avoid a second
 * concurrent load for the same view.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StorageTypeHelper
{

    private static final String TAG = "mfl_" + StorageTypeHelper.class.getSimpleName();

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * True only when the sign-in info for the device's storage type reports country "JP"; a null
     * country gives false.
     */
    protected static boolean isJapanDevice(IDevice device) {
    	final CloudServiceManager cloudServiceManager = ServiceLocator.get(CloudServiceManager.class);
        final String serviceID = device.getWebStorageType();
        SignInInfo signInInfo = cloudServiceManager.getSignInInfo(serviceID);
        String country = signInInfo.getCountry();
        return (country != null && country.equals("JP"));
    }
    
    /**
     * Does nothing when context is null; otherwise shows a titled notification dialog whose single
     * confirm button only dismisses it.
     */
    protected final void showMessageDialog(Context context  , String message){
        if (context != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(context.getString(R.string.common_popup_confirm),new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });
            builder.setTitle(context.getResources().getString(R.string.common_popup_notification));
            builder.setMessage(message);
            builder.create().show();
        }
    }
    
    /**
     * @return true if any provider with a linked account has no matching web storage device.
     */
    protected static boolean hasUnlinkedProvider()
    {
        final CloudServiceManager cloudServiceManager = ServiceLocator.get(CloudServiceManager.class);
        // Only providers with a non-empty account id are checked; the others are skipped.
        List<SignInInfo> mActiveProviders = cloudServiceManager.getActiveProviders();
        if (mActiveProviders!=null && mActiveProviders.size()>0)
        {
            for (Iterator iterator = mActiveProviders.iterator(); iterator.hasNext(); )
            {
                SignInInfo signInInfo = (SignInInfo)iterator.next();
                if (!StringUtils.isEmpty(signInInfo.getAccountId()))
                {
                    String serviceID = signInInfo.getStorageType();
                    // The device list is re-read for each linked provider. For example, with
                    // active providers A (account set) and B (no account) and one web storage
                    // device of type A, the result is false. If no device of type A existed, the
                    // method would return true at once.
                    List<IDevice> devices = DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);
                    List<IDevice> webDevices = new ArrayList<IDevice>();
                    webDevices.clear();
                    for(IDevice device : devices){
                        if(device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE){
                            webDevices.add(device);
                        }
                    }

                    IDevice linkedDevice = null;
                    for (IDevice device : webDevices) {
                        // The first web storage device whose storage type equals the provider's
                        // storage type counts as that provider's link.
                        if (device.getWebStorageType().equals(serviceID)){
                            linkedDevice = device;
                            break;
                        }
                    }

                    if(linkedDevice==null)
                    {
                        return true;
                    }
                }
            }
        }
        // Also reached when the provider list is null or empty.
        return false;
    }
    
    
    /**
     * True as soon as any device in the data model uses web storage transport.
     */
    protected static boolean hasWebStorageDevice()
    {
        for(IDevice device : DataModel.getInstance().getDevices()){
        	if(device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads only the cache file, with no network access. A missing file or running out of memory
     * gives null, and BitmapFactory itself returns null for content it cannot decode.
     */
    public static           Bitmap getCachedIcon(ImgType imageType, final String storageType) {
        Bitmap result = null;
        final File cacheDir = ServiceLocator.get(ASPApplication.class).getCacheDir();
        final File iconFile = getIconCacheFile(cacheDir, imageType, storageType);

        FileInputStream imageStream = null;
        try {
            imageStream = new FileInputStream(iconFile);
            result = BitmapFactory.decodeStream(imageStream);
            return result;
        }
        catch (final FileNotFoundException e) {
        }
        catch (final OutOfMemoryError e) {
            // Not enough memory to decode the cached icon; no image is returned.
        }
        finally {
            if (imageStream != null) {
                try {
                    imageStream.close();    //  Be sure to close the stream to avoid any resource leaks.
                } catch (final Exception e)   {}    // Can't do much to correct a failure to close.
            }
        }
        return result;
    }
    
    /**
     * Each value selects one URL getter in fetchWebStorageIcon and is also part of the cache file
     * name.
     */
    public enum ImgType {
        ICON_SMALL, ICON_MED, ICON_LARGE, LOGO,
        ICON_SMALL_WHITE_THEME, ICON_SMALL_BLACK_THEME
    }
    
    /**
     * Same as the four-argument form without an in-memory map.
     */
    public final        void loadStorageImage(ImgType imageType, final String webStorageType, final ImageView imageView) {
    	loadStorageImage(imageType, webStorageType, imageView, null);
    }
    
    public final        void loadStorageImage(ImgType imageType, final String webStorageType, final ImageView imageView, Map<String, Bitmap> iconCache) {
        if (imageView != null) {
        	if (iconCache != null) {
	            // The map is keyed by storage type alone, not by image type. A hit is shown at
	            // once without starting a background task.
	            Bitmap bmp = iconCache.get(webStorageType);
	            if (bmp != null) {
	                imageView.setImageBitmap(bmp);
	                return;
	            }
        	}
            
            // A non-null tag marks a load in progress for this view, so a second request returns
            // here. The tag is cleared only after a load that produced a bitmap.
            if (imageView.getTag() != null) {
                return;
            }
            imageView.setTag(new Object());
        }


        // The cache directory is resolved on the calling thread before the task starts.
        final File cacheDir = ServiceLocator.get(ASPApplication.class).getCacheDir();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final Void ... params) {
                // ignoreCache is false here, so a cached file is used before any download.
                return StorageTypeHelper.fetchWebStorageIcon(cacheDir, imageType, webStorageType, false);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result leaves the view and its tag unchanged.
                if ((imageView != null) && (result != null)) {
                    imageView.setImageBitmap(result);
                    imageView.setTag(null);
                    if (iconCache != null) {
                    	iconCache.put(webStorageType, result);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Returns the cached icon, or fetches it from the web when it is not cached or the cache is ignored.
     * A fetched icon is also saved to a local cache file.
     */
    public static synchronized Bitmap fetchWebStorageIcon(final File cacheDir, final ImgType imageType, final String storageType, final boolean ignoreCache) {
        // The method is static synchronized, so only one fetch runs at a time across all threads,
        // and two loads cannot write the same cache file together. The cache file is read first
        // even when ignoreCache is true.
        Bitmap result = getCachedIcon(imageType, storageType);
        if (ignoreCache || (result == null)) {
            SignInInfo info = ServiceLocator.get(CloudServiceManager.class).getSignInInfo(storageType);
            // Without sign-in info for the storage type, any cached bitmap is dropped and null is
            // returned.
            if (info == null) {
                result = null;
            } else {
                String iconURL = null;
                if (imageType == ImgType.ICON_SMALL) {
                    iconURL = info.getIconSmallUrl();
                } else if (imageType == ImgType.ICON_SMALL_WHITE_THEME) {
                    iconURL = info.getIconSmallWhiteThemeUrl();
                } else if (imageType == ImgType.ICON_SMALL_BLACK_THEME) {
                    iconURL = info.getIconSmallBlackThemeUrl();
                } else if (imageType == ImgType.ICON_MED) {
                    iconURL = info.getIconMediumUrl();
                } else if (imageType == ImgType.ICON_LARGE) {
                    iconURL = info.getIconLargeUrl();
                } else if (imageType == ImgType.LOGO) {
                    iconURL = info.getLogoUrl();
                } else {
                    // Any ImgType value without a branch above fails here.
                    throw new IllegalArgumentException("Unknown icon type: "+imageType);
                }

                if (iconURL != null) {
                    result = downloadIcon(iconURL);
                }
                // When the URL is null, the bitmap read from the cache, if any, is kept and
                // written back to the file.
                if (result != null) {
                    final File dstFile = getIconCacheFile(cacheDir, imageType, storageType);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(dstFile);
                        // PNG is lossless, so the quality value has no effect; BitmapFactory
                        // detects the format from the content, so getCachedIcon can decode it
                        // later.
                        result.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                    catch (final FileNotFoundException e) {
                    }
                    catch (final IOException e) {
                    }
                    finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (final IOException e) {}
                        }
                    }
                }
            }
        }
        return result;
    }
    
    private static File getIconCacheFile(final File cacheDir, final ImgType imageType, final String storageType) {
        // For example, ICON_SMALL with storage type "abc" gives storage_ICON_SMALL_abc.bmp in the
        // cache directory.
        return new File(cacheDir, "storage_"+imageType+"_"+storageType+".bmp");
    }

    /**
     * Returns null for a malformed URL, for any I/O failure, or for content BitmapFactory cannot
     * decode; once a connection was opened, it is disconnected in every case.
     */
    private static Bitmap downloadIcon(String url) {
        Bitmap result = null;
        URL u = null;
        try {
            u = new URL(url);
        }
        catch (final MalformedURLException e) {
            return null;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)u.openConnection();
            con.setDoInput(true);
            con.connect();
            final InputStream in = con.getInputStream();
            try {
                result  = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }
        catch (final IOException e) {
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }
    
    public static boolean isProviderListInitialized() {
        // Reads a string flag from the manager's data cache, defaulting to "false", so an absent
        // entry means not initialized. parseBoolean accepts "true" in any letter case and treats
        // anything else as false.
        return Boolean.parseBoolean(ServiceLocator.get(CloudServiceManager.class).getDataCacheValue("ProviderListInitialized", Boolean.FALSE.toString()));
    }
    
    
}
