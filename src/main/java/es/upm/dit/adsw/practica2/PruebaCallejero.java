/*
 * Checks Callejero against the full street file read from the working directory: lookup by code,
 * lookup by name prefix and the chain of start links. A fresh Callejero is built before each test.
 */
package es.upm.dit.adsw.practica2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Pruebas del callejero con el fichero de viales vigentes.
 */
public class PruebaCallejero {

	private static final String FICHERO = "VialesVigentes_20201220.csv";
	private Callejero callejero;

	@Before
	public void setUp() throws IOException {
		// The line count includes the header, hence the minus one below; Callejero throws if this
		// count differs from the lines left in the scanner.
		int lineas = Files.readAllLines(Paths.get(FICHERO)).size();
		try (Scanner viales = new Scanner(new File(FICHERO))) {
			viales.nextLine(); // cabecera
			callejero = new Callejero(viales, lineas - 1);
		}
	}

	@Test
	public void testBuscaViaCodigo() {
		assertEquals("BILBAO", callejero.buscaViaCodigo(92400).getNombre());
	}

	@Test
	public void testBuscaViaCodigoInexistente() {
		assertNull(callejero.buscaViaCodigo(1));
	}

	@Test
	public void testBuscaViaPrefijo() {
		Set<Via> vias = callejero.buscaVia("CORONA");
		assertEquals(3, vias.size());
		for (Via via : vias) {
			assertTrue(via.getNombre().startsWith("CORONA"));
		}
	}

	@Test
	public void testViaComienzo() {
		// Two hops through the links set by inicializaReferencias: first the street where 750700
		// starts, then the street where that one starts.
		Via luchana = callejero.buscaViaCodigo(750700).getViaComienzo();
		assertEquals("LUCHANA", luchana.getNombre());
		assertEquals("BILBAO", luchana.getViaComienzo().getNombre());
	}
}
