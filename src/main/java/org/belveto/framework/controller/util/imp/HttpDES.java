/*
 * Wraps request parameters for a DES-encrypted POST and decrypts replies, and also keeps a
 * per-instance log of timing and received bytes. The static filterPost overloads split the target
 * URL with getUrl and flatten the parameters with dealpost. They DES-encrypt both parts via
 * encryptByte, then Base64- and URL-encode them and pack them through getOverPost or getOverPost2
 * beside a path ending in index_des.php. Replies go through getJsonStringFromGZIP, which detects a
 * gzip header, and then decrypt. An instance records a start time and byte count in its
 * constructor, reTimeLog appends intervals, and overRe finishes the line and appends it to
 * log_app.txt through writeFile.
 */
package org.belveto.framework.controller.util.imp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpDES {
  /**
   * Its bytes, taken in the platform default charset, are the DES key for every encrypt and
   * decrypt call here.
   */
  public static String DES_KEYS_VALUE = "YOUR_KEY";
  public static String DES_ENCODE_VALUE = "YOUR_ENCODE_VALUE";
  
  public static String encrypt(String source) {
    // Returns hex text of the DES ciphertext; filterPost uses encryptByte with Base64 instead.
    return DesUtils.bytesToHexString(DesUtils.encrypt(DES_KEYS_VALUE.getBytes(), source));
  }
  
  public static byte[] encryptByte(String source) {
    return DesUtils.encrypt(DES_KEYS_VALUE.getBytes(), source);
  }

  @SuppressLint("NewApi")
  public static HashMap<String, Object> filterPost(Map<String, String> mParam, String method) {
    HashMap<String, Object> hashMap = new HashMap<String, Object>();
    String[] urls = getUrl(method);
    String url = dealpost(mParam);
    String p = new String(Base64.encode(encryptByte(urls[0]), Base64.DEFAULT));
    String g = new String(Base64.encode(encryptByte(url), Base64.DEFAULT));
    hashMap.put("path", urls[1] + "/index_des.php");
    // getOverPost2 takes g first, so the encrypted query part (urls[0]) lands under key "g" and
    // the encrypted parameter string under "p".
    hashMap.put("param", getOverPost2(URLEncoder.encode(p), URLEncoder.encode(g), "base64"));
    return hashMap;
  }
  
  @SuppressLint("NewApi")
  public static Map<String, Object> filterPost(List<NameValuePair> mParam, String method) throws UnsupportedEncodingException {
    // Same flow as the Map overload, but URL-encoding names UTF-8 explicitly and returning a
    // NameValuePair list that keeps the order g, p, encode.
    Map<String, Object> hashMap = new HashMap<String, Object>();
    String[] urls = getUrl(method);
    String url = dealpost(mParam);
    String p = new String(Base64.encode(encryptByte(urls[0]), Base64.DEFAULT));
    String g = new String(Base64.encode(encryptByte(url), Base64.DEFAULT));
    hashMap.put("path", urls[1] + "/index_des.php");
    hashMap.put("param", getOverPost(URLEncoder.encode(p,"UTF-8"), URLEncoder.encode(g, "UTF-8"), "base64"));
    return hashMap;
  }

  /**
   * Each pair adds "&name=value", so a non-empty result always starts with "&" and an empty list
   * gives ""; names and values are not URL-encoded here.
   */
  public static String dealpost(List<NameValuePair> mParam) {
    String url = "";
    for ( int i=0; i<mParam.size(); i++) {
      NameValuePair value = mParam.get(i);
      url += "&" +value.getName() + "=" + value.getValue();
    }
    return url;
  }

  /**
   * Pair order follows the map's own key iteration order.
   */
  public static String dealpost(Map<String, String> mParam) {
    String url = "";
    for (String key : mParam.keySet()) {
      url += "&" + key + "=" + mParam.get(key);
    }
    return url;
  }

  @SuppressLint("NewApi")
  public static String decrypt(String source) {
    String decrypt = "";
    try {
      // Base64-decodes first, then DES-decrypts with the shared key; any exception yields "", so
      // callers cannot tell a failure from an empty plaintext.
      decrypt = DesUtils.decrypt(DES_KEYS_VALUE.getBytes(), Base64.decode(source.getBytes(), Base64.DEFAULT));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return decrypt;
  }

  @SuppressLint("NewApi")
  public static String decrypt(byte[] source) {
    try {
      return DesUtils.decrypt(DES_KEYS_VALUE.getBytes(), Base64.decode(source, Base64.DEFAULT));
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public static int getShort(byte[] data) {
    // Big-endian read: {0x1f, 0x8b} gives 0x1f00 | 0x8b = 0x1f8b. Only data[1] is masked to
    // 0..255, so a first byte of 0x80 or more gives a negative value.
    return (data[0] << 8) | (data[1] & 0xff);
  }

  public static String getJsonStringFromGZIP(HttpResponse resp) {
    String jsonString = null;
    try {
      InputStream is = resp.getEntity().getContent();
      BufferedInputStream bis = new BufferedInputStream(is);
      // mark(2) lets reset() rewind after peeking at two bytes, so the chosen reader still sees
      // the whole body.
      bis.mark(2);
      // 取前两个字节
      byte[] header = new byte[2];
      int result = bis.read(header);
      // reset输入流到开始位置
      bis.reset();
      // 判断是否是GZIP格式
      int headerData = getShort(header);
      // result is -1 for an empty body; that case, and any first two bytes other than the gzip
      // header 0x1f8b, are read as plain text.
      if (result != -1 && headerData == 0x1f8b) {
        is = new GZIPInputStream(bis);
      } else {
        is = bis;
      }
      // Decodes as UTF-8 in 100-char chunks; any exception returns null rather than partial text.
      InputStreamReader reader = new InputStreamReader(is, "utf-8");
      char[] data = new char[100];
      int readSize;
      StringBuffer sb = new StringBuffer();
      while ((readSize = reader.read(data)) > 0) {
        sb.append(data, 0, readSize);
      }
      jsonString = sb.toString();
      bis.close();
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonString;
  }

  /**
   * Splits at the first "?" and the last "/": strings[0] keeps the "?" and all after it,
   * strings[1] is all before the last slash. Returns null for null, empty, or input lacking either
   * character.
   */
  public static String[] getUrl(String method) {
    String[] strings = new String[2];
    if (method == null || "".equals(method)) {
      return null;
    }
    int start = method.indexOf("?");
    if (start == -1) {
      return null;
    }
    int end = method.lastIndexOf("/");
    if (end == -1) {
      return null;
    }
    strings[0] = method.substring(start, method.length());
    strings[1] = method.substring(0, end);
    return strings;
  }

  /**
   * Adds g, then p, and an encode=base64 entry only when encode equals "base64".
   */
  public static List<NameValuePair> getOverPost(String g, String p, String encode) {
    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    pairs.add(new BasicNameValuePair("g", g));
    pairs.add(new BasicNameValuePair("p", p));
    if (encode != null && "base64".equals(encode)) {
      pairs.add(new BasicNameValuePair("encode","base64"));
    }
    return pairs;
  }

  public static Map<String, String> getOverPost2(String g, String p, String encode) {
    Map<String, String> maps = new HashMap<String, String>();
    maps.put("g", g);
    maps.put("p", p);
    if (encode != null && "base64".equals(encode)) {
      maps.put("encode", "base64");
    }
    return maps;
  }

  public class LogFile {
  }

  /**
   * Slot 0 holds the construction time and each reTimeLog fills the next slot, so with four slots
   * an instance allows at most three reTimeLog calls.
   */
  private long[] timeStamps = new long[4];
  private long[] trafficBytes = new long[4];
  public String str = "";
  /**
   * Index of the next free timeStamps slot.
   */
  private int m = 0;
  private int uid;
  private Context context;

  @SuppressLint("NewApi")
  public HttpDES(Context context) {
    try {
      this.context = context;
      // If the package lookup fails uid stays 0 and TrafficStats then reads the counters for uid
      // 0.
      uid = context.getPackageManager().getApplicationInfo(context.getPackageName(),
              ApplicationInfo.FLAG_SYSTEM).uid;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    timeStamps[m] = System.currentTimeMillis();
    m++;
    // Baseline received-byte count; overRe subtracts it to get traffic since construction.
    trafficBytes[0] = TrafficStats.getUidRxBytes(uid);
    str = context.getClass().toString() + "\t" + TimeUtils.getFormatTime("" + timeStamps[0]) + "\t" + trafficBytes[0];
  }

  @SuppressLint("NewApi")
  public void overRe(String mText) {
    trafficBytes[1] = TrafficStats.getUidRxBytes(uid);
    // Bytes become KB as a double, e.g. a 2048-byte difference appends 2.0, followed directly by
    // mText with no separator.
    str += "\t" + (trafficBytes[1] - trafficBytes[0]) * 1.0 / 1024.0 + mText;
    writeFile(str + "\n");
  }

  public void reTimeLog() {
    timeStamps[m] = System.currentTimeMillis();
    // Appends seconds since the previous stamp, e.g. stamps 1500 ms apart append 1.5.
    str += "\t" + (timeStamps[m] - timeStamps[m - 1]) * 1.0 / 1000.0;
    m++;
  }

  /**
   * Appends to log_app.txt under the "log" disk-cache directory, creating folders and file on
   * first use; text uses the platform default charset and IO errors are only printed.
   */
  public void writeFile(String logText) {
    try {
      String dirPath = BitmapUtils.getDiskCacheDir(context, "log").getAbsolutePath();
      String path = dirPath + File.separator + "log_app.txt";
      File file = new File(path);
      if (!file.exists()) {
        File dir = new File(file.getParent());
        dir.mkdirs();
        file.createNewFile();
      }
      FileOutputStream fout = new FileOutputStream(file, true);
      byte[] bytes = logText.getBytes();
      fout.write(bytes);
      fout.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
