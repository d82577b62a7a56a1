package org.fentaro.client.platform.bar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ecofee rules: container type detection from dish names, parsing of cent
 * values, category matching and fee calculation.
 */
public final class EcoFeePolicy
{
    private EcoFeePolicy() {}

    public enum ContainerType
	{
		CAN("Can (C)", 3),
		REFILLABLE_BOTTLE("Refillable bottle (B)", 2),
		SINGLE_USE_BOTTLE("Single-use bottle (B.)", 4),
		NONE("No ecofee", 0);

        /** Default number of cents for this container type. */
        public final int defaultCents;

		private final String label;

		ContainerType(String label, int defaultCents)
		{
			this.label = label;
			this.defaultCents = defaultCents;
		}

		@Override
		public String toString() { return label; }
	}

    /**
     * Packaging suffix: a number (optionally with a "." or "," decimal part)
     * followed by "B" (bottle) or "C" (can), and an optional trailing dot
     * marking a single-use bottle.
     */
    private static final Pattern PACKAGING = Pattern.compile(
            "(?<![\\p{L}\\d.,])\\d+(?:[.,]\\d+)?\\s*([BC])\\b(\\.)?",
            Pattern.CASE_INSENSITIVE);

	/**
	 * Infers the container type from the dish name. All packaging suffixes
	 * found in the name must denote the same container type, otherwise
	 * NONE is returned.
	 */
	public static ContainerType typeFromName(String name)
	{
		// A null name has no packaging suffix, so it counts as no ecofee.
		if( name == null ) return ContainerType.NONE;
		Matcher match = PACKAGING.matcher(name);
		ContainerType result = ContainerType.NONE;
		while( match.find() )
		{
			// A "C" suffix is a can; only a "B" suffix needs the extra dot check below.
			ContainerType t = ContainerType.CAN;
			if( "B".equalsIgnoreCase(match.group(1)) )
			{
				// The trailing dot separates the two bottle kinds: "12B." is a single-use bottle
				// and "12B" is refillable.
				t = match.group(2) != null ? ContainerType.SINGLE_USE_BOTTLE : ContainerType.REFILLABLE_BOTTLE;
			}
			// The same type repeated keeps that type. A different type gives NONE: "2B 3B." is
			// refillable, then single-use, so no ecofee.
			if( result != ContainerType.NONE && result != t )
			{
				return ContainerType.NONE;//mixed container types in one name
			}
			result = t;
		}
		return result;
	}

	/**
	 * Parses a cents value. If not parsable or out of range (0-999), it falls back.
	 */
	public static int parseCents(String text, int fallback)
	{
        try
        {
            int c = Integer.parseInt(text.trim());
            // The range 0 to 999 is inclusive. " 5 " gives 5 after trimming, while "-3" and "1000"
            // give the fallback.
            return (c >= 0 && c <= 999) ? c : fallback;
        }
        catch( NumberFormatException | NullPointerException ex )
        {
            return fallback;
        }
	}

    /** Exact category match (case-insensitive) in the comma separated categories list. */
	public static boolean isEligibleCategory(String categories, String category)
	{
		if( category == null || category.trim().isEmpty() ) return false;
		// The categories list must not be null, because it is split without a check.
		String[] parts = categories.split(",");
		for (String s : parts)
		{
            if( s.trim().equalsIgnoreCase(category.trim()) )
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Ecofee in cents: cents × pack size × quantity, additionally multiplied
     * by the stock units when the quantity is negative.
     */
    public static int calculateCents(int cents, int packSize, int quantity, int stockUnits) {
        // A negative quantity is multiplied by the stock units. With cents 4, pack 6 and quantity
        // -2 over 3 stock units, the fee is 4*6*-2*3 = -144. Quantity 2 gives 48.
        final int taxableEvent = quantity<0?stockUnits:1;
        return cents*packSize*quantity*taxableEvent;
    }


}
