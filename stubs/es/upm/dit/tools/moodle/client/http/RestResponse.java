/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.http;

/**
 * Respuesta de un servidor.
 */
public class RestResponse {

  private final int status;
  private final String body;

  RestResponse(int status, String body) {
    this.status = status;
    this.body = body;
  }

  /** @return el cuerpo de la respuesta */
  public String getBody() {
    return body;
  }

  /** @return si el servidor atendio la peticion (estado 2xx) */
  public boolean isSuccess() {
    return status / 100 == 2;
  }
}
