/*
 * Checks two matching rules of the voice search. The first is how LocalMenuVoiceSearch turns dish
 * names into lower-case phrases and maps a spoken phrase to product matches. The second is how
 * spoken digits become a barcode ending through BarcodeSuffixSearch, the voice command service and
 * LocalDigitRecognizer, including inputs that each of the three rejects with
 * IllegalArgumentException.
 */
package org.fentaro.client.platform.bar.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The matching rules of the voice search: the name vocabulary and the spoken-digit normalisation. */
class VoiceMatchingRulesTest {
	/**
	 * Flattens each match into id:barcode:score, so a whole result list compares in order with one
	 * assertEquals; for example the dish with id 1 and barcode 111 at full score gives 1:111:1.0.
	 */
	private static List<String> ids(List<OpenAiVoiceCommandService.ProductMatch> matches) {
		List<String> ids = new ArrayList<>();
		for (OpenAiVoiceCommandService.ProductMatch m : matches) ids.add(m.getId() + ":" + m.getBarcode() + ":" + m.getScore());
		return ids;
	}

	@Test
	void namesAreMatchedNormalisedAndWithoutTheirSizeAndOtherScriptsAreLeftOut() {
		LocalMenuVoiceSearch search = new LocalMenuVoiceSearch(Arrays.asList(
				new Dish(1, "BEER", "111", "LABATT BLUE", "Labatt Blue 6x341ml", null),
				new Dish(2, "BEER", "222", null, "Labatt Blue 12x341ml", null),
				new Dish(3, "FOOD", "333", null, "Fish &amp; Chips (Large)", null),
				new Dish(4, "FOOD", "444", null, "青岛啤酒", null),
				new Dish(-1, "FOOD", "555", null, "Ghost", null)));
		// Names are lower-cased, the ampersand entity reads as and, and brackets are dropped. The
		// short name is its own phrase ahead of the full one. The other-script name and the dish
		// with a negative id add no phrase.
		assertEquals(Arrays.asList("labatt blue", "labatt blue 6x341ml", "labatt blue 12x341ml", "fish and chips large"), search.phrases());
		// the short name lists both sizes, the product named twice only once, each with score 1
		assertEquals(Arrays.asList("1:111:1.0", "2:222:1.0"), ids(search.match(" Labatt  BLUE ")));
		// The full phrase with its size narrows the result to the one dish that carries it.
		assertEquals(Arrays.asList("2:222:1.0"), ids(search.match("labatt blue 12x341ml")));
		assertEquals(Arrays.asList("3:333:1.0"), ids(search.match("Fish and Chips (large)")));
		// The dish with id -1 gives no match although its name is plain Latin text.
		assertTrue(search.match("ghost").isEmpty());
	}

	@Test
	void spokenDigitsBecomeABarcodeEndWithItsLeadingZeros() {
		assertEquals("0058", BarcodeSuffixSearch.normalizeDigits("zero zero five eight"));
		// Other-script digit words, separators and punctuation are expected to reduce to digits
		// only, with the leading zeros kept.
		assertEquals("001258", BarcodeSuffixSearch.normalizeDigits("零〇幺两，５-8。"));
		assertEquals("0058", OpenAiVoiceCommandService.getInstance().diagnosticKeyword("0, 0, 5, 8.", true));
		// "oh" of the local digit grammar is no digit here; the local recogniser reads it as 0
		assertThrows(IllegalArgumentException.class, () -> BarcodeSuffixSearch.normalizeDigits("oh oh five eight"));
		assertEquals("4020", LocalDigitRecognizer.digits("four oh 2 zero"));
		assertThrows(IllegalArgumentException.class, () -> LocalDigitRecognizer.digits("four for"));
		// A three-digit keyword is rejected where the four-digit form above is accepted.
		assertThrows(IllegalArgumentException.class, () -> OpenAiVoiceCommandService.getInstance().diagnosticKeyword("123", true));
		// Nineteen digits are rejected too, so the accepted length has an upper bound as well.
		assertThrows(IllegalArgumentException.class, () -> BarcodeSuffixSearch.normalizeDigits("1234567890123456789"));
		// The word someone holds one inside it, and the whole input fails instead of being partly
		// read.
		assertThrows(IllegalArgumentException.class, () -> BarcodeSuffixSearch.normalizeDigits("someone 1234"));
	}
}
