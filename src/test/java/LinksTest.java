/*
 * Checks the more-games pages that the game builds from its link table and a JAD attribute. It
 * starts and stops on its own, not through FromMainMenu, because each test passes its own JAD
 * attributes to startToMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** "More games": the pages built from the link table and the DCHOC-5 links. */
public class LinksTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	private static String[] pages() throws Exception {
		return (String[]) Phone.get("OptionsMenu", "labels");
	}

	@Test
	public void pagesTurnOpenTheirLinkOrTheHelpPageAndGoBack() throws Exception {
		Phone.wipe();
		// Entries are split on '!.!'; the three here give two pages, and the second has no link.
		Phone.startToMainMenu("DCHOC-5: http://localhost/a?x=1!.!nolink!.!none");
		Phone.choose(104);
		Phone.waitUntil("the more games pages", () -> Phone.screen() == 16);
		assertEquals(2, pages().length);
		assertEquals(Boolean.TRUE, Phone.get("DCTuxedo", "moreGamesSeen"));
		// '6' and '4' step through the pages and wrap at either end.
		Phone.key('6');
		Phone.waitUntil("the second page", () -> Phone.intOf("OptionsMenu", "selected") == 1);
		Phone.key('6');
		Phone.waitUntil("back to the first page", () -> Phone.intOf("OptionsMenu", "selected") == 0);
		Phone.key('4');
		Phone.waitUntil("the second page", () -> Phone.intOf("OptionsMenu", "selected") == 1);
		Phone.key(Phone.LEFT_SOFT);
		// selected -2 is the help page, shown in place of a link.
		Phone.waitUntil("the help page for a page without link", () -> Phone.intOf("OptionsMenu", "selected") == -2);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the pages again", () -> Phone.intOf("OptionsMenu", "selected") >= 0);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
		Phone.choose(104);
		Phone.waitUntil("the more games pages", () -> Phone.screen() == 16 && Phone.intOf("OptionsMenu", "selected") == 0);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the link opened, then the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
		// The opened URL is the first page's full string.
		assertEquals(pages()[0], Phone.get("OptionsMenu", "linkUrl"));
	}

	@Test
	public void linksGetTheirParametersAndTheAttributesOverrideThem() throws Exception {
		Phone.wipe();
		Phone.startToMainMenu("DCHOC-5: http://localhost/a?x=1!.!http://localhost/b?aid=7&clk=2&car=c&lng=fr!.!http://localhost/c",
				"DCHOC-2: acme", "DCHOC-GMG-2: none");
		Phone.choose(104);
		Phone.waitUntil("the more games pages", () -> Phone.screen() == 16);
		String[] pages = pages();
		assertEquals(2, pages.length);
		// The first link gets aid, clk=0, car from DCHOC-2 and lng=en appended; the second already
		// carries all four and is kept as it is.
		assertEquals("http://localhost/a?x=1&aid=YOUR_APP_ID&clk=0&car=acme&lng=en", pages[0]);
		assertEquals("http://localhost/b?aid=7&clk=2&car=c&lng=fr", pages[1]);
		assertTrue(Phone.intOf("OptionsMenu", "itemCount") == 2);
	}
}
