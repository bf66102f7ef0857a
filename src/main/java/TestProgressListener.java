import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Muestra en la consola el resultado de cada prueba segun se ejecuta.
 */
public class TestProgressListener extends RunListener {

  /** El fallo de la prueba en curso, o null si no ha fallado. */
  protected Failure fallo;

  @Override
  public void testStarted(Description description) {
    // Cleared at each start, so a failure of the previous test is not reported for this one.
    fallo = null;
  }

  @Override
  public void testFailure(Failure failure) {
    fallo = failure;
  }

  @Override
  public void testFinished(Description description) {
    // JUnit calls testFailure before testFinished for the same test, so resultado() already sees
    // its failure.
    System.out.println("  " + description.getMethodName() + ": " + resultado());
  }

  /**
   * @return el resultado de la prueba en curso
   */
  protected String resultado() {
    return fallo == null ? "OK" : "FALLO";
  }
}
