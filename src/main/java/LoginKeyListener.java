import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Habilita el boton de entrega solo mientras el campo de login tiene texto.
 */
public class LoginKeyListener extends KeyAdapter {

  @Override
  public void keyReleased(KeyEvent e) {
    // Checked on every key release, so clearing the field disables the button again.
    Practica2Entrega.submitButton.setEnabled(!Practica2Entrega.loginField.getText().isEmpty());
  }
}
