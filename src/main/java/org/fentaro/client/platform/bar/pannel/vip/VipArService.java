/*
 * Keeps VIP customer balances in CONTACT.ACCOUNT in step with bills, using one JDBC connection and
 * one transaction per public operation. A bill is bound to a VIP through BILL.CUSTOMERID, and
 * BILL.VIPAPPLIEDDUE remembers how much of that bill's due has already been added to the VIP's
 * balance, so each sync adds only the difference between a freshly computed due and that stored
 * amount. Repayments and borrowings entered on a bill are first stored as text markers in
 * BILL.COMMENT, then applied to the balance and flagged applied in a later call. Each borrowing
 * also leaves a loan marker in CONTACT.CONTENT; later repayments pay these down in the order they
 * were written, and late fees are measured from them. Public database methods log failures through
 * ErrorUtil.write and return a fallback rather than throwing, and most of them run the contact
 * migration check first.
 */
package org.fentaro.client.platform.bar.pannel.vip;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.fentaro.client.platform.bar.model.LegacyContactMigrationSupport;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Bill ChooseCustomer, VIP A/R, and bill-done application logic.
 */
public class VipArService {

	/**
	 * Bill-comment marker for a pending repayment: prefix, vipId, amount, Base64 note, late fee
	 * and a 0 or 1 applied flag, separated by ":" and closed by "@". The note is Base64-encoded
	 * because the standard Base64 alphabet contains neither ":" nor "@", so the payload splits on
	 * ":" and the marker ends at the first "@" without any escaping.
	 */
	public static final String REPAYMENT_META_PREFIX = "#VIPREPAY:";
	/**
	 * The same prefix marks two shapes kept in different columns. In BILL.COMMENT the shape is
	 * vipId:amount:note:flag (buildBillLoanOutToken), and in CONTACT.CONTENT it is
	 * amount:paid:loanTimeMillis (buildLoanToken). Each parser demands its own part count, so a
	 * marker of the other shape is skipped rather than misread.
	 */
	public static final String LOAN_META_PREFIX = "#VIPLOAN:";
	/**
	 * Bill-comment marker holding billId and dueCents, which records that a due summary line for
	 * that bill and amount was already written to the VIP's notes.
	 */
	private static final String BILL_DUE_NOTE_META_PREFIX = "#VIPBILLDUE:";
	private static final String REPAYMENT_META_SUFFIX = "@";
	private static final String LOAN_META_SUFFIX = "@";
	private static final String BILL_DUE_NOTE_META_SUFFIX = "@";
	/**
	 * Late fees in cents. The text returned by getRepaymentFeePolicyText quotes these amounts and
	 * has to change with them.
	 */
	public static final int REPAYMENT_FEE_AFTER_TOMORROW_CENTS = 50;
	public static final int REPAYMENT_FEE_AFTER_WEEK_CENTS = 990;
	/**
	 * Date stamp that begins every note line this class writes to CONTACT.CONTENT.
	 */
	private static final SimpleDateFormat NOTE_DATE_FMT = new SimpleDateFormat("yy/MM/dd");

	/**
	 * One row of the VIP chooser. debtCents is the raw CONTACT.ACCOUNT value, or 0 when that
	 * column is NULL.
	 */
	public static class VipChoice {
		public final int id;
		public final String displayName;
		public final long debtCents;

		public VipChoice(int id, String displayName, long debtCents) {
			this.id = id;
			this.displayName = displayName;
			this.debtCents = debtCents;
		}

		@Override
		public String toString() {
			// Renders cents with two decimals; for example, name Guest with debt 12345 gives
			// "Guest (123.45)".
			return displayName + " (" + String.format("%.2f", (double) debtCents / 100.0) + ")";
		}
	}

	/**
	 * Parsed form of one repayment marker in a bill comment. token keeps the exact marker text so
	 * the marker can later be found and replaced in the comment, and appendNote holds the
	 * already-decoded note.
	 */
	public static class RepaymentEntry {
		public final String token;
		public final int vipId;
		public final int amountCents;
		public final String appendNote;
		public final int lateFeeCents;
		public final boolean applied;

		/**
		 * Used for markers in the older four-part form, which carry no late fee.
		 */
		public RepaymentEntry(final String token, final int vipId, final int amountCents,
		                      final String appendNote, final boolean applied) {
			this(token, vipId, amountCents, appendNote, 0, applied);
		}

		public RepaymentEntry(final String token, final int vipId, final int amountCents,
		                      final String appendNote, final int lateFeeCents, final boolean applied) {
			this.token = token;
			this.vipId = vipId;
			this.amountCents = amountCents;
			this.appendNote = appendNote;
			this.lateFeeCents = lateFeeCents;
			this.applied = applied;
		}
	}

	/**
	 * Result returned after a bill completion batch applies pending repayments.
	 */
	public static class RepaymentCelebrationResult {
		/**
		 * triggered is true when at least one applied repayment lowered a positive balance, and
		 * fullyPaid when any such balance ended at or below zero. vipId and displayName name the
		 * first such VIP, or are -1 and null.
		 */
		public final boolean triggered;
		public final boolean fullyPaid;
		public final int vipId;
		public final String displayName;

		public RepaymentCelebrationResult(final boolean triggered,
			                              final boolean fullyPaid,
			                              final int vipId,
			                              final String displayName) {
			this.triggered = triggered;
			this.fullyPaid = fullyPaid;
			this.vipId = vipId;
			this.displayName = displayName;
		}
	}

	/**
	 * Parsed pending borrow marker from a bill comment. A null note becomes empty so that
	 * markLoanOutsApplied can always re-encode it.
	 */
	public static class LoanOutEntry {
		public final String token;
		public final int vipId;
		public final int amountCents;
		public final String appendNote;
		public final boolean applied;

		public LoanOutEntry(final String token, final int vipId, final int amountCents,
		                    final String appendNote, final boolean applied) {
			this.token = token;
			this.vipId = vipId;
			this.amountCents = amountCents;
			this.appendNote = appendNote == null ? "" : appendNote;
			this.applied = applied;
		}
	}

	/**
	 * Loan marker read from CONTACT.CONTENT, holding the original amount, the amount repaid so far
	 * and the time the loan was recorded.
	 */
	private static class LoanEntry {
		final String token;
		final int amountCents;
		final int paidCents;
		final long loanTimeMillis;

		LoanEntry(String token, int amountCents, int paidCents, long loanTimeMillis) {
			this.token = token;
			this.amountCents = amountCents;
			this.paidCents = paidCents;
			this.loanTimeMillis = loanTimeMillis;
		}

		/**
		 * Never negative, so an over-paid marker counts as settled.
		 */
		int outstandingCents() {
			return Math.max(0, amountCents - paidCents);
		}
	}

	/**
	 * Load active VIP contacts for chooser UI.
	 */
	public static List<VipChoice> listVipChoices() {
		return listVipChoices(false);
	}

	/**
	 * Load VIP contacts that currently have outstanding debt.
	 */
	public static List<VipChoice> listVipChoicesWithDebt() {
		return listVipChoices(true);
	}

	/**
	 * Sole reader behind both public list methods. debtOnly drops contacts whose balance is
	 * exactly 0 but keeps negative balances.
	 */
	private static List<VipChoice> listVipChoices(final boolean debtOnly) {
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		final List<VipChoice> list = new ArrayList<VipChoice>();
		// Sorts case-insensitively by the first non-NULL name column, with ties broken by ID so
		// the order is stable.
		final String sql = "SELECT ID, NNAME, SUBJECT, NAME, FNAME, ACCOUNT "
			+ "FROM CONTACT "
			+ "WHERE DELETED != TRUE AND FOLDERID = 102 "
			+ "ORDER BY UPPER(COALESCE(NNAME, SUBJECT, NAME, FNAME, '')), ID";
		try (Connection conn = PIMDBModel.getConnection();
		     PreparedStatement ps = conn.prepareStatement(sql);
		     ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// The display name is the first non-blank name column, trimmed, and falls back to
				// "VIP #" plus the ID.
				final String displayName = firstNonBlank(
					rs.getString("NNAME"),
					rs.getString("SUBJECT"),
					rs.getString("NAME"),
					rs.getString("FNAME"),
					"VIP #" + rs.getInt("ID")
				);
				long debt = rs.getLong("ACCOUNT");
				// getLong already yields 0 for SQL NULL; the wasNull check makes the NULL case
				// explicit.
				if (rs.wasNull()) debt = 0L;
				if (debtOnly && debt == 0L) continue;
				list.add(new VipChoice(rs.getInt("ID"), displayName, debt));
			}
		} catch (final Exception ex) {
			// Errors are logged, and whatever rows were read before the failure are returned.
			ErrorUtil.write(ex);
		}
		return list;
	}

	/**
	 * Read the customer binding from the bill row.
	 */
	public static Integer getBillCustomerId(final int billId) {
		// Returns null when the bill is missing, when CUSTOMERID is NULL, or when it holds zero or
		// a negative value, so callers can treat null as "no customer".
		try (Connection conn = PIMDBModel.getConnection();
		     PreparedStatement ps = conn.prepareStatement("SELECT CUSTOMERID FROM BILL WHERE ID = ?")) {
			ps.setInt(1, billId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					final int value = rs.getInt(1);
					if (!rs.wasNull() && value > 0) return Integer.valueOf(value);
				}
			}
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
		return null;
	}

	/**
	 * Persist a customer binding without applying debt.
	 */
	public static void assignBillCustomerId(final int billId, final int vipEmpId) {
        // Only CUSTOMERID changes; ACCOUNT and VIPAPPLIEDDUE stay as they were. A later
        // linkBillToVipAndSyncSalary with the same VIP therefore sees no customer change and
        // adjusts only by the difference from the stored applied due.
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			updateBillCustomerId(conn, billId, vipEmpId);
			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Increase VIP debt and append a dated note plus a loan marker.
	 */
	public static void increaseVipDebt(final int vipEmpId, final int amountCents, final String appendNote) {
		// The positive delta raises the balance, and the same amount is written to the VIP's notes
		// as a new loan marker, which later repayments pay down and late fees are measured from.
		changeVipDebtAndAppendNote(vipEmpId, Math.abs(amountCents), appendNote, true);
	}

	/**
	 * Decrease VIP debt and append a dated note.
	 */
	public static void decreaseVipDebt(final int vipEmpId, final int amountCents, final String appendNote) {
		// The negative delta lowers the balance. No loan marker is written and existing loan
		// markers are not paid down, unlike the repayment path through
		// applyPendingRepaymentsWithCelebration.
		changeVipDebtAndAppendNote(vipEmpId, -Math.abs(amountCents), appendNote, false);
	}

	/**
	 * The balance change and the note append share one transaction, committed only after both
	 * succeed. A zero delta skips the UPDATE but still appends a non-blank note.
	 */
	private static void changeVipDebtAndAppendNote(final int vipEmpId, final int deltaCents,
	                                               final String appendNote, final boolean recordLoan) {
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			if (deltaCents != 0) {
				adjustEmployeeSalary(conn, vipEmpId, deltaCents);
			}
			// The loan amount is nonzero only for increases, so a decrease adds at most the dated
			// text line.
			appendVipNote(conn, vipEmpId, appendNote, recordLoan ? Math.abs(deltaCents) : 0);
			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Append the repayment marker to the current bill comment.
	 */
	public static String appendRepaymentMeta(final String comment, final int vipId,
	                                         final int amountCents, final String appendNote,
	                                         final int lateFeeCents) {
		// A null comment is treated as empty, so the result is just the marker.
		final String safeComment = comment == null ? "" : comment;
		final String encodedNote = Base64.getEncoder()
			.encodeToString(safeTrim(appendNote).getBytes(StandardCharsets.UTF_8));
		// New markers are always written in the five-part form with the applied flag set to 0. The
		// balance stays untouched until applyPendingRepaymentsWithCelebration runs for the bill.
		return safeComment + buildRepaymentToken(vipId, amountCents, encodedNote, lateFeeCents, false);
	}

	/**
	 * Overload without late-fee metadata.
	 */
	public static String appendRepaymentMeta(final String comment, final int vipId,
	                                         final int amountCents, final String appendNote) {
		// A zero late fee is written explicitly, keeping the marker in the five-part form.
		return appendRepaymentMeta(comment, vipId, amountCents, appendNote, 0);
	}

	/**
	 * Append one pending VIP borrow marker to the current bill comment.
	 */
	public static String appendLoanOutMeta(final String comment, final int vipId,
	                                       final int amountCents, final String appendNote) {
		final String safeComment = comment == null ? "" : comment;
		final String encodedNote = Base64.getEncoder()
			.encodeToString(safeTrim(appendNote).getBytes(StandardCharsets.UTF_8));
		// Written with the applied flag set to 0. applyPendingLoanOutsIfAny later adds the amount
		// to the VIP's balance and flips the flag.
		return safeComment + buildBillLoanOutToken(vipId, amountCents, encodedNote, false);
	}

	/**
	 * Remove one marker from the comment.
	 */
	public static String removeRepaymentMeta(final String comment, final String token) {
		// Removes only the first occurrence of the exact token text. A null or empty token returns
		// the comment unchanged, and a null comment comes back as empty.
		if (comment == null || token == null || token.length() == 0) return comment == null ? "" : comment;
		final int idx = comment.indexOf(token);
		if (idx < 0) return comment;
		return comment.substring(0, idx) + comment.substring(idx + token.length());
	}

	/**
	 * Remove one pending VIP borrow marker from the comment.
	 */
	public static String removeLoanOutMeta(final String comment, final String token) {
		// Same single-occurrence removal as removeRepaymentMeta, used for borrow markers.
		if (comment == null || token == null || token.length() == 0) return comment == null ? "" : comment;
		final int idx = comment.indexOf(token);
		if (idx < 0) return comment;
		return comment.substring(0, idx) + comment.substring(idx + token.length());
	}

	/**
	 * Parse repayment markers stored in bill comment.
	 */
	public static List<RepaymentEntry> parseRepaymentEntries(final String comment) {
		// Scans left to right for each prefix and takes the text up to the next "@" as one marker.
		// A malformed marker is skipped silently, and scanning resumes after its "@".
		final List<RepaymentEntry> list = new ArrayList<RepaymentEntry>();
		if (comment == null || comment.length() == 0) return list;

		int pos = 0;
		while (true) {
			final int start = comment.indexOf(REPAYMENT_META_PREFIX, pos);
			if (start < 0) break;
			final int end = comment.indexOf(REPAYMENT_META_SUFFIX, start);
			// An unterminated marker ends the scan, so any markers after it are not returned.
			if (end < 0) break;

			final String token = comment.substring(start, end + REPAYMENT_META_SUFFIX.length());
			final String payload = token.substring(
				REPAYMENT_META_PREFIX.length(),
				token.length() - REPAYMENT_META_SUFFIX.length()
			);
			// A payload with fewer than four parts is not a repayment marker and is skipped.
			final String[] parts = payload.split(":", 5);
			if (parts.length >= 4) {
				try {
					final int vipId = Integer.parseInt(parts[0]);
					final int amountCents = Integer.parseInt(parts[1]);
						// A bad number or invalid Base64 throws, and the empty catch below drops
						// that marker.
						final String appendNote = new String(
							Base64.getDecoder().decode(parts[2]),
							StandardCharsets.UTF_8
						);
						int lateFeeCents = 0;
						boolean applied;
						// Five parts read as vipId:amount:note:fee:flag; four parts are the older
						// form without the fee. Only "1" counts as applied.
						if (parts.length >= 5) {
							lateFeeCents = Integer.parseInt(parts[3]);
							applied = "1".equals(parts[4]);
						} else {
							applied = "1".equals(parts[3]);
						}
						list.add(new RepaymentEntry(
							token,
							vipId,
							amountCents,
							appendNote,
							lateFeeCents,
							applied
						));
				} catch (final Exception ignored) {
				}
			}
			// Resumes after this marker so the same text is never parsed twice.
			pos = end + REPAYMENT_META_SUFFIX.length();
		}

		return list;
	}

	/**
	 * Sum repayments on this bill that still need to be applied later.
	 */
	public static int getPendingRepaymentTotalCents(final String comment) {
		// Adds the unapplied amounts in marker order; for example, markers of 500 (pending), 300
		// (applied) and 200 (pending) give 700.
		int total = 0;
		for (final RepaymentEntry entry : parseRepaymentEntries(comment)) {
			if (!entry.applied) total += entry.amountCents;
		}
		return total;
	}

	/**
	 * Parse pending VIP borrow markers stored in bill comment.
	 */
	public static List<LoanOutEntry> parseLoanOutEntries(final String comment) {
		// Same scan as parseRepaymentEntries, but a borrow marker needs exactly four parts, so
		// three-part contact-side loan markers never match.
		final List<LoanOutEntry> list = new ArrayList<LoanOutEntry>();
		if (comment == null || comment.length() == 0) return list;

		int pos = 0;
		while (true) {
			final int start = comment.indexOf(LOAN_META_PREFIX, pos);
			if (start < 0) break;
			final int end = comment.indexOf(LOAN_META_SUFFIX, start);
			if (end < 0) break;

			final String token = comment.substring(start, end + LOAN_META_SUFFIX.length());
			final String payload = token.substring(
				LOAN_META_PREFIX.length(),
				token.length() - LOAN_META_SUFFIX.length()
			);
			// The limit of 4 together with the equality check accepts only vipId:amount:note:flag.
			final String[] parts = payload.split(":", 4);
			if (parts.length == 4) {
				try {
					final int vipId = Integer.parseInt(parts[0]);
					final int amountCents = Integer.parseInt(parts[1]);
					final String appendNote = new String(
						Base64.getDecoder().decode(parts[2]),
						StandardCharsets.UTF_8
					);
					final boolean applied = "1".equals(parts[3]);
					list.add(new LoanOutEntry(token, vipId, amountCents, appendNote, applied));
				} catch (final Exception ignored) {
				}
			}
			pos = end + LOAN_META_SUFFIX.length();
		}
		return list;
	}

	/**
	 * Mark all repayments in the comment as applied.
	 */
	public static String markRepaymentsApplied(final String comment) {
		// Rebuilds each unapplied marker with the flag set to 1 and swaps it in with
		// String.replace, which changes every identical copy of that marker. Older four-part
		// markers come back in the five-part form with a zero fee.
		String updated = comment == null ? "" : comment;
		// Parses the original comment while the replacements build up in updated; a null comment
		// yields "".
		for (final RepaymentEntry entry : parseRepaymentEntries(comment)) {
			if (entry.applied) continue;
			final String encodedNote = Base64.getEncoder()
				.encodeToString(entry.appendNote.getBytes(StandardCharsets.UTF_8));
			updated = updated.replace(
				entry.token,
				buildRepaymentToken(entry.vipId, entry.amountCents, encodedNote, entry.lateFeeCents, true)
			);
		}
		return updated;
	}

	/**
	 * Mark all pending VIP borrow markers in the comment as applied.
	 */
	public static String markLoanOutsApplied(final String comment) {
		// Same rewrite for borrow markers, flipping each unapplied flag to 1.
		String updated = comment == null ? "" : comment;
		for (final LoanOutEntry entry : parseLoanOutEntries(comment)) {
			if (entry.applied) continue;
			final String encodedNote = Base64.getEncoder()
				.encodeToString(entry.appendNote.getBytes(StandardCharsets.UTF_8));
			updated = updated.replace(
				entry.token,
				buildBillLoanOutToken(entry.vipId, entry.amountCents, encodedNote, true)
			);
		}
		return updated;
	}

	/**
	 * Apply pending VIP borrow markers stored in the bill comment.
	 */
	public static void applyPendingLoanOutsIfAny(final int billId) {
        // Reads the comment, applies every unapplied borrow, then stores the comment with those
        // markers flagged, all in one transaction, so a second call for the same bill adds
        // nothing.
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			String comment = null;
			try (PreparedStatement ps = conn.prepareStatement("SELECT COMMENT FROM BILL WHERE ID = ?")) {
				ps.setInt(1, billId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) comment = rs.getString(1);
				}
			}
			final List<LoanOutEntry> entries = parseLoanOutEntries(comment);
			boolean changed = false;
			for (final LoanOutEntry entry : entries) {
				if (entry.applied) continue;
				// Markers with a non-positive VIP or amount are not applied. markLoanOutsApplied
				// still flags them once any other marker has been applied.
				if (entry.vipId <= 0 || entry.amountCents <= 0) continue;
				// Adds the amount to the balance and records a contact-side loan marker for the
				// same amount, stamped with the current time.
				adjustEmployeeSalary(conn, entry.vipId, Math.abs(entry.amountCents));
				appendVipNote(conn, entry.vipId, entry.appendNote, Math.abs(entry.amountCents));
				changed = true;
			}
			// The comment is rewritten only when at least one borrow was applied.
			if (changed) {
				try (PreparedStatement ps = conn.prepareStatement("UPDATE BILL SET COMMENT = ? WHERE ID = ?")) {
					ps.setString(1, markLoanOutsApplied(comment));
					ps.setInt(2, billId);
					ps.executeUpdate();
				}
			}
			// If any earlier step throws, commit is never reached and the error is only logged.
			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Apply pending repayments and report the first VIP whose debt was reduced, and whether any debt was cleared.
	 */
	public static RepaymentCelebrationResult applyPendingRepaymentsWithCelebration(final int billId) {
        // Same read, apply and flag pattern as applyPendingLoanOutsIfAny, and it also builds a
        // result for the UI.
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			String comment = null;
			try (PreparedStatement ps = conn.prepareStatement("SELECT COMMENT FROM BILL WHERE ID = ?")) {
				ps.setInt(1, billId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) comment = rs.getString(1);
				}
			}
			final List<RepaymentEntry> entries = parseRepaymentEntries(comment);
			// With nothing to apply, the empty transaction is committed and a not-triggered result
			// is returned.
			if (entries.isEmpty()) {
				conn.commit();
				return new RepaymentCelebrationResult(false, false, -1, null);
			}

			boolean changed = false;
			boolean anyDebtReduced = false;
			boolean anyFullyPaid = false;
			int celebrationVipId = -1;
			String celebrationDisplayName = null;
			for (final RepaymentEntry entry : entries) {
				if (entry.applied) continue;
				if (entry.amountCents <= 0 || entry.vipId <= 0) continue;
				// The balance is read before and after each repayment to decide whether that
				// repayment counts as reducing debt.
				final long debtBefore = getVipDebtCents(conn, entry.vipId);
				// Subtracts the amount from the balance, pays down contact-side loan markers in
				// the order they were written, then appends the optional note. All three steps
				// share the bill's transaction.
				adjustEmployeeSalary(conn, entry.vipId, -entry.amountCents);
				markLoanRepaymentApplied(conn, entry.vipId, entry.amountCents);
				appendOptionalRepaymentNote(conn, entry.vipId, entry.appendNote);
				final long debtAfter = getVipDebtCents(conn, entry.vipId);
				// Only a repayment against a positive balance counts. For example, before 800 with
				// a repayment of 800 leaves 0, which triggers with fullyPaid; before -200 leaves
				// -700, which triggers nothing.
				if (debtBefore > debtAfter && debtBefore > 0L) {
					anyDebtReduced = true;
					// Keeps the first VIP in marker order, while later VIPs can still set
					// anyFullyPaid.
					if (celebrationVipId <= 0) {
						celebrationVipId = entry.vipId;
						celebrationDisplayName = getVipDisplayName(conn, entry.vipId);
					}
					if (debtAfter <= 0L) {
						anyFullyPaid = true;
					}
				}
				// Set for every processed repayment, even one against a zero or negative balance,
				// so its marker is flagged applied.
				changed = true;
			}
			if (changed) {
				try (PreparedStatement ps = conn.prepareStatement("UPDATE BILL SET COMMENT = ? WHERE ID = ?")) {
					ps.setString(1, markRepaymentsApplied(comment));
					ps.setInt(2, billId);
					ps.executeUpdate();
				}
			}
			conn.commit();
			return new RepaymentCelebrationResult(
				anyDebtReduced,
				anyFullyPaid,
				celebrationVipId,
				celebrationDisplayName
			);
		} catch (final Exception ex) {
			// A failure returns the same not-triggered result as an empty comment, so callers
			// cannot tell the two apart.
			ErrorUtil.write(ex);
			return new RepaymentCelebrationResult(false, false, -1, null);
		}
	}

	/**
	 * Apply pending repayments, ignoring the celebration result.
	 */
	public static void applyPendingRepaymentsIfAny(final int billId) {
		// Does the same work and discards the result.
		applyPendingRepaymentsWithCelebration(billId);
	}

	/**
	 * Switch the customer binding, revert the old debt or salary, and apply the new one.
	 */
	public static void linkBillToVipAndSyncSalary(final int billId, final int vipEmpId) {
        // Keeps VIPAPPLIEDDUE equal to the amount of this bill currently added to the bound VIP's
        // balance. For example, a bill bound to VIP 5 with 1200 applied and relinked to VIP 7 with
        // a due of 1500 gives VIP 5 -1200 and VIP 7 +1500, and stores 1500. Relinking to the same
        // VIP with a due of 1500 adds only 300.
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			final BillMoney b = readBillMoney(conn, billId);
			final int dueNow = computeDueCents(b);
			int oldApplied = b.vipAppliedDue;
			final Integer oldVip = b.customerId;

			// With no previous customer, oldApplied keeps the value read from the row, so that
			// value is subtracted from the new delta.
			if (oldVip != null && oldVip.intValue() != vipEmpId) {
				if (oldApplied != 0) {
					adjustEmployeeSalary(conn, oldVip.intValue(), -oldApplied);
				}
				// After the old VIP's share is reversed, the new VIP starts with nothing applied.
				oldApplied = 0;
			}

			updateBillCustomerId(conn, billId, vipEmpId);

			// A negative due is applied as is, not clamped at zero as in applyVipDueDeltaByStatus.
			final int delta = dueNow - oldApplied;
			if (delta != 0) {
				adjustEmployeeSalary(conn, vipEmpId, delta);
			}
			updateBillVipAppliedDue(conn, billId, dueNow);

			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}
	/**
	 * Switch the customer binding and apply the given due amount exactly.
	 */
	public static void linkBillToVipAndSyncSalary(final int billId, final int vipEmpId, final int dueOverrideCents) {
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			final BillMoney b = readBillMoney(conn, billId);
			// The caller's amount replaces computeDueCents. Everything else matches the
			// two-argument form, including the reversal for a previous VIP.
			final int dueNow = dueOverrideCents;
			int oldApplied = b.vipAppliedDue;
			final Integer oldVip = b.customerId;

			if (oldVip != null && oldVip.intValue() != vipEmpId) {
				if (oldApplied != 0) {
					adjustEmployeeSalary(conn, oldVip.intValue(), -oldApplied);
				}
				oldApplied = 0;
			}

			updateBillCustomerId(conn, billId, vipEmpId);

			final int delta = dueNow - oldApplied;
			if (delta != 0) {
				adjustEmployeeSalary(conn, vipEmpId, delta);
			}
			updateBillVipAppliedDue(conn, billId, dueNow);

			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Link a customer and force `BILL.TOTAL` to the UI subtotal before syncing salary.
	 */
	public static void linkBillToVipAndSyncSalaryWithUiTotal(final int billId, final int vipEmpId, final int uiTotalCents) {
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			final BillMoney b = readBillMoney(conn, billId);
			final int dueNow = uiTotalCents;
			int oldApplied = b.vipAppliedDue;
			final Integer oldVip = b.customerId;

			if (oldVip != null && oldVip.intValue() != vipEmpId) {
				if (oldApplied != 0) {
					adjustEmployeeSalary(conn, oldVip.intValue(), -oldApplied);
				}
				oldApplied = 0;
			}

			updateBillCustomerId(conn, billId, vipEmpId);
			// BILL.TOTAL is overwritten with the UI subtotal in the same transaction, so later
			// computeDueCents calls start from that total. The due applied here is the UI total
			// itself, with no payments deducted.
			updateBillTotal(conn, billId, uiTotalCents);

			final int delta = dueNow - oldApplied;
			if (delta != 0) {
				adjustEmployeeSalary(conn, vipEmpId, delta);
			}
			updateBillVipAppliedDue(conn, billId, dueNow);

			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Switch the customer binding and apply the given due override.
	 */
	public static void linkBillToVipAndSyncSalaryWithDueOverride(final int billId, final int vipEmpId, final int dueOverrideCents) {
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			final BillMoney b = readBillMoney(conn, billId);
			// Same steps as the three-argument linkBillToVipAndSyncSalary.
			final int dueNow = dueOverrideCents;
			int oldApplied = b.vipAppliedDue;
			final Integer oldVip = b.customerId;

			if (oldVip != null && oldVip.intValue() != vipEmpId) {
				if (oldApplied != 0) {
					adjustEmployeeSalary(conn, oldVip.intValue(), -oldApplied);
				}
				oldApplied = 0;
			}

			updateBillCustomerId(conn, billId, vipEmpId);

			final int delta = dueNow - oldApplied;
			if (delta != 0) {
				adjustEmployeeSalary(conn, vipEmpId, delta);
			}
			updateBillVipAppliedDue(conn, billId, dueNow);

			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Writes cents into BILL.TOTAL on the caller's connection and leaves the commit to the caller.
	 */
	private static void updateBillTotal(final Connection conn, final int billId, final int totalCents) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("UPDATE BILL SET TOTAL = ? WHERE ID = ?")) {
			ps.setInt(1, totalCents);
			ps.setInt(2, billId);
			ps.executeUpdate();
		}
	}

	/**
	 * Recalculate due and apply only the delta to the VIP account.
	 */
	public static void syncVipSalaryWithBillDue(final int billId) {
        // Unlike the link methods, an unbound bill is left alone, and nothing is written when the
        // due hasn't changed. For example, 1500 applied and a due of 1000 lowers the balance by
        // 500 and stores 1000.
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			final BillMoney b = readBillMoney(conn, billId);
			if (b.customerId == null) {
				conn.commit();
				return;
			}

			final int dueNow = computeDueCents(b);
			final int oldApplied = b.vipAppliedDue;
			final int delta = dueNow - oldApplied;
			if (delta != 0) {
				adjustEmployeeSalary(conn, b.customerId.intValue(), delta);
				updateBillVipAppliedDue(conn, billId, dueNow);
			}
			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Canonical due formula for a bill.
	 */
	public static int computeDueCents(final BillMoney b) {
		// Any non-empty OTHERRECEIVED value other than the text "null" (in any case) makes the due
		// 0, whatever the amounts are.
		if (b.otherReceived != null && b.otherReceived.length() > 0 && !"null".equalsIgnoreCase(b.otherReceived)) {
			return 0;
		}
		// Unapplied repayment markers on the bill are taken out of the total; for example, a total
		// of 5000 with a pending 500 repayment starts from 4500.
		final int total = b.total
			- getPendingRepaymentTotalCents(b.comment);
		int onSrcCash = b.cashReceived + b.cashback;
		int oldStatus = b.status;
		// a negative status carries an amount that is offset against the cash received
		if (oldStatus < 0) {
			// Cash absorbs the negative amount first. For example, cash 2000 with status -500
			// leaves 1500 cash, while cash 300 with status -500 leaves 0 cash.
			if (onSrcCash + oldStatus > 0) {
				onSrcCash += oldStatus;
				oldStatus = 0;
			} else {
				oldStatus += onSrcCash;
				onSrcCash = 0;
			}
		}
		int onSrcDebit = b.debitReceived;
		int onSrcVisa = b.visaReceived;
		int onSrcMaster = b.masterReceived;

		// The tip is taken off each card amount separately, and only where that amount exceeds it.
		// For example, a tip of 200 turns debit 1500 into 1300 but leaves a visa amount of 150 as
		// is.
		if (b.tip > 0) {
			if (onSrcDebit > b.tip) onSrcDebit -= b.tip;
			if (onSrcVisa > b.tip) onSrcVisa -= b.tip;
			if (onSrcMaster > b.tip) onSrcMaster -= b.tip;
		}
		// Worked example: total 5000, cash 2000, status -500, debit 1500 and tip 200 give 5000 -
		// 1500 - 1300 = 2200. A negative result means more was received than billed.
		return total - onSrcCash - onSrcDebit - onSrcVisa - onSrcMaster;
	}

	/**
	 * A positive delta raises the balance (more debt) and a negative one lowers it; COALESCE makes
	 * a NULL balance start at 0. An ID with no contact row updates nothing and raises no error.
	 */
	private static void adjustEmployeeSalary(final Connection conn, final int empId, final int deltaCents) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
			"UPDATE CONTACT SET ACCOUNT = COALESCE(ACCOUNT,0) + ? WHERE ID = ?")) {
			ps.setInt(1, deltaCents);
			ps.setInt(2, empId);
			ps.executeUpdate();
		}
	}

	/**
	 * A missing contact, a NULL balance or a non-positive ID all read as 0.
	 */
	private static long getVipDebtCents(final Connection conn, final int empId) throws Exception {
		if (empId <= 0) return 0L;
		try (PreparedStatement ps = conn.prepareStatement("SELECT ACCOUNT FROM CONTACT WHERE ID = ?")) {
			ps.setInt(1, empId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return 0L;
				final long debt = rs.getLong(1);
				return rs.wasNull() ? 0L : debt;
			}
		}
	}

	/**
	 * Load the current VIP display name.
	 */
	public static String getVipDisplayName(final int empId) {
		// Opens its own connection and falls back to "VIP #" plus the ID on any failure.
		try (Connection conn = PIMDBModel.getConnection()) {
			return getVipDisplayName(conn, empId);
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
		return "VIP #" + empId;
	}

	private static String getVipDisplayName(final Connection conn, final int empId) throws Exception {
		// Returns null for a non-positive ID, but the "VIP #" fallback for an ID that has no
		// contact row.
		if (empId <= 0) return null;
		try (PreparedStatement ps = conn.prepareStatement(
			"SELECT NNAME, SUBJECT, NAME, FNAME FROM CONTACT WHERE ID = ?")) {
			ps.setInt(1, empId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return "VIP #" + empId;
				return firstNonBlank(
					rs.getString("NNAME"),
					rs.getString("SUBJECT"),
					rs.getString("NAME"),
					rs.getString("FNAME"),
					"VIP #" + empId
				);
			}
		}
	}

	private static void updateBillCustomerId(final Connection conn, final int billId, final int vipEmpId) throws Exception {
		// Writes only the binding; the callers handle balances and the applied due.
		try (PreparedStatement ps = conn.prepareStatement("UPDATE BILL SET CUSTOMERID = ? WHERE ID = ?")) {
			ps.setInt(1, vipEmpId);
			ps.setInt(2, billId);
			ps.executeUpdate();
		}
	}

	private static void updateBillVipAppliedDue(final Connection conn, final int billId, final int dueCents) throws Exception {
		// VIPAPPLIEDDUE is the part of this bill's due already added to the customer's balance,
		// and every sync computes its delta against it.
		try (PreparedStatement ps = conn.prepareStatement("UPDATE BILL SET VIPAPPLIEDDUE = ? WHERE ID = ?")) {
			ps.setInt(1, dueCents);
			ps.setInt(2, billId);
			ps.executeUpdate();
		}
	}

	/**
	 * A missing bill row leaves every amount at 0 and customerId and comment null. computeDueCents
	 * then returns 0, and the methods that check customerId return early.
	 */
	private static BillMoney readBillMoney(final Connection conn, final int billId) throws Exception {
		final BillMoney b = new BillMoney();
		try (PreparedStatement ps = conn.prepareStatement(
			"SELECT TOTAL, DISCOUNT, SERVICEFEE, CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, MASTERRECEIVED, OTHERRECEIVED, "
				+ "CASHBACK, TIP, STATUS, CUSTOMERID, VIPAPPLIEDDUE, COMMENT "
				+ "FROM BILL WHERE ID = ?")) {
			ps.setInt(1, billId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					b.total = rs.getInt("TOTAL");
					b.cashReceived = rs.getInt("CASHRECEIVED");
					b.debitReceived = rs.getInt("DEBITRECEIVED");
					b.visaReceived = rs.getInt("VISARECEIVED");
					b.masterReceived = rs.getInt("MASTERRECEIVED");
					b.otherReceived = rs.getString("OTHERRECEIVED");
					b.cashback = rs.getInt("CASHBACK");
					b.tip = rs.getInt("TIP");
					b.status = rs.getInt("STATUS");
					// getInt yields 0 for NULL, so wasNull is what separates an unbound bill from
					// ID 0.
					final int cid = rs.getInt("CUSTOMERID");
					b.customerId = rs.wasNull() ? null : Integer.valueOf(cid);
					b.vipAppliedDue = rs.getInt("VIPAPPLIEDDUE");
					b.comment = rs.getString("COMMENT");
				}
			}
		}
		return b;
	}

	/**
	 * Holds the BILL columns that the due formula and the sync methods need; only readBillMoney
	 * fills it.
	 */
	public static class BillMoney {
		int total;
		int cashReceived;
		int debitReceived;
		int visaReceived;
		int masterReceived;
		String otherReceived;
		int cashback;
		int tip;
		int status;
		Integer customerId;
		int vipAppliedDue;
		String comment;
	}

	/**
	 * Read total due for current bill.
	 */
	public static int getBillDueCents(final int billId) {
		// Opens its own connection and writes nothing. It returns 0 on failure, the same value as
		// for a fully paid bill.
		try (Connection conn = PIMDBModel.getConnection()) {
			final BillMoney b = readBillMoney(conn, billId);
			return computeDueCents(b);
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
		return 0;
	}

	/**
	 * Apply the VIP due delta according to the bill status; completed bills carry no applied due.
	 * On status 8 a bill summary line is also appended to the VIP's notes.
	 */
	public static void applyVipDueDeltaByStatus(final int billId) {
        // A status of 60 or above counts as completed: its applied due goes to 0 and that amount
        // comes off the VIP's balance. Any other status applies the due, clamped at 0. For
        // example, 1500 applied with status 70 gives a delta of -1500.
        LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			conn.setAutoCommit(false);
			final BillMoney b = readBillMoney(conn, billId);
			if (b.customerId == null) {
				conn.commit();
				return;
			}

			int dueNow = computeDueCents(b);
			// The clamp means overpayment on an open bill never applies a negative due.
			if (dueNow < 0) dueNow = 0;

			final boolean isCompleted = b.status >= 60 || b.status == 61 || b.status == 62;
			final int desiredApplied = isCompleted ? 0 : dueNow;
			final int delta = desiredApplied - b.vipAppliedDue;

			if (delta != 0) {
				adjustEmployeeSalary(conn, b.customerId.intValue(), delta);
				updateBillVipAppliedDue(conn, billId, desiredApplied);
			}

			// The summary line is written only when the balance was raised on a status-8 bill, and
			// it quotes the full applied due rather than the delta.
			if (b.customerId != null
				&& delta > 0
				&& b.status == 8) {
				appendBillDueNoteIfNeeded(conn, billId, b, desiredApplied);
			}

			conn.commit();
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
	}

	/**
	 * Estimate one non-compounding late fee for the current repayment against this VIP's oldest covered loan.
	 */
	public static int calculateRepaymentLateFeeCents(final int vipEmpId, final int repaymentAmountCents) {
		// Returns 0 for non-positive inputs before any database access.
		if (vipEmpId <= 0 || repaymentAmountCents <= 0) return 0;
		LegacyContactMigrationSupport.ensureVipContactsMigrated();
		try (Connection conn = PIMDBModel.getConnection()) {
			final String content = readVipContent(conn, vipEmpId);
			final List<LoanEntry> entries = parseLoanEntries(content);
			int remaining = repaymentAmountCents;
			long oldestCoveredLoanTime = Long.MAX_VALUE;
			// Walks the loan markers in their order in CONTACT.CONTENT and consumes the repayment
			// against each open balance. The fee comes from the earliest loan time among the loans
			// touched and is charged once, not per loan. For example, open loans of 300 and 500
			// with a repayment of 200 look only at the first loan.
			for (final LoanEntry entry : entries) {
				final int outstanding = entry.outstandingCents();
				if (outstanding <= 0) continue;
				oldestCoveredLoanTime = Math.min(oldestCoveredLoanTime, entry.loanTimeMillis);
				remaining -= Math.min(remaining, outstanding);
				if (remaining <= 0) break;
			}
			// No open loan means no fee. This method only reads; it changes no marker.
			return oldestCoveredLoanTime == Long.MAX_VALUE
				? 0
				: calculateFeeForLoanTime(oldestCoveredLoanTime, System.currentTimeMillis());
		} catch (final Exception ex) {
			ErrorUtil.write(ex);
		}
		return 0;
	}

	public static String getRepaymentFeePolicyText() {
		// The text repeats the two fee constants and the cut-offs used in calculateFeeForLoanTime.
		return "Fee rule: pay by tomorrow night = $0.00; after tomorrow = $0.50; after 7 days = $9.90.";
	}

	private static void appendVipNote(final Connection conn, final int vipEmpId,
	                                  final String appendNote, final int loanAmountCents) throws Exception {
		// Writes "yy/MM/dd note" followed directly by a loan marker, both on one new line. A blank
		// note with no loan writes nothing, and a blank note with a loan writes only the marker.
		final String newLine = buildDatedNoteLine(appendNote);
		final String loanToken = loanAmountCents > 0
			? buildLoanToken(loanAmountCents, 0, System.currentTimeMillis())
			: "";
		if (newLine.length() == 0 && loanToken.length() == 0) return;

		final String existing = readVipContent(conn, vipEmpId);
		final String contentToAppend = newLine.length() == 0 ? loanToken : newLine + loanToken;
		// A blank existing note is replaced rather than given a leading newline.
		final String updated = existing == null || existing.trim().length() == 0
			? contentToAppend
			: existing + "\n" + contentToAppend;
		try (PreparedStatement ps = conn.prepareStatement("UPDATE CONTACT SET CONTENT = ? WHERE ID = ?")) {
			ps.setString(1, updated);
			ps.setInt(2, vipEmpId);
			ps.executeUpdate();
		}
	}

	private static void appendOptionalRepaymentNote(final Connection conn, final int vipEmpId,
	                                                final String appendNote) throws Exception {
		// A blank note is skipped. A note too long for CONTACT.CONTENT is dropped with a log entry
		// so the repayment itself still commits. Any other SQL error propagates, and the caller's
		// transaction is then not committed.
		if (safeTrim(appendNote).length() == 0) return;
		try {
			appendVipNote(conn, vipEmpId, appendNote, 0);
		} catch (final SQLException ex) {
			// 22001: string data right truncation
			if ("22001".equals(ex.getSQLState())) {
				ErrorUtil.write("VIP repayment applied without optional note because CONTACT.CONTENT is full. Contact ID: "
					+ vipEmpId);
				return;
			}
			throw ex;
		}
	}

	private static String readVipContent(final Connection conn, final int vipEmpId) throws Exception {
		// Returns "" when the contact row is missing, and whatever getString returns for a NULL
		// column.
		try (PreparedStatement ps = conn.prepareStatement("SELECT CONTENT FROM CONTACT WHERE ID = ?")) {
			ps.setInt(1, vipEmpId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}
		return "";
	}

	private static void markLoanRepaymentApplied(final Connection conn, final int vipEmpId,
	                                            final int repaymentAmountCents) throws Exception {
		// Pays the repayment down against loan markers in order, rewriting the paid amount of each
		// marker it touches. For example, markers 300:0 and 500:100 with a repayment of 600 become
		// 300:300 and 500:400. Any excess beyond all open loans is ignored here.
		final String content = readVipContent(conn, vipEmpId);
		final List<LoanEntry> entries = parseLoanEntries(content);
		if (entries.isEmpty()) return;

		String updated = content == null ? "" : content;
		int remaining = repaymentAmountCents;
		boolean changed = false;
		int searchFrom = 0;
		for (final LoanEntry entry : entries) {
			if (remaining <= 0) break;
			final int outstanding = entry.outstandingCents();
			if (outstanding <= 0) continue;
			final int pay = Math.min(remaining, outstanding);
			final int newPaid = entry.paidCents + pay;
			final String newToken = buildLoanToken(entry.amountCents, newPaid, entry.loanTimeMillis);
			// searchFrom moves past each rewritten marker, so an identical later marker is found
			// at its own position rather than at the one just replaced.
			final int idx = updated.indexOf(entry.token, searchFrom);
			// A marker not found from searchFrom onward is skipped, and its share stays in
			// remaining for the next loan.
			if (idx < 0) continue;
			updated = updated.substring(0, idx) + newToken + updated.substring(idx + entry.token.length());
			searchFrom = idx + newToken.length();
			remaining -= pay;
			changed = true;
		}
		if (changed) {
			try (PreparedStatement ps = conn.prepareStatement("UPDATE CONTACT SET CONTENT = ? WHERE ID = ?")) {
				ps.setString(1, updated);
				ps.setInt(2, vipEmpId);
				ps.executeUpdate();
			}
		}
	}

	private static List<LoanEntry> parseLoanEntries(final String content) {
		final List<LoanEntry> list = new ArrayList<LoanEntry>();
		if (content == null || content.length() == 0) return list;
		int pos = 0;
		while (true) {
			final int start = content.indexOf(LOAN_META_PREFIX, pos);
			if (start < 0) break;
			final int end = content.indexOf(LOAN_META_SUFFIX, start);
			if (end < 0) break;
			final String token = content.substring(start, end + LOAN_META_SUFFIX.length());
			final String payload = token.substring(
				LOAN_META_PREFIX.length(),
				token.length() - LOAN_META_SUFFIX.length()
			);
			// Only amount:paid:time parses. A bill-side borrow marker would have a third part
			// containing ":", so it fails to parse and is skipped.
			final String[] parts = payload.split(":", 3);
			if (parts.length == 3) {
				try {
					list.add(new LoanEntry(
						token,
						Integer.parseInt(parts[0]),
						Integer.parseInt(parts[1]),
						Long.parseLong(parts[2])
					));
				} catch (final Exception ignored) {
				}
			}
			pos = end + LOAN_META_SUFFIX.length();
		}
		return list;
	}

	private static int calculateFeeForLoanTime(final long loanTimeMillis, final long nowMillis) {
		// Compares against the end of a day: paying up to the end of the day after the loan is
		// free, later costs 50, and after the end of the seventh day costs 990. For example, a
		// loan on the 3rd is free through the 4th, costs 50 from the 5th through the 10th, and 990
		// from the 11th.
		if (nowMillis > endOfDayAfter(loanTimeMillis, 7)) {
			return REPAYMENT_FEE_AFTER_WEEK_CENTS;
		}
		if (nowMillis > endOfDayAfter(loanTimeMillis, 1)) {
			return REPAYMENT_FEE_AFTER_TOMORROW_CENTS;
		}
		return 0;
	}

	private static long endOfDayAfter(final long startMillis, final int daysAfter) {
		// Uses the default time zone, and adding to DAY_OF_MONTH rolls over months, so 30 January
		// plus 7 gives 6 February at 23:59:59.999.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startMillis);
		cal.add(Calendar.DAY_OF_MONTH, daysAfter);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}

	private static String buildDatedNoteLine(final String appendNote) {
		final String reason = safeTrim(appendNote);
		// Returns "" for a blank note so appendVipNote can tell there is nothing to write.
		if (reason.length() == 0) return "";
		final String prefix = NOTE_DATE_FMT.format(new Date());
		return prefix + " " + reason;
	}

	private static String buildRepaymentToken(final int vipId, final int amountCents,
	                                          final String encodedNote, final int lateFeeCents,
	                                          final boolean applied) {
		// Always produces the five-part form described at REPAYMENT_META_PREFIX.
		return REPAYMENT_META_PREFIX
			+ vipId + ":" + amountCents + ":" + encodedNote + ":"
			+ lateFeeCents + ":" + (applied ? "1" : "0")
			+ REPAYMENT_META_SUFFIX;
	}

	private static String buildLoanToken(final int amountCents, final int paidCents, final long loanTimeMillis) {
		// A negative paid amount is written as 0.
		return LOAN_META_PREFIX + amountCents + ":" + Math.max(0, paidCents) + ":" + loanTimeMillis + LOAN_META_SUFFIX;
	}

	private static String buildBillLoanOutToken(final int vipId, final int amountCents,
	                                           final String encodedNote, final boolean applied) {
		return LOAN_META_PREFIX + vipId + ":" + amountCents + ":" + encodedNote + ":" + (applied ? "1" : "0") + LOAN_META_SUFFIX;
	}

	private static void appendBillDueNoteIfNeeded(final Connection conn, final int billId,
		final BillMoney b, final int dueCents) throws Exception {
		// Writes one summary line per bill and due amount. The marker in the bill comment stops a
		// repeat for the same due, while a changed due produces a new marker and a new line.
		if (billId <= 0 || b == null || b.customerId == null || b.customerId.intValue() <= 0 || dueCents <= 0) {
			return;
		}
		if (hasBillDueNoteMeta(b.comment, billId, dueCents)) {
			return;
		}
		final String summaryLine = buildBillDueSummaryLine(conn, billId, b.total, dueCents);
		if (summaryLine.length() == 0) {
			return;
		}
		final String existingContent = readVipContent(conn, b.customerId.intValue());
		final String updatedContent = existingContent == null || existingContent.trim().length() == 0
			? summaryLine
			: existingContent + "\n" + summaryLine;
		try (PreparedStatement ps = conn.prepareStatement("UPDATE CONTACT SET CONTENT = ? WHERE ID = ?")) {
			ps.setString(1, updatedContent);
			ps.setInt(2, b.customerId.intValue());
			ps.executeUpdate();
		}
		// The marker is stored both on the bill row and on b, so the in-memory comment matches the
		// row for the rest of the call.
		updateBillComment(conn, billId, appendBillDueNoteMeta(b.comment, billId, dueCents));
		b.comment = appendBillDueNoteMeta(b.comment, billId, dueCents);
	}

	private static String buildBillDueSummaryLine(final Connection conn, final int billId,
		final int totalCents, final int dueCents) throws Exception {
		final String dateText = NOTE_DATE_FMT.format(new Date());
		String productNames = readBillProductNamesCsv(conn, billId);
		if (productNames.length() == 0) {
			productNames = "N/A";
		}
		// The line is date, bill ID, product names, total and due, separated by commas; for
		// example, two products with a total of 1250 and a due of 800 end with
		// "...,Tea,Cake,12.50,8.00".
		return dateText + "," + billId + "," + productNames + "," + formatCents(totalCents) + "," + formatCents(dueCents);
	}

	private static String readBillProductNamesCsv(final Connection conn, final int billId) throws Exception {
		// Collects the product names of the bill's OUTPUT rows in row order. Commas inside a name
		// become spaces so they cannot be confused with separators.
		final List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = conn.prepareStatement(
			"SELECT p.SUBJECT"
				+ " FROM OUTPUT o"
				+ " JOIN PRODUCT p ON o.PRODUCTID = p.ID"
				+ " WHERE o.FOLDERID = ?"
				+ " AND (o.DELETED IS NULL OR o.DELETED < ?)"
				+ " ORDER BY o.ID ASC")) {
			ps.setInt(1, billId);
			ps.setInt(2, 1000);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final String name = safeTrim(rs.getString(1));
					if (name.length() > 0) {
						names.add(name.replace(",", " "));
					}
				}
			}
		}
		if (names.isEmpty()) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(names.get(i));
		}
		return sb.toString();
	}

	private static String formatCents(final int amountCents) {
		// For example, 1250 becomes "12.50".
		return String.format("%.2f", (double) amountCents / 100.0);
	}

	private static boolean hasBillDueNoteMeta(final String comment, final int billId, final int dueCents) {
		if (comment == null || comment.length() == 0 || billId <= 0) return false;
		// Matches the exact bill and due pair, so the same bill with a different due is not
		// treated as already noted.
		return comment.contains(buildBillDueNoteMeta(billId, dueCents));
	}

	private static String appendBillDueNoteMeta(final String comment, final int billId, final int dueCents) {
		final String safeComment = comment == null ? "" : comment;
		final String token = buildBillDueNoteMeta(billId, dueCents);
		// Never appends the same marker twice.
		if (safeComment.contains(token)) {
			return safeComment;
		}
		return safeComment + token;
	}

	private static String buildBillDueNoteMeta(final int billId, final int dueCents) {
		return BILL_DUE_NOTE_META_PREFIX + billId + ":" + dueCents + BILL_DUE_NOTE_META_SUFFIX;
	}

	private static void updateBillComment(final Connection conn, final int billId, final String comment) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("UPDATE BILL SET COMMENT = ? WHERE ID = ?")) {
			// A null comment is written as "".
			ps.setString(1, comment == null ? "" : comment);
			ps.setInt(2, billId);
			ps.executeUpdate();
		}
	}

	private static String safeTrim(final String text) {
		return text == null ? "" : text.trim();
	}

	private static String firstNonBlank(final String... values) {
		// Returns the trimmed first value that has non-whitespace content, or "" when there is
		// none. Callers pass a "VIP #" fallback last, so their result is never blank.
		if (values == null) return "";
		for (final String value : values) {
			if (value != null && value.trim().length() > 0) return value.trim();
		}
		return "";
	}
}
