/*
 * Runs two suites programmatically and asserts on their overall results rather than on single
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.upm.dit.adsw.practica2.PruebaCallejero;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class EvaluacionTest {

	/** Pruebas que comparan tiempos: su resultado depende de la carga de la maquina. */
	private static final Set<String> TIEMPOS =
			Set.of("testInicializaReferencias", "testBuscaViaCodigoTiempo", "testBuscaViaTiempo");

	/**
	 * Ejecuta las pruebas de evaluacion como Practica2Entrega.runTests.
	 */
	@Test
	public void testEvaluaElCallejero() {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TestProgressListener());
		Result resultado = junit.run(Request.aClass(CallejeroTest.class));
		// All ten grading tests must run, and a failure is accepted only for the timing tests
		// named in TIEMPOS; any other failure is reported with its message.
		assertEquals(10, resultado.getRunCount());
		for (Failure fallo : resultado.getFailures()) {
			assertTrue(fallo.toString(), TIEMPOS.contains(fallo.getDescription().getMethodName()));
		}
	}

	@Test
	public void testPruebasDelAlumno() {
		// Every test of PruebaCallejero must pass; the list of failures becomes the assertion
		// message.
		Result resultado = JUnitCore.runClasses(PruebaCallejero.class);
		assertTrue(resultado.getFailures().toString(), resultado.wasSuccessful());
	}
}
