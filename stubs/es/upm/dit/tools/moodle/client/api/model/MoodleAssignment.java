/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.api.model;

import static java.nio.charset.StandardCharsets.UTF_8;

import es.upm.dit.tools.moodle.client.http.HttpMethod;
import es.upm.dit.tools.moodle.client.http.RestResponse;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Una tarea de un curso de Moodle.
 */
public class MoodleAssignment {

  private final String siteUrl;
  private final String courseId;
  private final String name;

  MoodleAssignment(String siteUrl, String courseId, String name) {
    this.siteUrl = siteUrl;
    this.courseId = courseId;
    this.name = name;
  }

  /**
   * Sube un fichero como entrega del usuario en esta tarea.
   *
   * @param token el token del usuario
   * @param fileName el nombre con el que se guarda
   * @param path el fichero a subir
   * @return la respuesta del sitio; isSuccess() si lo guardo
   * @throws Exception si no se puede leer el fichero o el sitio no responde
   */
  public RestResponse uploadFile(String token, String fileName, String path) throws Exception {
    return MoodleSite.call(HttpMethod.POST, siteUrl + "upload?wstoken=" + token
        + "&course=" + courseId + "&assignment=" + URLEncoder.encode(name, UTF_8)
        + "&filename=" + URLEncoder.encode(fileName, UTF_8),
        Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path))));
  }
}
