/*
 * Shows the AIFA Ops web in a WebView and exposes a Puente to its JavaScript as AifaPuente. That
 * bridge reaches the phone-side actions here: version, battery and startup settings, the notice
 * permission, printing, opening one outside link, and saving files. On start it loads the
 * launching intent's link, or Puente.SERVIDOR, and starts AvisosService. Saving goes through the
 * system document picker: the bytes wait in pendientes under the request code until
 * onActivityResult writes them to the chosen place and offers to open it.
 */
package com.lanrolix.aifaops;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/** La web de AIFA Ops en un WebView, con el puente a las funciones del celular. */
public final class MainActivity extends Activity {

	private WebView web;
	/**
	 * Set by pedir and read on the main thread in shouldOverrideUrlLoading.
	 */
	private volatile String pedido;
	/**
	 * The list index is the request code passed to startActivityForResult. Slots are set to null,
	 * never removed, so later indexes stay valid.
	 */
	private final ArrayList<byte[]> pendientes = new ArrayList<>();

	@Override
	protected void onCreate(Bundle estado) {
		super.onCreate(estado);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		Puente puente = new Puente(this);
		web.addJavascriptInterface(puente, "AifaPuente");
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView vista, String url) { vista.evaluateJavascript(puente.codigo(), null); }

			@Override
			public boolean shouldOverrideUrlLoading(WebView vista, String url) {
				// A link leaves the WebView only if it equals the last pedido exactly and is
				// neither the server root nor under it. Example: after pedir of a map link,
				// tapping that link opens an outside app, while other outside links still load
				// inside.
				if (!url.equals(pedido) || url.equals(Puente.SERVIDOR) || url.startsWith(Puente.SERVIDOR + "/"))
					return false;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		setContentView(web);
		String enlace = getIntent().getDataString();
		// A notification link from Avisos.mostrar arrives as the intent data.
		web.loadUrl(enlace == null ? Puente.SERVIDOR : enlace);
		AvisosService.iniciar(this);
	}

	String version() throws Exception { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }

	boolean sinLimiteDeBateria() {
		return getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
	}

	/** La primera pantalla de arranque de un fabricante que hay aquí, o null. */
	Intent ajusteDeArranque() {
		// Tries the two vendor screens in this order. resolveActivity gives null where that app is
		// absent.
		for (Intent intento : new Intent[] {
				new Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
				new Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity") })
			if (getPackageManager().resolveActivity(intento, 0) != null) return intento;
		return null;
	}

	void pedirPermisoDeAvisos() { requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 0); }

	void abrirAjustes(String donde) {
		Uri app = Uri.parse("package:" + getPackageName());
		Intent arranque = ajusteDeArranque();
		// "avisos" opens notification settings, "bateria" opens the battery exemption request, and
		// "arranque" opens the vendor screen if one resolves. Anything else, including "arranque"
		// with no vendor screen, opens the app details page.
		startActivity("avisos".equals(donde) ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
				: "bateria".equals(donde) ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app)
				: "arranque".equals(donde) && arranque != null ? arranque
				: new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app));
	}

	void imprimir() {
		String nombre = getString(R.string.app_name);
		getSystemService(PrintManager.class).print(nombre, web.createPrintDocumentAdapter(nombre), null);
	}

	void pedir(String url) { pedido = url; }

	void descargar(String url, String nombre, String tipo) {
		// Network work is refused on the main thread, hence the new thread. An IOException leaves
		// datos null, which guardarArchivo reports with a toast.
		new Thread(() -> {
			byte[] datos = null;
			try {
				datos = leer(new URL(url).openStream());
			} catch (IOException e) {
			}
			// Without a name, one is guessed from the URL and type. For example,
			// …/docs/informe.pdf with application/pdf gives informe.pdf.
			guardarArchivo(nombre != null ? nombre : URLUtil.guessFileName(url, null, tipo), tipo, datos);
		}).start();
	}

	/**
	 * Reads to end of stream and closes it. Used for downloads and for the service's server
	 * replies.
	 */
	static byte[] leer(InputStream entrada) throws IOException {
		try (entrada) {
			ByteArrayOutputStream datos = new ByteArrayOutputStream();
			byte[] trozo = new byte[8192];
			for (int n; (n = entrada.read(trozo)) > 0; ) datos.write(trozo, 0, n);
			return datos.toByteArray();
		}
	}

	void guardarArchivo(String nombre, String tipo, byte[] datos) {
		// Called from other threads, so the toast and the activity start are posted to the main
		// thread.
		runOnUiThread(() -> {
			if (datos == null) {
				Toast.makeText(this, "No se pudo obtener el archivo", Toast.LENGTH_LONG).show();
				return;
			}
			pendientes.add(datos);
			// The request code is this buffer's index: the first file gets 0, the next 1, so saves
			// in flight don't mix.
			startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType(tipo).putExtra(Intent.EXTRA_TITLE, nombre), pendientes.size() - 1);
		});
	}

	@Override
	protected void onActivityResult(int codigo, int resultado, Intent respuesta) {
		// The slot is emptied first, so the bytes are released whether the user saved or
		// cancelled.
		byte[] datos = pendientes.set(codigo, null);
		if (resultado != RESULT_OK) return;
		Uri destino = respuesta.getData();
		try (OutputStream salida = getContentResolver().openOutputStream(destino)) {
			salida.write(datos);
		} catch (IOException e) {
			return;
		}
		// After writing, offers a chooser to view the new document and grants read access to its
		// URI.
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(destino,
				getContentResolver().getType(destino)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
	}
}
