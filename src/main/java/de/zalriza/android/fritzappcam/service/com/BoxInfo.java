package de.zalriza.android.fritzappcam.service.com;

import android.text.TextUtils;
import android.util.Log;

import de.zalriza.android.tr064.Tr064Boxinfo;
import de.zalriza.android.tr064.boxsearch.BoxInfoHolder;
import de.zalriza.android.tr064.discovery.UpnpDevice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about a fritzbox.
 */
public class BoxInfo {

	/** UDN of the box, mandatory */
	private String udn;

	/** location URL of the box, mandatory to set */
	private URL location;

	/** server string reported by the UPnP device */
	private String server = "";

	/** the box is enabled */
	private boolean enabled = false;

	/** last used time stamp in ms of the box, MRU if > 0 */
	private long lastUsed = 0;

	/** detailed box information */ 
	private Tr064Boxinfo boxInfo = null;

	/** false if this box shall not connect automatically */
	private boolean autoConnect = true;

	/** display name, taken from the box information or the server string */
	private String name = "";

	/** User name for this box */
	private String username = "";
	/** Password for this box */
	private String password = "";

	/** Telephone number to use within this box */
	private String telephone = "";
	/** Telephone password */
	private String telephonePassword = "";

	private String ttiSetting = "";
	private String tamSetting = "";

	/**
	 * Copy from holder to me
	 * @param holder
	 */
	public BoxInfo(BoxInfoHolder holder) {
		// Without a UPnP device that reports a server, udn and location stay null and server stays
		// empty, so hasServer() is false.
		this.enabled = holder.isEnabled();
		this.boxInfo = holder.getTr064Boxinfo();

		UpnpDevice device = findUpnpDevice(holder);
		if(device != null) {
			this.udn = device.getUdn();
			this.location = device.getLocation();
			this.server = device.getServer();
		}

		// Runs after server is set, because the name falls back to the server string when the box
		// information gives none.
		this.updateName();
	}

	/**
	 * Restore from JSON as written by {@link #toJson()}.
	 * @param jObj
	 * @throws JSONException
	 * @throws NumberFormatException If mru is <= 0
	 * @throws MalformedURLException
	 */
	public BoxInfo(JSONObject jObj) throws JSONException, MalformedURLException, NumberFormatException {
		super();

		// Only usable boxes are written by toJson(), so a restored box is enabled and, after the
		// mru check, always usable. Server stays empty here, so hasServer() is false for it.
		this.enabled = true;
		this.udn = jObj.getString("udn");
		this.location = new URL(jObj.getString("loc"));
		this.lastUsed = jObj.getLong("mru");
		if(this.lastUsed <= 0)
			throw new NumberFormatException("Value mru has to be > 0");

		// optional:
		this.autoConnect = !(jObj.optBoolean("noauto"));

		// Left null, not empty, when absent; toJson() skips null and empty alike.
		this.username = jObj.optString("un", null);
		this.password = jObj.optString("pw", "");

		this.telephone = jObj.optString("tel", "");
		this.telephonePassword = jObj.optString("tpw", "");

		this.ttiSetting = jObj.optString("tti", "");
		this.tamSetting = jObj.optString("tam", "");

		this.name = jObj.optString("name", "");
	}

	/** set on discovry */
	public boolean hasServer() {
		return server.length() > 0;
	}

	public String getUdn() {
		return this.udn;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public long getLastUsed() {
		return this.lastUsed;
	}

	public Tr064Boxinfo getBoxInfo() {
		return this.boxInfo;
	}

	/** The box shall be stored in preferences */
	public boolean isUsable() {
		return this.enabled && this.lastUsed > 0;
	}

	/** Mark as Most Recent Used */
	public void markUsed(boolean used) {
		// Zero makes the box unusable, so toJson() returns null and the next save drops it.
		this.lastUsed = used ? System.currentTimeMillis() : 0;
	}

	public URL getLocation() {
		return this.location;
	}

	/** When set to false, this box will not connect automatically. autoConnect is set to true by default */
	public boolean isAutoConnect() {
		return this.autoConnect;
	}

	/** User defined name if present, UDN else. */
	public String getDisplayName() {
		return TextUtils.isEmpty(this.name) ? getUdn() : this.name;
	}

	/**
	 * Find the first UPnP device of the holder that reports a server.
	 * @param holder
	 * @return The UPnP device, or null, if there had not been found one.
	 */
	private UpnpDevice findUpnpDevice(BoxInfoHolder holder) {
		UpnpDevice upnpDevice = null;

		synchronized (this) {
			for(UpnpDevice device : holder.getDevices()) {
				if(device.getServer() != null) {
					upnpDevice = device;
					break;
				}
			} /* for */
		} /* synchronized */

		return upnpDevice;
	}

	/**
	 * Collect all known information to a JSON Object for saving in preferences.
	 * @return The JSON object, or null if the box is not usable or serializing failed
	 */
	public JSONObject toJson() {
		JSONObject jObj = null;

		// Boxes never marked used are not persisted; BoxInfoList.save() skips the null result.
		if(isUsable()) {
			jObj = new JSONObject();

			try {
				jObj.put("udn", this.udn);
				jObj.put("loc", this.location.toString());
				jObj.put("mru", this.lastUsed);

				// optional:
				if(!this.autoConnect)
					jObj.put("noauto", true);

				if(!TextUtils.isEmpty(this.username))
					jObj.put("un", this.username);

				if(!TextUtils.isEmpty(this.password))
					jObj.put("pw", this.password);
				if(!TextUtils.isEmpty(this.telephone))
					jObj.put("tel", this.telephone);
				if(!TextUtils.isEmpty(this.telephonePassword))
					jObj.put("tpw", this.telephonePassword);

				if(!TextUtils.isEmpty(this.ttiSetting))
					jObj.put("tti", this.ttiSetting);
				if(!TextUtils.isEmpty(this.tamSetting))
					jObj.put("tam", this.tamSetting);
				if(!TextUtils.isEmpty(this.name))
					jObj.put("name", this.name);
			} catch (JSONException e) {
				Log.e("BoxInfo", "Cannot create JSON for UDN " + this.udn + ".");
				e.printStackTrace();
				jObj = null;
			}
		}

		return jObj;
	}

	/**
	 * Assign detailed info box to this one.
	 */
	public boolean setBoxInfo(Tr064Boxinfo boxInfo) {
		this.boxInfo = boxInfo;
		updateName();
		return true;
	}

	/**
	 * Build a display name from known attributes: the box information first,
	 * the UPnP server string else.
	 */
	private void updateName() {
		if(this.boxInfo != null) {
			String friendly = this.boxInfo.getFriendlyName();
			if(TextUtils.isEmpty(friendly)) {
				friendly = this.boxInfo.getModelName();
			}
			// An empty friendly name and an empty model name fall through to the server string.
			if(!TextUtils.isEmpty(friendly)) {
				this.name = friendly;
				return;
			}
		} 
		
		String server = this.server;
		if(!TextUtils.isEmpty(server)) {
			try {
				// Example: for "OS UPnP/1.0 AVM Model 1.2", avmpos is 11 and afterAvm is 16. The
				// last space, at 21, lies beyond it, so the trailing version token is cut and the
				// name becomes "Model".
				int upnpPos = server.toLowerCase(Locale.US).indexOf("upnp/");
				if(upnpPos >= 0) {
					int avmpos = server.indexOf(" AVM ", upnpPos);
					if(avmpos > 0) {
						// Skips the leading space, "AVM" and the following space, landing on the
						// first character of the model.
						int afterAvm = avmpos + "AVM".length() + 2;
						int lastSpace = server.lastIndexOf(' ');
						if(lastSpace > afterAvm) {
							server = server.substring(afterAvm, lastSpace).trim();
						} else {
							// No token follows the model, so everything after "AVM " is kept.
							server = server.substring(afterAvm).trim();
						}
					}
				} else {
					if(server.startsWith("AVM ")) {
						server = server.substring("AVM".length()).trim();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any parse failure the previous name is kept.
				server = null;
			}
			if(!TextUtils.isEmpty(server)) {
				this.name = server;
			}
		}
	}
}
