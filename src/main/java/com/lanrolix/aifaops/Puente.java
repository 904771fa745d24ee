/*
 * Lets a page shown in the app reach native functions through annotated methods, each of which
 * first compares its first argument with a random per-instance key and otherwise does nothing or
 * returns an empty or false result. The key is placed into a script, returned by codigo, that the
 * page runs. That script defines window.AifaApp with wrappers that pass the key, replaces
 * window.print, and reroutes anchor clicks: blob or data downloads are streamed back in base64
 * pieces, and http(s) links are reported through pedir. File transfer shares the archivo buffer
 * across three calls that must come in order: start, parts, end.
 */
package com.lanrolix.aifaops;

import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * El puente entre la web y el celular.
 *
 * Expone a la página las funciones nativas de la app (estado, permiso de
 * avisos, activar y quitar el aviso, ajustes, impresión y archivos). Cada
 * llamada debe traer el pase aleatorio que solo conoce el código inyectado.
 */
final class Puente {

	/** Tamaño máximo, en bytes, de un archivo recibido desde la web. */
	private static final int MAXIMO = 120_000_000;

	/** Único servidor aceptado como destino al activar el aviso. */
	static final String SERVIDOR = "https://servidor.example";

	/**
	 * Target of every delegated action, and also the context handed to Guardado, Avisos and
	 * AvisosService.
	 */
	private final MainActivity actividad;

	/** Clave aleatoria, distinta en cada arranque; solo la conoce el código
	 *  inyectado en la página. */
	private final String pase;

	/** Los bytes del archivo que la web va enviando por partes. */
	private ByteArrayOutputStream archivo;

	Puente(MainActivity actividad) {
		this.actividad = actividad;
		// The 24 random bytes become a 48-character lowercase hex string, two digits per byte, so
		// a byte of 0x0a yields "0a".
		byte[] azar = new byte[24];
		new SecureRandom().nextBytes(azar);
		StringBuilder hex = new StringBuilder();
		for (byte b : azar) hex.append(String.format("%02x", b));
		pase = hex.toString();
	}

	/**
	 * String.equals is false for null, so a call with no key is always rejected.
	 */
	private boolean ok(String clave) { return pase.equals(clave); }

	/** Lo que la web necesita saber para decidir qué mostrar. */
	@JavascriptInterface
	public String estado(String clave) throws Exception {
		// The page wrapper also returns an empty object when parsing fails, so the page sees the
		// same shape for a bad key and for a broken reply.
		if (!ok(clave)) return "{}";
		// A new Guardado is built on each call, so the values reflect what is saved at the moment
		// of the call.
		Guardado s = new Guardado(actividad);
		return new JSONObject()
				.put("version", actividad.version())
				.put("activo", s.activo())
				.put("permiso", Avisos.permitidos(actividad))
				.put("bateria", actividad.sinLimiteDeBateria())
				.put("llave", s.llave())
				.put("revisado", s.revisado())
				.put("pausaMinutos", s.pausaMinutos())
				.put("pausaFin", s.pausaFin())
				.put("telefono", Build.MANUFACTURER + " " + Build.MODEL)
				.put("ajusteArranque", actividad.ajusteDeArranque() != null)
				.toString();
	}

	/** Pide el permiso del sistema para mostrar avisos. */
	@JavascriptInterface
	public void pedirPermiso(String clave) {
		if (!ok(clave)) return;
		// Bridge methods are not called on the main thread, so anything that opens system screens
		// is posted there with runOnUiThread.
		actividad.runOnUiThread(actividad::pedirPermisoDeAvisos);
	}

	/** Guarda la llave, el destino y la clave del cliente, y arranca el
	 *  servicio de avisos. */
	@JavascriptInterface
	public boolean activar(String clave, String llave, String url, String clienteKey) {
		if (!ok(clave) || llave == null || !llave.matches("[0-9a-f]{64}")
				// Solo se acepta el servidor fijo como destino.
				|| url == null || !(url.equals(SERVIDOR) || url.startsWith(SERVIDOR + "/"))
				|| clienteKey == null) return false;
		new Guardado(actividad).activar(llave, url, clienteKey);
		AvisosService.iniciar(actividad);
		return true;
	}

	/** El aviso se apaga desde aquí, que es donde se encendió. */
	@JavascriptInterface
	public void quitar(String clave) {
		if (!ok(clave)) return;
		// Clears the saved state first and then stops the service, the reverse order of activar.
		new Guardado(actividad).quitar();
		AvisosService.detener(actividad);
	}

	/** Una notificación de prueba, para comprobar desde el propio celular que
	 *  el aviso llega. */
	@JavascriptInterface
	public void probar(String clave) {
		if (!ok(clave)) return;
		Avisos.canales(actividad);
		Avisos.mostrar(actividad, 5, "prueba", "", "🔔 Prueba de AIFA Ops",
				"Así te llegarán los avisos de tus tareas, aunque la app esté cerrada.");
		// Y arrancar el servicio, como al activar.
		AvisosService.iniciar(actividad);
	}

	/** Abre los ajustes del sistema en el apartado indicado. */
	@JavascriptInterface
	public void ajustes(String clave, String donde) {
		if (!ok(clave)) return;
		actividad.runOnUiThread(() -> actividad.abrirAjustes(donde));
	}

	@JavascriptInterface
	public void imprimir(String clave) {
		// Reached when the page calls window.print, which the injected script replaces.
		if (ok(clave)) actividad.runOnUiThread(actividad::imprimir);
	}

	@JavascriptInterface
	public void pedir(String clave, String url) {
		// Called for every http or https link the page clicks or dispatches a click on; the script
		// still lets the click go ahead in the page.
		if (ok(clave)) actividad.pedir(url);
	}

	/** Descarga y abre un PDF servido por https. */
	@JavascriptInterface
	public void abrirPdf(String clave, String url) {
		// Only https URLs go on; anything else, including null, is ignored silently.
		if (!ok(clave) || url == null || !url.startsWith("https://")) return;
		actividad.runOnUiThread(() -> actividad.descargar(url, null, "application/pdf"));
	}

	/** Recepción de un archivo de la web: inicio, partes en base64 y fin,
	 *  con el pase y el tamaño acotado a MAXIMO. */

	@JavascriptInterface
	public void archivoInicio(String clave) {
		// Calling start again drops any buffer left from an unfinished transfer.
		if (ok(clave)) archivo = new ByteArrayOutputStream();
	}

	@JavascriptInterface
	public void archivoParte(String clave, String base64) {
		if (!ok(clave) || archivo == null) return;
		// The script sends slices of 393216 bytes, a multiple of 3, so each piece is standalone
		// base64, and only the last piece can carry padding.
		byte[] parte = Base64.decode(base64, Base64.DEFAULT);
		// Si se pasa del máximo, el archivo se descarta sin aviso.
		if (archivo.size() + parte.length > MAXIMO) { archivo = null; return; }
		// With 393216-byte pieces, 305 fit (119,930,880 bytes). The 306th would reach 120,324,096,
		// above MAXIMO, so the buffer is dropped and later pieces are ignored until a new start.
		archivo.write(parte, 0, parte.length);
	}

	@JavascriptInterface
	public void archivoFin(String clave, String nombre, String tipo) {
		// When the script's fetch fails, it calls archivoInicio with an empty key, which does
		// nothing, and then archivoFin with the real key and an empty name and type. That call
		// still clears the buffer and reaches guardarArchivo.
		if (!ok(clave)) return;
		// A transfer that was never started, or was dropped for size, ends with null data. In
		// every case archivo is reset, so the next transfer starts from nothing.
		byte[] datos = archivo == null ? null : archivo.toByteArray();
		archivo = null;
		// An empty or missing type falls back to application/octet-stream. The name is passed as
		// received; the script substitutes "archivo" when the link had no download name.
		actividad.guardarArchivo(nombre, tipo == null || tipo.isEmpty()
				? "application/octet-stream" : tipo, datos);
	}

	/** El código que se inyecta en la página, con el pase de esta sesión. */
	String codigo() { return JS.replace("__PASE__", pase); }

	/**
	 * El lado web del puente: define window.AifaApp, reemplaza window.print y
	 * desvía las descargas de blob/data y los enlaces de red hacia la app.
	 */
	private static final String JS =
			"(function(){"
			+ "if(window.AifaApp)return;"
			+ "var P='__PASE__',N=window.AifaPuente;if(!N)return;"
			+ "window.AifaApp={"
			+ "estado:function(){try{return JSON.parse(N.estado(P))}catch(e){return{}}},"
			+ "pedirPermiso:function(){N.pedirPermiso(P)},"
			+ "activar:function(l,u,c){return N.activar(P,l,u,c)},"
			+ "quitar:function(){N.quitar(P)},"
			+ "probar:function(){N.probar(P)},"
			+ "ajustes:function(q){N.ajustes(P,q)},"
			+ "abrir:function(u){if(/^(blob|data):/.test(u))bajar(u,'documento.pdf');else N.abrirPdf(P,u)},"
			// Cambia el contenido del marco que muestra ese documento por un
			// botón que lo abre en el celular.
			+ "enMarco:function(u){[].forEach.call(document.querySelectorAll('iframe,embed,object'),function(f){if((f.src||f.data)!==u)return;try{"
			+ "var d=f.contentDocument;if(!d||!d.body)return;"
			+ "d.body.innerHTML='';"
			+ "d.body.style.cssText='margin:0;min-height:90vh;display:grid;place-items:center;font-family:sans-serif;background:#f8fafc';"
			+ "var b=d.createElement('button');"
			+ "b.textContent='Abrir PDF';"
			+ "b.style.cssText='background:#4f46e5;color:#fff;font:700 16px sans-serif;padding:15px 26px;border:0;border-radius:12px';"
			+ "b.onclick=function(){window.AifaApp.abrir(u)};"
			+ "d.body.appendChild(b)"
			+ "}catch(e){}})}};"
			+ "window.print=function(){N.imprimir(P)};"
			// Lee el blob y lo manda en trozos múltiplos de 3 bytes, para que
			// cada parte en base64 se decodifique sin relleno de por medio.
			// De a uno: cada archivo espera al anterior.
			+ "var Q=Promise.resolve();"
			+ "function bajar(h,n){"
			+ "var p=fetch(h)"
			+ ".then(function(r){return r.blob()});"
			+ "Q=Q.then(function(){return p})"
			+ ".then(function(b){return new Promise(function(y){"
			+ "N.archivoInicio(P);"
			+ "var T=393216,i=0;"
			+ "(function sig(){"
			+ "if(i>=b.size){N.archivoFin(P,n||'archivo',b.type);y();return}"
			+ "var f=new FileReader();"
			+ "f.onload=function(){N.archivoParte(P,String(f.result).split(',')[1]||'');i+=T;sig()};"
			+ "f.readAsDataURL(b.slice(i,i+T))})()"
			+ "})})"
			+ ".catch(function(){N.archivoInicio('');N.archivoFin(P,'','')})"
			+ "}"
			+ "function esNuestra(a){"
			+ "return a&&a.tagName==='A'&&a.hasAttribute('download')&&/^(blob|data):/.test(a.href)}"
			+ "function deRed(a){return a&&a.tagName==='A'&&/^https?:/.test(a.href)}"
			+ "var c=HTMLAnchorElement.prototype.click;"
			+ "HTMLAnchorElement.prototype.click=function(){"
			+ "if(esNuestra(this))bajar(this.href,this.download);"
			+ "else{"
			+ "if(deRed(this))N.pedir(P,this.href);"
			+ "c.call(this)}};"
			+ "var d=EventTarget.prototype.dispatchEvent;"
			// Un clic sintético en un enlace de descarga suelto se baja por la
			// app; el de un enlace de red se avisa y sigue su curso.
			+ "EventTarget.prototype.dispatchEvent=function(e){"
			+ "if(e&&e.type==='click'&&esNuestra(this)&&!this.isConnected){"
			+ "bajar(this.href,this.download);return true}"
			+ "if(e&&e.type==='click'&&deRed(this))N.pedir(P,this.href);"
			+ "return d.call(this,e)};"
			// Clics reales del usuario sobre enlaces.
			+ "document.addEventListener('click',function(e){"
			+ "var a=e.target&&e.target.closest&&e.target.closest('a[href]');"
			+ "if(esNuestra(a)){"
			+ "e.preventDefault();bajar(a.href,a.download)}"
			+ "else if(deRed(a))N.pedir(P,a.href)},true);"
			// Avisa a la página de que el puente ya está listo.
			+ "try{window.dispatchEvent(new Event('aifa:app'))}catch(e){}})();";
}
