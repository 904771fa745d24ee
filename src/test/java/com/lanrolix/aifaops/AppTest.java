/*
 * Robolectric tests that drive MainActivity through the Puente it registers as AifaPuente. They
 * read the pass out of the bridge script and check the activities, services, notifications,
 * permission requests and toasts that follow. Two tests run a Servidor so the service's polling
 * and the PDF download get replies. arrancar builds a fresh activity before each test. abierta
 * returns started activities newest first, so the order of its calls matters.
 */
package com.lanrolix.aifaops;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public final class AppTest {

	/**
	 * LLAVE is 64 characters. The activation test expects the 8-character 0123abcd to be refused.
	 */
	private static final String SERVIDOR = Puente.SERVIDOR, LLAVE = "0123456789abcdef".repeat(4);

	private MainActivity actividad;
	private WebView web;
	private Puente puente;
	private String pase;

	@Before
	public void arrancar() { arrancar(new Intent()); }

	private void arrancar(Intent intento) {
		actividad = Robolectric.buildActivity(MainActivity.class, intento).setup().get();
		web = (WebView) shadowOf(actividad).getContentView();
		puente = (Puente) shadowOf(web).getJavascriptInterface("AifaPuente");
		// Keeps the word characters inside var P='…' in the bridge script. Every bridge call
		// passes this value, and estado with any other value gives {}.
		pase = puente.codigo().replaceAll("(?s).*var P='(\\w+)'.*", "$1");
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for about 10 s in all. Each pass idles the main looper
	 * so posted work such as runOnUiThread blocks runs, then the condition is asserted once more.
	 */
	private static void esperar(Callable<Boolean> listo) throws Exception {
		for (int i = 0; i < 100 && !listo.call(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(listo.call());
	}

	private boolean estado(String parte) throws Exception { return puente.estado(pase).contains(parte); }

	/**
	 * Removes the latest started activity. The ajustes test shows the order is newest first.
	 */
	private Intent abierta() { return shadowOf(actividad).getNextStartedActivity(); }

	@Test
	public void arrancaEnElServidorConElPuente() {
		assertEquals(SERVIDOR, shadowOf(web).getLastLoadedUrl());
		// Called by hand because Robolectric's WebView loads no page.
		shadowOf(web).getWebViewClient().onPageFinished(web, SERVIDOR);
		assertEquals(puente.codigo(), shadowOf(web).getLastEvaluatedJavascript());
	}

	@Test
	public void activarCompruebaGuardaYArrancaYQuitarApaga() throws Exception {
		// Each bad argument alone must be refused: a short key, then a URL that only starts like
		// the server's.
		assertFalse(puente.activar(pase, "0123abcd", SERVIDOR, "") || puente.activar(pase, LLAVE, SERVIDOR + ".otro", ""));
		assertTrue(puente.activar(pase, LLAVE, SERVIDOR, ""));
		assertNotNull(shadowOf(actividad).getNextStartedService());
		assertTrue(estado("{\"version\":\"1.0\",\"activo\":true,\"permiso\":true,\"bateria\":false,\"llave\":\"" + LLAVE));
		assertEquals("{}", puente.estado("otro"));
		puente.quitar(pase);
		assertTrue(estado("\"activo\":false"));
		assertNotNull(shadowOf(actividad).getNextStoppedService());
	}

	@Test
	public void elServicioMuestraSoloLosAvisosDeSuLlave() throws Exception {
		var avisos = shadowOf(actividad.getSystemService(NotificationManager.class));
		try (Servidor servidor = new Servidor("cliente", 15)) {
			servidor.aviso(LLAVE, "Informe", "Vence hoy", SERVIDOR + "/tareas/7");
			servidor.aviso(LLAVE.replace('0', '1'), "Ajena", "", "");
			// The apikey matches the Servidor's clienteKey. The second aviso's key differs only by
			// 0→1 and must not show.
			puente.activar(pase, LLAVE, SERVIDOR + "/avisos", "cliente");
			Robolectric.setupService(AvisosService.class);
			Guardado guardado = new Guardado(actividad);
			// Waits for the first successful poll. Until pausa 15 is stored, pausaMinutos is 0 and
			// pausaFin equals revisado.
			esperar(() -> guardado.pausaFin() == guardado.revisado() + 15 * 60_000);
			// Two notices: the service's ongoing one plus the single aviso for LLAVE.
			assertEquals(2, avisos.size());
			var aviso = avisos.getNotification("tarea", 1);
			assertEquals("InformeVence hoy", aviso.extras.getString("android.title") + aviso.extras.getString("android.text"));
			// Relaunches with the notice's saved intent, as a tap would, and checks that its link
			// loads.
			arrancar(shadowOf(aviso.contentIntent).getSavedIntent());
			assertEquals(SERVIDOR + "/tareas/7", shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void probarSuenaEnElCanalDeTareas() {
		puente.probar(pase);
		var gestor = actividad.getSystemService(NotificationManager.class);
		assertEquals("tareas", shadowOf(gestor).getNotification("prueba", 5).getChannelId());
		assertEquals("android.resource://com.lanrolix.aifaops/" + R.raw.aviso_aifa,
				gestor.getNotificationChannel("tareas").getSound().toString());
	}

	@Test
	public void pedirPermisoPideLosAvisos() {
		puente.pedirPermiso(pase);
		assertEquals("android.permission.POST_NOTIFICATIONS",
				shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void ajustesAbreCadaPantalla() throws Exception {
		for (String donde : new String[] { "avisos", "bateria", "otro" }) puente.ajustes(pase, donde);
		// Reversed because abierta yields the newest start first: otro, then bateria, then avisos.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
				+ Settings.ACTION_APP_NOTIFICATION_SETTINGS, abierta().getAction() + abierta().getAction() + abierta().getAction());
		var vivo = ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity");
		// Registers only the vivo screen, so ajusteDeArranque returns it.
		shadowOf(actividad.getPackageManager()).addActivityIfNotPresent(vivo);
		puente.ajustes(pase, "arranque");
		assertEquals(vivo, abierta().getComponent());
		assertTrue(estado("\"ajusteArranque\":true"));
	}

	@Test
	public void soloElEnlacePedidoDeFueraSaleDeLaApp() {
		var cliente = shadowOf(web).getWebViewClient();
		String fuera = "https://mapas.example/lugar";
		// Before any pedir, an outside link stays in the WebView.
		assertFalse(cliente.shouldOverrideUrlLoading(web, fuera));
		puente.pedir(pase, fuera);
		assertTrue(cliente.shouldOverrideUrlLoading(web, fuera));
		assertEquals(fuera, abierta().getDataString());
		puente.pedir(pase, SERVIDOR + "/tareas");
		// A server URL stays inside even when asked for.
		assertFalse(cliente.shouldOverrideUrlLoading(web, SERVIDOR + "/tareas"));
	}

	/**
	 * Checks the create-document request, then answers it with RESULT_OK and a content URI backed
	 * by an in-memory stream. Finally checks the bytes written and that the chooser wraps a view
	 * of that URI.
	 */
	private void guardaYAbre(Intent pedir, String nombre, String tipo, byte[] datos) throws Exception {
		assertEquals(Intent.ACTION_CREATE_DOCUMENT + tipo + nombre,
				pedir.getAction() + pedir.getType() + pedir.getStringExtra(Intent.EXTRA_TITLE));
		Uri destino = Uri.parse("content://documentos/1");
		ByteArrayOutputStream escrito = new ByteArrayOutputStream();
		shadowOf(actividad.getContentResolver()).registerOutputStream(destino, escrito);
		// The request code of this intent becomes the pendientes index in onActivityResult.
		shadowOf(actividad).receiveResult(pedir, MainActivity.RESULT_OK, new Intent().setData(destino));
		assertArrayEquals(datos, escrito.toByteArray());
		assertEquals(destino, ((Intent) abierta().getParcelableExtra(Intent.EXTRA_INTENT)).getData());
	}

	@Test
	public void unArchivoEnPartesSeGuardaYSeAbre() throws Exception {
		puente.archivoInicio(pase);
		// The two parts together must yield the bytes tarea;hoy checked below.
		puente.archivoParte(pase, "dGFyZWE7");
		puente.archivoParte(pase, "aG95");
		puente.archivoFin(pase, "tareas.csv", "text/csv");
		Intent pedir = abierta();
		// Otro antes de guardar no pisa el primero.
		puente.archivoInicio(pase);
		// The second file takes the next request code, so code 0 keeps the first file's bytes.
		puente.archivoFin(pase, "otro", "");
		abierta();
		guardaYAbre(pedir, "tareas.csv", "text/csv", "tarea;hoy".getBytes());
		// Reaches guardarArchivo with null bytes, the only path to this toast.
		puente.archivoFin(pase, "", "");
		assertEquals("No se pudo obtener el archivo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void abrirPdfBajaElArchivoDelServidor() throws Exception {
		try (Servidor servidor = new Servidor("", 15)) {
			servidor.archivo("/docs/informe.pdf", LLAVE.getBytes());
			puente.abrirPdf(pase, SERVIDOR + "/docs/informe.pdf");
			// The download runs on its own thread, so this waits until the picker request appears
			// without removing it.
			esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
			guardaYAbre(abierta(), "informe.pdf", "application/pdf", LLAVE.getBytes());
		}
	}
}
