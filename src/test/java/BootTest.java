/*
 * Boots the game through Phone, waits for the title menu (mode 0x3000, menuState 4), then checks
 * that up from row 0 wraps to the last of five rows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootScreensLeadToTheTitleMenuWhoseSelectionMoves() {
		Phone.start();
		Phone.waitFor("the title menu", () -> Phone.getInt("mode") == 0x3000 && Phone.helper.menuState == 4);
		assertEquals(0, Phone.helper.selectedIndex);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the second row", () -> Phone.helper.selectedIndex == 1);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.waitFor("the last row", () -> Phone.helper.selectedIndex == 4);
	}
}
