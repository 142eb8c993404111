/*
 * Keeps one process-wide in-memory cache of decoded bitmaps and fills it from background
 * AsyncTasks that load local files, circular crops of local files, contact photos, web URLs and
 * video thumbnails. Each public load method builds a cache key from its arguments. On a hit, it
 * hands the bitmap straight to the listener. On a miss, it starts a worker task and stores that
 * task as the ImageView's tag. The tag ties a view to its one outstanding task: a new request
 * cancels a tag of another task type or a task for another source, and a request for the source
 * already pending starts nothing. A task that finishes uncancelled clears the tag, caches its
 * bitmap under a key built like the lookup key and calls the listener on the UI thread.
 */
package managers;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import app.App;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import utils.Utils;

public class ImagesManager
{
    /**
     * Created on first use by getInstance; every caller then shares this one object and therefore
     * one cache.
     */
    private static ImagesManager instance;

    /**
     * Stays an empty string until setPathImages is called.
     */
    private String pathImages = "";

    /**
     * Keys are a source string (file path, URL or contact prefix plus id) plus optional suffixes.
     * sizeOf counts values in kilobytes, so the limit is a memory budget rather than an entry
     * count.
     */
    private final LruCache<String, Bitmap> mMemoryCache;

    private ImagesManager()
    {
        // The heap limit is converted to kilobytes so it shares a unit with sizeOf below.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A sixteenth of the heap goes to bitmaps. For example, a 256 MB heap is 262144 KB, which
        // gives a budget of 16384 KB, about 16 MB.
        final int cacheSize = maxMemory / 16;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Each bitmap weighs its pixel bytes in KB. Once the total passes cacheSize,
                // LruCache evicts the least recently used entries.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static ImagesManager getInstance()
    {
        // Lazy creation; the first call builds the cache with the heap budget worked out above.
        if(instance == null)
        {
            instance = new ImagesManager();
        }

        return instance;
    }

    public String getPathImages()
    {
        return pathImages;
    }

    public Bitmap getBitmapWithKey(String key)
    {
        // Exact-key lookup; returns null when the key is absent or the entry was evicted.
        return mMemoryCache.get(key);
    }

    public void addBitmapWithKey(String key, Bitmap bmp)
    {
        // An existing entry is kept and the new bitmap is not stored. The get also marks that
        // entry as recently used.
        if(mMemoryCache.get(key) == null)
        {
            mMemoryCache.put(key, bmp);
        }
    }

    public void setPathImages(String p)
    {
        this.pathImages = p;

        // Creates the directory and any missing parent directories when the path does not exist
        // yet.
        File dir = new File(pathImages);

        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * The key must be the full cache key, including any "_mwidth_", "_mheight_" or "_circle"
     * suffix. The plain path alone leaves those entries in place.
     */
    public void removeKey(String _key)
    {
        mMemoryCache.remove(_key);
    }

    /**
     * Delivers a local file decoded and optionally downsampled. A cache hit returns at once; a
     * miss schedules a BitmapWorkerTask whose onPostExecute caches the bitmap and calls the
     * listener later.
     */
    public void loadBitmap(ImageView imageView, String _key,  int matchWidth, int matchHeight, ImagesManagerListener listener)
    {
        // A null key reports a null bitmap at once and leaves the view's tag untouched, so the
        // listener must not be null here.
        if(_key == null)
        {
            listener.onLoadFinished(imageView, null);
            return;
        }

        // A tag left by a different loader kind is cancelled and cleared, so the cast below sees
        // only null or a BitmapWorkerTask.
        if(imageView.getTag() != null && !(imageView.getTag() instanceof BitmapWorkerTask))
        {
            ((AsyncTask)imageView.getTag()).cancel(true);
            imageView.setTag(null);
        }

        BitmapWorkerTask currentTask = (BitmapWorkerTask)imageView.getTag();

        // Key example: path "/a.jpg" with matchWidth 200 and matchHeight 0 gives
        // "/a.jpg_mwidth_200"; with matchHeight 100 as well it gives
        // "/a.jpg_mwidth_200_mheight_100". Non-positive sizes add nothing.
        Bitmap bitmap = mMemoryCache.get(_key + (matchWidth > 0 ? "_mwidth_"+matchWidth:"") + (matchHeight > 0 ? "_mheight_"+matchHeight:""));

        if (bitmap != null)
        {
            // A pending task is cancelled on a hit so its later result cannot reach the listener
            // for this view.
            if (currentTask != null)
            {
                currentTask.cancel(true);
            }

            imageView.setTag(null);
            if(listener != null)
                listener.onLoadFinished(imageView, bitmap);
        }
        else
        {
            // A pending task for the same path is left running and nothing new starts; only the
            // path is compared, not the requested sizes.
            if (currentTask == null || !_key.equals(currentTask.path))
            {
                // Both branches below set ok, so a new task is always created once this block is
                // entered.
                boolean ok = false;
                if (currentTask == null)
                {
                    ok = true;
                }
                else if (!_key.equals(currentTask.path))
                {
                    currentTask.cancel(true);
                    ok = true;
                }


                if (ok)
                {
                    BitmapWorkerTask task = new BitmapWorkerTask(imageView, _key, matchWidth, matchHeight, listener);
                    // The tag is set before execution so that a call arriving while the task runs
                    // finds it and does not start a duplicate.
                    imageView.setTag(task);

                    while(ok)
                    {
                        try
                        {
                            // THREAD_POOL_EXECUTOR lets several views load in parallel instead of
                            // queuing behind one another on the serial default executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            // Reached only when execution was accepted, which ends the retry loop.
                            ok = false;
                        }
                        catch(Exception e)
                        {
                            // A rejected task stays marked running; the retry takes a fresh one.
                            task = new BitmapWorkerTask(imageView, _key, matchWidth, matchHeight, listener);
                            imageView.setTag(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as loadBitmap, but it caches and delivers a circular copy through
     * BitmapWorkerTaskCircle. Size arguments only steer decoding, not the key.
     */
    public void loadBitmapCircle(ImageView imageView, String _key, int matchWidth, int matchHeight, ImagesManagerListener listener)
    {
        // A null key reports a null bitmap at once, so the listener must not be null in that case.
        if(_key == null)
        {
            listener.onLoadFinished(imageView, null);
            return;
        }

        // Clears a tag left by another loader kind so the cast below is to BitmapWorkerTaskCircle
        // or null.
        if(imageView.getTag() != null && !(imageView.getTag() instanceof BitmapWorkerTaskCircle))
        {
            ((AsyncTask)imageView.getTag()).cancel(true);
            imageView.setTag(null);
        }

        BitmapWorkerTaskCircle currentTask = (BitmapWorkerTaskCircle)imageView.getTag();

        // The lookup uses the path with a "_circle" suffix and no size suffix, so a plain load of
        // the same path is kept apart. The circle stored there is returned whatever size was
        // requested.
        Bitmap bitmap = mMemoryCache.get(_key + "_circle");

        if (bitmap != null)
        {

            // Cancelling stops a pending decode from later delivering a second bitmap to this
            // view.
            if(currentTask != null)
                currentTask.cancel(true);

            imageView.setTag(null);

            if(listener != null)
            {
                listener.onLoadFinished(imageView, bitmap);
            }
        }
        else
        {
            // A pending circle task for the same path is left to finish; any other path cancels it
            // and starts anew.
            if (currentTask == null || !_key.equals(currentTask.path))
            {
                boolean ok = false;
                if (currentTask == null)
                {
                    ok = true;
                }
                else if (!_key.equals(currentTask.path))
                {
                    currentTask.cancel(true);
                    ok = true;
                }

                if (ok)
                {
                    BitmapWorkerTaskCircle task = new BitmapWorkerTaskCircle(imageView, _key, matchWidth, matchHeight, listener);
                    imageView.setTag(task);


                    while(ok)
                    {
                        try
                        {
                            // The retry loop below replaces a task that could not be executed with
                            // a new one until one is accepted.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            ok = false;
                        }
                        catch(Exception e)
                        {
                            // A rejected task stays marked running; the retry takes a fresh one.
                            task = new BitmapWorkerTaskCircle(imageView, _key, matchWidth, matchHeight, listener);
                            imageView.setTag(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a contact's photo through the contacts provider and delivers it cropped to a circle.
     * The int id needs no null check, and a request is identified by contactID rather than a path.
     */
    public void loadAvatarPhoneContact(ImageView imageView, int contactID, int matchWidth, int matchHeight, ImagesManagerListener listener)
    {

        // A tag from another loader kind is cancelled so the cast below is safe for this view.
        if (imageView.getTag() != null && !(imageView.getTag() instanceof BitmapWorkerTaskAvatarPhoneContact))
        {
            ((AsyncTask) imageView.getTag()).cancel(true);
            imageView.setTag(null);
        }

        BitmapWorkerTaskAvatarPhoneContact currentTask = (BitmapWorkerTaskAvatarPhoneContact) imageView.getTag();

        // Key example: contactID 42 with matchWidth 0 and matchHeight 64 gives
        // "AVATAR_PHONE_CONTACT_42_mheight_64".
        Bitmap bitmap = mMemoryCache.get("AVATAR_PHONE_CONTACT_" + contactID + (matchWidth > 0 ? "_mwidth_" + matchWidth : "") + (matchHeight > 0 ? "_mheight_" + matchHeight : ""));

        if (bitmap != null)
        {
            if (currentTask != null)
            {
                currentTask.cancel(true);
            }

            imageView.setTag(null);

            if(listener != null)
            {
                listener.onLoadFinished(imageView, bitmap);
            }
        }
        else
        {
            // Pending requests are matched by contact id; the same id leaves the running task
            // alone.
            if (currentTask == null || contactID != currentTask.contactID)
            {
                boolean ok = false;
                if (currentTask == null)
                {
                    ok = true;
                }
                else if (contactID != currentTask.contactID)
                {
                    currentTask.cancel(true);
                    ok = true;
                }

                if (ok)
                {
                    BitmapWorkerTaskAvatarPhoneContact task = new BitmapWorkerTaskAvatarPhoneContact(imageView, contactID, matchWidth, matchHeight, listener);
                    // The tag is stored before execution so a repeated call for the same contact
                    // sees the pending task.
                    imageView.setTag(task);


                    while (ok)
                    {
                        try
                        {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            ok = false;
                        }
                        catch (Exception e)
                        {
                            // A rejected task stays marked running; the retry takes a fresh one.
                            task = new BitmapWorkerTaskAvatarPhoneContact(imageView, contactID, matchWidth, matchHeight, listener);
                            imageView.setTag(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads an image from a URL. The cache key is the URL itself, with no size suffix, because
     * nothing is downsampled.
     */
    public void loadBitmapFromWeb(ImageView imageView, String _key, ImagesManagerListener listener)
    {
        if(_key == null)
        {
            listener.onLoadFinished(imageView, null);
            return;
        }

        if(imageView.getTag() != null && !(imageView.getTag() instanceof BitmapWorkerTaskFromWeb))
        {
            ((AsyncTask)imageView.getTag()).cancel(true);
            imageView.setTag(null);
        }

        BitmapWorkerTaskFromWeb currentTask = (BitmapWorkerTaskFromWeb)imageView.getTag();

        // Uses the raw URL as key, matching the put in BitmapWorkerTaskFromWeb.onPostExecute.
        Bitmap bitmap = mMemoryCache.get(_key);

        if (bitmap != null)
        {

            if(currentTask != null)
                currentTask.cancel(true);

            imageView.setTag(null);

            // This hit path calls the listener without a null check, so a listener is required for
            // web loads.
            listener.onLoadFinished(imageView, bitmap);
        }
        else
        {
            // Only a different URL cancels the pending download; the same URL lets it continue.
            if (currentTask == null || !_key.equals(currentTask.path))
            {
                boolean ok = false;
                if (currentTask == null)
                {
                    ok = true;
                }
                else if (!_key.equals(currentTask.path))
                {
                    currentTask.cancel(true);
                    ok = true;
                }

                if (ok)
                {
                    BitmapWorkerTaskFromWeb task = new BitmapWorkerTaskFromWeb(imageView, _key, listener);
                    imageView.setTag(task);



                    while(ok)
                    {
                        try
                        {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            ok = false;
                        }
                        catch(Exception e)
                        {
                            // A rejected task stays marked running; the retry takes a fresh one.
                            task = new BitmapWorkerTaskFromWeb(imageView, _key, listener);
                            imageView.setTag(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a video thumbnail of the given kind for a file path. The kind value is passed
     * unchanged to ThumbnailUtils and is also part of the key.
     */
    public void loadBitmapVideoThumbnail(ImageView imageView, String _key, int kind, ImagesManagerListener listener)
    {
        if(_key == null)
        {
            listener.onLoadFinished(imageView, null);
            return;
        }

        if(imageView.getTag() != null && !(imageView.getTag() instanceof BitmapWorkerTaskVideoThumbnail))
        {
            ((AsyncTask)imageView.getTag()).cancel(true);
            imageView.setTag(null);
        }

        BitmapWorkerTaskVideoThumbnail currentTask = (BitmapWorkerTaskVideoThumbnail)imageView.getTag();

        // Key example: path "/v.mp4" with kind k gives "/v.mp4_thumbtail_k", the same form the
        // task stores.
        Bitmap bitmap = mMemoryCache.get(_key + "_thumbtail_" + kind);

        if (bitmap != null)
        {

            if(currentTask != null)
                currentTask.cancel(true);

            imageView.setTag(null);

            if(listener != null)
            {
                listener.onLoadFinished(imageView, bitmap);
            }
        }
        else
        {
            // The pending task is matched on path only; a change of kind alone does not restart
            // it.
            if (currentTask == null || !_key.equals(currentTask.path))
            {
                boolean ok = false;
                if (currentTask == null)
                {
                    ok = true;
                }
                else if (!_key.equals(currentTask.path))
                {
                    currentTask.cancel(true);
                    ok = true;
                }

                if (ok)
                {
                    BitmapWorkerTaskVideoThumbnail task = new BitmapWorkerTaskVideoThumbnail(imageView, _key, kind, listener);
                    imageView.setTag(task);



                    while(ok)
                    {
                        try
                        {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            ok = false;
                        }
                        catch(Exception e)
                        {
                            // A rejected task stays marked running; the retry takes a fresh one.
                            task = new BitmapWorkerTaskVideoThumbnail(imageView, _key, kind, listener);
                            imageView.setTag(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes a local image file off the UI thread. When a width or height target is given, it
     * decodes at a power-of-two sample size.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Read by loadBitmap to tell whether the view's pending task is for the same file.
         */
        private final String path;
        private final ImageView imageView;
        private final ImagesManagerListener listener;
        private final int matchWidth;
        private final int matchHeight;

        public BitmapWorkerTask(ImageView imageView, String p, int _matchWidth, int _matchHeight, ImagesManagerListener _listener)
        {
            path = p;
            this.imageView = imageView;
            listener = _listener;
            matchWidth = _matchWidth;
            matchHeight = _matchHeight;
        }

        /**
         * Width targeting takes priority; the height target is used only when matchWidth is not
         * positive. Any exception leaves the result null.
         */
        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            // A task cancelled before it started skips all file access.
            if (isCancelled())
            {
                return null;
            }

            Bitmap bmp = null;

            try
            {
                if(matchWidth > 0)
                {
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions into outWidth and outHeight,
                    // without allocating pixels.
                    bo.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(path, bo);

                    int imageWidth = bo.outWidth;

                    int scale = 1;

                    // Sample size example: imageWidth 1600 and matchWidth 300 give halfWidth 800;
                    // 800 > 300 makes scale 2, 400 > 300 makes it 4, and 200 stops the loop.
                    // Decoding at 4 yields width 400, not below the target.
                    if (imageWidth > matchWidth)
                    {
                        final int halfWidth = imageWidth / 2;

                        while ((halfWidth / scale) > matchWidth)
                        {
                            scale *= 2;
                        }
                    }

                    // Checked again between the cheap bounds pass and the costly full decode.
                    if (isCancelled())
                    {
                        return null;
                    }

                    // inSampleSize reduces each dimension by that factor. Turning
                    // inJustDecodeBounds off makes the same options object produce pixels.
                    bo.inSampleSize = scale;
                    bo.inJustDecodeBounds = false;

                    bmp = BitmapFactory.decodeFile(path, bo);
                }
                else if(matchHeight > 0)
                {
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    bo.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(path, bo);

                    int imageHeight = bo.outHeight;

                    int scale = 1;

                    // Same halving rule as the width branch; for example, height 1000 with
                    // matchHeight 200 ends at scale 2 and a decoded height of 500.
                    if (imageHeight > matchHeight)
                    {
                        final int halfHeight = imageHeight / 2;

                        while ((halfHeight / scale) > matchHeight)
                        {
                            scale *= 2;
                        }
                    }

                    if (isCancelled())
                    {
                        return null;
                    }

                    bo.inSampleSize = scale;
                    bo.inJustDecodeBounds = false;

                    bmp = BitmapFactory.decodeFile(path, bo);

                }
                else
                {
                    // With no positive target, the file is decoded at full size.
                    bmp = BitmapFactory.decodeFile(path);
                }
            }
            catch(Exception e)
            {

            }

            // Null here means the file was missing, undecodable or raised an exception, or the
            // task was cancelled.
            return bmp;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap)
        {
            // Runs on the UI thread; the cancelled check keeps a superseded task from touching the
            // view.
            if (!isCancelled())
            {
                // A failed decode clears the view's tag, so the next load of the same key starts
                // again, and returns without calling the listener.
                imageView.setTag(null);

                if(bitmap == null)
                    return;

                if(mMemoryCache.get(path) == null)
                {
                    // The stored key is built the same way as loadBitmap's lookup key, so a later
                    // call with the same sizes finds it.
                    mMemoryCache.put(path + (matchWidth > 0 ? "_mwidth_"+matchWidth:"") + (matchHeight > 0 ? "_mheight_"+matchHeight:""), bitmap);
                }

                // The listener is called without a check on this path, so a miss needs a non-null
                // listener.
                listener.onLoadFinished(imageView, bitmap);
            }
        }

    }

    /**
     * Reads a contact's photo blob from the contacts provider, decodes it with optional
     * downsampling, and delivers a circular copy.
     */
    private class BitmapWorkerTaskAvatarPhoneContact extends AsyncTask<Void, Void, Bitmap>
    {
        private final ImageView imageView;
        private final ImagesManagerListener listener;
        private final int matchWidth;
        private final int matchHeight;
        private final int contactID;

        public BitmapWorkerTaskAvatarPhoneContact(ImageView imageView, int id, int _matchWidth, int _matchHeight, ImagesManagerListener _listener)
        {
            this.imageView = imageView;
            listener = _listener;
            matchWidth = _matchWidth;
            matchHeight = _matchHeight;
            contactID = id;
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            if (isCancelled())
            {
                return null;
            }

            Bitmap bmp = null;

            try
            {
                // Builds the contact's photo directory URI from Contacts.CONTENT_URI, the numeric
                // id and Photo.CONTENT_DIRECTORY.
                Uri photoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI,
                                contactID
                        ), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
                );

                // Asks only for the PHOTO column, which holds the image as a blob in the first
                // column of the result.
                Cursor cursor = App.getContext().getContentResolver()
                        .query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

                // No row means the contact has no photo entry; bmp stays null.
                if (cursor != null && cursor.moveToFirst())
                {
                    byte[] data = cursor.getBlob(0);

                    // A row with an empty photo column ends the task with no bitmap.
                    if (data == null)
                    {
                        cursor.close();
                        return null;
                    }

                    // Same width-first, power-of-two sampling as BitmapWorkerTask, applied to the
                    // byte array instead of a file.
                    if (matchWidth > 0)
                    {
                        BitmapFactory.Options bo = new BitmapFactory.Options();
                        bo.inJustDecodeBounds = true;

                        BitmapFactory.decodeByteArray(data, 0, data.length, bo);

                        int imageWidth = bo.outWidth;

                        int scale = 1;

                        if (imageWidth > matchWidth)
                        {
                            final int halfWidth = imageWidth / 2;

                            // Example: a 720-wide photo with matchWidth 96 has half 360 and
                            // doubles the scale to 2 and then 4, stopping at 90; the decoded width
                            // is 180.
                            while ((halfWidth / scale) > matchWidth)
                            {
                                scale *= 2;
                            }
                        }

                        if (isCancelled())
                        {
                            return null;
                        }

                        bo.inSampleSize = scale;
                        bo.inJustDecodeBounds = false;

                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length, bo);
                    }
                    else if (matchHeight > 0)
                    {
                        BitmapFactory.Options bo = new BitmapFactory.Options();
                        bo.inJustDecodeBounds = true;

                        BitmapFactory.decodeByteArray(data, 0, data.length, bo);

                        int imageHeight = bo.outHeight;

                        int scale = 1;

                        if (imageHeight > matchHeight)
                        {
                            final int halfHeight = imageHeight / 2;

                            while ((halfHeight / scale) > matchHeight)
                            {
                                scale *= 2;
                            }
                        }

                        if (isCancelled())
                        {
                            return null;
                        }

                        bo.inSampleSize = scale;
                        bo.inJustDecodeBounds = false;

                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length, bo);

                    }
                    else
                    {
                        // With no size target, the blob is decoded at its stored size.
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }

                cursor.close();
            }
            catch (Exception e)
            {

            }

            return bmp;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap)
        {
            if (!isCancelled())
            {
                if (bitmap == null)
                    return;

                // The circular crop from Utils becomes the only bitmap kept; the source is
                // recycled right after to release its pixels.
                Bitmap bitmapCircle = Utils.BitmapToCircle(bitmap);

                bitmap.recycle();

                imageView.setTag(null);

                if (mMemoryCache.get("AVATAR_PHONE_CONTACT_" + contactID) == null)
                {
                    // The stored key has the same form as loadAvatarPhoneContact's lookup, so a
                    // later call with the same id and sizes is a hit.
                    mMemoryCache.put("AVATAR_PHONE_CONTACT_" + contactID + (matchWidth > 0 ? "_mwidth_" + matchWidth : "") + (matchHeight > 0 ? "_mheight_" + matchHeight : ""), bitmapCircle);
                }

                // The circular bitmap, not the decoded source, is what the listener receives.
                listener.onLoadFinished(imageView, bitmapCircle);
            }
        }

    }

    /**
     * Decodes a local file like BitmapWorkerTask, but caches and delivers a circular copy. The
     * copy is cached under the path plus "_circle".
     */
    private class BitmapWorkerTaskCircle extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Compared with the requested path by loadBitmapCircle to decide whether to restart.
         */
        private final String path;
        private final ImageView imageView;
        private final ImagesManagerListener listener;
        private final int matchWidth;
        private final int matchHeight;

        public BitmapWorkerTaskCircle(ImageView imageView, String p, int _matchWidth, int _matchHeight, ImagesManagerListener _listener)
        {
            path = p;
            this.imageView = imageView;
            listener = _listener;
            matchWidth = _matchWidth;
            matchHeight = _matchHeight;
        }

        /**
         * Decodes with the same width-first, power-of-two sampling as BitmapWorkerTask.
         */
        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            if (isCancelled())
            {
                return null;
            }

            Bitmap bmp = null;

            if(matchWidth > 0)
            {
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, bo);

                int imageWidth = bo.outWidth;

                int scale = 1;

                if (imageWidth > matchWidth)
                {
                    final int halfWidth = imageWidth / 2;

                    // Example: width 2000 with matchWidth 500 has half 1000; scale goes to 2 and
                    // then 4, where 250 stops the loop, giving a 500-wide decode.
                    while ((halfWidth / scale) > matchWidth)
                    {
                        scale *= 2;
                    }
                }

                if (isCancelled())
                {
                    return null;
                }

                bo.inSampleSize = scale;
                bo.inJustDecodeBounds = false;

                bmp = BitmapFactory.decodeFile(path, bo);
            }
            else if(matchHeight > 0)
            {
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, bo);

                int imageHeight = bo.outHeight;

                int scale = 1;

                if (imageHeight > matchHeight)
                {
                    final int halfHeight = imageHeight / 2;

                    while ((halfHeight / scale) > matchHeight)
                    {
                        scale *= 2;
                    }
                }

                // Skips the full decode when the request was superseded during the bounds pass.
                if (isCancelled())
                {
                    return null;
                }

                bo.inSampleSize = scale;
                bo.inJustDecodeBounds = false;

                bmp = BitmapFactory.decodeFile(path, bo);

            }
            else
            {
                bmp = BitmapFactory.decodeFile(path);
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap)
        {
            if (!isCancelled())
            {
                // Cleared before the null check, so a failed decode does not stop the next request
                // for this path from starting a task.
                imageView.setTag(null);

                if (bitmap == null)
                    return;

                // The circle is made from the decoded bitmap, which is then recycled because only
                // the circle is cached and delivered.
                Bitmap bitmapCircle = Utils.BitmapToCircle(bitmap);

                bitmap.recycle();

                if (mMemoryCache.get(path + "_circle") == null)
                {
                    // The key form matches the "_circle" lookup in loadBitmapCircle.
                    mMemoryCache.put(path + "_circle", bitmapCircle);
                }

                listener.onLoadFinished(imageView, bitmapCircle);
            }
        }
    }

    /**
     * Downloads and decodes an image from a URL string at full resolution; failures produce no
     * bitmap and no listener call.
     */
    private class BitmapWorkerTaskFromWeb extends AsyncTask<Void, Void, Bitmap>
    {
        private final String path;
        private final ImageView imageView;
        private final ImagesManagerListener listener;

        public BitmapWorkerTaskFromWeb(ImageView imageView, String p, ImagesManagerListener _listener)
        {
            path = p;
            this.imageView = imageView;
            listener = _listener;
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            if (isCancelled())
            {
                return null;
            }

            Bitmap bmp = null;

            try
            {
                // URL.getContent opens the connection and returns its content object. A malformed
                // URL, a network failure or content that is not a stream all raise exceptions that
                // leave bmp null.
                InputStream is = (InputStream) new URL(path).getContent();
                // Decoded without sampling, so the bitmap has the image's full size and its whole
                // cost counts against the cache budget.
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            }
            catch(Exception e)
            {

            }

            return bmp;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap)
        {
            if (!isCancelled())
            {
                // The tag is cleared first, so a failed download does not block the next request
                // for the same URL.
                imageView.setTag(null);

                if(bitmap == null)
                    return;

                if(mMemoryCache.get(path) == null)
                {
                    // Stored under the bare URL, the same key loadBitmapFromWeb looks up.
                    mMemoryCache.put(path, bitmap);
                }

                listener.onLoadFinished(imageView, bitmap);
            }
        }
    }


    /**
     * Builds a thumbnail for a video file with ThumbnailUtils on a background thread.
     */
    private class BitmapWorkerTaskVideoThumbnail extends AsyncTask<Void, Void, Bitmap>
    {
        private final String path;
        private final ImageView imageView;
        private final ImagesManagerListener listener;
        /**
         * Passed to createVideoThumbnail as the thumbnail kind and appended to the cache key.
         */
        private final int kind;

        public BitmapWorkerTaskVideoThumbnail(ImageView imageView, String p, int _kind, ImagesManagerListener _listener)
        {
            path = p;
            this.imageView = imageView;
            listener = _listener;
            kind = _kind;
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            if (isCancelled())
            {
                return null;
            }

            Bitmap bmp = null;

            try
            {
                // A null return or an exception both end up as a null bitmap, which onPostExecute
                // treats as a failure.
                bmp =  ThumbnailUtils.createVideoThumbnail(path, kind);
            }
            catch(Exception e)
            {

            }

            return bmp;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap)
        {
            if (!isCancelled())
            {
                // Clearing the tag first lets the next request for this path start a new task even
                // after a failure.
                imageView.setTag(null);

                if(bitmap == null)
                    return;

                if(mMemoryCache.get(path) == null)
                {
                    // The stored key is path + "_thumbtail_" + kind, the same form
                    // loadBitmapVideoThumbnail looks up.
                    mMemoryCache.put(path + "_thumbtail" + "_" + kind, bitmap);
                }

                listener.onLoadFinished(imageView, bitmap);
            }
        }
    }

    public interface ImagesManagerListener
    {
        /**
         * Called on the UI thread with the loaded bitmap, or with null when the requested key was
         * null; failed background loads do not call it.
         */
        void onLoadFinished(ImageView imageView, Bitmap bitmap);
    }
}
