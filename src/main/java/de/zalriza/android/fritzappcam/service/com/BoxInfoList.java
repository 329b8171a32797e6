package de.zalriza.android.fritzappcam.service.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import de.zalriza.android.cipher.CipherWrapper;
import de.zalriza.android.cipher.CipherWrapper.CipherType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Cache of all known and connected fritzboxes. Synchronized access on
 * every modifying or reading thread.
 * 
 * @see #load(Context)
 */
public class BoxInfoList extends LinkedList<BoxInfo> {

	/** Trusted certificates of the boxes */
	private KeyStore mCertificates = null;

	/**
	 * Preferences for storing box infos. Use
	 * PreferenceManager.getDefaultSharedPreferences(getActivity()) to get what is provided in PreferenceActivity.
	 */
	private static SharedPreferences getPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public synchronized KeyStore getCertificates() {
		return this.mCertificates;
	}

	/**
	 * Is there a certificate stored for the given box?
	 * @param boxInfo
	 * @return
	 */
	public synchronized boolean hasCertificate(BoxInfo boxInfo) {
		boolean has = false;

		if(this.mCertificates != null) {
			// check it
			try {
				// Certificates are stored under the box UDN as alias; a key store error counts as
				// no certificate.
				has = this.mCertificates.containsAlias(boxInfo.getUdn());
			} catch (KeyStoreException e) {
				// no certificates...
			}
		}

		return has;
	}

	/**
	 * Set certificate to a box, replacing an existing one.
	 * If null is given, just delete old certificate.
	 * 
	 * @param box The box to whom id a certificate relates to
	 * @param pem Certificate for communicating with this box or null to drop existing certificate
	 */
	public synchronized void setCertificate(BoxInfo box, Certificate pem) {
		// Null only when both opening and creating the key store failed during load.
		if(this.mCertificates == null)
			throw new IllegalStateException("Certificates key store not loaded");

		try {
			// if there is already an entry, delete it
			if(this.mCertificates.containsAlias(box.getUdn()))
				this.mCertificates.deleteEntry(box.getUdn());

			// import that certificate
			if(pem != null)
				this.mCertificates.setCertificateEntry(box.getUdn(), pem);

		} catch (KeyStoreException e) {
			Log.e("BoxInfoList", "Failed to store certificate in or delete certificate from key store", e);
		}
	}

	/**
	 * Is there any box persisted for which we already know its service? 
	 */
	public synchronized boolean hasUsableBox() {
		boolean ret = false;
		for(BoxInfo bi : this) {
			if(bi.isUsable()) {
				ret = true;
				break;
			} // end if
		} // end for
		return ret;
	}

	/**
	 * How much boxes are known for automatic connect?
	 */
	public synchronized int countActiveBoxes() {
		int active = 0;
		for(BoxInfo bi : this) {
			if(bi.hasServer() && bi.isEnabled() && bi.isAutoConnect()) {
				++active;
			} // if
		} // for
		return active;
	}

	public synchronized String[] getActiveBoxNames() {
		StringBuilder boxnames = new StringBuilder();
		for(BoxInfo bi : this) {
			if(bi.hasServer() && bi.isEnabled() && bi.isAutoConnect()) {
				if(boxnames.length() > 0)
					boxnames.append('\n');
				boxnames.append(bi.getUdn());
			} // if
		} // for
		// With no matching box, splitting the empty string yields a one-element array holding an
		// empty string, not an empty array.
		return boxnames.toString().split("\\n");
	}

	/**
	 * Get the preferred box.
	 * @return Can return null, if there are no saved boxes
	 */
	public synchronized BoxInfo getMostRecentBox() {
		BoxInfo mru = null;

		for(BoxInfo bi : this) {
			if(bi.isUsable() && bi.hasServer() && bi.isAutoConnect()) {
				if(mru == null) {
					mru = bi;
				} else {
					if(bi.getLastUsed() > mru.getLastUsed())
						mru = bi;
				}
			}
		} // for all

		return mru;
	}

	/**
	 * Get certain box entry.
	 * @param udn The identifier of the box to look for.
	 * @param hasServerMandatory When true, only return box also in service.
	 * @return The box or null, if the given information was not found.
	 */
	public synchronized BoxInfo findBox(String udn, boolean hasServerMandatory) {
		BoxInfo found = null;

		for(BoxInfo bi : this) {
			if(bi.getUdn().equals(udn)) {
				if(!hasServerMandatory || bi.hasServer()) {
					found = bi;
				}
				// Stops at the first UDN match even if that entry lacks a server, and returns null
				// then.
				break;
			} // end if
		} // end for

		return found;
	}

	/**
	 * Load box list and certificates from persistent storage.
	 * You must call this method at least once from your application.
	 * 
	 * @param ctx
	 */
	public void load(Context ctx) {
		CipherWrapper.create(ctx, "cam");
		loadFromPreferences(ctx);
	}

	/**
	 * Load internal list of boxes and certificates from persistant storage.
	 * Not responsible to select active first box or override autoconnect or check for existing certificates.
	 * Boxes without server are kept.
	 */
	private synchronized void loadFromPreferences(Context ctx) {

		clear();

		try {
			// [{"udn": "...", "loc": "url", mru: 123456.., "noauto":true, "un":"..", "pw":"..", "tel":"01234", "tpw":"108", "tti":"setting"}, ...]
			String bi = readStoredBoxes(ctx);
			if(bi.length() > 0) {
				JSONTokener jtTokens = new JSONTokener(bi);
				Object jObj = jtTokens.nextValue();
				if(jObj.getClass().equals(JSONArray.class)) {
					for(int i = 0; i < ((JSONArray) jObj).length(); i++) {
						try {
							JSONObject jo = ((JSONArray) jObj).getJSONObject(i);
							// A bad entry, including one with mru <= 0, is skipped; the remaining
							// entries still load.
							add(new BoxInfo(jo));
						} catch (Exception e) {
							// invalid JSON Object at position,
							// we hope to continue next JSON Object in this array
							e.printStackTrace();
						}
					} // end for
				}// end if
			} // EOF if length>0
		} catch (Exception e) {
			// invalid JSON
			Log.e("BoxInfoList", "Cannot load from preferences.");
			e.printStackTrace();
			// Any other failure leaves the list empty; a top-level value that is not an array
			// loads nothing.
			clear();
		}

		// The package name is the key store password; save() must store with the same one or the
		// next load cannot open the file.
		KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(ctx.getPackageName().toCharArray());

		// get existing certificates store
		try {
			KeyStore.Builder stb = KeyStore.Builder.newInstance("PKCS12", null, ctx.getFileStreamPath("certs"), protParam);
			this.mCertificates = stb.getKeyStore();
		} catch (Exception e) {
			this.mCertificates = null;
			Log.w("BoxInfoList", "Trusted certificates not existing");
		}

		// create it
		if(this.mCertificates == null) {
			try {
				// Falls back to an empty key store in memory; it reaches the file only on save().
				KeyStore.Builder stb = KeyStore.Builder.newInstance("PKCS12", null, protParam);
				this.mCertificates = stb.getKeyStore();
				Log.d("BoxInfoList", "new keystore was created.");
			} catch (Exception e) {
				Log.e("BoxInfoList", "Failed to create certificate's store", e);
			}
		}
	}

	/**
	 * Writes internal list of boxes and certificates to persistant storage.
	 */
	public synchronized void save(Context ctx) {

		// persist the boxes list first
		JSONArray jSave = new JSONArray();
		// Boxes that are not usable yield null from toJson() and are left out of the stored list.
		for(BoxInfo bi : this) {
			JSONObject jo = bi.toJson();
			if(jo != null)
				jSave.put(jo);
		}

		writeStoredBoxes(ctx, jSave.toString());

		// save the certificates next
		FileOutputStream fos = null;
		try {
			if(this.mCertificates != null) {

				Enumeration<String> aliases = this.mCertificates.aliases();
				for(String alias : Collections.list(aliases)) {
					BoxInfo alive = findBox(alias, false);
					// Drops certificates of boxes no longer listed, or neither usable nor
					// discovered.
					if(alive == null || (alive.isUsable() == false && alive.hasServer() == false)) {
						try {
							this.mCertificates.deleteEntry(alias);
						} catch (Exception e) {
							// ignore invalid ones
						}
					}
				}

				// The file replaces any earlier one and stays private to the app.
				fos = ctx.openFileOutput("certs", Context.MODE_PRIVATE);
				this.mCertificates.store(fos, ctx.getPackageName().toCharArray());
			} // endif

		} catch (Exception e) {
			Log.e("BoxInfoList", "Failed to save trusted certificates", e);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

	}

	/**
	 * Marks a connected box as most recently used one. After that the box is
	 * a preferred choice for automatic connect.
	 * 
	 * @param boxInfo The box to mark as MRU
	 */
	public synchronized void markBoxUsed(Context ctx, BoxInfo boxInfo) {
		// contains() compares by identity, as BoxInfo does not override equals(); a copy of a
		// listed box is ignored.
		if(this.contains(boxInfo) == false)
			return;

		if(boxInfo.isEnabled() == false)
			return;

		// The limit check only runs when this box is about to become usable; refreshing an already
		// usable box never evicts others.
		if(boxInfo.isUsable() == false) {
			// limit the count of usable boxes
			
			List<BoxInfo> validOnly = new LinkedList<BoxInfo>();
			for(BoxInfo bi : this) { 
				if(bi.isUsable()) {
					validOnly.add(bi);
				}
			}
			if(validOnly.size() >= 10) {
				// Sorted most recently used first, so the oldest boxes end the list. Compares
				// explicitly instead of subtracting, since the difference of two long time stamps
				// cannot be returned as int.
				Collections.sort(validOnly, new Comparator<BoxInfo>() {

					@Override
					public int compare(BoxInfo lhs, BoxInfo rhs) {
						return compareByLastUsed(rhs, lhs);
					}

					public int compareByLastUsed(BoxInfo lhs, BoxInfo rhs) {
						int bCompare = 0;
						if(lhs.getLastUsed() < rhs.getLastUsed())
							bCompare = -1;
						else if (lhs.getLastUsed() > rhs.getLastUsed())
							bCompare = 1;

						return bCompare;
					}
				});
				for(int i = validOnly.size()-1; i>=9; --i) {
					BoxInfo oldest = validOnly.get(i);
					// Boxes still seen on the network are only demoted and stay listed; others are
					// removed outright.
					if(oldest.hasServer()) {
						oldest.markUsed(false);
					} else {
						this.remove(oldest);
					}
				}
			}

		} // set MRU
		boxInfo.markUsed(true);
		save(ctx);

	}

	/**
	 * Retrieves list of boxes with their MRU time stamps from preferences.
	 */
	private String readStoredBoxes(Context ctx) {
		String stored = null;
		CipherType stype = CipherType.NONE;

		String encrypted = getPreferences(ctx).getString("binfo", "");
		try {
			// An unknown or missing tag leaves NONE, which forces the plaintext fallback below.
			stype = CipherType.valueOf(getPreferences(ctx).getString("binfo-tag", CipherType.NONE.toString()));
		} catch (Exception e) {
			// keep NONE
		}

		if(!TextUtils.isEmpty(encrypted) && stype != CipherType.NONE) {
			try {
				CipherWrapper decipher = CipherWrapper.create(ctx, stype, "cam");
				stored = decipher.decryptString(encrypted);
			} catch (Exception e) {
				Log.e("BoxInfoList", "Failed to decrypt a preference.", e);
			}
		}

		// Reached when nothing is encrypted or decryption failed; with the default the result is
		// never null, which loadFromPreferences relies on.
		if(stored == null) {
			// fallback, load boxes unencrypted
			stored = getPreferences(ctx).getString("boxes", "");
		}

		return stored;
	}

	/**
	 * Write boxes back into preferences
	 * @param ctx
	 * @param jsonString JSON serialized BoxInfoList
	 */
	private void writeStoredBoxes(Context ctx, String jsonString) {
		CipherType stype = CipherType.NONE;
		String encrypted = null;
		try {
			CipherWrapper cipher = CipherWrapper.create(ctx, "cam");
			encrypted = cipher.encryptString(jsonString);
			stype = cipher.getType();
		} catch (Exception e) {
			Log.e("BoxInfoList", "Failed to encrypt a preference.", e);
		}

		SharedPreferences.Editor edit = getPreferences(ctx).edit();
		// Exactly one form is kept: plaintext under boxes, or ciphertext under binfo with its
		// cipher type in binfo-tag.
		if(stype == CipherType.NONE) {
			edit.putString("boxes", jsonString);
			edit.remove("binfo");
			edit.remove("binfo-tag");
		} else {
			// Empty ciphertext removes all three keys, so the next load finds no boxes.
			if(TextUtils.isEmpty(encrypted)) {
				edit.remove("boxes");
				edit.remove("binfo");
				edit.remove("binfo-tag");
			} else {
				edit.putString("binfo", encrypted);
				edit.putString("binfo-tag", stype.toString());
				edit.remove("boxes");
			}
		} // end if
		edit.commit();
	}

}
