/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.api.model;

import es.upm.dit.tools.moodle.client.http.HttpMethod;
import es.upm.dit.tools.moodle.client.http.RestRequest;
import es.upm.dit.tools.moodle.client.http.RestResponse;
import org.json.JSONObject;

/**
 * Un sitio Moodle.
 */
public class MoodleSite {

  private final String url;

  private MoodleSite(String url) {
    this.url = url;
  }

  /**
   * @param token un token de {@link MoodleAuth#getToken}
   * @return el sitio que emitio ese token
   */
  public static MoodleSite connect(String token) {
    return new MoodleSite(MoodleAuth.sites.get(token));
  }

  /**
   * @param courseId el id del curso
   * @param token el token del usuario
   * @return el curso, o null si el sitio no lo tiene
   * @throws Exception si el sitio no responde
   */
  public MoodleCourse getCourse(String courseId, String token) throws Exception {
    RestResponse answer = call(HttpMethod.GET, url + "course?id=" + courseId + "&wstoken=" + token, "");
    if (!answer.isSuccess()) {
      return null;
    }
    return new MoodleCourse(url, courseId,
        new JSONObject(answer.getBody()).getJSONArray("assignments").toList());
  }

  static RestResponse call(HttpMethod method, String url, String body) throws Exception {
    RestRequest req = RestRequest.builder().method(method).body(body).build();
    return req.execute(req.prepare(url));
  }
}
