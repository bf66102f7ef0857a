import es.upm.dit.adsw.practica2.Callejero;
import es.upm.dit.adsw.practica2.PruebaCallejero;
import es.upm.dit.adsw.practica2.Via;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CallejeroTest {
	
	private Callejero callejero;
	private static final String CSV_FILE_NAME="VialesVigentes_20201220.csv";
	
	@Before
	public void setUp() {
	   // System.exit stops the whole JVM, so no test in this run gets reported when the flag is
	   // off, not just this one.
	   if (!Practica2Entrega.enabled)
	        System.exit(-1); // si enabled no es true se devuelve un error a la ejecución del programa
	    Scanner scanner=null;
	    int numLines=0;
	    // cargar CSV
	    try { 
	    	FileInputStream inputStream = new FileInputStream(CSV_FILE_NAME);
	        scanner = new Scanner(inputStream); 
	        // hasNext looks for a token, so trailing whitespace-only lines are not counted and
	        // numLines matches the vía lines plus the header.
	        while (scanner.hasNext()) { 
	            numLines++;
	            scanner.nextLine();
	        }
	        scanner.close();
	        // The first Scanner consumed the whole stream while counting, so the file is opened
	        // again to read it from the start.
	        inputStream = new FileInputStream(CSV_FILE_NAME); 
	        scanner = new Scanner(inputStream); 
	        //Drop first line (header)
	        scanner.nextLine();
	    } catch (IOException e) {
	        fail("Error cargando fichero de viales "+CSV_FILE_NAME);
	    }
	    try {
	        // One less than the counted lines because the header is skipped; a file with 1 header
	        // and 3 vías gives 3.
	        callejero = new Callejero(scanner, numLines-1);
	    } catch (Exception e) {
	        fail("Error construyendo callejero "+e.getMessage());
	    }
	}
	
	@After
	public void tearDown() {}
	
	/**
	 * Verfica que la call traverse funciona prorperly
	 */
	@Test(timeout=1000)
	public void testViaChainTrafalgar() {
		try{
			Via trafalgar = callejero.buscaViaCodigo(750700);
			assertNotNull("Error bucando via", trafalgar);
			assertTrue("Error bucando via", trafalgar.getNombre().equals("TRAFALGAR"));
			Via prevTrafalgar = trafalgar.getViaComienzo();
			assertNotNull("Error bucando via", prevTrafalgar);
			assertTrue("Error bucando via", prevTrafalgar.getNombre().equals("LUCHANA"));
			Via prevprevTrafalgar = prevTrafalgar.getViaComienzo();
			assertNotNull("Error bucando via", prevprevTrafalgar);
			assertTrue("Error bucando via", prevprevTrafalgar.getNombre().equals("BILBAO"));

		} catch(Exception e) {
			fail("Error bucando via");
		}
	}

	/**
	 * Verfica que la call traverse funciona prorperly en un caso more complex
	 */
	@Test(timeout=1000)
	public void testViaChainAlcala() {
		try{
			Via alcala = callejero.buscaViaCodigo(18900);
			assertNotNull("Error bucando via", alcala);
			assertTrue("Error bucando via", alcala.getNombre().equals("ALCALA"));
			Via prevalcala = alcala.getViaComienzo();
			assertNotNull("Error bucando via", prevalcala);
			assertTrue("Error bucando via", prevalcala.getNombre().equals("PUERTA DEL SOL"));
			Via prevprevalcala = prevalcala.getViaComienzo();
			assertNotNull("Error bucando via", prevprevalcala);
			assertTrue("Error bucando via", prevprevalcala.getNombre().equals("ALCALA"));

		} catch(Exception e) {
			fail("Error bucando via");
		}
	}

	@Test(timeout=10000)
	public void testInicializaReferencias() {
		try{
			/* LLAMA ANTES a UNA OPERACION QUE USE INICIALIZACION LAZY, Y YA NO HARA FALTA SER CALENTADA MAS ADELANTE */
			this.testViaChainTrafalgar();
			Via[] viasVigentes = callejero.getVias();
			int count=0;
			// medir el tiempo de ejecucion de un ciclo completo de enlazar todas las calles (el más lento posible, que es calcular cada una de las conexiones posibles)
			long startTime = System.nanoTime();
			// This is a quadratic baseline: with 1000 vías it makes 1,000,000 pairs and 2,000,000
			// comparisons.
			for (Via via1:viasVigentes) {
				for (Via via2:viasVigentes) {
					if (via1.getComienza()==via2.getCodigo()) {
						count++;
					}
					if (via1.getTermina()==via2.getCodigo()) { 
						count++;
					}
				}
			}
			long totalTime1 = System.nanoTime()-startTime;

			/* preparar codigo para crear nuevo callejero que elimine el warming lazy cache */
			Via[] newVias = new Via[viasVigentes.length];
    	    FileInputStream inputStream = new FileInputStream(CSV_FILE_NAME);
        	Scanner scanner = new Scanner(inputStream); 
        	//drop first line (header)
        	scanner.nextLine();
        	for (int i=0;i<newVias.length;i++) {
				// leer via
				String lineaCSV = scanner.nextLine();
				String[] fields = lineaCSV.split(";");
				// Every line needs fields 0 to 5 and field 10 after splitting on ';'; fields 0, 5
				// and 10 must parse as int or parseInt throws.
				Via vigente = new Via(Integer.parseInt(fields[0]), fields[1], fields[2], fields[3],
						fields[4], Integer.parseInt(fields[5]), Integer.parseInt(fields[10]));
				newVias[i]=vigente;
				// Fails if the file has more or fewer lines than the array length taken from the
				// current callejero.
				if ((i==newVias.length-1 && scanner.hasNext())||(i<newVias.length-1&&!scanner.hasNext())) {
					throw new RuntimeException("Formato fichero errorneo");
				}
			}
			scanner.close();
			// Fresh Via objects replace the linked ones so that inicializaReferencias starts from
			// unlinked data.
			callejero.setVias(newVias);
			// medir el tiempo de ejecucion al enlazar calles (deberia ser al menos dos veces mas rapida)
			startTime = System.nanoTime();
			callejero.inicializaReferencias();
			long totalTime2 = System.nanoTime()-startTime;
			// inicializaReferencias must take less than half the time of the nested loop above.
			assertTrue("Tiempo de ejecucion inicializaReferencias excesivo ", totalTime2*2<totalTime1);
			// comprobar que ha inicializado calles comprobando la primera
			assertTrue("Error en la ejecucion de inicializaReferencias ", (callejero.getVias())[0].getCodigo()==127);
		} catch(Exception e) {
			fail("Error bucando via");
		}
	}
	
	@Test(timeout=10000)
	public void testBuscaViaCodigoTiempo() {
		try{
			/* LLAMA ANTES a UNA OPERACION QUE USE INICIALIZACION LAZY, Y YA NO HARA FALTA SER CALENTADA MAS ADELANTE */
			this.testViaChainTrafalgar();
			Via[] viasVigentes = callejero.getVias();
			// medir el tiempo de ejecucion de bucar la ultima calle en el callejero reciente (deberia ser al menos dos veces mas rapido que solo lectura)
			long startTime = System.nanoTime();
			for (Via via1:viasVigentes) {
				// A linear scan up to code 99000001 is the baseline that buscaViaCodigo must beat
				// by a factor of two.
				if (via1.getCodigo()==99000001) break;;
			}
			long totalTime1 = System.nanoTime()-startTime;
			startTime = System.nanoTime();
			// Only the time is checked; the returned vía is not.
			Via via = callejero.buscaViaCodigo(99000001);
			long totalTime2 = System.nanoTime()-startTime;
			assertTrue("Tiempo de ejecucion buscaViaCodigo excesivo ", totalTime2*2<totalTime1);

		} catch(Exception e) {
			fail("Error bucando via");
		}
	}
	@Test(timeout=10000)
	public void testBuscaViaFilomenaVacio() {
		try{
			Set<Via> filomena = callejero.buscaVia("FILOMENA");
			assertTrue("Ejecucion de buscaVia con errores ", filomena != null && filomena.size()==0);
		} catch(Exception e) {
			fail("Error bucando via");
		}
	}
	
	@Test(timeout=10000)
	public void testBuscaViaCorona() {
		try{
			Set<Via> corona = callejero.buscaVia("CORONA");
			assertTrue("Ejecucion de buscaVia con errores ", corona != null && corona.size()==3);
		} catch(Exception e) {
			fail("Error bucando via");
		}
	}

	@Test(timeout=10000)
	public void testBuscaViaTiempo() {
		try{
			/* LLAMA ANTES a UNA OPERACION QUE USE INICIALIZACION LAZY, Y YA NO HARA FALTA SER CALENTADA MAS ADELANTE */
			this.testBuscaViaCorona();
			Via[] viasVigentes = callejero.getVias();
			// medir el tiempo de ejecucion de bucar la ultima calle en el callejero reciente (deberia ser al menos dos veces mas rapido que solo lectura)
			long startTime = System.nanoTime();
			for (Via via1:viasVigentes) {
				// FILOMENA returns an empty set elsewhere, so this scan is expected to walk the
				// whole array.
				if (via1.getNombre().startsWith("FILOMENA")) break;;
			}
			long totalTime1 = System.nanoTime()-startTime;
			/* calentar caché */
			callejero.buscaVia("FILOMENA");
			/* comprobar que usa el cache */
			startTime = System.nanoTime();
			Set<Via> filomena = callejero.buscaVia("FILOMENA");
			long totalTime2 = System.nanoTime()-startTime;
			assertTrue("Tiempo de ejecucion buscaVia excesivo ", totalTime2*2<totalTime1);

		} catch(Exception e) {
			fail("Error bucando via");
		}
	}

	
	/**
	 * Verfica que buscaViaCodigo funciona prorperly
	 */
	@Test(timeout=1000)
	public void testBuscaViaCodigoGarciaOca() {
		try{
			Via garciaOca = callejero.buscaViaCodigo(31005668);
			assertNotNull("Error bucando via", garciaOca);
			assertTrue("Error bucando via", garciaOca.getNombre().equals("MIGUEL ANGEL GARCIA OCA"));
		} catch(Exception e) {
			fail("Error bucando via");
		}
	}

	@Test(timeout=20000)
	public void testCountTestAnnotations () {
		int tests=0;
		// getMethods returns only public methods, inherited ones included, and only those with
		// @Test are counted.
		for (Method m: PruebaCallejero.class.getMethods()) {
			if (m.getAnnotation(org.junit.Test.class) != null){
				tests++;
			}
		}
		assertTrue("\"La clase PruebaCallejero incluye "+tests+" Test", tests >= 4);
	}		

	/**
	 * Ejecutar las pruebas de la clase de estudiantes
	 */
	@Test(timeout=4000)
	public void testRunStudentTests () {
		int tests=0;
		for (Method m: PruebaCallejero.class.getMethods()) {
			if (m.getAnnotation(org.junit.Test.class) != null){
				tests++;
			}
		}
		assertTrue("\"La clase PruebaCallejero incluye "+tests+" Test", tests >= 4);
		// Failures inside the student tests end up in JUnitCore's result and don't fail this test;
		// only a Throwable thrown out of the run does.
		runTestClass(PruebaCallejero.class);
	}
	
	private void runTestClass(Class c) {
		try {
			JUnitCore tr = new JUnitCore();
			Request request = Request.aClass(c);
			// En el caso de las clases de pruebas de estudiantes, añadir un listener para imprimir los resultados
			// En cualquier caso ejecutar el test en el que se encapsulan las pruebas
			System.out.println();
			System.out.println("Se ejecutan las pruebas de "+c.getSimpleName());
			tr.addListener(new ConsoleTestListener(this));
			tr.run(request);
			System.out.println();
		} catch (Throwable t) {
			fail("Error al ejecutar tus pruebas. Ha sido un error ejecutando tus pruebas ("+c.getSimpleName()+"),"
					+ " no un fallo detectado por tus pruebas");
		}
	}
	

	
	/**
	 * Verifica que se tienen las clases Callejero, Via, PruebaCallejero y algunos de sus métodos
	 * @return null si verifica OK
	 */
	public static String verifyClasses() {

		// Returns null when everything resolves, and a message otherwise; catching Throwable also
		// covers linkage errors.
		try {
			Callejero.class.getClassLoader().loadClass(Callejero.class.getCanonicalName());
			Via.class.getClassLoader().loadClass(Via.class.getCanonicalName());
			// Integer.TYPE requires a primitive int parameter; a constructor taking Integer would
			// not match.
			Callejero.class.getConstructor(Scanner.class, Integer.TYPE);
			// Return types must be exactly Via and Set; a subtype such as HashSet fails the check.
			if (Callejero.class.getMethod("buscaViaCodigo", Integer.TYPE).getReturnType()!=Via.class) throw new Exception();
			if (Callejero.class.getMethod("buscaVia", String.class).getReturnType()!=Set.class) throw new Exception();
			PruebaCallejero.class.getClassLoader().loadClass(PruebaCallejero.class.getCanonicalName());
			PruebaCallejero.class.getConstructor();
			return null;
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			return "Error al cargar las clases Callejero, Via, PruebCllejero o algunos de sus métodos. "
			+ "Repasar identificadores y firmas de métodos";
		}
	}			
}
