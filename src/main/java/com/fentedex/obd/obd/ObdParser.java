package com.fentedex.obd.obd;

import com.fentedex.obd.model.Dtc;
import com.fentedex.obd.model.LiveDatum;
import com.fentedex.obd.model.MonitorResult;
import com.fentedex.obd.model.ReadinessStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Parses ELM327 responses into structured values, locating the service byte within each frame. */
public final class ObdParser {
  private ObdParser() {}

  /** The line breaks before the later lines ("1:" to "F:") of a CAN reply longer than one frame. */
  private static final String CONTINUATION = "[\\r\\n]+\\s*[1-9A-F]\\s*:";

  /** Returns each response line's hex bytes as a frame, dropping multiframe line prefixes such as "0:". */
  public static List<int[]> frames(String raw) {
    List<int[]> out = new ArrayList<>();
    // The status words are removed before non-hex characters are stripped; otherwise letters such
    // as A, C and E in "SEARCHING" would survive as hex digits.
    String[] lines = raw.toUpperCase().replace("SEARCHING...", "").replace("NO DATA", "").split("[\\r\\n]+");
    for (String line : lines) {
      String hex = line.replaceFirst("^\\s*[0-9A-F]+\\s*:", "").replaceAll("[^0-9A-F]", "");
      // Lines with fewer than two bytes or an odd digit count are dropped.
      if (hex.length() < 4 || hex.length() % 2 != 0) continue;
      int[] b = new int[hex.length() / 2];
      try {
        for (int i = 0; i < b.length; i++)
          b[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        out.add(b);
      } catch (NumberFormatException ignored) {}
    }
    return out;
  }

  public static Set<Integer> supportedPids(String raw, int base) {
    Set<Integer> supported = new HashSet<>();
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x41, base);
      if (i < 0 || b.length < i + 6) continue;
      for (int bit = 0; bit < 32; bit++) {
        int data = b[i + 2 + bit / 8];
        // Bit 0 is the high bit of the first data byte and maps to base + 1, so with base 0x00 a
        // first byte of 0x80 marks PID 0x01.
        if ((data & (1 << (7 - bit % 8))) != 0) supported.add(base + bit + 1);
      }
    }
    return supported;
  }

  public static LiveDatum parsePid(String raw, PidDefinition def) {
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x41, def.pid());
      if (i < 0 || b.length < i + 2 + def.bytes()) continue;
      int[] data = new int[def.bytes()];
      System.arraycopy(b, i + 2, data, 0, data.length);
      return def.decode(data);
    }
    return null;
  }

  /** Parses a Mode 02 freeze-frame reply. */
  public static LiveDatum parseFreezePid(String raw, PidDefinition def) {
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x42, def.pid());
      // Mode 02 replies carry a frame-number byte after the PID, so data starts one byte later
      // than in Mode 01.
      if (i < 0 || b.length < i + 3 + def.bytes()) continue;
      int[] data = new int[def.bytes()];
      System.arraycopy(b, i + 3, data, 0, data.length);
      return def.decode(data);
    }
    return null;
  }

  /** Decodes a Mode 02 supported-PID bitmap for freeze frame. */
  public static Set<Integer> supportedFreezePids(String raw, int base) {
    Set<Integer> supported = new HashSet<>();
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x42, base);
      if (i < 0 || b.length < i + 7) continue;
      for (int bit = 0; bit < 32; bit++) {
        int data = b[i + 3 + bit / 8];
        if ((data & (1 << (7 - bit % 8))) != 0) supported.add(base + bit + 1);
      }
    }
    return supported;
  }

  /** Decodes the Mode 01 PID 01 readiness bytes for gasoline and diesel monitors. */
  public static ReadinessStatus parseReadiness(String raw) {
    ReadinessStatus s = new ReadinessStatus();
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x41, 0x01);
      if (i < 0 || b.length < i + 6) continue;
      s.available = true;
      int mil = b[i + 2];
      int common = b[i + 3];
      int specificSupport = b[i + 4];
      int specificStatus = b[i + 5];
      s.milOn = (mil & 0x80) != 0;
      // The high bit is the MIL and the low seven bits the stored count; 0x83 means MIL on with 3
      // codes.
      s.ecuDtcCount = mil & 0x7F;
      // Bits 0 to 2 of the common byte mark support and bits 4 to 6 mark an incomplete test.
      monitor(s, "Misfire", common, 0, 4);
      monitor(s, "Fuel system", common, 1, 5);
      monitor(s, "Comprehensive components", common, 2, 6);
      // Bit 3 of the common-monitor byte marks a diesel engine.
      boolean diesel = (common & (1 << 3)) != 0;
      String[] names = diesel
          ? new String[] {
              "NMHC catalyst", "NOx/SCR", "", "Boost pressure", "",
              "Exhaust gas sensor", "PM filter", "EGR/VVT" }
          : new String[] {
              "Catalyst", "Heated catalyst", "Evaporative system", "Secondary air",
              "A/C refrigerant", "Oxygen sensor", "Oxygen sensor heater", "EGR/VVT" };
      for (int bit = 0; bit < names.length; bit++)
        if (!names[bit].isBlank()) monitor(s, names[bit], specificSupport, bit, bit, specificStatus);
      // Only the first matching frame is decoded.
      break;
    }
    return s;
  }

  private static void monitor(ReadinessStatus s, String name, int value, int supportedBit, int incompleteBit) {
    if ((value & (1 << supportedBit)) == 0) s.unsupported.add(name);
    else if ((value & (1 << incompleteBit)) != 0) s.notReady.add(name);
    else s.ready.add(name);
  }

  private static void monitor(ReadinessStatus s, String name, int supported, int bit, int ignored, int incomplete) {
    if ((supported & (1 << bit)) == 0) s.unsupported.add(name);
    else if ((incomplete & (1 << bit)) != 0) s.notReady.add(name);
    else s.ready.add(name);
  }

  /** Decodes a Mode 06 supported component-monitor bitmap. */
  public static Set<Integer> supportedMode06(String raw, int base) {
    Set<Integer> supported = new HashSet<>();
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x46, base);
      if (i < 0 || b.length < i + 6) continue;
      for (int bit = 0; bit < 32; bit++) {
        int data = b[i + 2 + bit / 8];
        if ((data & (1 << (7 - bit % 8))) != 0) supported.add(base + bit + 1);
      }
    }
    return supported;
  }

  /** Parses complete Mode 06 component-monitor results (MID/TID/UAS/value/min/max). */
  public static List<MonitorResult> parseMonitorResults(String raw) {
    List<MonitorResult> out = new ArrayList<>();
    List<Integer> data = new ArrayList<>();
    boolean inMode06 = false;
    for (int[] b : frames(raw.replaceAll(CONTINUATION, " "))) {
      // Frames after the first 0x46 frame are treated as continuation data.
      int i = indexOf(b, 0x46, -1);
      if (i >= 0) {
        inMode06 = true;
        for (int j = i; j < b.length; j++) data.add(b[j]);
      } else if (inMode06) {
        for (int v : b) data.add(v);
      }
    }
    // Each result is ten bytes starting at 0x46; the added 9 plus the loop step move past it. On CAN
    // a reply's later results follow its first without a 0x46 of their own, each led by the same
    // MID: the last byte of one result then stands in for the next one's 0x46.
    int follower = -1;
    for (int i = 0; i + 9 < data.size(); i++) {
      if (data.get(i) != 0x46 && i != follower) continue;
      int mid = data.get(i + 1);
      int tid = data.get(i + 2);
      int uas = data.get(i + 3);
      // Values are big-endian, so 0x01, 0x2C gives 300.
      int value = data.get(i + 4) * 256 + data.get(i + 5);
      int min = data.get(i + 6) * 256 + data.get(i + 7);
      int max = data.get(i + 8) * 256 + data.get(i + 9);
      out.add(new MonitorResult(String.format("MID %02X", mid), String.format("TID %02X", tid),
          String.format("UAS %02X", uas), value, min, max));
      if (i + 10 < data.size() && data.get(i + 10) == mid) follower = i + 9;
      i += follower == i + 9 ? 8 : 9;
    }
    return out;
  }

  public static List<Dtc> parseDtcs(String raw, int responseMode, String status) {
    List<Dtc> out = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    String joined = raw.replaceAll(CONTINUATION, " ");
    for (int[] b : frames(joined)) {
      int i = indexOf(b, responseMode, -1);
      if (i < 0) continue;
      // Codes are byte pairs after the mode byte; an odd trailing byte is dropped. CAN puts a count
      // byte first, which also bounds the pairs before the padding: its replies come in lines, or
      // as one frame with an even number of bytes from the mode byte on (a legacy frame has seven).
      boolean can = i + 1 < b.length && (!joined.equals(raw) || (b.length - i) % 2 == 0);
      int end = can ? Math.min(b.length, i + 2 + 2 * b[i + 1]) : b.length;
      for (int j = can ? i + 2 : i + 1; j + 1 < end; j += 2) {
        int a = b[j], c = b[j + 1];
        // All-zero pairs are padding and are skipped.
        if (a == 0 && c == 0) continue;
        // The top two bits of a select P, C, B or U, the next two give the first digit, and the
        // low nibble with c gives the rest; a = 0x01, c = 0x33 gives "P0133".
        String code = String.format("%c%01X%03X", "PCBU".charAt((a >> 6) & 3), (a >> 4) & 3, (a & 0xF) << 8 | c);
        // Codes repeated across frames or ECUs are kept once, in first-seen order.
        if (seen.add(code)) out.add(new Dtc(code, status));
      }
    }
    return out;
  }

  public static String parseVin(String raw) {
    StringBuilder asciiStr = new StringBuilder();
    boolean collecting = false;
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x49, 0x02);
      if (i >= 0) collecting = true; else if (!collecting) continue;
      // Skip a leading count byte (at most 0x10) if present.
      int start = i >= 0 ? i + 2 : 0;
      // The count-byte test also applies to continuation frames, which start at index 0.
      if (start < b.length && b[start] <= 0x10) start++;
      for (int j = start; j < b.length; j++) if (b[j] >= 32 && b[j] <= 126) asciiStr.append((char) b[j]);
    }
    // A VIN excludes I, O and Q; only the first 17 characters are kept.
    String vin = asciiStr.toString().replaceAll("[^A-HJ-NPR-Z0-9]", "");
    return vin.length() >= 17 ? vin.substring(0, 17) : "Unavailable";
  }

  public static String parseMode09Ascii(String raw, int pid) {
    StringBuilder out = new StringBuilder();
    boolean collecting = false;
    for (int[] b : frames(raw)) {
      int i = indexOf(b, 0x49, pid);
      if (i >= 0) collecting = true; else if (!collecting) continue;
      int start = i >= 0 ? i + 2 : 0;
      if (start < b.length && b[start] <= 0x10) start++;
      for (int j = start; j < b.length; j++) {
        if (b[j] >= 32 && b[j] <= 126) {
          out.append((char) b[j]);
        } else if (b[j] == 0 && out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
          out.append(' ');
        }
      }
    }
    String value = out.toString().replaceAll("\\s+", " ").trim();
    return value.isBlank() ? "Unavailable" : value;
  }

  /**
   * Finds the first index where first occurs, followed by second unless second is negative; the
   * bound stops one early when a second byte is checked, so b[i + 1] stays in range.
   */
  private static int indexOf(int[] b, int first, int second) {
    for (int i = 0; i < b.length - (second < 0 ? 0 : 1); i++)
      if (b[i] == first && (second < 0 || b[i + 1] == second)) return i;
    return -1;
  }
}
