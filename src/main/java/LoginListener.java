/**
 * Receptor de los datos de login de la ventana de entrega.
 */
public interface LoginListener {

  /**
   * Se llama al pulsar el boton de entrega.
   *
   * @param userName el login de moodle
   * @param passwd la password de moodle
   * @param courseId el curso de moodle
   * @param assignmentName la tarea de moodle
   */
  void loginDone(String userName, String passwd, String courseId, String assignmentName);
}
