/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.api.model;

import static java.nio.charset.StandardCharsets.UTF_8;

import es.upm.dit.tools.moodle.client.http.HttpMethod;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * Login en un sitio Moodle.
 */
public class MoodleAuth {

  /** El sitio que emitio cada token. */
  static final Map<String, String> sites = new ConcurrentHashMap<>();

  /**
   * Hace login en el sitio y devuelve el token de la sesion.
   *
   * @param user el usuario
   * @param password su password
   * @param siteUrl la direccion del sitio, terminada en '/'
   * @return el token
   * @throws Exception si el sitio no responde o rechaza el login
   */
  public static String getToken(String user, String password, String siteUrl) throws Exception {
    JSONObject answer = new JSONObject(MoodleSite.call(HttpMethod.POST, siteUrl + "login/token.php",
        "username=" + URLEncoder.encode(user, UTF_8)
        + "&password=" + URLEncoder.encode(password, UTF_8)).getBody());
    if (!answer.has("token")) {
      throw new IllegalStateException(answer.optString("error", "Login rechazado"));
    }
    sites.put(answer.getString("token"), siteUrl);
    return answer.getString("token");
  }
}
