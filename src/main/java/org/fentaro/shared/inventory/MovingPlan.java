/*
 * Builds a draft plan of case moves for each product group in a JSON inventory document, and turns
 * an edited draft into a submit command. `generate` uses `groups` to bucket eligible products and
 * picks one source product per group. It sizes a case count from shortage, recent sales and stock,
 * keeps finished, manual or skipped rows from the previous draft, and sorts the result. `command`
 * reuses `groups` and stamps each row with `version`, a `hash` of that group's current product
 * fields, so a change to the group's data since planning can be detected. All methods are static
 * and share no state.
 */
package org.fentaro.shared.inventory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MovingPlan {
    private MovingPlan() {
    }

    public static JSONObject generate(JSONObject document, JSONObject previousDraft)
            throws Exception {
        Map<String, List<JSONObject>> groups = groups(document);
        // Previous rows are keyed by group, so a later row with the same group replaces an earlier
        // one. Matched groups are removed below, which leaves only groups that have vanished from
        // the document for the final loop.
        Map<String, JSONObject> previous = new LinkedHashMap<>();
        if (previousDraft != null) {
            JSONArray rows = previousDraft.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                previous.put(rows.getJSONObject(i).getString("group"), rows.getJSONObject(i));
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
            JSONObject old = previous.remove(entry.getKey());
            // A done row or a manually sized row is carried over unchanged. Round-tripping through
            // `toString` gives a new object, so the result does not share rows with
            // `previousDraft`.
            if (old != null && (old.getString("state").equals("done")
                    || old.optBoolean("manualQuantity"))) {
                rows.add(new JSONObject(old.toString()));
                continue;
            }
            JSONObject source = null;
            long shortage = 0;
            TreeMap<String, Long> sales = new TreeMap<>();
            for (JSONObject candidate : entry.getValue()) {
                JSONObject moving = candidate.getJSONObject("moving");
                // Shortage sums max(0, monque) × shortageBottles over all variants, so a negative
                // monque adds nothing. The exact-arithmetic calls throw ArithmeticException on
                // long overflow instead of wrapping.
                shortage = Math.addExact(shortage, Math.multiplyExact(
                        Math.max(0, candidate.getLong("monque")),
                        moving.getLong("shortageBottles")));
                // Sold counts are converted to bottles and summed per date across variants. Only
                // positive totals are stored, and the TreeMap keeps the keys ordered as strings.
                JSONObject soldByDate = candidate.optJSONObject("movingSales");
                if (soldByDate != null) {
                    Iterator<String> dates = soldByDate.keys();
                    while (dates.hasNext()) {
                        String date = dates.next();
                        long bottles = Math.multiplyExact(
                                soldByDate.getLong(date), moving.getLong("saleBottles"));
                        if (bottles > 0) {
                            sales.put(date, Math.addExact(
                                    sales.containsKey(date) ? sales.get(date) : 0, bottles));
                        }
                    }
                }
                int priority = moving.getInt("priority");
                int units = moving.getInt("unitsPerCase");
                // The source is the variant with the lowest priority that holds at least one full
                // case in stock3. Priority Integer.MAX_VALUE marks a variant as never chosen. The
                // strict less-than keeps the earlier variant in group order on a tie.
                if (priority != Integer.MAX_VALUE
                        && candidate.getLong("stock3") >= units
                        && (source == null || priority < source.getJSONObject("moving")
                        .getInt("priority"))) {
                    source = candidate;
                }
            }
            JSONObject row = null;
            if (source != null) {
                JSONObject moving = source.getJSONObject("moving");
                int caseBottles = moving.getInt("caseBottles");
                int units = moving.getInt("unitsPerCase");
                // Integer division rounds down: a shortage of 25 bottles with caseBottles 12 gives
                // 2 cases.
                long cases = shortage / caseBottles;
                long lastSales = sales.isEmpty() ? 0
                        : sales.get(sales.lastKey());
                // Stock1 is scaled by caseBottles / units, with at least 1. If the current stock
                // plus the planned cases still falls short of the sales on the greatest date key,
                // at least one case is forced. Example: stock1 3, caseBottles 12, units 6 gives 6
                // covered; with 0 cases and last sales of 8, 6 < 8, so cases becomes 1.
                long coveredBeforeMove = Math.multiplyExact(Math.max(0, source.getLong("stock1")),
                        Math.max(1, caseBottles / units));
                if (Math.addExact(coveredBeforeMove, Math.multiplyExact(cases, caseBottles))
                        < lastSales) {
                    cases = Math.max(1, cases);
                }
                // The move is capped at the full cases available in stock3. For example, stock3 13
                // with units 6 allows at most 2 cases, and a negative stock3 allows none.
                cases = Math.min(cases, Math.max(0, source.getLong("stock3")) / units);
                // A group whose case count ends at zero produces no new row.
                if (cases > 0) {
                    row = new JSONObject()
                            .put("group", entry.getKey())
                            .put("productId", source.getInt("id"))
                            .put("name", moving.getString("name"))
                            .put("code", source.optString("code"))
                            .put("cases", cases)
                            .put("unitsPerCase", units)
                            .put("units", Math.multiplyExact(cases, units))
                            .put("shortage", shortage)
                            .put("state", "pending");
                }
            }
            // A skip from the previous draft survives recalculation. It overrides the state of a
            // fresh row, or the old row is kept when no fresh row was produced.
            if (old != null && old.getString("state").equals("skipped")) {
                if (row == null) {
                    row = new JSONObject(old.toString());
                }
                row.put("state", "skipped");
            }
            if (row != null) {
                rows.add(row);
            }
        }
        // Rows for groups no longer in the document are kept unless they are plain pending rows,
        // so done, skipped and manual rows are not lost.
        for (JSONObject old : previous.values()) {
            if (!old.getString("state").equals("pending")
                    || old.optBoolean("manualQuantity")) {
                rows.add(new JSONObject(old.toString()));
            }
        }
        // The sort puts more cases first, then larger shortage, then name ignoring case. A missing
        // cases or shortage value counts as 0.
        Collections.sort(rows, (a, b) -> {
            int quantity = Long.compare(b.optLong("cases"), a.optLong("cases"));
            if (quantity != 0) {
                return quantity;
            }
            int shortage = Long.compare(b.optLong("shortage"), a.optLong("shortage"));
            return shortage != 0 ? shortage
                    : a.optString("name").compareToIgnoreCase(b.optString("name"));
        });
        JSONArray orderedRows = new JSONArray();
        for (JSONObject row : rows) {
            orderedRows.put(row);
        }
        // A draft keeps its id across recalculations, and only a first draft gets a random UUID.
        // `calculatedAt` is empty when the document has no `capturedAt`.
        return new JSONObject()
                .put("draftId", previousDraft == null
                        ? UUID.randomUUID().toString()
                        : previousDraft.getString("draftId"))
                .put("rows", orderedRows)
                .put("calculatedAt", document.optString("capturedAt"));
    }

    /**
     * Only eligible products are grouped, and groups keep the order in which they first appear.
     * Within a group the sort decides which variant wins a priority tie in `generate`. It puts
     * variants with non-empty `movingSales` first, then orders by category, then `orderName`, then
     * id.
     */
    public static Map<String, List<JSONObject>> groups(JSONObject document) throws Exception {
        Map<String, List<JSONObject>> result = new LinkedHashMap<>();
        JSONArray products = document.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            JSONObject moving = product.getJSONObject("moving");
            if (!moving.getBoolean("eligible")) {
                continue;
            }
            String group = moving.getString("group");
            if (!result.containsKey(group)) {
                result.put(group, new ArrayList<JSONObject>());
            }
            result.get(group).add(product);
        }
        for (List<JSONObject> variants : result.values()) {
            Collections.sort(variants, (a, b) -> {
                JSONObject aSales = a.optJSONObject("movingSales");
                JSONObject bSales = b.optJSONObject("movingSales");
                int recentSales = Boolean.compare(bSales != null && bSales.length() > 0,
                        aSales != null && aSales.length() > 0);
                if (recentSales != 0) {
                    return recentSales;
                }
                int category = a.optString("category", "").compareTo(
                        b.optString("category", ""));
                if (category != 0) {
                    return category;
                }
                int name = orderName(a).compareTo(orderName(b));
                return name != 0 ? name
                        : Integer.compare(a.optInt("id"), b.optInt("id"));
            });
        }
        return result;
    }

    /**
     * The key is the mnemonic, or the subject if the mnemonic is absent or null, or the code. It
     * is trimmed and upper-cased with Locale.ROOT, so the order does not depend on the default
     * locale.
     */
    private static String orderName(JSONObject product) {
        String name = !product.isNull("mnemonic")
                ? product.optString("mnemonic")
                : !product.isNull("subject") ? product.optString("subject")
                        : product.optString("code");
        return name.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Sorting a copy by id makes the fingerprint independent of list order and leaves the caller's
     * list untouched. A null list, as for a group absent from the document, yields "missing".
     */
    public static String version(List<JSONObject> products) throws Exception {
        if (products == null) {
            return "missing";
        }
        List<JSONObject> ordered = new ArrayList<>(products);
        Collections.sort(ordered, (a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        JSONArray rows = new JSONArray();
        for (JSONObject product : ordered) {
            JSONObject moving = product.getJSONObject("moving");
            rows.put(new JSONArray()
                    .put(product.getInt("id"))
                    .put(product.getLong("stock1"))
                    .put(product.getLong("stock2"))
                    .put(product.getLong("stock3"))
                    .put(product.getLong("monque"))
                    .put(product.optString("category"))
                    .put(moving.getString("name"))
                    .put(moving.getInt("unitsPerCase"))
                    .put(moving.getInt("caseBottles"))
                    .put(moving.getInt("shortageBottles"))
                    .put(moving.getString("group")));
        }
        return hash(rows.toString());
    }

    public static JSONObject command(JSONObject document, JSONObject editedDraft)
            throws Exception {
        Map<String, List<JSONObject>> groups = groups(document);
        // The edited draft is deep-copied and marked as a submit. Each row gets the fingerprint of
        // its group as the group stands in the current document.
        JSONObject command = new JSONObject(editedDraft.toString()).put("action", "submit");
        JSONArray rows = command.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.put("expected", version(groups.get(row.getString("group"))));
        }
        return command;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters. Masking with
     * 0xff keeps negative bytes from formatting as sign-extended values.
     */
    public static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : digest) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }
}
