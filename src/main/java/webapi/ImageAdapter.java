/*
 * Backs a list of web shortcuts, each row showing an icon and a title, with icons fetched off the
 * UI thread. loadShortcuts reloads the shortcuts from WebApiSettings, stores each one's favicon
 * URL as its caption and gives it a cached or default icon. refresh then runs RefreshTask, which
 * fetches every favicon, follows at most one redirect, scales it to 48x48 and caches it. The task
 * sets each icon on its shortcut, then notifies the list. The lock guards the shortcuts list
 * shared by both threads, and the task works on a snapshot, so captions hold URLs only if
 * loadShortcuts ran first.
 */
package webapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.cisco.webapi.R;
import com.welviro.preferenceui.views.SlnkImageView;
import com.welviro.preferenceui.views.SlnkTextView;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import app.push.TitledImage;
import app.telephony.LogUtil;
import net.BitmapCache;
import net.RedirectException;
import net.WebConnector;

import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final List<TitledImage> shortcuts;
    private final LayoutInflater inflater;
    private final Drawable defaultIcon;
    /**
     * Guards every change to and copy of shortcuts, which the UI thread and RefreshTask both
     * touch.
     */
    private final Object lock = new Object();
    /**
     * Replaced rather than rerun, since an AsyncTask instance can execute only once.
     */
    private RefreshTask refreshTask;
    /**
     * When false, no network fetch happens and every refreshed icon is the default.
     */
    private boolean fetchIcons = true;

    public ImageAdapter(Context context) {
        LogUtil.logDebug("WebAPI", tag, "ImageAdapter", "");
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shortcuts = new ArrayList<>();
        refreshTask = new RefreshTask();
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.ic_appurl);
        // These bounds match the 48x48 bitmaps made in createDefaultIcon, so the drawable fills
        // each one.
        defaultIcon.setBounds(0, 0, 48, 48);
    }

    /**
     * Draws a new bitmap on each call, so every shortcut gets its own bitmap rather than a shared
     * instance.
     */
    private Bitmap createDefaultIcon() {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        defaultIcon.draw(canvas);
        return bitmap;
    }

    /**
     * Fetches the icon image for the given URL, falling back to the default icon when it cannot be fetched.
     *
     * @param urlString - URL of the icon.
     * @return Bitmap object of the icon.
     */
    private Bitmap fetchShortcutIcon(String urlString) {
        LogUtil.logDebug("WebAPI", tag, "fetchWebAppShortcutIcon", "URI - " + urlString);
        Bitmap bitmap = null;
        // An invalid URL, disabled fetching or a failed fetch all fall through to the default icon
        // below.
        if (!WebAPIUtils.isInvalidUrl(urlString) && fetchIcons) {
            bitmap = getBitmap(urlString, 0);
        }
        if (bitmap == null) {
            LogUtil.logDebug("WebAPI", tag, "fetchWebAppShortcutIcon", "Unable to fetch the image, setting default");
            bitmap = createDefaultIcon();
        }
        return bitmap;
    }

    /**
     * Keeps scheme, host and port and swaps the path and query for /favicon.ico; a port of -1
     * (none in the input) is left out. On a malformed URL the input string is returned unchanged.
     */
    private String generateFavIconUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            urlString = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/favicon.ico").toString();
        } catch (MalformedURLException e) {
            LogUtil.logError("WebAPI", tag, "generateFavIconUrl",
                    "Error - " + e.getLocalizedMessage());
        }
        return urlString;
    }

    /**
     * numRedirects starts at 0. A first RedirectException recurses with 1; a second one fails the
     * check and yields null. So at most one redirect is followed.
     */
    private Bitmap getBitmap(String urlString, int numRedirects) {
        LogUtil.logDebug("WebAPI", tag, "getBitmap", "");
        Bitmap bmp = null;
        try {
            URL url = new URL(urlString);
            Bitmap fetchedBitMap = WebConnector.getInstance().getBitmap(url, true);
            if (fetchedBitMap != null) {
                LogUtil.logDebug("WebAPI", tag, "getBitmap", "Scaling the bitmap.");
                // createScaledBitmap returns the source itself when it is already 48x48; recycling
                // only when the result differs keeps that bitmap alive.
                bmp = Bitmap.createScaledBitmap(fetchedBitMap, 48, 48, false);
                if (!bmp.sameAs(fetchedBitMap)) {
                    LogUtil.logDebug("WebAPI", tag, "getBitmap", "recycling bitmap.");
                    fetchedBitMap.recycle();
                }
                // Cached under the URL of this call, which after a redirect is the new location
                // rather than the shortcut's caption.
                BitmapCache.getInstance().put(urlString, bmp);
            }
        } catch (MalformedURLException e) {
            LogUtil.logError("WebAPI", tag, "getBitmap", "MalformedURLException - " + e.getMessage());
        } catch (RedirectException e) {
            LogUtil.logError("WebAPI", tag, "getBitmap", "Redirect request to new url");
            if (numRedirects < 1 && !TextUtils.isEmpty(e.getLocation())) {
                bmp = getBitmap(e.getLocation(), ++numRedirects);
            }
        }
        return bmp;
    }

    @Override
    public int getCount() {
        return shortcuts.size();
    }

    @Override
    public TitledImage getItem(int position) {
        return shortcuts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil.logDebug("WebAPI", tag, "getView", "");
        // Reuses the recycled row when given one; inflating with a null parent means no layout
        // params come from the list.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.webapi_activity_list_item, null);
        }

        TitledImage shortcut = getItem(position);

        SlnkImageView iconView = convertView
                .findViewById(R.id.image_view);
        iconView.setImageBitmap(shortcut.getIcon());
        iconView.setItemPosition(position);

        SlnkTextView titleView = convertView.findViewById(R.id.image_label);
        titleView.setText(shortcut.getTitle());
        titleView.setItemPosition(position);

        // The row's tag carries the subtitle, which loadShortcuts logs as the shortcut's URL.
        convertView.setTag(shortcut.getSubtitle());
        return convertView;
    }

    /**
     * Clears the list under the lock and builds icons outside it. It then adds the new shortcuts
     * and notifies, under the lock again. The method itself is synchronized, so two loads cannot
     * interleave.
     */
    public synchronized void loadShortcuts() {
        synchronized (lock) {
            shortcuts.clear();
        }
        ArrayList<TitledImage> tempShortcuts = WebApiSettings.getInstance()
                .getWebShortcuts();
        for (TitledImage shortCut : tempShortcuts) {
            LogUtil.logDebug("WebAPI", tag, "getShortcuts",
                    "Title is - " + shortCut.getTitle() + ", URL is - "
                            + shortCut.getSubtitle());
            // Shortcuts with an empty title get no caption or icon here, and RefreshTask skips
            // them again.
            if (!shortCut.getTitle().isEmpty()) {
                shortCut.setCaption(generateFavIconUrl(shortCut.getSubtitle()));
                Bitmap bitmap = BitmapCache.getInstance().get(shortCut.getCaption());
                if (bitmap == null)
                    shortCut.setIcon(createDefaultIcon());
                else
                    shortCut.setIcon(bitmap);
            }
        }

        synchronized (lock) {
            shortcuts.addAll(tempShortcuts);
            notifyDataSetChanged();
        }
    }

    public void refresh() {
        LogUtil.logDebug("WebAPI", tag, "refresh", "Refresh task status - " + refreshTask.getStatus());
        // A PENDING task is executed as is. A RUNNING one is cancelled and replaced, and so is a
        // FINISHED one, because calling execute twice on one instance throws.
        if (refreshTask.getStatus() == AsyncTask.Status.RUNNING || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
            refreshTask.cancel(true);
            refreshTask = new RefreshTask();
        }
        refreshTask.execute();
    }

    public void stopTask() {
        LogUtil.logDebug("WebAPI", tag, "stopTask", "");
        // cancel(true) may interrupt the fetch in progress. The loop also checks isCancelled
        // between shortcuts. A cancelled task calls onCancelled instead of onPostExecute, so the
        // list is not notified.
        refreshTask.cancel(true);
    }

    public void setFetchIcons(boolean fetchIcons) {
        this.fetchIcons = fetchIcons;
    }

    /**
     * Icons are set directly on the shared TitledImage objects in the background; the list shows
     * them after onPostExecute notifies it on the UI thread.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            TitledImage[] shortcutsCopy;
            synchronized (lock) {
                // Copying under the lock lets loadShortcuts change the list while slow fetches run
                // on the snapshot.
                shortcutsCopy = shortcuts.toArray(new TitledImage[0]);
            }
            for (TitledImage icon : shortcutsCopy) {
                if (isCancelled()) {
                    LogUtil.logDebug("WebAPI", tag, "doInBackground", "Background task cancelled");
                    break;
                }
                LogUtil.logDebug("WebAPI", tag, "RefreshUserMsgTask.doInBackground",
                        "Title is - " + icon.getTitle() + ", URL is - " + icon.getCaption());
                if (!icon.getTitle().isEmpty()) {
                    Bitmap shortcutBitmap = fetchShortcutIcon(icon.getCaption());
                    icon.setIcon(shortcutBitmap);
                }
            }
            return null;
        }

        @Override
        protected synchronized void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogUtil.logDebug("WebAPI", tag, "onCancelled", "");
        }
    }

}
