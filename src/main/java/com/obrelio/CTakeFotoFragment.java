/*
 * Shows a camera preview at full display size; on a shutter press it takes a picture, crops a
 * centered square and saves it as JPEG under FotoPerfil on external storage, then reports it
 * through MainActivity.serviceReference. onCreateView builds the layout, the Preview and the
 * shutter listener. onViewCreated opens the camera afterwards, so the camera field is null until
 * then. jpegCallback writes the file and calls resetCam to restart the preview. onDestroyView
 * stops and releases the camera and the shutter sound.
 */
package com.obrelio;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Calendar;

public class CTakeFotoFragment extends Fragment {

    /**
     * Display size in pixels, read once in onCreateView; width and height copy its x and y.
     */
    Point size;
    int width;
    int height;

    Camera camera;
    Preview preview;
    ImageButton shutt;
    View lay;
    MediaPlayer shutterSound;

    /**
     * Top-left corner of the square crop, recomputed in jpegCallback for each picture.
     */
    int inicialX=0;
    int inicialY=0;
    int finalX=0;
    int finalY=0;
    int finalPicSide=250;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.takefoto_fragment, container, false);
        // Cleared on each new view and set true only after a picture has been written, so the flag
        // shows whether this screen produced a new picture.
        MainActivity.serviceReference.newFotoPerfil = false;
        lay = view.findViewById(R.id.layoutView);
        final Display display = getActivity().getWindowManager().getDefaultDisplay();

        size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        float x,y;
        int measuredWidth, measuredHeight;
        // Both terms read the same width field, so x and y always come out 0 and the layout is
        // pinned to the top-left at full display size.
        x = (this.width/2) - width/2 ;
        y = (this.height/2) - height/2 ;
        shutterSound = MediaPlayer.create(getActivity(), R.raw.shutter);

        measuredWidth = width;
        measuredHeight = height;

        resizeView(lay,measuredWidth,measuredHeight,x,y);
        SurfaceView cameraSurface = (SurfaceView)view.findViewById(R.id.surfaceView);
        // The Preview wraps the layout's SurfaceView; it receives a camera only in onViewCreated
        // or resetCam.
        preview = new Preview(getActivity(), cameraSurface );
        preview.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) view.findViewById(R.id.layout)).addView(preview);
        preview.setKeepScreenOn(true);
        shutt = (ImageButton)view.findViewById(R.id.imageButtonShutt);
        shutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // takePicture stops the preview, so resetCam restarts it once the JPEG has been
                // handled. Without an open camera there is nothing to take.
                if (camera == null) return;
                // takePicture is asynchronous and its results arrive in the callbacks below, so
                // the sound starts right after the request, not when the shutter fires.
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                shutterSound.start();
            }
        });

        return view;
    }

    // Replaces the layout params with a new instance of the same class, built with the given size
    private void resizeView(View view, int width, int height, float x, float y) {
        try {
            // Params are rebuilt through their own class's (int,int) constructor so the parent's
            // params type is kept. If the params are null or no such constructor exists, the
            // exception is printed and the view keeps its old size and position.
            Class<?> c = view.getLayoutParams().getClass();
            Constructor<?> constructor = c.getDeclaredConstructor(int.class, int.class);
            view.setLayoutParams((ViewGroup.LayoutParams) constructor.newInstance(width,height));
            view.setX(x);
            view.setY(y);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This callback and rawCallback are empty; only jpegCallback does work.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Calendar cal = Calendar.getInstance();
            File sd = Environment.getExternalStorageDirectory();
            // Fields are joined without padding or separators; MONTH is zero-based and HOUR uses
            // the 12-hour clock.
            String fechaHora = String.valueOf(cal.get(Calendar.SECOND))+
                    String.valueOf(cal.get(Calendar.MINUTE))+
                    String.valueOf(cal.get(Calendar.HOUR))+
                    String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+
                    String.valueOf(cal.get(Calendar.MONTH))+
                    String.valueOf(cal.get(Calendar.YEAR));
            String cargaRuta ="/FotoPerfil";
            // The name and the path below are stored on serviceReference before the write, so they
            // stay set even when the write fails; only newFotoPerfil marks success.
            String fileName = "" + MainActivity.serviceReference.idconductor+"-"+ fechaHora + ".jpg";
            MainActivity.serviceReference.newFotoPerfilName= fileName;
            File dir = new File (sd.getAbsolutePath() + cargaRuta);
            dir.mkdirs();

            File file = new File(dir, fileName);

            // Any older file with this name is removed, and the stream below creates it again
            // empty.
            if (file.exists())
            {
                file.delete();
            }
            MainActivity.serviceReference.newFotoPerfilPath=file.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                Bitmap cameraPic = BitmapFactory.decodeByteArray(data, 0, data.length);
                ExifInterface ei = null;

                ei = new ExifInterface(file.toString());
                // A file without the tag reads as "0" on newer Android and as null on older ones.
                String orientation = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
                // 6, 8 and 3 are the EXIF orientation codes for 90, 270 and 180 degrees clockwise.
                // A missing tag ("0") is also turned 270, and any other value, such as 1, leaves
                // the bitmap as decoded.
                if (orientation.equalsIgnoreCase("6")){
                    cameraPic = rotate(cameraPic, 90);
                } else if(orientation.equalsIgnoreCase("8")){
                    cameraPic = rotate(cameraPic, 270);
                } else if(orientation.equalsIgnoreCase("3")){
                    cameraPic = rotate(cameraPic, 180);
                } else if(orientation.equalsIgnoreCase("0")){
                    cameraPic = rotate(cameraPic, 270);
                }
                finalPicSide=cameraPic.getWidth()/2;
                // Centered square crop with 80% of the picture width as side
                inicialX=(int)((cameraPic.getWidth()/2)-(cameraPic.getWidth()*0.8/2));
                inicialY=(int)((cameraPic.getHeight()/2)-(cameraPic.getWidth()*0.8/2));
                // For a 1080x1920 bitmap: inicialX = 540 - 432 = 108, inicialY = 960 - 432 = 528
                // and the side is 864, giving an 864x864 crop.
                Bitmap bmTest = Bitmap.createBitmap(cameraPic,inicialX,inicialY,(int)(cameraPic.getWidth()*0.8),(int)(cameraPic.getWidth()*0.8));
                // Here camera is the callback parameter, which shadows the field. The size read is
                // the configured picture size, not the cropped bitmap's.
                Camera.Parameters params = camera.getParameters();
                Camera.Size s = params.getPictureSize();

                // JPEG quality drops by 10 per megapixel, kept between 10 and 100
                int megasize=(s.height*s.width)/1024000;
                // For 3264x2448, 7990272/1024000 is 7 by integer division, so quality is 30;
                // 640x480 gives 0 and quality 100; 4000x3000 gives 11, which yields -10 and is
                // clamped to 10.
                int reduccion = (megasize*-10)+100;
                if(reduccion<10){
                    reduccion=10;
                }
                if(reduccion>100){
                    reduccion=100;
                }
                bmTest.compress(Bitmap.CompressFormat.JPEG, reduccion, fos);
                fos.close();
            }
            catch (IOException e) {
                // A picture that could not be written is not announced; the preview starts again.
                resetCam();
                return;
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
            // The preview restarts before the flag is set and #Fotoready,# is sent, so the screen
            // is live again when the message goes out.
            resetCam();
            MainActivity.serviceReference.newFotoPerfil=true;
            MainActivity.serviceReference.sendToMain("#Fotoready,#");
        }
    };
    /**
     * Called on both the success and failure paths of jpegCallback, and reuses the camera opened
     * in onViewCreated.
     */
    private void resetCam() {
        camera.startPreview();
        preview.setCamera(camera);
    }

    /**
     * Broadcasts a media-scan request so the given file is indexed by the media store.
     */
    private void refreshGallery(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Rotates about the origin and lets createBitmap fit the bounds with filtering on, so a
     * 1920x1080 bitmap turned 90 degrees comes back as a new 1080x1920 bitmap.
     */
    public static Bitmap rotate(Bitmap source, int angle)
    {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix mtx = new Matrix();
        mtx.setRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Camera id 1 is opened whenever at least one camera exists. If opening throws, the toast
        // is shown and camera stays null, so shutter clicks do nothing.
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 0) {
            try {
                camera = Camera.open(1);
                camera.startPreview();
                preview.setCamera(camera);
            } catch (RuntimeException ex) {
                Toast.makeText(getActivity(), "Cámara no disponible", Toast.LENGTH_LONG).show();
            }
        }
        // Records this screen on the service as number 21.
        MainActivity.serviceReference.actualfragment = 21;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera is stopped and detached from the preview before release, then nulled so a
        // late click finds no camera.
        if (camera!= null) {
            camera.stopPreview();
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
        // onCreateView creates a new player each time, so each one is released with its view.
        if (shutterSound != null) shutterSound.release();
    }

}
