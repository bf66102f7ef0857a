import es.upm.dit.tools.moodle.client.api.model.MoodleAssignment;
import es.upm.dit.tools.moodle.client.api.model.MoodleAuth;
import es.upm.dit.tools.moodle.client.api.model.MoodleCourse;
import es.upm.dit.tools.moodle.client.api.model.MoodleSite;
import es.upm.dit.tools.moodle.client.http.HttpMethod;
import es.upm.dit.tools.moodle.client.http.RestRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Clase para la entrega de la practica.
 */
public final class Practica2Entrega
{

  private static final String courseId = "8787"; 
  private static final String assignmentName = "Practica2Entrega";
  private static final String projectName = "ADSW21-practica2"; 
  private static final String zipFileName = projectName + ".zip";
  private static final String srcPath = System.getProperty("user.dir") + File.separator + "src";
  private static File zipFile = null; 
  private static Result testResult;
  public static boolean enabled=true;

  private static final String moodleUrl =
      System.getProperty("moodle.url", "https://moodle.university.example");
  private static final String moodleEvalUrl =
      System.getProperty("evaluacion.url", "https://evaluation-server.example/moodle/v1/moodleeval/");


  /**
   * Genera el fichero zip a partir del directrio de los fuentes.
   *
   * @param zip el fichero a generar
   * @param folder el directorio con los ficheros
   * @param baseDir el directorio base para generar rutas relativas
   * @throws IOException en caso de error de E/S.
   */
  private static void zipFolder(File zip, File folder, File baseDir) throws IOException{
    // close() writes the zip's central directory. Without it the archive would not be readable.
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    addFilesToZip(folder, zos, baseDir);
    zos.close();
  }

  /**
   * Genera un fichero zip con los ficheros contenidos en un directrio. Funcion recursiva.
   *
   * @param folder el directorio a visitar
   * @param zos la salida zip
   * @param baseDir el directorio base
   * @throws IOException En caso de error de E/S
   */
  private static void addFilesToZip(File folder, ZipOutputStream zos, File baseDir) throws IOException{
    File[] files = folder.listFiles();
    byte[] buffer = new byte[1024];
    for (int i=0; i<files.length; i++){
      if (!files[i].isDirectory()){
        // The entry name comes from relativizing the file's URI against baseDir's URI, so the
        // archive keeps the folder structure below baseDir.
        String name = (baseDir.toURI()).relativize(files[i].toURI()).getPath();
        FileInputStream fis = new FileInputStream(files[i].getAbsolutePath());
        System.out.println(" Adding: "+files[i].getAbsolutePath());
        zos.putNextEntry(new ZipEntry(name));
        int length;
        // read() returns -1 at end of file. Only the bytes actually read are copied.
        while ((length = fis.read(buffer)) > 0){
          zos.write(buffer, 0, length);
        }
        zos.closeEntry();
        fis.close();
      } else {
        // Subfolders are visited recursively with the same baseDir, so every entry name stays
        // relative to one root.
        addFilesToZip(files[i], zos, baseDir);
      }
    }
  }



  /**
   * Sube el archivo zip con los fuentes al campus virtual.
   *
   * @param fname el nombre del fichero zip que se entrega en moodle
   * @param zipFile el fichero zip que se sube al campus virtual contine los fuentes
   * @param accessToken el token para acceder al campus virtual
   */
  private static void uploadZipToMoodle(String fname, 
      String zipFile, String accessToken ){
    try {
      // Each lookup failure ends the program with status -1 instead of returning, so the caller
      // never continues after a failed upload.
      MoodleCourse curso = MoodleSite.connect(accessToken).getCourse(courseId, accessToken); 
      if (curso == null) {
        System.out.println("Error en la localización del curso en moodle");
        System.exit(-1);
      }
      
      MoodleAssignment practica = curso.getAssignment(assignmentName);
      if (practica == null) {
        System.out.println("Error en la localización de la práctica (" + assignmentName + ") en el curso en moodle");
        System.exit(-1);
      }
      if (!practica.uploadFile(accessToken, fname, zipFile).isSuccess()) {
        System.out.println("Error salvando en moodle el fichero zip " + zipFile + " en la práctica " + assignmentName);
        System.exit(-1);
      }
    } catch (Exception e) {
      System.out.println("Error en la interaccion con moodle.");
      e.printStackTrace();
      System.exit(-1);
    }
  }
  
  /**
   * Comprueba que el servidor de moodle esta disponible.
   */
  private static void checkMoodleServer() {
    try {
      URL url = new URL(moodleUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestMethod("HEAD");
      int responseCode = connection.getResponseCode();
      // Any 2xx or 3xx answer to the HEAD request counts as the server being up. Anything else, or
      // a connect or read time-out of 5 s, ends the program.
      if (!(200 <= responseCode && responseCode <= 399)) {
        System.out.println("El servidor de moodle.university.example no está disponible");
        System.exit(-1);
      }
    } catch (Throwable e) {
      System.out.println("Error intentando acceder al servidor de moodle. " +
        "La práctica sólo se puede entregar con acceso a internet." +
        e.getMessage());
      System.exit(-1);
    }
    try {
      RestRequest req = RestRequest.builder()
        .method(HttpMethod.GET)
        .build();
      // getString throws when "Version" is missing, so a reply without it counts as the grade
      // server being unreachable. Unlike the Moodle check, this failure is only printed and does
      // not stop the submission.
      String result = req.execute(req.prepare(moodleEvalUrl + "version")).getBody();
      new JSONObject(result).getString("Version");
    } catch (Throwable e) {
      System.out.println("Error intentando acceder al servidor de almacenamiento de notas. " +
        "La práctica sólo se puede entregar con acceso a internet." +
        e.getMessage());
    }
  }

  /**
   * Comprueba que al menos se puede localizar el framework de pruebas junit con el nombre esperado. 
   * 
   */
  private static void checkTestEnvironment() {
    // Kept outside the try so the catch block can append the class-check message to its output.
    String errorLoadingStudentClasses = null;
    try {
      errorLoadingStudentClasses = CallejeroTest.verifyClasses(); 
      if (errorLoadingStudentClasses != null) {
        throw new Exception(errorLoadingStudentClasses); 
      }
      // Forces the JUnitCore class to load, so a missing JUnit library fails here and not later
      // while tests run.
      JUnitCore.class.getMethods();
      
    } catch (Throwable e) {
      System.out.println( "Error en el acceso a JUnit o en el acceso a las clases del alumno. " +
        "La práctica no está correctamente importada, o tiene errores de compilación, " + 
        "o los identificadores no se ajustan al enunciado." +
        (errorLoadingStudentClasses != null ? errorLoadingStudentClasses : ""));
        System.exit(-1);
    }
  }


  /**
   * Genera el fichero a subir al compus virtual.
   */
  private static void buildSubmissionZip() {
    try {
      String mydir = System.getProperty("user.dir");
      File src = new File(srcPath);
      if (!src.exists()) {
        System.out.println("No esta localizable la carpeta src: " + 
                           src.getAbsolutePath());
        System.exit(-1);
      }
      // Any zip left from an earlier run is deleted first. If it cannot be deleted the program
      // exits rather than upload an old archive. This also sets the static zipFile that the upload
      // step reads.
      zipFile = new File(mydir + File.separator  + zipFileName);
      if (zipFile.exists()) {
        if (!zipFile.delete()) {
          System.out.println("No se puede borrar la versión antigua de la entrega: " + 
                             zipFile.getAbsolutePath());
          System.exit(-1);
        }
      }
      // The base directory is the parent of the working directory, one level above src.
      zipFolder(zipFile, src, 
                new File(mydir + File.separator + ".."));
    } catch (Throwable e) {
      System.out.println("Error al construir el zip de la entrega: " + e.getMessage());
      System.exit(-1);
    }

  }

  /**
   * Ejecuta los tests y deja los resultados en testResult.
   *
   * @return mensajes de error si los hay o la cadena vacia e.o.c.
   */
  private static String runTests() {
    String errorsDetected =  "";
    try {
      JUnitCore junit = new JUnitCore();
      Request r = Request.aClass(CallejeroTest.class);
      
      System.out.println("Se ejecutan " +
        r.getRunner().testCount() + " pruebas");  
      junit.addListener(new TestProgressListener());
      testResult = junit.run(r);
    } catch (Throwable e) {
      System.out.println("Error al cargar el evaluador. " +
        "La evaluación no se puede hacer con errores de compilación," +
        " o si identificadores y signaturas de la práctcia " +
        "no se ajustan al enunciado."
      );
      
      System.exit(-1);
    }
    // Failures are listed only when at least one test passed, or the first failure carries a
    // message. If every test failed and the first failure has no message, the run is reported as a
    // generic failure to test the submission.
    if (testResult != null && 
      (testResult.getFailureCount() != testResult.getRunCount() ||
       testResult.getFailures().get(0).getMessage() != null)) {
        for (Failure f : testResult.getFailures()) {
      	  String errMessage = f.getMessage();
          if (errMessage != null && errMessage.contains("timed out")) {
            // A JUnit 4 test header looks like "method(Class)". Everything before the first
            // underscore is taken as the method name, e.g. "add_2(CallejeroTest)" gives "add". A
            // header without an underscore is kept whole.
            String methodName = f.getTestHeader().split("_")[0];
            errMessage = "Error detectado al probar el metodo " + methodName +
               ": Ha excedido el tiempo de prueba. Compruebe que no tiene bucles infinitos en su codigo.";
          }
          errorsDetected+="\n" + errMessage + ".";
        }
      } else {
    	errorsDetected = "No se han podido realizar pruebas a su entrega: " +
    	    "Compruebe su clase y el paquete tienen nombres correctos y que los constructores de su clase funcionan de forma correcta";
      }
    return errorsDetected;
  }
  
 
  
  /**
   * Cambia los digitos en el mensaje.
   *
   * @param s la cadena originas
   * @return la cadena con cambios en los digitos
   */
  private static String shiftDigits(String s) { 
	  char[] chars = s.toCharArray();
	  for (int i=0; i < chars.length; i++) {
	  	// Each ASCII digit becomes the next one and '9' wraps to '0'. Other characters are left
	  	// unchanged, so "a19" becomes "a20".
	  	if (chars[i] <= '9' && chars[i] >= '0') {
  	  	  chars[i] = (char) ('0' + ((chars[i]-'0' + 1) % 10));
	  	}
	  }
	  return new String(chars);
  }

  /**
   * Escapa comillas y barras invertidas para incluir un texto en JSON.
   *
   * @param s el texto original
   * @return el texto escapado
   */
  private static String jsonEscape(String s) {
    if (s == null) {
      return null;
    }
    // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
    // front of each quote would be doubled as well.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }



  /**
   * Calcula la nota en funcion del resultado de las pruebas.
   */
  private static String computeGrade() {
    // Grade on a 0 to 10 scale. For example, 8 run with 2 failures gives 10*6/8 = "7.5". The cast
    // to double keeps the fraction. With a run count of 0 the double division gives "NaN" rather
    // than throwing.
    return "" + 10*(double)(testResult.getRunCount() - testResult.getFailureCount()) / 
        testResult.getRunCount();
  }

  /**
   * Sube la calificacion al campus virtual.
   *
   * @param user el id de correo de moodle
   * @param passw la clave de la cuenta correo
   * @param grade la nota calculada
   * @return la notificacion de moodle o null en caso de error
   */
  private static String submitGrade( String user, String passw, String grade) {
    String toRet = null;
    try {
      String moodleKey = MoodleAuth.getToken(user, passw, 
                             moodleUrl + "/titulaciones/oficiales/");
      // The JSON is built by hand, and only the user name goes through jsonEscape. The token is
      // sent after shiftDigits, and the grade is the text from computeGrade. doLock asks the
      // server to lock the assignment once graded.
      String payLoad  = "{"
          + "\"key\":\"" + shiftDigits(moodleKey) + "\","
          + "\"course\":\"" + courseId + "\","
          + "\"assignment\":\"" + assignmentName + "\","
          + "\"user\":\"" + jsonEscape(user) + "\","
          + "\"grade\":\"" + grade + "\","
          + "\"doLock\":\"" + "true" + "\""
          + "}";

      RestRequest req = RestRequest.builder()
        .method(HttpMethod.POST)
        .body(payLoad)
        .build();
      toRet = req.execute(
          req.prepare(moodleEvalUrl + "setAssignmentGrade")).getBody();
      return new JSONObject(toRet).getString("Grade");
    } catch (Throwable e) {
      // When the server returned a body, its "Error" field is preferred over the exception
      // message. A body that is not JSON or has no such field is ignored, and the original
      // exception message is shown instead.
      String serverError = null;
      try {
        if (toRet != null) { 
          serverError = new JSONObject(toRet).getString("Error");
        }
      } catch (Throwable e1) {
      }
      System.out.println("Error al registrar en moodle la evaluación. " +
          (serverError == null ? e.getMessage() : serverError));
      return null;
    }
  }


  /**
   * Desbloque la entrega en moodle para poder actualizarla.
   *
   * @param user el id de correo de moodle
   * @param passw la clave de la cuenta correo
   * @return el aviso del servidor
   */
  private static String unlockAssignment(String user, String passw) {
    String toRet = null;
    try {
      String moodleKey = MoodleAuth.getToken(user, passw, 
                             moodleUrl + "/titulaciones/oficiales/");
      String payLoad  = "{"
          + "\"key\":\"" + shiftDigits(moodleKey) + "\","
          + "\"course\":\"" + courseId + "\","
          + "\"assignment\":\"" + assignmentName + "\","
          + "\"user\":\"" + jsonEscape(user) + "\""
          + "}";

      RestRequest req = RestRequest.builder()
        .method(HttpMethod.POST)
        .body(payLoad)
        .build();
      toRet = req.execute(
          req.prepare(moodleEvalUrl + "unlockAssignment")).getBody();
      return new JSONObject(toRet).getString("Unlock");
    } catch (Throwable e) {
      // Same error reporting as submitGrade: the server's "Error" field if present, otherwise the
      // exception message.
      String serverError = null;
      try {
        if (toRet != null) { 
          serverError = new JSONObject(toRet).getString("Error");
        }
      } catch (Throwable e1) {
      }
      System.out.println("Error al desbloquear entrega en moodle. " +
          (serverError == null ? e.getMessage() : serverError));
      return null;
    }

  }


  /**
   * Muestra la ventana para introducir usuario y password de moodle.
   *
   * @param listener el receptor de los datos de login
   */
  private static void showSubmitWindow(LoginListener listener){
    JFrame entregaFrame = new JFrame("Entrega de práctica");
    entregaFrame.setSize(400,210); // a small startup window
    entregaFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // if this window closes, the whole system will shut down
    JPanel bottomPanel = new JPanel(); // JPanels can be used to have multiple components inside one JFrame
    entregaFrame.add(bottomPanel);
    buildLoginPanel(bottomPanel, listener);
    entregaFrame.toFront(); 
    entregaFrame.setVisible(true);    
  }


  private static JLabel statusLabel;
  static JButton submitButton;
  static JTextField loginField;
  
  /**
   * Construye el panel de login para autentificarse en moodle.
   *
   * @param panel el panel donde se añadira el de login.
   */
  private static void buildLoginPanel(JPanel panel, final LoginListener listener) {
    panel.setLayout(null); // Use a fixed positioning for this panel.

    //A label for entering the user name
    JLabel entryLabel = new JLabel("Login de Campus Moodle");
    entryLabel.setBounds(10,10,160,25); // x, y, width, height
    panel.add(entryLabel);

    //The log in
    loginField = new JTextField(20);
    loginField.setBounds(180,10,200,25);
    loginField.addKeyListener(new LoginKeyListener());
    panel.add(loginField);

    //A label for entering the password
    JLabel passwordLabel = new JLabel("Password de Campus Moodle");
    passwordLabel.setBounds(10,40,160,25);
    panel.add(passwordLabel);

    //The password entry field
    final JPasswordField passwordText = new JPasswordField(20);
    passwordText.setBounds(180,40,200,25);
    panel.add(passwordText);
    //Information label
    JLabel infoMessage = new JLabel("Los resultados de la entrega aparecerán en la consola.");
    infoMessage.setBounds(10, 70, 360, 25);
    panel.add(infoMessage);

        //The log-in button
    submitButton = new JButton("Entrega");
    submitButton.setBounds(10,110,80,25);
    // The button starts disabled, so a submission cannot be sent until something enables it.
    submitButton.setEnabled(false);
    submitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
          listener.loginDone(loginField.getText(), new String(passwordText.getPassword()), 
              courseId, assignmentName);
          System.exit(-1);   
      }
    });
    panel.add(submitButton);

    //The cancel button
    JButton cancelButton = new JButton("Cancelo");
    cancelButton.setBounds(180,110,80,25);
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        System.exit(-1);
      }
    });
    panel.add(cancelButton);

    statusLabel = new JLabel("");
    statusLabel.setBounds(10, 145, 160, 25);
    panel.add(statusLabel);

  }


  
  /**
   * @param args the command line arguments
   */
  public static final void main(String[] args) {

    // Stops when the JVM was started with the JDWP debugging agent. The argument list's toString()
    // begins with "[", so a match is never at index 0 and "> 0" catches any position.
    if (ManagementFactory.getRuntimeMXBean().getInputArguments().
        toString().indexOf("-agentlib:jdwp") > 0) {
      System.out.println("La entrega de prácticas no se debe ejecutar en modo de depuración");
      System.exit(-1);
    }
    System.out.println("Comprobando el codigo");
    // A non-null result is only printed here. checkTestEnvironment() calls verifyClasses() again
    // and exits in that case, so the student sees the hints before the program stops.
    String errorMessage =  CallejeroTest.verifyClasses();
    if (errorMessage != null) {
      System.out.println("Se han encontrado fallos en la ejecución.\n" +
    		  		"Debe ser usted mismo quien encuentre esos fallos depurando la práctica. " +
    		  		"Estas son simples indicaciones:");
      System.out.println(errorMessage);
    }
    checkTestEnvironment();
    System.out.println("Ejecutando las pruebas");
    // runTests() fills testResult. computeGrade() reads it, so it must run after this call.
    errorMessage = runTests(); 
    if (errorMessage.length() > 0) {
      System.out.println("Se han encontrado fallos en la ejecución.\n" +
  		"Debe ser usted mismo quien encuentre esos fallos depurando la práctica. " +
  		"Estas son simples indicaciones:");
      System.out.println(errorMessage);
    }
    String grade = computeGrade();
    System.out.println();
    System.out.println("La nota calculada ha sido: " + grade);
    System.out.println("Esta calificación es simplemente una orientación.");
    System.out.println("La evaluación definitiva se realizará cuando acabe el plazo de entrega de esta práctica.");
    System.out.println("Si desea finalizar aqui sin entregar la práctica en moodle cancela la enrega");
    System.out.println("Si desea entregar esta práctica en moodle ahora, escriba su email y password");

    showSubmitWindow(new LoginListener(){
      public void loginDone(String user, String password, String courseId,
                            String assignmentName) {
        String toRet = null;
        System.out.println("Leyendo parámetros de la entrega");

        System.out.println("Probando Servicios");
        checkMoodleServer(); 

        System.out.println("Construyendo el fichero zip");
        buildSubmissionZip();
        try {
          // The assignment is unlocked before the new zip is uploaded. The grade is sent last,
          // with doLock.
          String unlockMessage = unlockAssignment(user, password);
          if (unlockMessage == null) {
            System.out.println("Error desbloqueando la entrega en moodle. ");
            System.exit(-1);
          }
        } catch (Throwable e1) {
          System.out.println("Error desbloqueando la entrega en moodle. "
              + e1.getMessage());
          System.exit(-1);
        }
        System.out.println("Subiendo Zip a Moodle");
        try {
          // Comprueba el login sin mostrar el token
          MoodleAuth.getToken(user, password, 
                                 moodleUrl + "/titulaciones/oficiales/");
          System.out.println("Hecho login en moodle");
        
          uploadZipToMoodle(
            zipFileName, 
            zipFile.getAbsolutePath(), 
             MoodleAuth.getToken(user, password, 
                                 moodleUrl + "/titulaciones/oficiales/"));
          System.out.println("Si refrescas en eclipse el proyecto de esta entrega, verás el fichero "
              + zipFileName + " que has subido a moodle");
        } catch (Throwable e1) {
          System.out.println("Error al actualizar la entrega en moodle. "
              + e1.getMessage());
          System.exit(-1);          
        }
        try {
          toRet = submitGrade(user, password, grade);
          if (toRet == null) {
            System.out.println("Error al actualizar la nota en moodle. ");
            System.exit(-1);
          }
        } catch (Throwable e1) {
          System.out.println("Error al actualizar la nota en moodle. " + e1.getMessage());
          System.exit(-1);
        }        
        System.out.println("Entrega realizada con exito. Conviene comprobarlo en moodle.");
        // Every path through loginDone ends with System.exit: 0 on success, -1 on any error.
        System.exit(0);
      }
      
    });
  }
}
