/*
 * Keeps groups of linked barcodes in static in-memory maps, read once from a pipe-separated text
 * file and rewritten in full after each add or remove. Each group is keyed by its primary code,
 * and a reverse map from every member code to its primary is rebuilt after each load or change.
 * Every public method is synchronized and calls load first, so the file is read lazily on first
 * use and the shared maps are only touched under the class lock.
 */
package org.fentaro.client.platform.bar.model;

public final class BarcodeLinkManager {
   private static final java.io.File FILE = new java.io.File("C:\\AikaPos\\BarcodeLinks.ini");
   /**
    * Key is the primary code; the insertion-ordered set always starts with that primary, followed
    * by linked codes in the order they were added.
    */
   private static final java.util.Map<String, java.util.LinkedHashSet<String>> groups = new java.util.LinkedHashMap<String, java.util.LinkedHashSet<String>>();
   /**
    * If one code sits in several groups, the group iterated last wins the mapping.
    */
   private static final java.util.Map<String, String> reverse = new java.util.HashMap<String, String>();
   private static boolean loaded;

   private BarcodeLinkManager() {
   }

   public static synchronized void load() {
      if (loaded) {
         return;
      }
      // Set before reading so a missing or unreadable file is not retried; later calls keep
      // whatever was parsed, even if an IOException cut the read short.
      loaded = true;
      if (!FILE.exists()) {
         return;
      }
      try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(FILE))) {
         String line;
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
               continue;
            }
            // The -1 limit keeps trailing empty fields, and empty fields are dropped below, so "A|
            // B||C" becomes the group {A, B, C}.
            String[] parts = line.split("\\|", -1);
            if (parts.length == 0) {
               continue;
            }
            String primary = clean(parts[0]);
            if (primary.length() == 0) {
               continue;
            }
            java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<String>();
            set.add(primary);
            for (int i = 1; i < parts.length; i++) {
               if (clean(parts[i]).length() > 0) {
                  set.add(clean(parts[i]));
               }
            }
            // A later line with the same primary replaces the earlier group.
            groups.put(primary, set);
         }
      } catch (java.io.IOException ignored) {
      }
      rebuildReverse();
   }

   public static synchronized java.util.List<String> getGroup(String barcode) {
      load();
      String code = clean(barcode);
      String primary = groups.containsKey(code) ? code : reverse.get(code);
      // Only a primary code returns its group; a linked code resolves through reverse to a
      // different primary and gets an empty list.
      if (primary == null || !primary.equals(code)) {
         return java.util.Collections.emptyList();
      }
      // Returns a copy so callers cannot change the stored set.
      return new java.util.ArrayList<String>(groups.get(primary));
   }

   public static synchronized void add(String primary, String linked) throws java.io.IOException {
      load();
      primary = clean(primary);
      linked = clean(linked);
      // Blank codes and linking a code to itself are ignored without touching the file.
      if (primary.length() == 0 || linked.length() == 0 || primary.equals(linked)) {
         return;
      }
      java.util.LinkedHashSet<String> set = groups.get(primary);
      if (set == null) {
         set = new java.util.LinkedHashSet<String>();
         set.add(primary);
         groups.put(primary, set);
      }
      set.add(linked);
      rebuildReverse();
      save();
   }

   public static synchronized void remove(String primary, String linked) throws java.io.IOException {
      load();
      java.util.LinkedHashSet<String> set = groups.get(clean(primary));
      if (set == null) {
         return;
      }
      set.remove(clean(linked));
      // A group left holding only its primary is dropped, so it is not saved.
      if (set.size() <= 1) {
         groups.remove(clean(primary));
      }
      rebuildReverse();
      save();
   }

   private static String clean(String s) {
      return s == null ? "" : s.trim();
   }

   private static void rebuildReverse() {
      reverse.clear();
      for (java.util.Map.Entry<String, java.util.LinkedHashSet<String>> entry : groups.entrySet()) {
         for (String code : entry.getValue()) {
            reverse.put(code, entry.getKey());
         }
      }
   }

   /** Throws when the file cannot be opened or written; the change stays in memory for this run. */
   private static void save() throws java.io.IOException {
      java.io.File parent = FILE.getParentFile();
      if (parent != null) {
         parent.mkdirs();
      }
      // The file is truncated and rewritten in full; the header line starts with "#" and is
      // skipped by load.
      try (java.io.PrintWriter writer = new java.io.PrintWriter(
         new java.io.OutputStreamWriter(new java.io.FileOutputStream(FILE), "UTF-8"))) {
         writer.println("# primary|linked barcode|linked barcode...");
         for (java.util.LinkedHashSet<String> set : groups.values()) {
            boolean first = true;
            for (String code : set) {
               if (!first) {
                  writer.print('|');
               }
               writer.print(code);
               first = false;
            }
            writer.println();
         }
         // PrintWriter keeps write errors to itself; checkError flushes and reports them.
         if (writer.checkError()) {
            throw new java.io.IOException("Could not write " + FILE);
         }
      }
   }
}
