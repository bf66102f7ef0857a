/*
 * Sustituto del objeto JSON ofuscado (org.a.i) que importa la entrega: delega en org.json.
 */
package org.a;

import org.json.JSONObject;

/**
 * Objeto JSON.
 */
public class i extends JSONObject {

  /** @param json el texto JSON de un objeto */
  public i(String json) {
    super(json);
  }

  /**
   * @param key la clave
   * @return su valor de texto
   * @throws org.json.JSONException si no esta o no es texto
   */
  public String l(String key) {
    return getString(key);
  }
}
