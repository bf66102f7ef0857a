/*
 * Checks Callejero's rules on a two-line file: sorting by code, start links, line-count errors and
 * the buscaVia cache.
 */
package es.upm.dit.adsw.practica2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Scanner;

import org.junit.Test;

public class CallejeroReglasTest {

	/**
	 * Field 0 is the code, 3 the name and 5 the starting street's code: SOLEDAD (2) starts at 9,
	 * which is absent, and SOL (1) starts at SOLEDAD.
	 */
	private static final String VIALES = "2;;;SOLEDAD;;9;;;;;0;;;;\n1;;;SOL;;2;;;;;0;;;;\n";

	@Test
	public void testReferenciasYCodigoDesconocido() {
		Callejero callejero = new Callejero(new Scanner(VIALES), 2);
		assertEquals(1, callejero.getVias()[0].getCodigo());
		assertSame(callejero.buscaViaCodigo(2), callejero.buscaViaCodigo(1).getViaComienzo());
		assertNull(callejero.buscaViaCodigo(2).getViaComienzo());
		assertNull(callejero.buscaViaCodigo(3));
	}

	@Test
	public void testNumeroDeLineasErroneo() {
		// With 1, another line is still left after the last read; with 3, the input runs out after
		// the second line; both cases throw.
		for (int lineas : new int[] {1, 3}) {
			try {
				new Callejero(new Scanner(VIALES), lineas);
				fail("Acepta " + lineas + " lineas");
			} catch (RuntimeException e) {
				assertEquals("Formato fichero errorneo", e.getMessage());
			}
		}
	}

	@Test
	public void testBuscaViaSinResultadosYNuevasVias() {
		Callejero callejero = new Callejero(new Scanner(VIALES), 2);
		assertTrue(callejero.buscaVia("LUNA").isEmpty());
		assertEquals(2, callejero.buscaVia("SOL").size());
		// setVias empties the cache, so the earlier empty answer for LUNA is not reused.
		callejero.setVias(new Via[] {new Via(5, "", "", "LUNA", "", 0, 0)});
		assertEquals(1, callejero.buscaVia("LUNA").size());
		assertTrue(callejero.buscaVia("SOL").isEmpty());
	}
}
