package com.drarovex.rubato.client.util;

import android.os.Build;

public class RubatoConstants {
  
  /**
   * Touch mode values.
   */
  public static final int TOUCH_MODE_AUTO = 0;
  public static final int TOUCH_MODE_LOCAL = 1;
  
  // A touch can move by slight amount and still be considered a single tap
  public static final int SCROLL_TOLERANCE = 10;

  // Offset of the cursor from the finger position, in pixels.
  public static final float CURSOR_OFFSET = 64.0f;

  // Max values of the Unsigned Short (16-bit) size that are sent to the Server.
  public static final float MOUSE_MAX_VALUE = 65535.0f;
  
  // Size of the magnifying glass bitmap, in pixels.
  public static final int MAG_GLASS_SIZE_PX = 128;

  // Delay before a session is paused.
  public static final long PAUSE_SESSION_DELAY_MS = 5000;
  
  /**
   * BYTES_PER_PIXEL_SHIFT must stay log2 of BYTES_PER_PIXEL: a byte count shifted right by 2 gives
   * pixels, for example 400 bytes >> 2 = 100 pixels.
   */
  public static final int BYTES_PER_PIXEL = 4;
  public static final int BYTES_PER_PIXEL_SHIFT = 2; // 4 bytes per pixel = bpp >> 2 (bpp/4)
  
  // Key under which a stack trace is stored.
  public static final String KEY_STACKTRACE = "key-stacktrace";
  
  /**
   * Separates width and height in a resolution string, for example "1920x1080".
   */
  public static final String RESOLUTION_DELIMITER = "x";
  
  // Persistence model constants.
  public static final String DB_NAME = "rubato-orm-db";
  /**
   * Schema version of the persistence database; it must change whenever the stored model changes.
   */
  public static final int DB_VERSION = 7;
  
  // Build information from the android.os.Build class or nested VERSION class.
  public static final String BUILD_INFO = getBuildInfo();
  // Period for collecting statistics.
  public static final long STATISTICS_PERIOD_MS = 1000 * 60 * 2;
  
  /**
   * Builds one comma-separated list of KEY=value pairs, evaluated once when the class loads.
   */
  private static String getBuildInfo() {
    String release = "RELEASE=" + android.os.Build.VERSION.RELEASE;
    String codename = "CODENAME=" + android.os.Build.VERSION.CODENAME;
    String incremental = "INCREMENTAL=" + android.os.Build.VERSION.INCREMENTAL;
    String sdk = "SDK=" + android.os.Build.VERSION.SDK;
    String sdk_int = "SDK_INT=" + android.os.Build.VERSION.SDK_INT;
    
    String board = "BOARD=" + android.os.Build.BOARD;
    String bootloader = "BOOTLOADER=" + android.os.Build.BOOTLOADER;
    String brand = "BRAND=" + android.os.Build.BRAND;
    String cpu_abi = "CPU_ABI=" + android.os.Build.CPU_ABI;
    String cpu_abi2 = "CPU_ABI2=" + android.os.Build.CPU_ABI2;
    String device = "DEVICE=" + android.os.Build.DEVICE;
    String display = "DISPLAY=" + android.os.Build.DISPLAY;
    String fingerprint = "FINGERPRINT=" + android.os.Build.FINGERPRINT;
    String hardware = "HARDWARE=" + android.os.Build.HARDWARE;
    String host = "HOST=" + android.os.Build.HOST;
    String id = "ID=" + android.os.Build.ID;
    String manufacturer = "MANUFACTURER=" + android.os.Build.MANUFACTURER;
    String model = "MODEL=" + android.os.Build.MODEL;
    String product = "PRODUCT=" + android.os.Build.PRODUCT;
    String radio = "RADIO=" + android.os.Build.RADIO;
    String serial = "SERIAL=" + android.os.Build.SERIAL;
    String tags = "TAGS=" + android.os.Build.TAGS;
    String time = "TIME=" + android.os.Build.TIME;
    String type = "TYPE=" + android.os.Build.TYPE;
    String user = "USER=" + android.os.Build.USER;
    
    return release + "," +
        codename + "," +
        incremental + "," +
        sdk + "," +
        sdk_int + "," +
        
        board + "," +
        bootloader + "," +
        brand + "," +
        cpu_abi + "," +
        cpu_abi2 + "," +
        device + "," +
        display + "," +
        fingerprint + "," +
        hardware + "," +
        host + "," +
        id + "," +
        manufacturer + "," +
        model + "," +
        product + "," +
        radio + "," +
        serial + "," +
        tags + "," +
        time + "," +
        type + "," +
        user;
  }
}
