/*
 * Builds a BlinkFeed timeline from finished transfers received by the current user, giving one
 * story per transaction that has an image or video among its received files. When no session is
 * open, it logs in from cached, encrypted credentials and logs out at the end. Any decryption or
 * login failure returns an empty timeline. Video stories get a JPEG thumbnail written to a private
 * cache directory, which is pruned by one oldest file whenever the cache exceeds 10,000,000 bytes.
 * Each story carries cover URIs, an intent that views the file's folder, the sender as publisher,
 * and a formatted title.
 */
package io.infinit.blink;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import app.App;

import classes.FilesReceivedData;

import com.htc.blinkfeed.data.Story;
import com.htc.blinkfeed.data.Timeline;

import infinit.android.R;
import infinit.android.pushnotifs.Gcm;

import io.infinit.PeerTransaction;
import io.infinit.TransactionStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

public class TimelineProvider implements
  com.htc.blinkfeed.provider.TimelineProvider<Long>
{
  public TimelineProvider()
  {
    Log.i("blink", "TimelineProvider ctor");
  }

  @Override
  public Timeline getTimeline(
    final Account account, final String typeFilter, final Long oldness)
  {
    final Timeline res = new Timeline();
    Log.i("blink", "gettimeline " + oldness);
    InfinitApiManager state = InfinitApiManager.getInstance();
    Log.i("blink", "logged in: " + state.loggedIn());
    // Set only when this call opens the session, so that only that session is closed at the end.
    boolean didLogin = false;
    if (!state.loggedIn())
    {
      didLogin = true;
      SharedPreferences mPreferences =
        App.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
      // Missing keys default to empty strings, which the checks below treat as absent.
      String mail = mPreferences.getString("Mail", "");
      String password = mPreferences.getString("Password", "");
      String fbToken = mPreferences.getString("FB_TOKEN", "");
      try
      {
        // A cached password takes precedence; the token is decrypted only when a mail is set and
        // no password is cached.
        if (!mail.isEmpty() && !password.isEmpty())
            password = App.DecryptPassword(password);
        else if (!mail.isEmpty() && !fbToken.isEmpty())
          fbToken  = App.DecryptPassword(fbToken);
      }
      catch (Exception e)
      {
        Log.i("blink", "Exception while decrypting: " + e.toString());
        return res;
      }
      if (fbToken.isEmpty() && mail.isEmpty())
      {
        Log.i("blink", "No cached credentials");
        return res;
      }
      Log.i("blink", "logging in as " + mail);
      try
      {
        // An empty token selects mail/password login; otherwise Facebook connect is used. The
        // device name is sent as "MANUFACTURER MODEL".
        if (fbToken.isEmpty())
        {
          state.login(mail, password, new Gcm().getRegistrationId(),
                      Utils.getCountryCode(),
                      Build.MANUFACTURER + " " + Build.MODEL, null);
        }
        else
        {
          state.facebookConnect(fbToken, mail, new Gcm().getRegistrationId(),
            Utils.getCountryCode(),  Build.MANUFACTURER + " " + Build.MODEL,
            null);
        }
        Log.i("blink", "logged in as " + mail);
      }
      catch (Exception e)
      {
        Log.e("blink", "login failed with " + e.toString());
        return res;
      }
    }
    PeerTransaction[] transactions = state.peerTransactions();
    // Sorts ascending by mtime, with equal times comparing as 0.
    Arrays.sort(transactions, new Comparator<PeerTransaction>()
    {
      public int compare(final PeerTransaction x, final PeerTransaction y)
      {
        return x.mtime == y.mtime ? 0 : x.mtime > y.mtime ? 1 : -1 ;
      }
    });
    // Received-file records, matched to transactions below by transfer id.
    ArrayList<FilesReceivedData> receivedDatas =
      DataManager.getInstance().getFileReceivedDatas();
    // The last dot-separated chunk of a name is matched exactly and case-sensitively, so "a.b.jpg"
    // matches "jpg" but "a.JPG" does not.
    String pictureFilters[] = {
      "jpg", "jpeg", "gif", "png", "bmp", "webp",
    };
    String videoFilters[] = {
      "3g2", "3gp", "asf", "avi", "drc", "flv", "m4v", "mkv", "mng",
      "mov", ".t", "mp4", "m4p", "m4v", "mpg", "mp2", "mpeg", "mpe",
      "mpv", "m2v", "mxf", "nsv", "ogv", "ogg", "rmvb", "roq", "svi",
      "ts", "webm", "wmv", "yuv"
    };
    // Only finished transfers whose recipient is the logged-in user can yield a story.
    for (PeerTransaction t: state.peerTransactions())
    {
      if (t.status != TransactionStatus.FINISHED)
        continue;
      if (t.recipientId != state.selfId())
        continue;
      // Holds the accepted file's name; if it is still null after the scan, no story is added.
      String hit = null;
      Story s = new Story();
      for (FilesReceivedData receivedData: receivedDatas)
      {
        if (!receivedData.getIdTransfert().equalsIgnoreCase(t.metaId))
          continue;
        String name = receivedData.getName();
        String[] chunks = name.split("\\.");
        Log.i("blink", "checking file " + name);
        boolean isImage =
          Arrays.asList(pictureFilters).contains(chunks[chunks.length - 1]);
        boolean isVideo =
          Arrays.asList(videoFilters).contains(chunks[chunks.length - 1]);
        // The first image or video among the transaction's files wins, because the branch ends
        // with break.
        if (isImage || isVideo)
        {
          /*
          accepted file found */
          hit = receivedData.getName();
          String path = receivedData.getPathFile();
          if (path.startsWith("/storage/emulated/0/"))
          {
            // For example, "/storage/emulated/0/Download/a.jpg" becomes
            // "/storage/emulated/legacy/Download/a.jpg".
            path = path.replace("/storage/emulated/0", "/storage/emulated/legacy");
          }
          Log.i("blink", "accepted " + path);
          if (isImage)
            s.setType(Story.Type.PHOTO);
          else
            s.setType(Story.Type.VIDEO);
          Log.i("blink", "accepted " + path);
          // Images use the file itself as the cover; videos replace this with their thumbnail.
          String uri = "file://" + path;
          if (isVideo)
          {
            /* for videos we have to generate thumbnails ourselves */
            File d = App.getContext().getDir("thumbnails", Context.MODE_WORLD_READABLE);
            // Sums the cache size and finds the oldest file by lastModified. Only that one file is
            // deleted per video, so a 12,000,000-byte cache loses just its oldest entry.
            int totalSize = 0;
            File oldest = null;
            long lastModified = 0;
            for (File file : d.listFiles())
            {
              totalSize += file.length();
              if (oldest == null || file.lastModified() < lastModified)
              {
                lastModified = file.lastModified();
                oldest = file;
              }
            }
            if (totalSize > 10000000)
            {
              oldest.delete();
            }
            // Named after the video's base name, so "clip.mp4" yields "clip.mp4.jpg" and a later
            // file of the same name overwrites it.
            String thumbName =
              d.toString() + "/" + new File(name).getName() + ".jpg";
            Log.i("blink", "creating thumb at " + thumbName);
            OutputStream out;
            try
            {
              // If the file can't be opened, the hit is cleared and the scan moves on to the next
              // received file.
              out = new FileOutputStream(thumbName);
            }
            catch (FileNotFoundException e)
            {
              /*
              couldn't make thumbnail, try the next file */
              Log.i("blink", "failed to create file");
              hit = null;
              continue;
            }
            Bitmap thumb =
              ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Video.Thumbnails.MINI_KIND);
            // A null bitmap means no frame could be extracted, so this file is skipped as well.
            if (thumb == null)
            {
              try
              {
                out.close();
              }
              catch (IOException e) {}
              hit = null;
              continue;
            }
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            try
            {
              out.close();
            }
            catch (IOException e) {}
            // Made readable by all users, not only the owner, so that the URI can be opened
            // outside this app.
            new File(thumbName).setReadable(true, false);
            uri = "file://" + thumbName;
          }
          // The same URI serves all three quality levels.
          s.getCover().setLowQualityImage(uri);
          s.getCover().setNormalQualityImage(uri);
          s.getCover().setHighQualityImage(uri);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // Strips the file name from the end of the path, so ".../Download/a.jpg" minus "a.jpg"
          // gives ".../Download/". This relies on the path ending with the record's name.
          String folder = path.substring(0, path.length() - hit.length());
          Log.i("blink", "intent uri " + folder);
          intent.setDataAndType(Uri.fromFile(new File(folder)), "*/*");
          s.setAction(intent);
          break;
        }
      }
      if (hit != null)
      {
        s.setId(t.metaId);
        // mtime is scaled by 1000, so 1.5 becomes 1500.
        s.setCreated((long) (t.mtime * 1000.0));
        String otherName = state.userById(t.senderId).fullname;
        String fullname = state.userById(t.recipientId).fullname;
        String message = App.getContext().getString(R.string.blink_sent);
        String otherId = Integer.toString(t.senderId);
        String otherMetaId = state.userById(t.senderId).metaId;
        // The format string takes the sender's name and the accepted file's name.
        String msg = String.format(message, otherName, hit);
        // With 3 files, the plural suffix is formatted with 2; with 2 files, the single-file
        // suffix is used; with 1 file, no suffix is added.
        if (t.fileNames.length > 2)
          msg += " " + String.format(
            App.getContext().getString(R.string.blink_and_x_other_files),
            t.fileNames.length - 1);
        else if (t.fileNames.length == 2)
          msg += " " + App.getContext().
                  getString(R.string.blink_and_one_other_file);
        // The avatar URL is built from the sender's metaId.
        String avatar = "https://meta.api.production.example/user/"
                        + otherMetaId + "/avatar";
        s.getPublisher().setId(otherId);
        s.getPublisher().setName(otherName);
        s.getPublisher().setProfilePic(avatar);
        s.setTitle(msg);
        s.setHighlight(true);
        res.addStory(s);
      }
    }
    // Logs out only when this call logged in, leaving a session opened elsewhere intact.
    if (didLogin)
      state.logout();
    return res;
  }
}
