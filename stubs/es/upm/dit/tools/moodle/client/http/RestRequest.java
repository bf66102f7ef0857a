/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Peticion HTTP a un servidor REST; hace de su propio constructor.
 */
public class RestRequest {

  private static final HttpClient client =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private HttpMethod method = HttpMethod.GET;
  private String body = "";

  /** @return una peticion nueva, GET y sin cuerpo */
  public static RestRequest builder() {
    return new RestRequest();
  }

  public RestRequest method(HttpMethod method) {
    this.method = method;
    return this;
  }

  public RestRequest body(String body) {
    this.body = body;
    return this;
  }

  public RestRequest build() {
    return this;
  }

  /**
   * @param url la direccion a la que se envia
   * @return la peticion lista para enviar
   */
  public HttpRequest prepare(String url) {
    return HttpRequest.newBuilder(URI.create(url))
        .method(method.name(), HttpRequest.BodyPublishers.ofString(body)).build();
  }

  /**
   * Envia la peticion y espera la respuesta, sea cual sea su estado.
   *
   * @param prepared la peticion preparada
   * @return la respuesta del servidor
   * @throws IOException si no se puede hablar con el servidor
   * @throws InterruptedException si se interrumpe la espera
   */
  public RestResponse execute(HttpRequest prepared) throws IOException, InterruptedException {
    HttpResponse<String> response = client.send(prepared, HttpResponse.BodyHandlers.ofString());
    return new RestResponse(response.statusCode(), response.body());
  }
}
