/*
 * Stand-in for the phone's camera hardware (a Robolectric shadow of android.hardware.Camera): a
 * back and a front camera with preview sizes, auto focus and a torch, whose preview frames (NV21)
 * are a test picture drawn by the phone stand-in, into the buffers the app queues as a phone does.
 */
package de.zalriza.stubs.phone;

import android.hardware.Camera;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
	/** the camera that delivers frames now (the last one with a preview callback) */
	public static volatile PhoneCamera current;

	private Camera.Parameters parameters;
	private boolean previewOn;
	/** the buffers the app queued with addCallbackBuffer, oldest first, and whether its callback takes them */
	private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
	private boolean withBuffer;
	/** the torch and zoom as last set, to tell the user of changes */
	private boolean torch;
	private String zoom = "0";

	@Implementation
	protected static Camera open(int cameraId) {
		Phone.say("camera: " + (cameraId == 0 ? "back" : "front") + " camera opened");
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		if (parameters == null) {
			parameters = super.getParameters();
			ShadowParameters shadow = Shadow.extract(parameters);
			shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
			shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_FIXED);
			shadow.addSupportedPreviewSize(1280, 720);
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", "10");
			parameters.set("zoom", "0");
			parameters.set("zoom-ratios", "100,120,140,160,180,200,220,240,260,280,300");
			parameters.set("smooth-zoom-supported", "false");
		}
		return parameters;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		super.setParameters(params);
		parameters = params;
		if (torch != isTorchOn())
			Phone.say("camera: torch " + (isTorchOn() ? "on" : "off"));
		if (!String.valueOf(params.get("zoom")).equals(zoom))
			Phone.say("camera: zoom " + params.get("zoom"));
		torch = isTorchOn();
		zoom = String.valueOf(params.get("zoom"));
	}

	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
		super.setPreviewCallbackWithBuffer(callback);
		withBuffer = true;
		if (callback != null)
			current = this;
	}

	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback callback) {
		super.setPreviewCallback(callback);
		withBuffer = false;
		if (callback != null)
			current = this;
	}

	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		buffers.add(buffer);
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		previewOn = true;
	}

	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		previewOn = false;
	}

	@Implementation
	protected void release() {
		super.release();
		previewOn = false;
		if (current == this)
			current = null;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		Phone.say("camera: focusing");
	}

	boolean isDelivering() {
		return previewOn && !isReleased();
	}

	/** The array for the next frame: the oldest queued buffer, which leaves the queue, or null while none is queued for a callback with buffers; a new array for a plain callback. */
	byte[] frameBuffer(int size) {
		return withBuffer ? buffers.poll() : new byte[size];
	}

	boolean isTorchOn() {
		return parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
	}

	int frameWidth() {
		return getParameters().getPreviewSize().width;
	}

	int frameHeight() {
		return getParameters().getPreviewSize().height;
	}
}
