/*
 * Runs the init, isSet and reset actions through a CordovaOspite and checks each reply, which
 * reads as the status name followed by the message. It also checks how a stored alias and a change
 * of merchant code change what isSet reports.
 */
package it.cynerix.bemoovplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le azioni init, isSet e reset attraverso l'ospite Cordova. */
@RunWith(RobolectricTestRunner.class)
public class BemoovPluginCordovaTest {
	private CordovaOspite ospite;

	@Before
	public void ospite() throws Exception {
		ospite = new CordovaOspite();
	}

	@Test
	public void initIsSetReset() {
		// "OK OK" is an OK status carrying the message OK.
		assertEquals("OK OK", ospite.esegui("init", "[\"APP1\",\"dev@example.it\"]"));
		assertEquals("OK false", ospite.esegui("isSet", "[]"));
		// Setting the alias directly in Storage is enough for isSet to answer true.
		Storage.getInstance().setAlias("alias1");
		assertEquals("OK true", ospite.esegui("isSet", "[]"));
		assertEquals("OK 0", ospite.esegui("reset", "[]"));
		// After reset, init with the same code no longer finds the alias.
		ospite.esegui("init", "[\"APP1\",\"dev@example.it\"]");
		assertEquals("OK false", ospite.esegui("isSet", "[]"));
	}

	@Test
	public void initConAltroTitolareCancellaLaRegistrazione() {
		ospite.esegui("init", "[\"APP1\",\"dev@example.it\"]");
		Storage.getInstance().setAlias("alias1");
		// Repeating init with the same merchant code keeps the registration.
		ospite.esegui("init", "[\"APP1\",\"dev@example.it\"]");
		assertEquals("OK true", ospite.esegui("isSet", "[]"));
		// A different merchant code clears the registration and stores the new code.
		ospite.esegui("init", "[\"APP2\",\"dev@example.it\"]");
		assertEquals("OK false", ospite.esegui("isSet", "[]"));
		assertEquals("APP2", Storage.getInstance().getMerchantCode());
	}
}
