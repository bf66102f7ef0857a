package es.upm.dit.adsw.practica2;

/**
 * Una via del callejero oficial de Madrid.
 */
public class Via {

	private final int codigo;
	private final String clase;
	private final String particula;
	private final String nombre;
	private final String nombreAcentos;
	private final int comienza;
	private final int termina;
	/**
	 * The only field that is not final. Callejero sets it once all vias are indexed. It is null
	 * before that, or when comienza matches no via.
	 */
	private Via viaComienzo;

	/**
	 * Crea una via con los campos del fichero de viales.
	 *
	 * @param codigo el codigo de la via
	 * @param clase la clase de via (CALLE, PLAZA...)
	 * @param particula la particula del nombre (DE, DEL...)
	 * @param nombre el nombre sin acentos
	 * @param nombreAcentos el nombre con acentos
	 * @param comienza el codigo de la via donde comienza
	 * @param termina el codigo de la via donde termina
	 */
	public Via(int codigo, String clase, String particula, String nombre, String nombreAcentos,
			int comienza, int termina) {
		this.codigo = codigo;
		this.clase = clase;
		this.particula = particula;
		this.nombre = nombre;
		this.nombreAcentos = nombreAcentos;
		this.comienza = comienza;
		this.termina = termina;
	}

	/** @return el codigo de la via */
	public int getCodigo() {
		return codigo;
	}

	/** @return el nombre sin acentos */
	public String getNombre() {
		return nombre;
	}

	/** @return el codigo de la via donde comienza */
	public int getComienza() {
		return comienza;
	}

	/** @return el codigo de la via donde termina */
	public int getTermina() {
		return termina;
	}

	/** @return la via donde comienza, o null si no esta en el callejero */
	public Via getViaComienzo() {
		return viaComienzo;
	}

	/** @param viaComienzo la via donde comienza */
	void setViaComienzo(Via viaComienzo) {
		this.viaComienzo = viaComienzo;
	}
}
