/*
 * Robolectric tests of the customer flow: splash routing, the tutorial, entering a code and
 * branch, and the result screen. They run against a local order service started before each test
 * and stopped after it. Activities are driven through the 'datos' preferences, clicks and view
 * text. Shared helpers wait for background work and read the activity started next.
 */
package com.gallevio.elpericogo;

import static com.gallevio.elpericogo.Pruebas.elegirSucursal;
import static com.gallevio.elpericogo.Pruebas.idle;
import static com.gallevio.elpericogo.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioPedidos;

/** The customer's way from the app's start to an order's state. */
@RunWith(RobolectricTestRunner.class)
public class ClienteTest {
    /**
     * A new service per test from Pruebas.iniciar, stopped in detener. One test stops it early to
     * simulate a service that does not answer.
     */
    private ServicioPedidos servicio;

    @Before
    public void iniciar() throws Exception {
        servicio = Pruebas.iniciar();
    }

    @After
    public void detener() {
        servicio.detener();
    }

    private SharedPreferences datos() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("datos", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh SplashScreen and returns the class name of the activity it started next.
     */
    private String abrirDesdeSplash() throws InterruptedException {
        return siguiente(Robolectric.buildActivity(SplashScreen.class).setup().get()).getComponent().getClassName();
    }

    /**
     * Stores what Pedidos would store before opening the result, then waits through idle for the
     * result screen's background request.
     */
    private ResultadoActivity consultar(String codigo, String sucursal) {
        datos().edit().putString("codigo", codigo).putString("sucursal", sucursal).commit();
        ResultadoActivity resultado = Robolectric.buildActivity(ResultadoActivity.class).setup().get();
        idle();
        return resultado;
    }

    private static String texto(ResultadoActivity resultado, int id) {
        return ((TextView) resultado.findViewById(id)).getText().toString();
    }

    @Test
    public void splashAbreElTutorialLaPrimeraVezYDespuesSegunElLogin() throws Exception {
        // The first launch goes to the tutorial and sets the tutorial flag to 1. The second
        // launch, with that flag set, goes to Pedidos. Setting login to 1 then routes to
        // Empleados.
        assertEquals(TutorialActivity.class.getName(), abrirDesdeSplash());
        assertEquals(1, datos().getInt("tutorial", 0));
        assertEquals(Pedidos.class.getName(), abrirDesdeSplash());
        datos().edit().putInt("login", 1).commit();
        assertEquals(Empleados.class.getName(), abrirDesdeSplash());
    }

    @Test
    public void tutorialMuestraSieteImagenesYSaltarAbrePedidos() throws Exception {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // Seven tutorial pages are expected. The skip button must both open Pedidos and finish the
        // tutorial.
        assertEquals(7, pager.getAdapter().getCount());

        tutorial.findViewById(R.id.saltarbtn).performClick();
        assertEquals(Pedidos.class.getName(), siguiente(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void pedidosGuardaCodigoYSucursalYAbreElResultado() throws Exception {
        Pedidos pedidos = Robolectric.buildActivity(Pedidos.class).setup().get();
        // Menu item 0 is expected to be the accented 'Héctor Terán', so the stored branch must be
        // its unaccented form.
        elegirSucursal(pedidos.findViewById(R.id.btnsucursales), 0);
        ((EditText) pedidos.findViewById(R.id.codigotxt)).setText("HT1001");
        pedidos.findViewById(R.id.btnconsultar).performClick();

        Intent intent = siguiente(pedidos);
        assertEquals(ResultadoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("HT1001", datos().getString("codigo", ""));
        assertEquals("Hector Teran", datos().getString("sucursal", ""));
        // The result screen is built from the very intent Pedidos started, and code HT1001 must
        // show '#1001'.
        ResultadoActivity resultado = Robolectric.buildActivity(ResultadoActivity.class, intent).setup().get();
        idle();
        assertEquals("#1001", texto(resultado, R.id.titulotxt10));

        pedidos.findViewById(R.id.btnempleados).performClick();
        assertEquals(Empleados.class.getName(), siguiente(pedidos).getComponent().getClassName());
    }

    @Test
    public void resultadoMuestraCadaPedidoConSuEstadoYActualizar() throws Exception {
        // AV2001 comes back ready and HT1001 not yet ready, so the two calls cover both status
        // texts.
        ResultadoActivity resultado = consultar("AV2001", "Aviacion");
        assertEquals("Hola Jorge Medina! aqui esta tu\nnúmero de Pedido", texto(resultado, R.id.titulotxt8));
        assertEquals("#2001", texto(resultado, R.id.titulotxt10));
        assertEquals("¡Listo!", texto(resultado, R.id.titulotxt11));
        assertEquals("Ya puedes pasar por tu pedido, recuerda traer tu ticket.", texto(resultado, R.id.titulotxt12));
        assertEquals("17/12/2026", texto(resultado, R.id.titulotxt13));

        resultado = consultar("HT1001", "Hector Teran");
        assertEquals("Hola Ana López! aqui esta tu\nnúmero de Pedido", texto(resultado, R.id.titulotxt8));
        assertEquals("Tu pedido aún no esta listo", texto(resultado, R.id.titulotxt11));
        assertEquals("Se esta envasando, pronto estará listo.", texto(resultado, R.id.titulotxt12));
        assertEquals("15/12/2026", texto(resultado, R.id.titulotxt13));

        // an employee hands the order to delivery
        datos().edit().putString("codigounico", "HT1001").commit();
        // TipoAlmacen reads the code from the same 'datos' file. Its second warehouse button moves
        // HT1001 to 'En igualacion'.
        TipoAlmacen tipo = Robolectric.buildActivity(TipoAlmacen.class).setup().get();
        tipo.findViewById(R.id.btnalmacen2).performClick();
        idle();
        assertEquals("En igualacion", servicio.pedido("HT1001").getString("estadoventa"));

        // Actualizar requests the order again, so the screen that is already open shows the new
        // state.
        resultado.findViewById(R.id.btnactualizar).performClick();
        idle();
        assertEquals("Pedido en proceso", texto(resultado, R.id.titulotxt11));
        assertEquals("Se esta igualando, pronto estará listo", texto(resultado, R.id.titulotxt12));
    }

    @Test
    public void resultadoDeUnCodigoDesconocidoAvisaYRegresa() {
        // An unknown code must show a toast and finish the result screen.
        ResultadoActivity resultado = consultar("XX0000", "Hector Teran");
        assertEquals("Pedido no encontrado, verifique su codigo", ShadowToast.getTextOfLatestToast());
        assertTrue(resultado.isFinishing());
    }

    @Test
    public void resultadoSinRedAvisa() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen must only show a toast and leave the order number
        // blank.
        shadowOf(cm).setActiveNetworkInfo(null);
        ResultadoActivity resultado = consultar("HT1001", "Hector Teran");
        assertEquals("No hay conexion de internet", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(resultado, R.id.titulotxt10));
    }

    @Test
    public void resultadoSinRespuestaDelServicioAvisa() {
        // With the service stopped first, the failed request must show a toast and leave the
        // fields blank instead of crashing.
        servicio.detener();
        ResultadoActivity resultado = consultar("HT1001", "Hector Teran");
        assertEquals("No se pudo obtener el estado del pedido", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(resultado, R.id.titulotxt10));
    }
}
