/**
 * Receptor de los datos de login de la ventana de entrega.
 */
public interface LoginListener {

  /**
   * Se llama al pulsar el boton de entrega.
   *
   * @param user el login de moodle
   * @param password la password de moodle
   * @param courseId el curso de moodle
   * @param assignmentName la tarea de moodle
   */
  void loginDone(String user, String password, String courseId, String assignmentName);
}
