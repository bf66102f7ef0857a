/*
 * Checks that the submit button follows the login field through the key listeners registered on
 * that field.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;

import javax.swing.JPanel;

import org.junit.Test;

public class LoginKeyListenerTest {

	@Test
	public void testEntregaSigueAlCampoDeLogin() throws Exception {
		Method construye = Practica2Entrega.class.getDeclaredMethod("buildLoginPanel",
				JPanel.class, LoginListener.class);
		construye.setAccessible(true);
		construye.invoke(null, new JPanel(), null);
		assertFalse(Practica2Entrega.submitButton.isEnabled());
		escribe("alumno");
		assertTrue(Practica2Entrega.submitButton.isEnabled());
		escribe("");
		assertFalse(Practica2Entrega.submitButton.isEnabled());
	}

	private static void escribe(String texto) {
		// setText fires no key events, so a KEY_RELEASED event is built and handed to every
		// listener of the field, as the end of a real keystroke would be.
		Practica2Entrega.loginField.setText(texto);
		KeyEvent tecla = new KeyEvent(Practica2Entrega.loginField, KeyEvent.KEY_RELEASED, 0, 0,
				KeyEvent.VK_A, 'a');
		for (KeyListener oyente : Practica2Entrega.loginField.getKeyListeners()) {
			oyente.keyReleased(tecla);
		}
	}
}
