/*
 * Takes a single photo without user input. onCreate reads the file path, flash mode, quality and
 * delay from the Intent and registers for surface events; surfaceCreated opens the camera and
 * applies flash and focus settings. surfaceChanged then starts the preview and schedules a shot
 * after the delay, and the shot's JPEG bytes are decoded and re-encoded to the path as JPEG or
 * PNG. The activity returns RESULT_OK or RESULT_CANCELED to its caller and finishes. The camera
 * field is shared by all these callbacks.
 */
package com.velritix.basiccore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import app.basic.runtime.ActivityIds;
import app.basic.runtime.ErrorCode;
import app.basic.runtime.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

public class AutomaticCamera extends Activity implements SurfaceHolder.Callback
{
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;

    /**
     * Guards surfaceChanged so the preview is started and a photo scheduled once per surface, even
     * if the surface changes size again.
     */
    public boolean previewStarted = false;

    public Context context;
    public Camera camera;

    public String photoPath = null;
    public String flashMode = null;
    public int photoDelay = 2000; // Default delay 2s
    /**
     * Passed to Bitmap.compress, which expects 0 to 100; PNG output ignores it.
     */
    public int quality = 100;

    public Resources resources = null;

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // The format follows the file extension; any other extension is reported as a save
            // error and leaves no file.
            File pictureFile = new File(photoPath);
            int resultCode = RESULT_CANCELED;

            try
            {
                // The callback receives compressed JPEG data, which is decoded to a Bitmap so it
                // can be written again in the format the extension asks for.
                Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
                FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);

                if (photoPath.toLowerCase(Locale.US).endsWith(".jpg") || photoPath.toLowerCase(Locale.US).endsWith(".jpeg"))
                {
                    original.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                }
                else if (photoPath.toLowerCase(Locale.US).endsWith(".png"))
                {
                    original.compress(Bitmap.CompressFormat.PNG, quality, fileOutputStream);
                }
                else
                {
                    fileOutputStream.close();
                    pictureFile.delete();
                    throw new IllegalArgumentException(photoPath);
                }
                fileOutputStream.close();

                Toast.makeText(context, resources.getString(ErrorCode.photo_saved), Toast.LENGTH_LONG).show();
                resultCode = RESULT_OK;
            }
            catch (Exception ex)
            {
                Toast.makeText(context, resources.getString(ErrorCode.error_saving_photo) + " - " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // The camera here is the callback argument, the one that took the picture; it is
            // released before finish so the device is freed for other apps.
            camera.stopPreview();
            camera.release();

            // RESULT_OK only when the photo was saved; the toast tells the user either way.
            setResult(resultCode, getIntent());
            finish();
        }
    };

    /**
     * Created with the activity on the main thread, so takePhotoTask runs on that thread's looper.
     */
    public Handler handler = new Handler();

    public Runnable takePhotoTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, pictureCallback);
            Toast.makeText(context, resources.getString(ErrorCode.taking_photo), Toast.LENGTH_LONG).show();
        }
    };

    public void schedulePhoto()
    {
        // Removing first keeps at most one shot pending; with photoDelay 2000 the shot fires about
        // 2 s after the preview starts.
        handler.removeCallbacks(takePhotoTask);
        handler.postDelayed(takePhotoTask, photoDelay);
    }

    public final void setCanceledResult()
    {
        setResult(RESULT_CANCELED, getIntent());
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Fullscreen is set before the layout is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ActivityIds.autocamera);
        context = this;

        resources = getResources();

        // Obter parametros
        Intent i = getIntent();
        photoPath = i.getStringExtra("com.velritix.basic.AutoCamera.Filename");

        // The file path, quality and delay are all required, and any one missing cancels before
        // the camera is touched; only the flash mode may be absent.
        if (photoPath == null) { setCanceledResult(); finish(); return; }

        // Obter o modo de flash
        flashMode = i.getStringExtra("com.velritix.basic.AutoCamera.FlashMode");

        if (flashMode == null) 
        {
            flashMode = "AUTO";
        }
        else
        {
            // Upper-casing lets "on" or "Auto" match; a value other than ON, OFF or AUTO leaves
            // the camera's flash setting as it is.
            flashMode = flashMode.toUpperCase(Locale.US);
        }

        // Obter a qualidade
        String q = i.getStringExtra("com.velritix.basic.AutoCamera.Quality");

        if (q == null) { setCanceledResult(); finish(); return; }
        // The quality and delay extras must be integer strings; Integer.parseInt throws on
        // anything else.
        quality = Integer.parseInt(q);

        // Obter o delay
        String d = i.getStringExtra("com.velritix.basic.AutoCamera.PhotoDelay");
        if (d == null) { setCanceledResult(); finish(); return; }
        // Milliseconds, as taken by Handler.postDelayed.
        photoDelay = Integer.parseInt(d);

        previewStarted = false;
        camera = null;
        surfaceView = (SurfaceView) findViewById(ViewIds.surface_camera);
        surfaceHolder = surfaceView.getHolder();
        // From here the surface callbacks drive the work; surfaceCreated must open the camera
        // before surfaceChanged can start the preview.
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Iniciar o preview da camera e disparar foto
        if (!previewStarted && camera != null)
        {
            try 
            {
                // Configurar os parametros da camera
                Camera.Parameters params = camera.getParameters();

                // Usar o primeiro tamanho de preview suportado
                List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
                // The first size in the list the camera reports, whatever its dimensions.
                Camera.Size size = supportedSizes.get(0);
                params.setPreviewSize(size.width, size.height);
                camera.setParameters(params);
                camera.setPreviewDisplay(holder);

                // Iniciar o preview
                camera.startPreview();    
            }
            catch (Exception ex)
            {
                Log.e("AutomaticCamera", "surfaceChanged - " + ex.toString());
                Toast.makeText(context, resources.getString(ErrorCode.error_camera_preview) + " - " + ex.getMessage(), Toast.LENGTH_LONG).show();
                // On failure the camera is released and set to null before finishing, so
                // surfaceDestroyed does not release it again.
                camera.release();
                camera = null;
                setCanceledResult();
                finish(); return;
            }

            // Agendar a foto
            schedulePhoto();
            previewStarted = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        // Abrir a camera

        try
        {
            // Camera.open with no argument opens the first back-facing camera.
            camera = Camera.open();
        }
        catch (Exception ex)
        {
            Toast.makeText(context, resources.getString(ErrorCode.could_not_open_camera) + " - " + ex.getMessage(), Toast.LENGTH_LONG).show();
            camera = null;
            setCanceledResult();
            finish(); return;
        }

        // Configurar os parametros da camera
        try
        {
            Camera.Parameters params = camera.getParameters();

            if (flashMode.equals("ON")) params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            else if (flashMode.equals("OFF")) params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            else if (flashMode.equals("AUTO")) params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

            // Set as raw parameter strings rather than through typed setters.
            params.set("focus-mode", "infinity");
            // This quality applies to the camera's own JPEG; the quality field is used later, when
            // the bitmap is re-encoded.
            params.set("jpeg-quality", "100");

            camera.setParameters(params);
            camera.setPreviewDisplay(holder);
        }
        catch (Exception ex)
        {
            Log.e("AutomaticCamera", "surfaceCreated - " + ex.toString());
            Toast.makeText(context, resources.getString(ErrorCode.bad_camera_parameters) + " - " + ex.getMessage(), Toast.LENGTH_LONG).show();
            camera.release();
            camera = null;
            setCanceledResult();
            finish(); return;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Release the camera and drop a pending shot; a new surface opens the camera again.
        handler.removeCallbacks(takePhotoTask);
        // camera is null after a failed open, so the check avoids a call on null.
        if (camera != null) camera.release();
        camera = null;
        previewStarted = false;
    }
}
