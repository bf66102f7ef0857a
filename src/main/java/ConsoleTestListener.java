/**
 * Muestra en la consola cada prueba del alumno con su resultado y el mensaje de su fallo.
 */
public class ConsoleTestListener extends TestProgressListener {

	/**
	 * @param evaluador la prueba de evaluacion que ejecuta las pruebas del alumno
	 */
	public ConsoleTestListener(CallejeroTest evaluador) {
	}

	/**
	 * Adds the failure's own message to the parent's result; a failure without a message prints
	 * "FALLO: null".
	 */
	@Override
	protected String resultado() {
		return fallo == null ? "OK" : "FALLO: " + fallo.getMessage();
	}
}
