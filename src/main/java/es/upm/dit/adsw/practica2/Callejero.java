package es.upm.dit.adsw.practica2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * El callejero: las vias vigentes, enlazadas con la via donde comienzan.
 */
public class Callejero {

	private Via[] vias;
	/** Indice de las vias por su codigo. */
	private final Map<Integer, Via> porCodigo = new HashMap<>();
	/** Respuestas ya calculadas de buscaVia. */
	private final Map<String, Set<Via>> cache = new HashMap<>();

	/**
	 * Lee las vias del fichero de viales (sin la cabecera) y las enlaza.
	 *
	 * @param viales las lineas del fichero, separadas por ';'
	 * @param numViales el numero de lineas que quedan en el fichero
	 * @throws RuntimeException si el numero de lineas no coincide
	 */
	public Callejero(Scanner viales, int numViales) {
		vias = new Via[numViales];
		for (int i = 0; i < numViales; i++) {
			String[] campos = viales.nextLine().split(";");
			// Fields 0, 5 and 10 must be integers. split drops trailing empty fields, so a line
			// whose fields end before field 10 throws.
			vias[i] = new Via(Integer.parseInt(campos[0]), campos[1], campos[2], campos[3],
					campos[4], Integer.parseInt(campos[5]), Integer.parseInt(campos[10]));
			// The scanner must run out exactly after the last expected line. A line left over, or
			// too few lines, throws. With numViales 0 nothing is checked.
			if ((i == numViales - 1 && viales.hasNext()) || (i < numViales - 1 && !viales.hasNext())) {
				throw new RuntimeException("Formato fichero errorneo");
			}
		}
		inicializaReferencias();
	}

	/**
	 * Ordena las vias por codigo y enlaza cada una con la via donde comienza.
	 */
	public void inicializaReferencias() {
		// Sorting here makes getVias() come back ordered by code. The index and the cache are
		// rebuilt, so calling this again replaces what the old vias left.
		Arrays.sort(vias, Comparator.comparingInt(Via::getCodigo));
		porCodigo.clear();
		cache.clear();
		for (Via via : vias) {
			porCodigo.put(via.getCodigo(), via);
		}
		for (Via via : vias) {
			// Runs only after the whole index is filled, so a via may start at one listed later. A
			// code that matches no via leaves the link null.
			via.setViaComienzo(buscaViaCodigo(via.getComienza()));
		}
	}

	/**
	 * @param codigo el codigo de la via
	 * @return la via con ese codigo, o null si no hay ninguna
	 */
	public Via buscaViaCodigo(int codigo) {
		return porCodigo.get(codigo);
	}

	/**
	 * Busca las vias cuyo nombre empieza por un texto. Guarda cada respuesta.
	 *
	 * @param prefijo el comienzo del nombre
	 * @return las vias encontradas, vacio si no hay ninguna
	 */
	public Set<Via> buscaVia(String prefijo) {
		Set<Via> encontradas = cache.get(prefijo);
		if (encontradas == null) {
			encontradas = new HashSet<>();
			for (Via via : vias) {
				if (via.getNombre().startsWith(prefijo)) {
					encontradas.add(via);
				}
			}
			// Empty answers are cached too. Every caller gets the same cached set, so changing it
			// changes later answers for that prefix.
			cache.put(prefijo, encontradas);
		}
		return encontradas;
	}

	/** @return las vias del callejero */
	public Via[] getVias() {
		return vias;
	}

	/** @param vias las nuevas vias del callejero */
	public void setVias(Via[] vias) {
		this.vias = vias;
		// Clearing the cache makes buscaVia answer from the new vias straight away.
		cache.clear();
	}
}
