/*
 * Captures the pixels of a SurfaceView through PixelCopy, then either saves them as a JPEG and
 * broadcasts its content URI, or fits them onto a one-page PDF. takeShot starts an asynchronous
 * copy and hands the result to saveBitmap on a dedicated HandlerThread. copyPixels waits on a
 * latch instead, so printPdf can use the bitmap at once. Both capture paths drop a strip from the
 * bottom of the surface, and each call creates its own HandlerThread, ended with quitSafely.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.icu.text.SimpleDateFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.projections.EPSG3857;
import com.carto.ui.MapView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class JScreenshotHelper {
    /**
     * Broadcast action sent after a screenshot is saved; the JPEG's content URI is carried in
     * EXTRA_STREAM.
     */
    public static String BC_SCREENSHOT = "eu.cyravel.gis.j2m2024.job2map.utils.screenshot";
    /**
     * Returns the bitmap before the copy has finished; the bitmap is filled on the helper thread
     * and, once saved, recycled by saveBitmap. The cut comes off the bottom: a 1920-pixel surface
     * with a cut of 200 copies rows 0 to 1719. The cut must be smaller than the height, because
     * createBitmap runs outside the try. synchronized only serializes starting the request, not
     * the copy itself.
     */
    public synchronized static Bitmap takeShot(SurfaceView pSurface, int pCutOfAtTheBottom){
        Bitmap bitmap = Bitmap.createBitmap(pSurface.getWidth(), pSurface.getHeight() - pCutOfAtTheBottom, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect(0, 0, pSurface.getWidth(), pSurface.getHeight() - pCutOfAtTheBottom);
        try {
            HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            PixelCopy.request(pSurface, bounds, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        JResult res = saveBitmap(bitmap);
                        if (!res.isError()) {
                            Uri imageUri = JFileProvider.getUriForFile(
                                    JApplication.instance,
                                    JFileProvider.AUTHORITY,
                                    (File)(res.getResultObject())
                            );
                            Intent i = new Intent();
                            i.setAction(BC_SCREENSHOT);
                            i.putExtra(Intent.EXTRA_STREAM,imageUri);
                            JApplication.instance.sendBroadcast(i);
                        }
                    }
                    // Runs for every copy result, after any save and broadcast, so the thread ends
                    // once its single callback is done.
                    handlerThread.quitSafely();
                }
            }, new Handler(handlerThread.getLooper()));
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Blocking variant. The callback releases the latch on the helper thread, so await returns
     * only after PixelCopy has reported, whatever the result. The callback runs on its own looper,
     * so the waiting caller does not stop it from running.
     */
    private static Bitmap copyPixels(SurfaceView pSurface, int pCutOfAtTheBottom) {
        Bitmap bitmap = Bitmap.createBitmap(pSurface.getWidth(), pSurface.getHeight() - pCutOfAtTheBottom, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect(0, 0, pSurface.getWidth(), pSurface.getHeight() - pCutOfAtTheBottom);
        final CountDownLatch latch = new CountDownLatch(1);
        HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        try {
            PixelCopy.request(pSurface, bounds, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    latch.countDown();
                }
            }, new Handler(handlerThread.getLooper()));
            latch.await();
        } catch (Exception e) {
        }
        handlerThread.quitSafely();
        return bitmap;
    }

    /**
     * Encodes the bitmap at JPEG quality 90 into memory, then writes it to a file named map_ plus
     * a date and time stamp in the external screenshot directory. The success result holds that
     * File. The bitmap is recycled only after a successful write, so callers must not draw it
     * afterwards. An exception returns an error result and leaves the bitmap unrecycled.
     */
    public static JResult saveBitmap(Bitmap pBitmap) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            String now = new SimpleDateFormat("yyyyMMdd_HHmmss_SSSS").format(new Date());
            String currentPhotoPath = "map_" + now + ".jpg";
            File photoFile = new File(JApplication.instance.getExternalScreenshotDirectory(), currentPhotoPath);
            photoFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
            fileOutputStream.write(bytes.toByteArray());
            fileOutputStream.close();
            pBitmap.recycle();
            return JResult.getSuccessObject(photoFile);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Captures the map minus pCutOfAtBottom plus a further 75 dp, which is 150 pixels at a density
     * of 2. The capture is fitted within 575 by 822 and drawn at (10, 10) on a 595 by 842 page,
     * leaving at least a 10-point margin on each side. A bold, centered title is drawn at y 20,
     * over the top of the image.
     */
    public static void printPdf(final Context pContext, final MapView pMapView, final MapFragment pMapFragment, int pCutOfAtBottom) {
        double resolution = GeometryHelper.calculatePixelLength(pMapView);
        Bitmap bitmap = copyPixels(pMapView, pCutOfAtBottom + Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, pMapFragment.getActivity().getResources().getDisplayMetrics())));

        float bitmapHeight = bitmap.getHeight();
        float bitmapWidth = bitmap.getWidth();
        EPSG3857 epsg = new EPSG3857();
        MapPos topleftWgs84 = epsg.toWgs84(pMapView.screenToMap(new ScreenPos(0, 0)));
        MapPos toprightWgs84 = epsg.toWgs84(pMapView.screenToMap(new ScreenPos(pMapView.getWidth(), 0)));
        Location topleft = new Location("");
        topleft.setLongitude(topleftWgs84.getX());
        topleft.setLatitude(topleftWgs84.getY());
        Location topright = new Location("");
        topright.setLongitude(toprightWgs84.getX());
        topright.setLatitude(toprightWgs84.getY());

        MapBounds bounds = new MapBounds(
                pMapView.screenToMap(new ScreenPos(0, 0)),
                pMapView.screenToMap(new ScreenPos(pMapView.getWidth(), pMapView.getHeight()))
        );
        double distanceMapCoord = Math.sqrt(Math.pow(topleftWgs84.getX() - toprightWgs84.getX(), 2) + Math.pow(topleftWgs84.getY() - toprightWgs84.getY(), 2));
        double distanceScreenCoord = Math.sqrt(Math.pow(0 - pMapView.getWidth(), 2) + Math.pow(0 - pMapView.getHeight(), 2));
        Bitmap newBitmap = resizeToMax(bitmap, 575, 822);
        bitmap.recycle();

        PdfDocument pdfDocument = new PdfDocument();
        Paint paint = new Paint();
        Paint paintText = new Paint();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        canvas.drawBitmap(newBitmap, 10, 10, paint);
        newBitmap.recycle();
        paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paintText.setTextSize(15);
        paintText.setColor(ContextCompat.getColor(pContext, R.color.colorAccent));
        paintText.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Map Print Test", canvas.getWidth() / 2, 20, paintText);

        pdfDocument.finishPage(page);
        // Uses a fixed name, so each export replaces the previous export.pdf.
        File file = new File(JApplication.instance.getExternalScreenshotDirectory(), "export.pdf");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            pdfDocument.writeTo(outputStream);
        } catch (Exception e) {
        }

        pdfDocument.close();
    }

    /**
     * Scales the image to fit inside maxWidth by maxHeight while keeping its aspect ratio, and
     * enlarges small images too. If the box is relatively wider, the height is fixed and the width
     * derived. For example, 1080x1645 into 575x822 gives ratios 0.657 and 0.700, so the width is
     * 822 times 0.657, or 539, and the height is 822. Otherwise the width is fixed and the height
     * derived. A non-positive limit returns the input unchanged.
     */
    public static Bitmap resizeToMax(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        } else {
            return image;
        }
    }
}
