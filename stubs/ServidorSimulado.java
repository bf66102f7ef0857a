/*
 * Sustituto del campus Moodle de la asignatura y del servidor de evaluacion (que aqui no se
 * alcanzan): los dos en un puerto local, con su estado en memoria, para probar la entrega.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Moodle y el servidor de evaluacion simulados.
 * Uso: ServidorSimulado puerto curso tarea usuario=password...
 */
public class ServidorSimulado {

  /** Carpeta donde se guardan las entregas. */
  final Path carpeta;
  /** Nota registrada de cada usuario. */
  final Map<String, String> notas = new HashMap<>();
  private final String curso;
  private final String tarea;
  private final Map<String, String> cuentas;
  /** Usuario de cada token emitido. */
  private final Map<String, String> tokens = new HashMap<>();
  /** Usuarios con la entrega bloqueada. */
  private final Set<String> bloqueadas = new HashSet<>();
  private final HttpServer servidor;

  /**
   * Arranca el servidor.
   *
   * @param puerto el puerto local, 0 para uno libre
   * @param curso el id del curso
   * @param tarea el nombre de la tarea del curso
   * @param cuentas la password de cada usuario
   * @throws IOException si no se puede abrir el puerto
   */
  public ServidorSimulado(int puerto, String curso, String tarea, Map<String, String> cuentas)
      throws IOException {
    this.curso = curso;
    this.tarea = tarea;
    this.cuentas = cuentas;
    carpeta = Files.createTempDirectory("entregas");
    servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
    servidor.createContext("/", this::atiende);
    servidor.start();
  }

  /** @return el puerto en el que escucha */
  public int getPuerto() {
    return servidor.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> cuentas = new HashMap<>();
    for (int k = 3; k < args.length; k++) {
      String[] cuenta = args[k].split("=", 2);
      cuentas.put(cuenta[0], cuenta[1]);
    }
    ServidorSimulado s = new ServidorSimulado(Integer.parseInt(args[0]), args[1], args[2], cuentas);
    System.out.println("Moodle y servidor de evaluacion simulados en http://localhost:"
        + s.getPuerto() + "; entregas en " + s.carpeta);
  }

  private synchronized void atiende(HttpExchange ex) throws IOException {
    String ruta = ex.getRequestURI().getPath();
    Map<String, String> param = parametros(ex.getRequestURI().getRawQuery());
    String cuerpo = new String(ex.getRequestBody().readAllBytes(), UTF_8);
    JSONObject respuesta = new JSONObject();
    int estado = 200;
    try {
      switch (ex.getRequestMethod() + " " + ruta.substring(ruta.lastIndexOf('/') + 1)) {
        case "POST token.php" -> {
          Map<String, String> login = parametros(cuerpo);
          String usuario = login.get("username");
          String password = cuentas.get(usuario);
          if (password != null && password.equals(login.get("password"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, usuario);
            respuesta.put("token", token);
          } else {
            respuesta.put("error", "Usuario o password incorrectos");
          }
        }
        case "GET course" -> {
          if (!tokens.containsKey(param.get("wstoken")) || !curso.equals(param.get("id"))) {
            estado = 404;
            respuesta.put("error", "No existe el curso " + param.get("id"));
          } else {
            respuesta.put("assignments", List.of(tarea));
          }
        }
        case "POST upload" -> {
          String usuario = tokens.get(param.get("wstoken"));
          if (usuario == null || !curso.equals(param.get("course"))
              || !tarea.equals(param.get("assignment")) || bloqueadas.contains(usuario)) {
            estado = 403;
            respuesta.put("error", "Entrega no permitida");
          } else {
            byte[] zip = Base64.getDecoder().decode(cuerpo);
            Path fichero = Files.createDirectories(carpeta.resolve(usuario))
                .resolve(Path.of(param.get("filename")).getFileName());
            Files.write(fichero, zip);
            System.out.println("Entrega de " + usuario + " guardada en " + fichero
                + " (" + zip.length + " bytes)");
          }
        }
        case "GET version" -> respuesta.put("Version", "1.0");
        case "POST unlockAssignment" -> {
          bloqueadas.remove(usuario(new JSONObject(cuerpo)));
          respuesta.put("Unlock", "Entrega desbloqueada");
        }
        case "POST setAssignmentGrade" -> {
          JSONObject datos = new JSONObject(cuerpo);
          String usuario = usuario(datos);
          notas.put(usuario, datos.getString("grade"));
          if ("true".equals(datos.optString("doLock"))) {
            bloqueadas.add(usuario);
          }
          System.out.println("Nota de " + usuario + ": " + datos.getString("grade"));
          respuesta.put("Grade", datos.getString("grade"));
        }
        default -> estado = "HEAD".equals(ex.getRequestMethod()) ? 200 : 404;
      }
    } catch (RuntimeException e) {
      estado = 400;
      respuesta = new JSONObject().put("Error", e.getMessage());
    }
    byte[] salida = respuesta.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(estado, "HEAD".equals(ex.getRequestMethod()) ? -1 : salida.length);
    ex.getResponseBody().write(salida);
    ex.close();
  }

  /**
   * Comprueba la clave de una peticion al servidor de evaluacion: el token de Moodle con cada
   * digito subido en uno, emitido para ese usuario, y el curso y la tarea de este servidor.
   *
   * @param datos la peticion
   * @return el usuario
   */
  private String usuario(JSONObject datos) {
    StringBuilder token = new StringBuilder();
    for (char c : datos.getString("key").toCharArray()) {
      token.append(Character.isDigit(c) ? (char) ('0' + (c - '0' + 9) % 10) : c);
    }
    String usuario = tokens.get(token.toString());
    if (usuario == null || !usuario.equals(datos.getString("user"))
        || !curso.equals(datos.getString("course"))
        || !tarea.equals(datos.getString("assignment"))) {
      throw new IllegalArgumentException("Clave no valida para ese usuario, curso y tarea");
    }
    return usuario;
  }

  private static Map<String, String> parametros(String texto) {
    Map<String, String> param = new HashMap<>();
    for (String par : texto == null || texto.isEmpty() ? new String[0] : texto.split("&")) {
      String[] kv = par.split("=", 2);
      param.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
    }
    return param;
  }
}
