/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.http;

/**
 * Metodos HTTP de una peticion.
 */
public enum HttpMethod {
  GET, POST
}
