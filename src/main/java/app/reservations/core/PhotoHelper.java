/*
 * Manages customer photos stored as files in a photo directory under the configured backup path,
 * with a "t"-prefixed thumbnail file next to each photo. CuPhotoStore rows link a customer id to a
 * file name. copyPhoto moves an image into the directory and inserts that row. loadThumbnails
 * creates missing thumbnails and posts views into a list through a handler. The delete methods and
 * deleteCallback remove files, rows and views. Decoding goes through calculateInSampleSize for
 * power-of-two subsampling and then through a matrix that scales and applies the EXIF rotation.
 */
package app.reservations.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.ds.free.PhotoViewAct;
import gmin.app.reservations.ds.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.reservations.core.view.ThumbnailView;

public class PhotoHelper
{

/**
 * Set once in the constructor and used by the instance methods and deleteCallback to read
 * configuration, resources and the photo store.
 */
Activity activity;
DatabaseHelper dbHelper;

public PhotoHelper(Activity activity, DatabaseHelper dbHelper)
  {
    this.activity = activity;
    this.dbHelper = dbHelper;
  }

// scale mode in which the height is scaled by the same factor as the width
static public int scaleMode = 1;

/**
 * Example: a 4000x3000 image requested at 200x150 has halves 2000x1500. Factors 2, 4, 8 and 16 are
 * reached because 2000/8=250 and 1500/8=187 still meet the request, while 1500/16=93 does not. The
 * method returns 16, so the decode is about 250x187. Images already within the request keep 1.
 */
public static int
calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {

    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth)
    {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
      {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;

  }


/**
 * Maps the EXIF orientation tag to clockwise degrees, 0, 90, 180 or 270. Mirrored, normal or
 * missing orientations and any read error all give 0.
 */
private static int readExifRotation(String fn)
  {
    int result = 0;
    try {
      File file = new File(fn);
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);

      switch(orientation)
      {
        case ExifInterface.ORIENTATION_ROTATE_90:
          result = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          result = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          result = 270;
          break;
      }
    } catch (Exception ex) { ex.printStackTrace(); }
    return result;
  }


/**
 * Decodes file fn, scales it to width by height and rotates it by its EXIF orientation; -1 for
 * width means no matrix scaling. When scaleMode equals PhotoHelper.scaleMode, the height factor
 * copies the width factor so the aspect ratio is kept. Returns null if the file cannot be decoded
 * or no bitmap can be created.
 */
public static Bitmap decodeScaledBitmap(String fn, int width, int height, int scaleMode)
  {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inScaled = true;
    o.inJustDecodeBounds = true;                                   // only get bitmap dim setup
    o.inPreferredConfig = Bitmap.Config.RGB_565;
    // With inJustDecodeBounds set, this call returns no pixels and only fills outWidth and
    // outHeight for the sample-size calculation.
    Bitmap bitmap = BitmapFactory.decodeFile(fn, o);               // just read bm attr

    // calculate sizes
    if (width == -1 || width == -1)
      o.inSampleSize = 1;                                          // decode at full size
    else
      {
      // Subsampling first keeps the decoded bitmap near the target size, so the matrix scale below
      // only has to cover the remaining factor.
      o.inSampleSize =
          calculateInSampleSize(o, width * 1, height * 1);
      }
    o.inJustDecodeBounds = false;

    bitmap = BitmapFactory.decodeFile(fn, o);                      // decode (scaled)
    if (bitmap == null)
      return null;
    int bWidth = bitmap.getWidth();
    int bHeight = bitmap.getHeight();

    // apply matrix to scale to final size
    float scaleWidth  = 1;
    float scaleHeight = 1;
    // Example with aspect kept: a 250x187 decode for width 125 gives a factor of 0.5 on both axes.
    if (width!=-1)
      {
      scaleWidth = ((float) width) / bWidth;
      if (scaleMode != PhotoHelper.scaleMode)
        scaleHeight = ((float) height) / bHeight;
      else
        scaleHeight = scaleWidth;
      }

    // create a matrix for the manipulation
    Matrix matrix = new Matrix();
    // resize the bit map
    if (width!=-1)
      matrix.postScale(scaleWidth, scaleHeight);

    // The rotation is applied after the scale, so a 90-degree photo scaled to width 125 ends up
    // 125 pixels tall.
    matrix.postRotate(readExifRotation(fn));

    // resize the bitmap
    Bitmap result = null;
    boolean success = false;
    // Up to four attempts. After each failure the source region taken from the top-left of the
    // decoded bitmap shrinks to 0.75 of its integer size, for example 250, 187, 140, 105. If every
    // attempt fails, null is returned.
    for (int i=0; i<4; ++i)
      {
      try
        {
        result = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, matrix, false);
        success = true;
        } catch (Exception | OutOfMemoryError ex) { success = false; }           // try again w. 0.75 steps
      if (success)
        break;
      bWidth  *= 0.75;
      bHeight *= 0.75;
      }

    return result;
  }

/**
 * Loads the file asynchronously with Picasso, fitted to the view and neither read from nor stored
 * in its memory cache. The given overlay view is hidden when loading ends, whether it succeeded or
 * failed.
 */
public static void loadImage(Context context, String path, ImageView view, final View viewThatDisablesWhileLoading)
  {
    com.squareup.picasso.Picasso.with(context)
      .load("file:///"+path)
      .fit()
      .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
      .into(view, new com.squareup.picasso.Callback()
      {
      @Override public void onSuccess()
        {
        viewThatDisablesWhileLoading.setVisibility(View.GONE);
        }
      @Override public void onError()
        {
        viewThatDisablesWhileLoading.setVisibility(View.GONE);
        }
      });
  }

/**
 * Deletes the photo file and its "t"-prefixed thumbnail for every photo row of customer rowId; the
 * database rows themselves are not touched. Nothing happens when the backup path is unset or
 * empty.
 */
public static void deletePhotoFiles(long rowId, Activity activity, DatabaseHelper dbHelper)
  {
    SettingsStore configDb = new SettingsStore(activity);
    ContentValues config = SettingsStore.readAllConfig(activity);
    String bakupPath = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
    if (bakupPath == null) return ;
    if (bakupPath.equals("")) return;
    String pFileDir = bakupPath + "/" + activity.getResources().getString(R.string.photo_dir);
    // A file that is missing or cannot be deleted is skipped silently, and the loop goes on with
    // the next row.
    ArrayList<RowValues> list = CuPhotoStore.loadByCuId(rowId, activity, dbHelper);
    if (list == null) return;
    for (RowValues row : list)
      {
      ContentValues values = row.getValues();
      String fName = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
      String fPath = pFileDir + "/" + fName;
      File file = new File(fPath);
      try
        {
        file.delete();
        } catch (Exception ex) {}
      String tfPath = pFileDir + "/t" + fName;
      File tFile = new File(tfPath);
      try
        {
        tFile.delete();
        } catch (Exception ex) {}
      }
  }

/**
 * Same file removal as deletePhotoFiles, but for the single photo row rowId; it returns early when
 * that row cannot be loaded.
 */
public static void deletePhotoFile(long rowId, Activity activity, DatabaseHelper dbHelper)
  {
    SettingsStore configDb = new SettingsStore(activity);
    ContentValues config = SettingsStore.readAllConfig(activity);
    String bakupPath = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
    if (bakupPath == null) return ;
    if (bakupPath.equals("")) return;
    String pFileDir = bakupPath + "/" + activity.getResources().getString(R.string.photo_dir);
    ContentValues values = CuPhotoStore.loadValues(rowId, activity, dbHelper);
    if (values == null) return ;
    String fName = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
    String fPath = pFileDir + "/" + fName;
    File file = new File(fPath);
    try
      {
      file.delete();
      } catch (Exception ex) {}
    String tfPath = pFileDir + "/t" + fName;
    File tFile = new File(tfPath);
    try
      {
      tFile.delete();
      } catch (Exception ex) {}
  }

/**
 * Moves the image at fPath into the photo directory under its own file name and then records it
 * for customer cuId in CuPhotoStore. A null or empty path, an unset backup path or any copy error
 * returns without inserting a row.
 */
public void copyPhoto(Context context, long cuId, String fPath)
  {
    if (fPath == null) return ;
    if (fPath.equals("")) return;
    String fName;
    String path;
    try
      {
      File file = new File(fPath);
      fName = file.getName();
      path = file.getAbsolutePath().replace(file.getName(), "");
      } catch (Exception e) { return ; }

    SettingsStore configDb = new SettingsStore(activity);
    ContentValues config = SettingsStore.readAllConfig(activity);
    String bakupPath = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
    if (bakupPath == null) return ;
    if (bakupPath.equals("")) return;
    String nFileDir = bakupPath + "/" + activity.getResources().getString(R.string.photo_dir);
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try
      {
      // in-file out-stream
      byte[] buffer = new byte[1024];
      // The photo directory is created on first use, so the output stream below can open its file.
      File file = new File(nFileDir);
      if (!file.exists())
        file.mkdirs();
      inputStream  = new FileInputStream(fPath);
      // An existing file with the same name in the photo directory is overwritten.
      outputStream = new FileOutputStream(nFileDir + "/" + fName);

      int length;
      while ((length = inputStream.read(buffer)) != -1) // copy file
        {
        outputStream.write(buffer, 0, length);
        }

      inputStream.close();
      outputStream.flush();
      outputStream.close();
      File ffileToDelete = new File(fPath);
      ffileToDelete.delete();// delete source file

      } catch (Exception ex) { return ; }
    finally
      {
      try { if (inputStream != null) inputStream.close(); } catch (Exception ex) {}
      try { if (outputStream != null) outputStream.close(); } catch (Exception ex) {}
      }

    // The row is inserted only when the copy step did not throw.
    ContentValues values = new ContentValues();
    Resources res = activity.getResources();
    values.put(res.getString(R.string.tc_cuphoto_cuId), cuId);
    values.put(res.getString(R.string.tc_cuphoto_fname), fName);
    CuPhotoStore.insert(values, activity, dbHelper);
    File sfileToDelete = new File(fPath);                  // delete source file
    sfileToDelete.delete();
  }

/**
 * Clears photoList and rebuilds it with one ThumbnailView per photo row of customer cuId. All view
 * changes are posted through mainLooperHandler, while the decoding and file writing run on the
 * calling thread. Rows whose image cannot be decoded are skipped.
 */
public void loadThumbnails(Handler mainLooperHandler, ProgressDialog progressDialog, final LinearLayout photoList, long cuId, String cuName)
  {
    // Posted before any thumbnail is added; because the handler runs its messages in order, the
    // clear happens before the additions.
    mainLooperHandler.post(new Runnable() {
      @Override
      public void run()
        {
        photoList.removeAllViews();
        }});

    SettingsStore configDb = new SettingsStore(activity);
    ContentValues config = SettingsStore.readAllConfig(activity);
    String bakupPath = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
    if (bakupPath == null) return ;
    if (bakupPath.equals("")) return;
    String photoFileDir = bakupPath + "/" + activity.getResources().getString(R.string.photo_dir);
    ArrayList<RowValues> list = CuPhotoStore.loadByCuId(cuId, activity, dbHelper);
    if (list == null) return;
    for (final RowValues row : list)
      {
      ContentValues values = row.getValues();
      final String filename = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
      String filepath       = photoFileDir + "/" + filename;
      File file             = new File(filepath);
      String tfPath         = photoFileDir + "/t" + filename;
      File tFile            = new File(tfPath);
      Bitmap bitmap         = null;
      // A missing thumbnail is created from the full photo at the landscape thumbnail size and
      // saved as a JPEG at quality 100. An existing thumbnail is decoded at its stored size (-1).
      if (!tFile.exists())
        {
        bitmap = PhotoHelper.decodeScaledBitmap(photoFileDir + "/" + filename,
            activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth),
            activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight),
            PhotoHelper.scaleMode);
        if (bitmap != null)
          {
          FileOutputStream out = null;
          try
            {
            out = new FileOutputStream(tFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            out = null;
            } catch (Exception ex){}
          // out is still non-null only when writing threw, and the partly written thumbnail is
          // then deleted so the next load regenerates it.
          if (out != null)
            {
            try { out.close(); } catch (Exception ex) {}
            tFile.delete();
            }
          }
        }
      else
        bitmap = PhotoHelper.decodeScaledBitmap(tfPath, -1, -1, PhotoHelper.scaleMode);
      if (bitmap == null) continue;
      // The view keeps the photo row id, which deleteCallback later uses to find and remove it.
      final ThumbnailView thumb = new ThumbnailView(activity, row.getRowId());
      thumb.setImageBitmap(bitmap);
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      params.leftMargin  = activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
      params.rightMargin = 0;
      thumb.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view)
            {
            // Opens PhotoViewAct with the row id, photo directory and customer name under the keys
            // "id", "pfd" and "cn", and request code 21091 for the result.
            new Handler().post(new Runnable() {
              @Override
              public void run()
                {
                Intent intent = new Intent(activity, PhotoViewAct.class);
                intent.putExtra("id", row.getRowId());
                intent.putExtra("pfd", photoFileDir);
                intent.putExtra("cn", cuName);
                activity.startActivityForResult(intent, 21091);
                }});
          }});
      mainLooperHandler.post(new Runnable() {
        @Override
        public void run()
          {
          photoList.addView(thumb, params);
          photoList.invalidate();
          }});
      }

  }


// delete callback: removes the files, the row and the thumbnail of the photo id in msg.obj
Handler.Callback deleteCallback = new Handler.Callback()
{
// Handles only messages whose arg1 is the delete button id, and msg.obj must then be the photo row
// id as a Long. The method deletes the photo file, its thumbnail and the CuPhotoStore row, then
// removes the first ThumbnailView in photo_list with that row id. It returns false on every path,
// so the Handler's own handleMessage still runs afterwards.
public boolean handleMessage(Message msg)
  {
  if (msg.arg1!=R.id.delete_btn) return false;
  SettingsStore configDb = new SettingsStore(activity);
  ContentValues config = SettingsStore.readAllConfig(activity);
  String bakupPath = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
  if (bakupPath == null) return false;
  if (bakupPath.equals("")) return false;
  String pFileDir = bakupPath + "/" + activity.getResources().getString(R.string.photo_dir);
  long rowId = (Long) msg.obj;
  ContentValues values = CuPhotoStore.loadValues(rowId, activity, dbHelper);
  if (values == null) return false;
  String fName = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
  try
    {
    File file = new File(pFileDir + "/" + fName);
    file.delete();
    File tFile = new File(pFileDir + "/t" + fName);
    if (tFile.exists())
      tFile.delete();
    } catch (Exception ex) { return false; }
  // The row is deleted only when the file deletions did not throw; if they did, the method has
  // already returned.
  CuPhotoStore.deletePhoto(rowId, activity, dbHelper);

  // Scans the list views from the start and stops after the first match, so only one thumbnail is
  // removed.
  for (int i=0; i<((LinearLayout) activity.findViewById(R.id.photo_list)).getChildCount(); ++i)
    {
    boolean found = false;
    if (((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i) instanceof ThumbnailView &&
        ((ThumbnailView) ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i)).rowId == rowId
          )
      found = true;
    if (found == true)
      {
      ((LinearLayout) activity.findViewById(R.id.photo_list)).removeViewAt(i);
      break;
      }
    }
  return false;
  }};


}
