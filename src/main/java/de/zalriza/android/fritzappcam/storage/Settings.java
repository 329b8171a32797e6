/*
 * Persists app settings as strings in the "FRITZAppCamPrefs" preferences, wrapped by
 * CipherSharedPreferences, where every key and value passes through encode. The typed getters
 * decode the stored string and then parse it. Booleans are written as random integers whose lowest
 * bit carries the value. On construction, a plain "APP_VERSION" key causes every plain typed entry
 * to be rewritten into this encoded string form. The accessors are synchronized on the instance,
 * and getPreferences creates the wrapped store lazily on first use.
 */
package de.zalriza.android.fritzappcam.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.zalriza.android.cipher.CipherSharedPreferences;

import java.util.Map;
import java.util.Random;

public class Settings {

  private SharedPreferences preferences;

  private Context context;

  private Random random = new Random();

  public Settings(Context context) {
    this.context = context;
    // The check uses the unencoded key; convertStorageFormat removes every plain key it rewrites,
    // so the check does not fire again afterwards.
    if( getPreferences().getString("APP_VERSION", null) != null ) {
      convertStorageFormat();
    }
  }

  private void convertStorageFormat() {
    Log.d("Settings", "start converting the settings storage format");
    SharedPreferences pref = getPreferences();
    Map<String, ?> allSettings = pref.getAll();
    if( allSettings.size() > 0 ) {
      SharedPreferences.Editor editor = pref.edit();
      Boolean boolValue;
      Integer intValue;
      Float floatValue;
      String valueClass;
      for( String keyValue : allSettings.keySet() ) {
        Log.d("Settings", "converting setting: " + keyValue);
        Object value = allSettings.get(keyValue);
        // The type is compared by its class description text, so only exact String, Integer, Float
        // and Boolean values take the typed branches; anything else, such as a Long or a string
        // set, is stored as its toString text.
        valueClass = "" + value.getClass();
        if (valueClass.equals("" + String.class)) {
          Log.v("Settings", " string value found: " + value);
          editor.putString(encode(keyValue), encode(""+value));
          editor.remove(keyValue);
        } else if (valueClass.equals("" + Integer.class)) {
          Log.v("Settings", " integer value found: " + value);
          intValue = (Integer)value;
          String stringValue = String.valueOf(intValue);
          editor.putString(encode(keyValue), encode(stringValue));
          editor.remove(keyValue);
        } else if (valueClass.equals("" + Float.class)) {
          Log.v("Settings", " float value found: " + value);
          floatValue = (Float)value;
          String stringValue = String.valueOf(floatValue);
          editor.putString(encode(keyValue), encode(stringValue));
          editor.remove(keyValue);
        } else if (valueClass.equals("" + Boolean.class)) {
          Log.v("Settings", " boolean value found: " + value);
          boolValue = (Boolean)value;
          // Uses the same form as putBoolean, so converted booleans read back correctly through
          // getBoolean.
          int bits = random.nextInt();
          if(boolValue) {
            bits = bits | 1;
          } else {
            bits = bits & (~1);
          }
          String stringValue = String.valueOf(bits);
          editor.putString(encode(keyValue), encode(stringValue));
          editor.remove(keyValue);
        } else {
          Log.e("Settings", "unsupported value type detected! converting to string");
          editor.putString(encode(keyValue), encode(""+value));
          editor.remove(keyValue);
        }
      }
      // All rewrites and removals are applied in a single synchronous commit.
      editor.commit();
    }
  }

  /**
   * Each char is multiplied by 48901 and XORed with 0x5392. Even the largest char's product fits
   * in 32 unsigned bits; toHexString prints a product above the int range as its two's-complement
   * bits, which decode reads back as unsigned. Each char yields exactly 8 hex digits, so "ab"
   * gives 16; an empty string encodes to an empty string, and null throws.
   */
  public static String encode(String encodable) {
    // every character is scrambled and written as 8 hex digits
    char[] cArray = encodable.toCharArray();
    String encoded = "";
    int position;
    String tmp;
    for(char c : cArray) {
      tmp = Integer.toHexString(((int)c * 48901) ^ 0x5392);
      position = 8-tmp.length();
      for(int i = 0; i < position; i++) {
        tmp = "0" + tmp;
      }
      encoded = encoded + tmp;
    }
    return encoded;
  }

  public static String decode(String toDecode) {
    String decoded = "";
    toDecode = "" + toDecode;
    // Input whose length is not a multiple of 8 is padded on the right with '0', so "1" is read as
    // the group "10000000".
    int restZero = toDecode.length() % 8;
    if(restZero > 0) {
      for(int i = 0; i < 8 - restZero; i++) {
        toDecode = toDecode + "0";
      }
    }

    long originalChar;

    for(int i = 0; i < toDecode.length(); i+=8) {
      String hexString = toDecode.substring(i, i+8);
      int hexInt = 0;
      // The 8 digits are read as four bytes, with a left shift after each of the first three, so
      // the first pair ends up in the top byte; a pair that fails to parse contributes zero and is
      // logged.
      for(int j = 0; j < 8; j+=2) {
        int tmpInt = 0;
        try {
          tmpInt = Integer.parseInt(hexString.substring(j, j+2), 16);
        } catch (Exception e) {
          Log.e("Settings", "could not convert string hex to integer: ", e);
        }
        hexInt = hexInt | tmpInt;
        if(j < 6) {
          hexInt = hexInt << 8;
        }
      }
      // Masking restores the unsigned value; the XOR then undoes encode's XOR, and the integer
      // division undoes its multiplication.
      long hexLong = (long)hexInt & 0xffffffffL;
      originalChar = (long)(hexLong ^ (0x5392));
      originalChar /= 48901;
      decoded = decoded + (char)originalChar;
    }
    return decoded;
  }

  /**
   * Created once per instance; commitPendingType is called on the wrapper before its first use.
   */
  private SharedPreferences getPreferences() {
    if(preferences == null) {
      CipherSharedPreferences prefs = new CipherSharedPreferences(context, context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE), "FRITZAppCamPrefs");
      prefs.commitPendingType();
      preferences = prefs;
    }
    return preferences;
  }

  public synchronized String getString(String key, String defValue) {
    // defValue goes through encode, so it must not be null; for a missing key, the default is
    // returned after an encode and decode round trip.
    return decode(getPreferences().getString(encode(key), encode(defValue)));
  }

  public synchronized boolean getBoolean(String key, boolean defValue) {
    // the lowest bit holds the value, the other bits are random
    long bits = random.nextInt(Integer.MAX_VALUE);
    if(defValue) {
      bits = bits | 1;
    } else {
      bits = bits & (~1);
    }
    String boolSt = getPreferences().getString(encode(key), encode(String.valueOf(bits)));
    String decoded = decode(boolSt);
    try {
      bits = Integer.parseInt(decoded);
    } catch (Exception e) {
      Log.e("Settings", "", e);
    }
    return (bits & 1) == 1;
  }

  public synchronized int getInt(String key, int defValue) {
    // Unlike getBoolean, a stored value that fails to parse gives 0, not defValue.
    String intSt = getPreferences().getString(encode(key), encode(String.valueOf(defValue)));
    String decoded = decode(intSt);
    int intValue = 0;
    try {
      intValue = Integer.parseInt(decoded);
    } catch (Exception e){
      Log.e("Settings", "", e);
    };
    return intValue;
  }

  public synchronized float getFloat(String key, float defValue) {
    // A stored value that fails to parse gives 0f rather than defValue.
    String decoded = decode(getPreferences().getString(encode(key), encode(String.valueOf(defValue))));
    float floatValue = 0f;
    try {
      floatValue = Float.parseFloat(decoded);
    } catch (Exception e){
      Log.e("Settings", "", e);
    }
    return floatValue;
  }

  /**
   * value must not be null, since encode is applied to it; commit writes synchronously.
   */
  public synchronized void putString(String key, String value) {
    SharedPreferences pref = getPreferences();
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(encode(key), encode(value));
    editor.commit();
  }

  public synchronized void putBoolean(String key, boolean value) {
    // The other 31 bits are random, so storing the same value twice usually produces different
    // encoded strings.
    int bits = random.nextInt();
    if(value) {
      bits = bits | 1;
    } else {
      bits = bits & (~1);
    }
    SharedPreferences pref = getPreferences();
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(encode(key), encode(String.valueOf(bits)));
    editor.commit();
  }

  public synchronized void putInt(String key, int value) {
    SharedPreferences pref = getPreferences();
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(encode(key), encode(String.valueOf(value)));
    editor.commit();
  }

  public synchronized void putFloat(String key, float value) {
    SharedPreferences pref = getPreferences();
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(encode(key), encode(String.valueOf(value)));
    editor.commit();
  }

}
