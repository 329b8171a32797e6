/*
 * Loads every asset below a base path into memory, keyed by its path relative to that base, and
 * serves the assets through open, list, isDirectory and getSize. When configure has selected a
 * language before load, a dictionary XML is parsed first. While the directory is walked, text
 * files whose names end in a configured extension then have their <!--@key@--> markers replaced.
 * Path mappings registered with addPathMapping take priority in every lookup and redirect a
 * request prefix to a filesystem directory, except when the rest of the path contains a ".."
 * segment. shutdown empties the files and the mappings.
 */
package de.zalriza.android.fritzappcam.storage;

import android.content.res.AssetManager;

import de.zalriza.fundamentals.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceContainer {

  /**
   * NONE turns off dictionary loading and translation; the names of the other values are matched
   * case-insensitively against the per-language child tags in the dictionary file.
   */
  public static enum Language { NONE, DE, EN }

  private final String logTag = "ResourceContainer";

  /**
   * Default suffixes that trigger translation; each is matched against the lower-cased asset name
   * without a dot, so any name ending in these letters qualifies.
   */
  public final String[] translatableExtensions = { "html", "htm", "js", "json", "xml", "css" };
  /**
   * Dictionary asset name, read from the base path; this file itself is never translated.
   */
  private final String dictionaryFileName = "loc.lang";
  private final String translationTag = "translation";
  private final String originalTag = "original";

  /**
   * Prefix stripped from asset paths when building in-memory keys; set by load.
   */
  private String basePath = "";

  private Language language = Language.NONE;

  private String[] extensions = translatableExtensions;

  /**
   * Keys are normalized paths relative to basePath and always start with "/"; a null value marks a
   * directory, and a byte array holds the file content, translated or not.
   */
  private HashMap<String, byte[]> files = new HashMap<String, byte[]>();

  /**
   * Maps a request-path prefix to a filesystem path prefix; open, isDirectory, list and getSize
   * consult it before the in-memory files.
   */
  private HashMap<String, String> pathMappings = new HashMap<String, String>();


  /**
   * Maps an original string to its translation; readEntry fills it, translateStream reads it, and
   * shutdown leaves it intact.
   */
  private HashMap<String, String> dictionary = new HashMap<String, String>();

  public ResourceContainer() {

  }

  /**
   * Must be called before load for its settings to take effect; a null extensions array restores
   * translatableExtensions.
   */
  public void configure(Language language, String[] extensions) {
    this.language = language;
    if( extensions == null ) {
      this.extensions = this.translatableExtensions;
    } else {
      this.extensions = extensions;
    }
  }

  /**
   * The dictionary is loaded before the directory walk because loadDirectory translates each file
   * as it reads it and needs the entries present. Nothing is cleared here, so files from an
   * earlier load stay in the map and same-named keys are overwritten.
   */
  public void load(AssetManager assetManager, String languageBasePath) throws IOException {
    basePath = languageBasePath;

    if( language != Language.NONE ) {
      this.loadDictionary(assetManager, languageBasePath, language);
    }

    loadDirectory(assetManager, languageBasePath);
  }

  public void shutdown() {
    Logger.debug(logTag, "shutdown the resource container");
    this.files.clear();
    this.pathMappings.clear();
  }

  /**
   * Expects a root element whose translation children each hold an original child and a child
   * named after the language. Every failure is only logged, so load continues with whatever
   * entries were read before it.
   */
  private void loadDictionary(AssetManager assetManager, String languageBasePath, Language language) {

    String langFile = languageBasePath + File.separator + dictionaryFileName;
    Logger.debug(logTag, "setting up dictionary: " + langFile);

    InputStream is = null;
    try {

      is = assetManager.open(langFile);
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(is, "UTF-8");

      // The first nextTag lands on the root start tag, which is skipped by name. Each later call
      // reaches the next translation element. The loop ends at the root's end tag because
      // readEntry leaves the parser on the entry's own end tag.
      while( parser.nextTag() != XmlPullParser.END_TAG ) {
        if( (""+parser.getName()).equalsIgnoreCase(translationTag) ) {
          this.readEntry(language, parser);
        }
      }
    } catch (FileNotFoundException e) {
      Logger.error(logTag, "dictionary setup not possible, lang file could not be found: " + langFile +", reason: " + e.getMessage());
    } catch(IOException e) {
      Logger.error(logTag, "dictionary setup not possible, lang file could not be read: " + langFile +", reason: " + e.getMessage());
    } catch (XmlPullParserException e) {
      Logger.error(logTag, "dictionary setup not possible, lang file is malformed: " + langFile +", reason: " + e.getMessage());
    } catch (Exception e) {
      Logger.error(logTag, "dictionary setup not possible: " + langFile +", reason: " + e.getMessage());
    } finally {
      if( is != null ) {
        try {
          is.close();
        } catch (IOException e) { }
      }
    }
    Logger.debug(logTag, "count of dictionary entries: " + this.dictionary.size() + ", language: " + language.toString());
  }

  private void readEntry(Language language, XmlPullParser parser) throws XmlPullParserException, IOException {
    String original = "";
    String translation = "";
    // Each nextText call moves the parser to the child's end tag, so the next nextTag reaches the
    // following sibling or the entry's end tag.
    while( parser.nextTag() != XmlPullParser.END_TAG ) {
      String tag = ""+parser.getName();
      String content = ""+parser.nextText();
      if( tag.equalsIgnoreCase(originalTag) ) {
        original = ""+content;
      } else if( tag.equalsIgnoreCase(language.toString()) ) {
        translation = ""+content;
      }
      if( original.length() > 0 && translation.length() > 0 ) {
        // both values found, skip the rest of this entry
        int level = 1;
        while(true) {
          int eventType = parser.next();
          if (eventType == XmlPullParser.START_TAG) {
            level++;
          } else if (eventType == XmlPullParser.END_TAG) {
            level--;
          }
          if( level <= 0 ) {
            break;
          }
        }
        break;
      }
    }
    // An entry without an original is dropped; a later entry with the same original overwrites an
    // earlier one.
    if( original.length() > 0 ) {
      if( translation.length() > 0 ) {
        dictionary.put(original, translation);
      } else {
        Logger.error(logTag, "could not find proper translation for " + original + ", falling back to the original string!");
        dictionary.put(original, original);
      }
    }
  }

  private ByteArrayOutputStream translateStream(ByteArrayOutputStream content) {
    String text = "" + content.toString();
    int count = 0;
    int position = 0;
    try {
      String startMarker = "<!--@";
      String endMarker = "@-->";
      // After a replacement the search resumes one character past where the old marker started,
      // which now lies inside the replacement text; a start marker with no end marker stops the
      // scan.
      while( (position = text.indexOf(startMarker, position)) >= 0) {
        int end = text.indexOf(endMarker, position);
        if( end < 0 ) {
          break;
        } else {
          String referenceKey = text.substring(position + startMarker.length(), end);
          String replacement = referenceKey;
          if( !this.dictionary.containsKey(referenceKey)) {
            Logger.error(logTag, "the dictionary does not contain the translation for '"+referenceKey+"', using the original string");
          } else {
            replacement = this.dictionary.get(referenceKey);
          }
          count++;
          // String.replace swaps every identical marker at once, so later occurrences of the same
          // key are already gone when the search reaches them.
          text = text.replace(startMarker+referenceKey+endMarker, replacement);
        }
        position += 1;
        if( position < 0 ) {
          break;
        }
      }
    } catch (Exception e) {
      Logger.warn(logTag, "a problem occurred while translating the file " + e.getMessage());
    }
    // When nothing was replaced, the original stream is returned untouched and is not re-encoded.
    if( count != 0 ) {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      try {
        outputStream.write(text.getBytes());
        content = outputStream;
      } catch (IOException e) {
        Logger.warn(logTag, "skipped the file translation, a problem occurred while performing the translation " + e.getMessage());
      }
    }
    return content;
  }

  /**
   * Walks the asset tree recursively. For example, with basePath "www", the path "www/img" gives
   * realPath "/img/", so item "a.png" is stored as "/img/a.png"; the base itself maps to "/".
   */
  private void loadDirectory(AssetManager assetManager, String path) throws IOException {
    String[] content = assetManager.list(path);
    InputStream in = null;
    ByteArrayOutputStream out = null;
    byte[] buffer = new byte[1024];
    int read;
    String realPath = normalizePath((path.startsWith(basePath) ? path.substring(basePath.length()) : path) + File.separator);
    for( String item : content ) {
      try {
        in = assetManager.open(path + File.separator + item);
      } catch (IOException e) {
        // entries that cannot be opened are treated as directories
        String subPath = path + File.separator + item;
        // isDirectory and getSize use this null value to tell directories from files.
        files.put(realPath+item, null);
        loadDirectory(assetManager, subPath);
        continue;
      }
      out = new ByteArrayOutputStream();

      while( (read = in.read(buffer)) > 0 ) {
        out.write(buffer, 0, read);
      }
      in.close();
      in = null;

      // Translation applies only when a language is set, never to the dictionary file, and at most
      // once per file because of the break.
      if( dictionary != null && language != Language.NONE && !item.equalsIgnoreCase(dictionaryFileName) ) {
        for( String ext : this.extensions) {
          if( item.toLowerCase().endsWith(ext) ) {
            out = translateStream(out);
            break;
          }
        }
      }

      out.flush();
      files.put(realPath+item, out.toByteArray());
      out.close();
    }
  }

  /**
   * Example: addPathMapping("/cam", "/sdcard/cam") stores both "/cam" and "/cam/". The longer
   * "/cam/" then wins in longestMappedPrefix, so "/cam/x.jpg" resolves to "/sdcard/cam/x.jpg"
   * without a doubled slash.
   */
  public void addPathMapping(String resourcePathPrefix, String mappedPathPrefix) {
    pathMappings.put(resourcePathPrefix, mappedPathPrefix);
    if(mappedPathPrefix.length() > 1 && !mappedPathPrefix.endsWith("/")) {
      pathMappings.put(resourcePathPrefix+"/", mappedPathPrefix);
    }
  }

  private String normalizePath(String path) {
    // String.replace handles every non-overlapping pair in one pass, so "a///b" becomes "a//b";
    // only a single leading slash is added.
    path = path.replace("//", "/");
    if(!path.startsWith("/")) {
      path = "/" + path;
    }
    return path;
  }

  /**
   * A key matches only on a segment boundary: "/cam" matches "/cam" and "/cam/x" but not
   * "/camera". The longest matching key wins, and an empty result means no mapping applies.
   */
  private String longestMappedPrefix(String path) {
    String mappedPrefix = "";
    for(Map.Entry<String, String> entry : pathMappings.entrySet()) {
      String key = entry.getKey();
      if(path.startsWith(key) && (key.endsWith("/") || path.length() == key.length() || path.charAt(key.length()) == '/')) {
        if(mappedPrefix.length() < key.length()) {
          mappedPrefix = key;
        }
      }
    }
    return mappedPrefix;
  }

  /**
   * Returns the filesystem path for a mapped request, or "" when no mapping matches or the rest of
   * the path contains a ".." segment. open, isDirectory and getSize treat "" as unmapped, so such
   * paths fall through to the in-memory lookup.
   */
  private String resolveMappedPath(String path) {
    String mapped = "";
    String cutPath;
    String mappedPrefix = longestMappedPrefix(path);
    if(mappedPrefix.length() > 0) {
      cutPath = path.substring(mappedPrefix.length());
      if(!hasParentSegment(cutPath)) {
        mapped = pathMappings.get(mappedPrefix)+File.separator+cutPath;
      }
    }
    return mapped;
  }

  private boolean hasParentSegment(String relativePath) {
    // Splits on both slash and backslash, so a ".." segment is found with either separator.
    for(String segment : relativePath.split("[/\\\\]")) {
      if(segment.equals("..")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for a missing path, a directory or a mapped file that cannot be opened; the
   * caller must close the returned stream.
   */
  public InputStream open(String path) {
    InputStream inputStream = null;
    String actualPath = resolveMappedPath(path);
    if(actualPath.length() > 0) {
      try {
        File mappedFile = new File(actualPath);
        if(mappedFile.exists() && !mappedFile.isDirectory()) {
          inputStream = new FileInputStream(mappedFile);
        }
      } catch (IOException e) {
        Logger.warn(logTag, "file '"+actualPath+"' does not exist: "+e.getMessage());
        inputStream = null;
      }
    } else {
      path = normalizePath(path);
      if (files.containsKey(path)) {
        final byte[] bytes = files.get(path);
        if (bytes != null) {
          // available is overridden to report the full content length, even after bytes have been
          // read.
          inputStream = new ByteArrayInputStream(bytes) {
            @Override
            public int available() {
              return bytes.length;
            }
          };
        }
      }
    }
    return inputStream;
  }

  /**
   * Example: "/img" and "a.png" join to "/img/a.png"; normalizePath collapses the doubled slash
   * when absolutePath already ends with one.
   */
  public InputStream openInDirectory(String absolutePath, String uri) {
    return open(normalizePath(absolutePath+File.separator+uri));
  }

  /**
   * A trailing slash is dropped so that "/img/" finds the "/img" key. The root counts as a
   * directory only once some asset has been loaded, and a mapped path is checked on the
   * filesystem.
   */
  public boolean isDirectory(String path) {
    path = normalizePath(path);
    boolean isDirectory = true;
    if(path.length()>1 && path.endsWith("/")) {
      path = path.substring(0, path.length()-1);
    }
    String actualPath = resolveMappedPath(path);
    if(actualPath.length() > 0) {
      File mappedFile = new File(actualPath);
      isDirectory = mappedFile.exists() && mappedFile.isDirectory();
    } else{
      if(files.size() > 0 && path.equals("/")) {
        isDirectory = true;
      } else if (files.containsKey(path) && files.get(path) == null) {
        isDirectory = true;
      } else {
        isDirectory = false;
      }
    }
    return isDirectory;
  }

  /**
   * For unmapped paths, only direct children are returned. For "/img", the key "/img/a.png" yields
   * "a.png" and the directory key "/img/sub" yields "sub", while "/img/sub/b.png" is skipped. A
   * path that is not a directory gives an empty list. The mapped branch returns whatever File.list
   * reports, or an empty list when it reports null.
   */
  public List<String> list(String path) {
    List<String> filesInPath;
    path = normalizePath(path);
    String mappedPrefix = longestMappedPrefix(path);
    if(mappedPrefix.length() > 0) {
      File mappedDirectory = new File(resolveMappedPath(path));
      String[] names = mappedDirectory.list();
      filesInPath = names != null ? Arrays.asList(names) : new ArrayList<String>();
    } else {
      filesInPath = new ArrayList<String>();
      if(!path.endsWith("/")) {
        path = path + "/";
      }
      if(this.isDirectory(path)) {
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
          String entryPath = entry.getKey();
          if (entryPath.startsWith(path)) {
            entryPath = entryPath.substring(path.length());
            if (!entryPath.contains("/")) {
              filesInPath.add(entryPath);
            }
          }
        }
      }
    }
    return filesInPath;
  }

  /**
   * Returns -1 for missing paths and for directories; a mapped file's long length is narrowed to
   * int. The isDirectory check also ensures the stored bytes are non-null before their length is
   * read.
   */
  public int getSize(String path) {
    int size = -1;
    path = normalizePath(path);
    String realPath = resolveMappedPath(path);
    if(realPath.length() > 0) {
      File mappedFile = new File(realPath);
      if(mappedFile.exists() && !mappedFile.isDirectory()) {
         size = (int)mappedFile.length();
      }
    } else if (!isDirectory(path) && this.files.containsKey(path)) {
      size = this.files.get(path).length;
    }
    return size;
  }

}
