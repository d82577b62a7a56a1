/*
 * Provides units sold per product over the seven full days before today. getQuantities keeps one
 * snapshot per calendar day for products in a fixed set of category keywords. It rebuilds that
 * snapshot on the first call after the date changes or after invalidate. getQty reads the snapshot
 * and queries a single product only when it is missing. Both queries count lines with no matching
 * bill or with a bill status below 100 outside the four plan codes, and they clamp negative totals
 * to 0.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public final class LastSevenDaysSalesCache {
	/**
	 * Null until the first load and after invalidate, which forces the next getQuantities call to
	 * reload.
	 */
	private static LocalDate snapshotDate;
	private static Map<Integer, Integer> quantities = Collections.emptyMap();

	private LastSevenDaysSalesCache() {
	}

	public static int getQty(int productId) {
		Map<Integer, Integer> snapshot = getQuantities();
		// The snapshot holds every product in the preloaded categories, even those without sales,
		// so a miss means another category and costs one query per call.
		if (snapshot.containsKey(productId)) {
			return Math.max(0, snapshot.get(productId));
		}
		return loadSingleProductQty(productId);
	}

	public static void warmUp() {
		getQuantities();
	}

	public static synchronized Map<Integer, Integer> getQuantities() {
		LocalDate today = LocalDate.now();
		if (!today.equals(snapshotDate)) {
			quantities = Collections.unmodifiableMap(loadQuantities());
			snapshotDate = today;
		}
		return quantities;
	}

	public static synchronized void invalidate() {
		snapshotDate = null;
		quantities = Collections.emptyMap();
	}

	private static Map<Integer, Integer> loadQuantities() {
		Map<Integer, Integer> loaded = new HashMap<>();
		// The date filters are part of the OUTPUT join rather than WHERE, so products with no
		// sales still yield a row totalling 0. The window runs from midnight seven days ago up to,
		// but not including, today's midnight.
		String sql =
				"SELECT p.ID AS PRODUCTID, "
				+ "COALESCE(SUM(CASE WHEN b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (" + DBConsts.STOCKIN_PLAN + ", " + DBConsts.REFUND_PLAN + ", " + DBConsts.STOCKIN_PLAN_COMPLETED + ", " + DBConsts.REFUND_PLAN_COMPLETED + ")) THEN o.AMOUNT ELSE 0 END), 0) AS LAST_7_QTY "
				+ "FROM PRODUCT p "
				+ "LEFT JOIN OUTPUT o ON o.PRODUCTID = p.ID "
				+ "AND o.TIME >= DATEADD('DAY', -7, CAST(CURRENT_DATE AS TIMESTAMP)) "
				+ "AND o.TIME < CAST(CURRENT_DATE AS TIMESTAMP) "
				+ "LEFT JOIN BILL b ON o.FOLDERID = b.ID "
				+ "WHERE p.DELETED != -1 "
				+ "AND " + relevantCategorySql("p.CATEGORY") + " "
				+ "GROUP BY p.ID";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				loaded.put(rs.getInt("PRODUCTID"), Math.max(0, rs.getInt("LAST_7_QTY")));
			}
		} catch (SQLException sqlError) {
			// The error is logged, and the rows read so far, possibly none, are returned and
			// cached for the rest of the day.
			ErrorUtil.write(sqlError);
		}
		return loaded;
	}

	private static int loadSingleProductQty(int productId) {
		if (productId <= 0) return 0;
		String sql =
				"SELECT COALESCE(SUM(o.AMOUNT), 0) FROM OUTPUT o "
				+ "LEFT JOIN BILL b ON o.FOLDERID = b.ID "
				+ "WHERE o.PRODUCTID = ? "
				+ "AND o.TIME >= DATEADD('DAY', -7, CAST(CURRENT_DATE AS TIMESTAMP)) "
				+ "AND o.TIME < CAST(CURRENT_DATE AS TIMESTAMP) "
				+ "AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN ("
				+ DBConsts.STOCKIN_PLAN + ", " + DBConsts.REFUND_PLAN + ", "
				+ DBConsts.STOCKIN_PLAN_COMPLETED + ", " + DBConsts.REFUND_PLAN_COMPLETED
				+ ")))";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			ps.setInt(1, productId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? Math.max(0, rs.getInt(1)) : 0;
			}
		} catch (SQLException sqlError) {
			ErrorUtil.write(sqlError);
			return 0;
		}
	}

	/**
	 * Mirrors relevantCategorySql in Java: a category matches when its trimmed upper-case text
	 * contains any keyword, and null never matches, just as COALESCE to '' never matches in SQL.
	 */
	public static boolean isPreloadedCategory(String category) {
		if (category == null) return false;
		String value = category.trim().toUpperCase(Locale.ROOT);
		// Same category list as relevantCategorySql, i.e. the products covered by the daily snapshot.
		return value.contains("BIERE") || value.contains("BEER")
				|| value.contains("LABATT")
				|| value.contains("MOLSON")
				|| value.contains("SLEEMAN")
				|| value.contains("POPPERS")
				|| value.contains("TABAC") || value.contains("TOBACCO")
				|| value.contains("BENSON")
				|| value.contains("IMPERIAL")
				|| value.contains("JTI");
	}

	private static String relevantCategorySql(String column) {
		String upper = "UPPER(TRIM(COALESCE(" + column + ", '')))";
		return "(" + upper + " LIKE '%BIERE%' OR " + upper + " LIKE '%BEER%'"
				+ " OR " + upper + " LIKE '%LABATT%'"
				+ " OR " + upper + " LIKE '%MOLSON%'"
				+ " OR " + upper + " LIKE '%SLEEMAN%'"
				+ " OR " + upper + " LIKE '%POPPERS%'"
				+ " OR " + upper + " LIKE '%TABAC%'"
				+ " OR " + upper + " LIKE '%TOBACCO%'"
				+ " OR " + upper + " LIKE '%BENSON%'"
				+ " OR " + upper + " LIKE '%IMPERIAL%'"
				+ " OR " + upper + " LIKE '%JTI%')";
	}
}
