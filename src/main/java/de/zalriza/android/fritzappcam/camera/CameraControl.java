/*
 * A SurfaceView that owns one legacy android.hardware.Camera, shows its preview and turns preview
 * frames into JPEG images kept in a two-entry queue for snapshots. It also feeds the same frames
 * to motion detection and can hand the camera over to a video recorder. The surface callbacks
 * drive the life cycle: surfaceCreated opens the camera, surfaceChanged configures preview size,
 * buffers, orientation, zoom, focus and torch, and surfaceDestroyed releases it. Processed pixel
 * arrays return through onFrameProcessed, where encodeFrame builds a bitmap, runs motion
 * detection, then rotates, stamps and compresses it. Resolution, camera and recording changes
 * reuse the same release, open, setup sequence, guarded by locks on this object or on the camera.
 */
package de.zalriza.android.fritzappcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.zalriza.fundamentals.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CameraControl extends SurfaceView implements SurfaceHolder.Callback, ProcessingQueue {

    private static final String _TAG = "CameraControl";

    /**
     * The preset sizes are landscape width by height; the constructor, getResolution and
     * setResolution all compare against or copy from them.
     */
    private static final Point highResolution = new Point( 1280, 720 );
    private static final Point lowResolution = new Point( 640, 480 );

    public enum ResolutionPreset {
        HIGH,
        LOW,
        CUSTOM
    }

    public enum CameraRotation {
        NONE,
        PLUS90,
        MINUS90
    }

    public enum CameraFacing {
        NONE,
        FRONT_AND_BACK,
        FRONT,
        BACK
    }

    /**
     * Holds one compressed frame; clearData drops the array reference when the frame is evicted
     * from the queue.
     */
    private class JpegFrame {
        private byte[] data;

        public JpegFrame( byte[] data ) {
            this.data = data;
        }

        public byte[] getData() {
            return this.data;
        }

        public void clearData() {
            this.data = null;
        }
    }

    /**
     * The requested landscape size; setupCamera chooses the supported preview size closest to it,
     * and recording uses it as the video size.
     */
    private Point currentSize;

    private Camera camera;

    private PreviewFrameCallback frameCallback;

    private float fps = 10f;

    private int cameraId;

    private boolean isFloDevice;

    private boolean isAltOrientationDevice;

    private boolean isSamsungDevice;

    private boolean landscape;

    private int previewWidth;

    private int previewHeight;

    private String title = "";

    private int quality = 100;

    private CameraRotation cameraRotationOffset = CameraRotation.NONE;

    /**
     * Degrees in steps of 90, computed by updatePictureRotation and used for the display
     * orientation, the rotation matrix and the recording orientation.
     */
    private int pictureRotation;

    private Matrix rotationMatrix;

    /**
     * The facing value last passed to updatePictureRotation, compared against the CameraInfo
     * facing constants.
     */
    private int facing;

    private TimestampOverlay imageProcessor;

    private boolean imageProcessingEnabled = true;

    private MotionDetector motionDetector;

    private boolean motionDetectionEnabled;

    private ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

    private int jpegQuality;

    /**
     * FIFO of worker threads exposed through the ProcessingQueue methods; the concurrent queue
     * lets threads add and poll without further locking.
     */
    private ConcurrentLinkedQueue<Thread> processingTasks = new ConcurrentLinkedQueue<Thread>();

    private boolean captureEnabled = false;

    /**
     * Time of the last successful setup; encodeFrame waits 3000 ms after it before running motion
     * detection.
     */
    private long setupTime;

    /**
     * Holds at most two JPEG frames, oldest first; every access synchronizes on the list itself.
     */
    private LinkedList<JpegFrame> frameQueue = new LinkedList<CameraControl.JpegFrame>();

    private int zoomLevel;

    private int maxZoom;

    private boolean torchOn;

    private Bitmap frameBitmap;

    private IntBuffer pixelBuffer;

    private Bitmap rotatedBitmap;

    private VideoRecorder recorder;

    /**
     * Together with lastSurfaceWidth, the values from the last surfaceChanged; openCamera resets
     * both to 0 so the first change after opening always runs setup.
     */
    private int lastSurfaceFormat;

    private int lastSurfaceWidth;

    /**
     * HIGH gives 1280x720, LOW and CUSTOM give 640x480; setQuality(100) makes the initial JPEG
     * quality 95, and frameCallback is created last with this object as its processing queue.
     */
    public CameraControl( Context context, ResolutionPreset resolution, int cameraId ) {
        super( context );

        imageProcessor = new TimestampOverlay( context );

        motionDetector = new MotionDetector( 16 );

        recorder = new VideoRecorder( getHolder() );

        ImageProc.preload();

        setQuality( quality );

        if ( resolution == ResolutionPreset.HIGH ) {
            currentSize = new Point( highResolution );
        } else {
            currentSize = new Point( lowResolution );
        }

        this.cameraId = cameraId;

        SurfaceHolder holder = getHolder();

        holder.addCallback( this );

        // Push buffers are what camera preview needs on older platform versions; newer versions
        // ignore the type.
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );

        String model = Build.MODEL;
        String hardware = Build.HARDWARE;

        Logger.debug( _TAG, "device model: " + model + ", hardware: " + hardware );

        // At most one of three model-specific flags is set here, and they change rotation handling
        // in updatePictureRotation, createRotationMatrix and startRecording; a matching model with
        // other hardware gets the alternative-orientation flag.
        if ( model.equalsIgnoreCase( "Nexus 7" ) || model.equalsIgnoreCase( "KFTT" ) ) {
            if ( hardware.equalsIgnoreCase( "flo" ) ) {
                isFloDevice = true;
            } else {
                isAltOrientationDevice = true;
            }
        } else if ( model.equalsIgnoreCase( "GT-I9001" ) ) {
            isSamsungDevice = true;
        }

        frameCallback = new PreviewFrameCallback( this );
    }

    @Override
    public synchronized void surfaceCreated( SurfaceHolder holder ) {
        openCamera();
    }

    @Override
    public synchronized void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        Logger.debug( _TAG, "surface changed" );

        // the stored values are the format and the width last reported
        if ( lastSurfaceFormat != format || lastSurfaceWidth != width ) {
            // Repeated callbacks with the same format and width do not restart the preview, so a
            // change of height alone is ignored too.
            setupCamera( currentSize.x, currentSize.y );
        } else {
            Logger.debug( _TAG, "ignoring surface change" );
        }

        lastSurfaceFormat = format;
        lastSurfaceWidth = width;
    }

    @Override
    public synchronized void surfaceDestroyed( SurfaceHolder holder ) {
        releaseCamera();
    }

    @Override
    public Thread getTask() {
        // Returns the oldest queued task, or null when none is queued.
        return processingTasks.poll();
    }

    @Override
    public void addTask( Thread task ) {
        processingTasks.add( task );
    }

    @Override
    public int getCountProcessingTasks() {
        return processingTasks.size();
    }

    @Override
    public void onFrameProcessed( int[] pixels ) {
        // Encoding is skipped entirely when capture is off and no motion listener is registered,
        // even if motion detection itself is enabled.
        boolean detectMotion = ( motionDetectionEnabled && ( motionDetector.getListenerCount() > 0 ) );
        if ( captureEnabled || detectMotion ) {
            encodeFrame( pixels, detectMotion );
        }
    }

    /**
     * Returns true without reopening when a camera is already held, and false when Camera.open
     * throws or returns null; setupCamera must follow, directly or through surfaceChanged, before
     * frames flow.
     */
    public synchronized boolean openCamera() {
        lastSurfaceFormat = 0;
        lastSurfaceWidth = 0;

        boolean ret = true;

        if ( camera == null ) {
            Logger.debug( _TAG, "open camera " + cameraId );

            try {
                camera = Camera.open( cameraId );
            } catch ( Exception e ) {
                Logger.error( _TAG, "problem occurred while opening the camera, reason: " + e.getMessage() );
                return false;
            }

            if ( camera == null ) {
                Logger.error( _TAG, "cannot open the camera!" );
                ret = false;
            } else {
                queryZoom();
            }
        }

        return ret;
    }

    /**
     * Order matters: recording stops first, the callback is detached before the preview stops so
     * no new frames arrive, and pending frame tasks are awaited before release so none touch a
     * released camera; the inner null check repeats the test once the lock is held.
     */
    private synchronized void releaseCamera() {
        Logger.debug( _TAG, "release camera" );

        recorder.stop();

        if ( camera != null ) {
            synchronized ( camera ) {
                if ( camera != null ) {
                    camera.setPreviewCallbackWithBuffer( null );
                    camera.stopPreview();
                    frameCallback.waitForTasks();
                    camera.release();

                    releaseBuffers();

                    camera = null;
                }
            }
        }
    }

    /**
     * A maxZoom of 0 means no zoom, and setZoom then only stores the level; when the parameters
     * cannot be read the previous maxZoom is kept.
     */
    private void queryZoom() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if ( parameters.isZoomSupported() ) {
                maxZoom = parameters.getMaxZoom();
                Logger.debug( _TAG, "max zoom: " + maxZoom );
            } else {
                Logger.debug( _TAG, "no zooming support" );
                maxZoom = 0;
            }
        } catch ( Exception e ) {
            Logger.warning( _TAG, "could not get camera parameters: " + e.getMessage() );
        }
    }

    /**
     * Clearing pixelBuffer makes encodeFrame allocate one sized to the next frame, which is needed
     * when the preview size changes.
     */
    private void releaseBuffers() {
        if ( rotatedBitmap != null ) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

        if ( jpegStream != null ) {
            try {
                jpegStream.close();
            } catch ( IOException ignore ) {
            }
        }

        pixelBuffer = null;

        frameCallback.waitForTasks();
    }

    /**
     * Does nothing without an open camera or while recording. Under the camera lock it stops the
     * preview, frees buffers, applies orientation, picks the preview size, sets NV21, queues
     * callback buffers, attaches callback and display, reapplies zoom, builds the rotation matrix
     * and starts the preview; focus mode and torch follow, then setupTime is stamped. Any
     * exception is logged and leaves the camera as far as setup got.
     */
    private void setupCamera( int width, int height ) {
        Logger.debug( _TAG, "setup camera: " + width + "x" + height + " ..." );

        if ( camera != null ) {
            if ( isRecording() ) {
                Logger.warning( _TAG, "cannot setup the camera, it is currently recording" );
                return;
            }

            try {
                synchronized ( camera ) {
                    camera.stopPreview();

                    releaseBuffers();

                    Logger.debug( _TAG, "set display orientation: " + pictureRotation );
                    try {
                        camera.setDisplayOrientation( pictureRotation );
                    } catch ( Exception e ) {
                        Logger.error( _TAG, "cannot set display orientation: " + e.getMessage() );
                    }

                    queryZoom();

                    Camera.Parameters parameters = camera.getParameters();
                    List< Camera.Size > sizes = parameters.getSupportedPreviewSizes();

                    // The loop keeps the supported size with the smallest sum of absolute
                    // differences, the first one on ties, and stops at an exact match; for 640x480
                    // with 1280x720, 720x480 and 320x240 the sums are 880, 80 and 560, so 720x480
                    // wins.
                    int sum = Integer.MAX_VALUE;

                    for( Camera.Size s : sizes ) {
                        int _sum = Math.abs( s.width - width ) + Math.abs( s.height - height );

                        if ( _sum < sum ) {
                            previewWidth = s.width;
                            previewHeight = s.height;
                        } else {
                            continue;
                        }

                        if ( _sum == 0 ) {
                            break;
                        }

                        sum = _sum;
                    }

                    Logger.debug( _TAG, "set camera resolution: " + previewWidth + "x" + previewHeight );

                    parameters.setPreviewSize( previewWidth, previewHeight );
                    parameters.setPreviewFormat( ImageFormat.NV21 );

                    camera.setParameters( parameters );

                    // NV21 uses 12 bits per pixel, so 1280x720 needs 1,382,400 bytes; with
                    // setPreviewCallbackWithBuffer the camera delivers frames only into buffers
                    // added this way, and two are queued.
                    int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel( camera.getParameters().getPreviewFormat() ) / 8;

                    for ( int i = 0; i < 2; i++ ) {
                        byte[] buf = new byte[ bufferSize ];
                        camera.addCallbackBuffer( buf );
                    }

                    frameCallback.setPreviewSize( previewWidth, previewHeight );
                    camera.setPreviewCallbackWithBuffer( frameCallback );

                    try {
                        camera.setPreviewDisplay( getHolder() );
                    } catch ( IOException e ) {
                        Logger.error( _TAG, "Camera.setPreviewDisplay failed: " + e.getMessage() );
                    }

                    // Detection state is reset so it restarts with the new setup.
                    motionDetector.reset();

                    // A stored zoom level above 0 is reapplied to the freshly configured camera
                    // and autofocus is triggered for it.
                    if ( zoomLevel > 0 ) {
                        try {
                            setZoom( zoomLevel );
                            triggerAutoFocus();
                        } catch ( Exception e ) {
                            Logger.warning( _TAG, "could not setup zoom or focus, reason: " + e.getMessage() );
                        }
                    }

                    // Built only after pictureRotation, facing and cameraId are current; a null
                    // matrix means frames are encoded unrotated.
                    rotationMatrix = createRotationMatrix();

                    camera.startPreview();
                }

                // Focus mode is set after the preview has started and outside the lock; a failure
                // here is only logged.
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    List< String > supportedFocusModes = parameters.getSupportedFocusModes();

                    if ( supportedFocusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) {
                        parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                        camera.setParameters( parameters );
                    }
                } catch ( Exception e ) {
                    Log.e( _TAG, "", e );
                }

                try {
                    // Reapplies the remembered torch state, which torchOn keeps across releases
                    // and reopenings.
                    setTorchEnabled( isTorchOn() );
                } catch ( Exception e ) {
                    Logger.warning( _TAG, "could not set light state, reason: " + e.getMessage() );
                }

                setupTime = de.zalriza.android.fritzappcam.Utilities.nowMillis();
            } catch ( Exception e ) {
                Logger.error( _TAG, "could not setup the camera, reason: " + e.getMessage() );
                Log.e( _TAG, "", e );
            }
        }
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void setMotionDetection( boolean enable, float threshold ) {
        // The threshold range is 0 to 1 inclusive; outside it nothing changes, not even the enable
        // flag.
        if ( threshold < 0f || threshold > 1f ) {
            Logger.error( _TAG, "invalid range for sensitivity: " + threshold + ", ignoring the motion detection request!" );
        } else {
            motionDetectionEnabled = enable;
            motionDetector.setThreshold( threshold );
            if ( frameCallback != null ) {
                frameCallback.setEnabled( captureEnabled || enable );
            }
        }
    }

    public float getMotionDetectionSensitivity() {
        return motionDetector.getThreshold();
    }

    public synchronized boolean addMotionListener( MotionDetector.MotionListener listener ) {
        return motionDetector.addListener( listener );
    }

    public synchronized boolean removeMotionListener( MotionDetector.MotionListener listener ) {
        return motionDetector.removeListener( listener );
    }

    public synchronized void resetMotionDetection() {
        motionDetector.clearListeners();
    }

    public Point getResolutionSize() {
        Point size;

        // Before any setup this returns the requested size; afterwards the preview size, swapped
        // when the surface is portrait, so 1280x720 becomes 720x1280.
        if ( previewWidth == 0 || previewHeight == 0 ) {
            size = new Point( currentSize );
        } else if ( landscape ) {
            size = new Point( previewWidth, previewHeight );
        } else {
            size = new Point( previewHeight, previewWidth );
        }

        return size;
    }

    public ResolutionPreset getResolution() {
        ResolutionPreset preset;
        // the presets are landscape sizes, as the preview sizes are
        Point size = previewWidth == 0 || previewHeight == 0 ? new Point( currentSize ) : new Point( previewWidth, previewHeight );

        // Matches against the actual preview size, so a requested LOW that resolved to 720x480
        // reports CUSTOM.
        if ( size.x == highResolution.x && size.y == highResolution.y ) {
            preset = ResolutionPreset.HIGH;
        } else if ( size.x == lowResolution.x && size.y == lowResolution.y ) {
            preset = ResolutionPreset.LOW;
        } else {
            preset = ResolutionPreset.CUSTOM;
        }

        return preset;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public void setCameraRotationOffset( CameraRotation rotation ) {
        cameraRotationOffset = rotation;
    }

    public CameraRotation getCameraRotationOffset() {
        return cameraRotationOffset;
    }

    /**
     * Set the camera's desired frame rate (frames / second).
     */
    public void setFPS( float fps ) {
        this.fps = fps;

        // For 10 fps the interval is 100 ms, for 3 fps 333 ms; an fps of 0 gives infinity, which
        // the int cast turns into Integer.MAX_VALUE.
        int interval = (int) ( 1000f / fps );

        frameCallback.setFrameInterval( interval );
    }

    /**
     * Desired number of frames per second.
     */
    public float getFPS() {
        return fps;
    }

    /**
     * Enable/disable image capture from the camera.
     */
    public void setCaptureEnabled( boolean enable ) {
        // The queue is cleared only on an actual change, so getFrame never returns a frame from
        // before the switch.
        if ( captureEnabled != enable ) {
            synchronized ( frameQueue ) {
                frameQueue.clear();
            }
        }
        captureEnabled = enable;
        // The callback stays enabled while motion detection still needs frames.
        frameCallback.setEnabled( enable || motionDetectionEnabled );
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * No cameras gives NONE and exactly one is classified by its CameraInfo; with two or more the
     * result is FRONT_AND_BACK without checking.
     */
    public static CameraFacing getAvailableCameras() {
        CameraFacing facings = CameraFacing.NONE;

        int numCameras = getNumberOfCameras();

        if ( numCameras == 0 ) {
        } else if ( numCameras == 1 ) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            Camera.getCameraInfo( 0, info );

            if ( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                facings = CameraFacing.BACK;
            } else {
                facings = CameraFacing.FRONT;
            }
        } else {
            // assume dual cameras: front and back
            facings = CameraFacing.FRONT_AND_BACK;
        }

        return facings;
    }

    public static String getGalleryPath() {
        return getGalleryRootPath() + File.separator + getGalleryDirPath();
    }

    public static String getGalleryRootPath() {
        return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ).toString();
    }

    public static String getGalleryDirPath() {
        return "FRITZAppCam";
    }

    /**
     * No-op when no camera is open or the chosen id equals the current one. BACK maps to id 0,
     * FRONT to 1 with two cameras or 0 with one, and other values are logged and ignored.
     */
    public void switchCamera( CameraFacing facing ) {
        if ( camera != null ) {
            CameraFacing availableFacings = getAvailableCameras();
            int index = 0;
            if ( facing == CameraFacing.BACK ) {
                index = 0;
            } else if ( facing == CameraFacing.FRONT ) {
                // a single front camera has the id 0
                if ( availableFacings == CameraFacing.FRONT_AND_BACK ) {
                    index = 1;
                }
            } else {
                Logger.error( _TAG, "invalid camera type!" );
                return;
            }

            if ( cameraId != index ) {
                cameraId = index;
                releaseCamera();
                openCamera();
                setupCamera( currentSize.x, currentSize.y );
            }
        }
    }

    /**
     * Only stores facing, pictureRotation and landscape; setupCamera applies them. Back camera
     * with orientation 90 and ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front camera with
     * orientation 270 and ROTATION_0 gives 270, mirrored to 90.
     */
    public void updatePictureRotation( int cameraFacing, int displayRotation, int surfaceWidth, int surfaceHeight ) {
        facing = cameraFacing;

        int degrees = 0;

        switch ( displayRotation ) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo( cameraId, info );

        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            // On the model flagged in the constructor's else-if branch the sum is not mirrored,
            // and 180 is added when the passed facing is not front.
            if ( isSamsungDevice ) {
                result = ( info.orientation + degrees ) % 360;
                if ( cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    result += 180;
                    result %= 360;
                }
            } else {
                result = ( info.orientation + degrees ) % 360;
                // The outer modulo maps a sum of 0 to 0 rather than 360.
                result = ( 360 - result ) % 360;
            }
        } else {
            result = ( info.orientation - degrees + 360 ) % 360;
        }

        if ( cameraRotationOffset == CameraRotation.PLUS90 ) {
            result += 90;
            result %= 360;
        } else if ( cameraRotationOffset == CameraRotation.MINUS90 ) {
            // MINUS90 is added as 270 so the result stays non-negative before the modulo.
            result += 270;
            result %= 360;
        }

        pictureRotation = result;
        landscape = ( surfaceWidth > surfaceHeight );

        Logger.debug( _TAG, "picture rotation: " + pictureRotation + ", w: " + surfaceWidth + ", h: " + surfaceHeight );
    }

    /**
     * Synchronized, so frames are encoded one at a time; a new ARGB bitmap is created per call,
     * and pixels must hold previewWidth times previewHeight ints in the layout
     * copyPixelsFromBuffer reads. Exceptions are logged and the frame is dropped.
     */
    private synchronized void encodeFrame( int[] pixels, boolean detectMotion ) {
        try {
            if ( frameBitmap != null ) {
                frameBitmap.recycle();
                frameBitmap = null;
            }

            frameBitmap = Bitmap.createBitmap( previewWidth, previewHeight, Bitmap.Config.ARGB_8888 );

            // Allocated once per setup from the first frame's length; the rewinds before and after
            // put let the copy read from the start.
            if ( pixelBuffer == null ) {
                pixelBuffer = IntBuffer.allocate( pixels.length );
            }

            pixelBuffer.rewind();
            pixelBuffer.put( pixels, 0, pixels.length );
            pixelBuffer.rewind();

            frameBitmap.copyPixelsFromBuffer( pixelBuffer );

            // motion detection starts 3 s after the camera setup
            if ( detectMotion && de.zalriza.android.fritzappcam.Utilities.nowMillis() - setupTime > 3000 ) {
                motionDetector.detectMotion( frameBitmap, previewWidth, previewHeight );
            }

            // Only capture produces JPEGs; in motion-only mode the method ends after detection.
            if ( captureEnabled ) {
                jpegStream.reset();

                boolean status;

                // The rotated copy is stamped and compressed, while frameBitmap stays unrotated
                // for motion detection.
                if ( rotationMatrix != null ) {
                    rotatedBitmap = Bitmap.createBitmap( frameBitmap, 0, 0, previewWidth, previewHeight, rotationMatrix, false );

                    processBitmap( rotatedBitmap );

                    status = rotatedBitmap.compress( Bitmap.CompressFormat.JPEG, jpegQuality, jpegStream );

                    rotatedBitmap.recycle();
                } else {
                    processBitmap( frameBitmap );

                    status = frameBitmap.compress( Bitmap.CompressFormat.JPEG, jpegQuality, jpegStream );
                }

                // Only successful, non-empty output is queued; when two frames are already queued
                // the oldest is cleared and removed, so the queue keeps the latest two.
                if ( status ) {
                    synchronized ( frameQueue ) {
                        if ( jpegStream.size() > 0 ) {
                            JpegFrame frame = new JpegFrame( jpegStream.toByteArray() );

                            if ( frameQueue.size() >= 2 ) {
                                frameQueue.getFirst().clearData();
                                frameQueue.removeFirst();
                            }

                            frameQueue.addLast( frame );
                        }
                    }
                }
            }
        } catch ( Exception e ) {
            Logger.error( _TAG, "problem creating image, " + e.getMessage() );
        }
    }

    private void processBitmap( Bitmap bitmap ) {
        if ( imageProcessingEnabled ) {
            imageProcessor.drawTimestamp( bitmap );
        }
    }

    /**
     * Returns null when pictureRotation is 0 and the flag set in the constructor's else-if branch
     * is unset. Otherwise postScale sets any mirroring and preRotate puts the rotation before it,
     * so pixels are rotated first and mirrored after; cameraId compared with CAMERA_FACING_FRONT
     * treats id 1 as front. On the default branch id 1 with rotation 90 rotates by 270.
     */
    private Matrix createRotationMatrix() {
        Matrix matrix = null;
        float degrees;

        if ( pictureRotation != 0 || isSamsungDevice ) {
            matrix = new Matrix();

            if ( isAltOrientationDevice ) {
                degrees = pictureRotation;

                if ( facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    matrix.postScale( -1, -1 );
                }
            } else if ( isSamsungDevice ) {
                if ( cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    degrees = 360 - pictureRotation;

                    if ( facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                        matrix.postScale( 1, -1 );
                    } else {
                        matrix.postScale( -1, 1 );
                    }
                } else {
                    degrees = pictureRotation;
                }
            } else if ( isFloDevice ) {
                degrees = pictureRotation;

                if ( cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    matrix.postScale( -1, -1 );
                }
            } else {
                if ( cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    degrees = 360 - pictureRotation;
                } else {
                    degrees = pictureRotation;
                }
            }

            matrix.preRotate( degrees );
        }

        if ( matrix == null ) {
            Logger.debug( _TAG, "no need for adapting bitmap orientation" );
        } else {
            Logger.debug( _TAG, "need for adapting bitmap orientation" );
        }

        return matrix;
    }

    public String createTimestampName( String suffix ) {
        Date now = new Date();
        // Names built within the same second are equal unless the suffix differs.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss" );
        String s = sdf.format( now );
        // suffix is appended right after the seconds field; null appends nothing.
        s += ( suffix == null ) ? "" : suffix;

        return s;
    }

    public String createPictureName( String suffix ) {
        // With suffix "_a" the result is "pic_", the timestamp, then "_a.jpg".
        String s = "pic_";
        s += createTimestampName( suffix );
        s += ".jpg";

        return s;
    }

    public String createVideoName( String suffix ) {
        String s = "vid_";
        s += createTimestampName( suffix );
        s += ".mp4";

        return s;
    }

    /**
     * Returns the oldest queued frame without removing it, so repeated calls can return the same
     * array; null when nothing is queued.
     */
    public synchronized byte[] getFrame() {
        synchronized ( frameQueue ) {
            byte[] ret = null;

            if ( frameQueue.size() > 0 ) {
                JpegFrame frame = frameQueue.getFirst();
                ret = frame.getData();
            }

            return ret;
        }
    }

    public void setImageProcessingEnabled( boolean enable ) {
        imageProcessingEnabled = enable;
    }

    /**
     * Set the light-level state.
     */
    public void setTorchEnabled( boolean enable ) {
        // No effect when no camera is open or torch mode is unsupported; torchOn is read back from
        // the camera, so it reflects the mode actually set, and turning the torch off triggers
        // autofocus.
        if ( camera != null ) {
            synchronized ( camera ) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    List< String > modes = parameters.getSupportedFlashModes();

                    if ( modes != null && modes.contains( Camera.Parameters.FLASH_MODE_TORCH ) ) {
                        parameters.setFlashMode( enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF );

                        camera.setParameters( parameters );

                        if ( !enable ) {
                            triggerAutoFocus();
                        }

                        String state = camera.getParameters().getFlashMode();

                        torchOn = state.equals( Camera.Parameters.FLASH_MODE_TORCH ) || state.equals( Camera.Parameters.FLASH_MODE_ON );
                    }
                } catch ( Exception e ) {
                    Logger.warning( _TAG, "could not set light state, the camera may be locked for recording: " + e.getMessage() );
                }
            }
        }
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void triggerAutoFocus() {
        if ( camera != null ) {
            synchronized ( camera ) {
                try {
                    // A null callback starts focusing without reporting the result; failures are
                    // logged at debug level.
                    camera.autoFocus( null );
                } catch ( Exception e ) {
                    Logger.debug( _TAG, "could not auto-focus, reason: ", e );
                }
            }
        }
    }

    /**
     * Listeners are cleared and the camera released before the bitmap, queue and callback are
     * freed; afterwards frameCallback is null.
     */
    public synchronized void shutdown() {
        resetMotionDetection();
        releaseCamera();

        if ( frameBitmap != null ) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        frameQueue.clear();
        frameCallback.reset();
        frameCallback = null;

        imageProcessor.release();
    }

    public void setQuality( int quality ) {
        // Clamps to 0..100 and maps linearly into 10..95: 100 gives 95, 50 gives 42 + 10 = 52, 0
        // gives 10.
        if ( quality > 100 ) {
            quality = 100;
        }

        if ( quality < 0 ) {
            quality = 0;
        }

        this.quality = quality;

        // convert to JPEG quality range
        jpegQuality = (int) ( quality * 85.0 / 100.0 ) + 10;
    }

    public int getQuality() {
        return quality;
    }

    public void setResolution( ResolutionPreset resolution ) {
        // Capture is switched off, clearing the queue, during reinitialisation and switched on
        // afterwards whatever its earlier state; CUSTOM leaves currentSize unchanged.
        setCaptureEnabled( false );

        releaseCamera();

        if ( resolution == ResolutionPreset.LOW ) {
            currentSize.x = lowResolution.x;
            currentSize.y = lowResolution.y;
        } else if ( resolution == ResolutionPreset.HIGH ) {
            currentSize.x = highResolution.x;
            currentSize.y = highResolution.y;
        }

        Logger.debug( _TAG, "setting cam resolution to " + currentSize.x + "X" + currentSize.y + ", option " + resolution.toString() );

        openCamera();

        setupCamera( currentSize.x, currentSize.y );

        setCaptureEnabled( true );
    }

    public ResolutionPreset getResolutionPreset() {
        return getResolution();
    }

    public Point getCurrentResolutionSize() {
        return getResolutionSize();
    }

    public String getRawTitle() {
        return this.title;
    }

    /**
     * mkdir creates only the last directory level, and a null name becomes a generated picture
     * name. Writes the oldest queued frame and returns its bytes, or null when none is queued or
     * writing failed.
     */
    public byte[] takeSnapshot( String fileName ) {
        byte[] data = null;

        String root = getGalleryPath();

        FileOutputStream out = null;

        File file = new File( root );

        if ( !file.exists() ) {
            file.mkdir();
        }

        if ( fileName == null ) {
            fileName = createPictureName( null );
        }

        fileName = root + File.separator + fileName;

        Logger.debug( _TAG, "snapshot: " + fileName );

        try {
            data = getFrame();

            if ( data == null ) {
                Logger.debug( _TAG, " snapshot not ready!" );
            } else {
                out = new FileOutputStream( fileName );

                out.write( data, 0, data.length );
            }
        } catch ( Exception e ) {
            Log.e( _TAG, "", e );
            data = null;
        } finally {
            if ( out != null ) {
                try {
                    out.close();
                } catch ( IOException ignore ) {
                }
            }
        }

        return data;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setZoom( int value ) {
        // Clamps to 0..maxZoom, e.g. 45 becomes 30 when maxZoom is 30, and stores the level even
        // when no camera is open so setupCamera can reapply it.
        if ( value > maxZoom ) {
            value = maxZoom;
        } else if ( value < 0 ) {
            value = 0;
        }

        zoomLevel = value;

        if ( camera != null && maxZoom != 0 ) {
            synchronized ( camera ) {
                try {
                    Camera.Parameters p = camera.getParameters();
                    if ( p.isZoomSupported() ) {
                        p.setZoom( value );
                        camera.setParameters( p );
                    }
                } catch ( Exception e ) {
                    Logger.warning( _TAG, "could not set the zoom factor, the camera may be locked for recording: " + e.getMessage() );
                }
            }
        }
    }

    public int getZoom() {
        return zoomLevel;
    }

    /**
     * Returns false when no camera is open or starting fails; an ongoing recording is stopped
     * first. The video size is the requested size, not the preview size, and quality is high
     * unless the preview resolves to LOW.
     */
    public boolean startRecording( String path, int durationMillis, VideoRecorder.RecordingResultListener recordListener ) {
        boolean recording = false;

        if ( camera != null ) {
            final String root = getGalleryPath();

            File file = new File( root );

            if ( !file.exists() ) {
                file.mkdir();
            }

            synchronized ( camera ) {
                try {
                    if ( recorder.isRecording() ) {
                        recorder.stop();
                    }
                    int rotation = pictureRotation;

                    // For front facing the rotation is turned by 180, so 90 becomes 270.
                    if ( facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                        if ( cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || isAltOrientationDevice ) {
                            rotation += 180;
                            rotation %= 360;
                        }
                    }

                    recording = recorder.setCamera( camera, frameCallback )
                            .setOrientation( rotation )
                            .setHighQuality( getResolution() == ResolutionPreset.LOW ? false : true )
                            .setVideoSize( currentSize.x, currentSize.y )
                            .setOutputPath( path )
                            .setDurationMs( durationMillis )
                            .setResultListener( recordListener )
                            .setStateListener( new VideoRecorder.RecordingStateListener() {
                                // Every recorder state change runs the full release, open and
                                // setup cycle on this camera.
                                @Override
                                public void onStateChanged( boolean recording ) {
                                    releaseCamera();
                                    openCamera();
                                    setupCamera( currentSize.x, currentSize.y );
                                }
                            } ).start();
                } catch ( Exception e ) {
                    Log.w( _TAG, "could not start recording, reason: " + e.getMessage() );
                }
            }
        }

        return recording;
    }
}
