import org.junit.After;
import org.junit.Before;

/** Each test starts the MIDlet afresh and plays it from its main menu. */
abstract class FromMainMenu {

	@Before
	public void startToMainMenu() throws Exception {
		// Wiping first makes every test a first start, with the language question.
		Phone.wipe();
		Phone.startToMainMenu();
	}

	@After
	public void stop() throws Exception {
		Phone.stop();
	}
}
