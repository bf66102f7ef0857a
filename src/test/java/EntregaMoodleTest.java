/*
 * Runs the submission steps of Practica2Entrega in order against a local ServidorSimulado, then
 * checks what the server stored. An accepted login leaves a grade and a saved zip, and a rejected
 * one leaves nothing. Both tests share the server and its state, but they use different accounts,
 * so their order does not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.upm.dit.tools.moodle.client.api.model.MoodleAuth;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Los pasos de la entrega de Practica2Entrega contra el servidor simulado.
 */
public class EntregaMoodleTest {

	private static ServidorSimulado servidor;
	private static String sitio;

	@BeforeClass
	public static void arranca() throws Exception {
		// Port 0 lets the system pick a free port; the server refuses course lookups and uploads
		// whose course or task differ from these two values.
		servidor = new ServidorSimulado(0, "8787", "Practica2Entrega",
				Map.of("alumno", "secreto", "otro", "clave"));
		String url = "http://localhost:" + servidor.getPuerto();
		System.setProperty("moodle.url", url);
		System.setProperty("evaluacion.url", url + "/moodle/v1/moodleeval/");
		sitio = url + "/titulaciones/oficiales/";
	}

	/**
	 * Calls the first static method named so that getDeclaredMethods returns, even a private one;
	 * an overload is not chosen by its arguments.
	 */
	private static Object paso(String nombre, Object... args) throws Exception {
		for (Method metodo : Practica2Entrega.class.getDeclaredMethods()) {
			if (metodo.getName().equals(nombre)) {
				metodo.setAccessible(true);
				return metodo.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(nombre);
	}

	@Test
	public void testEntrega() throws Exception {
		paso("checkMoodleServer");
		paso("buildSubmissionZip");
		assertNotNull(paso("unlockAssignment", "alumno", "secreto"));
		paso("uploadZipToMoodle", "ADSW21-practica2.zip",
				new File("ADSW21-practica2.zip").getAbsolutePath(),
				MoodleAuth.getToken("alumno", "secreto", sitio));
		assertEquals("9.5", paso("submitGrade", "alumno", "secreto", "9.5"));
		assertEquals("9.5", servidor.notas.get("alumno"));
		try (ZipFile zip = new ZipFile(servidor.carpeta.resolve("alumno/ADSW21-practica2.zip").toFile())) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("src/main/java/Practica2Entrega.java")));
		}
	}

	@Test
	public void testLoginRechazado() throws Exception {
		assertNull(paso("unlockAssignment", "otro", "mala"));
		assertNull(paso("submitGrade", "otro", "mala", "10.0"));
		assertFalse(servidor.notas.containsKey("otro"));
		assertFalse(Files.exists(servidor.carpeta.resolve("otro")));
	}
}
