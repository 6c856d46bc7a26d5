/*
 * Robolectric tests of the four-page employee screen and the two activities reached from it,
 * against a local order service restarted for each test. Tests log in on a page, walk its
 * ViewFlipper sheets through menu, grid, search and detail, and check both the visible sheet and
 * the state the service holds for the order. Pages are found by the tag FragmentPagerAdapter gives
 * its fragments. This works because Empleados keeps all four pages alive.
 */
package com.gallevio.elpericogo;

import static com.gallevio.elpericogo.Pruebas.elegirSucursal;
import static com.gallevio.elpericogo.Pruebas.idle;
import static com.gallevio.elpericogo.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioPedidos;

/** The employees' pages in Empleados, and the two activities beside them. */
@RunWith(RobolectricTestRunner.class)
public class EmpleadosTest {
    /** For each page: user, password, an order of the branch (the branch menu's item index follows). */
    private static final String[][] CASOS = {{"maria", "perico1", "HT1001"}, {"jose", "perico2", "AV2002"},
            {"toño", "perico4", "LÑ3003"}, {"maria", "perico1", "HT1002"}};
    /**
     * Parallel to CASOS by page. Page 2, for example, logs in with menu item 2 and works order
     * LÑ3003.
     */
    private static final int[] SUCURSALES = {0, 1, 2, 0};
    private ServicioPedidos servicio;
    /**
     * Kept so that tests can pause and resume Empleados and reach its fragment manager.
     */
    private ActivityController<Empleados> controller;

    @Before
    public void iniciar() throws Exception {
        servicio = Pruebas.iniciar();
        controller = Robolectric.buildActivity(Empleados.class).setup();
        // Lets every page finish its start-up work before a test touches it.
        idle();
    }

    @After
    public void detener() {
        servicio.detener();
    }

    private SharedPreferences datos() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("datos", Context.MODE_PRIVATE);
    }

    /**
     * The tag follows FragmentPagerAdapter's 'android:switcher:<pager id>:<position>' form.
     * getView would be null for a page whose view had been destroyed.
     */
    private View pagina(int indice) {
        return controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + indice).getView();
    }

    /**
     * The flipper's child index identifies the sheet. The tests read 0 as before login, 1 as the
     * menu, 3 as after an Almacén search and 4 as the order detail.
     */
    private static int hoja(View pagina) {
        return ((ViewFlipper) pagina.findViewById(R.id.viewflipper)).getDisplayedChild();
    }

    private static String texto(View pagina, int id) {
        return ((TextView) pagina.findViewById(id)).getText().toString();
    }

    private static void clic(View pagina, int id) {
        pagina.findViewById(id).performClick();
        // A click may start service calls in the background, so each click waits for them before
        // the test reads any view.
        idle();
    }

    /**
     * Fills one page's login form, picks the branch by menu index and submits.
     */
    private static void entrar(View pagina, String usuario, String clave, int sucursal) {
        ((EditText) pagina.findViewById(R.id.txtusuario)).setText(usuario);
        ((EditText) pagina.findViewById(R.id.txtclave)).setText(clave);
        elegirSucursal(pagina.findViewById(R.id.btnsucursales), sucursal);
        clic(pagina, R.id.btnentrar);
    }

    /** From the menu: Almacén, Repartidor or Entregado, then the grid's order with that code, then Buscar. */
    private static void buscar(View pagina, int boton, String codigo) {
        clic(pagina, boton);
        GridView grid = pagina.findViewById(R.id.gridPedidos);
        // Clicks every grid entry whose code matches. If none matches, the code box stays unfilled
        // and the assert below fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Items) grid.getAdapter().getItem(i)).getCodigounico().equals(codigo)) {
                grid.performItemClick(null, i, i);
            }
        }
        assertEquals(codigo, texto(pagina, R.id.codigotxt));
        clic(pagina, R.id.btnbuscar);
    }

    private String estado(String codigo) throws Exception {
        // Reads the state from the service itself, not from the screen.
        return servicio.pedido(codigo).getString("estadoventa");
    }

    @Test
    public void cuatroPaginasVivasYLoginEnDatos() {
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Usuario 4", pager.getAdapter().getPageTitle(3));
        // Page 0 is logged in, then the pager swipes to page 3 and back. Page 0 must still show
        // the menu and page 3 the login sheet.
        entrar(pagina(0), "maria", "perico1", 0);
        pager.setCurrentItem(3);
        idle();
        pager.setCurrentItem(0);
        idle();
        assertEquals(1, hoja(pagina(0)));
        assertEquals(0, hoja(pagina(3)));

        // Pausing copies the largest page flag into 'datos': 1 while page 0 is logged in, and 0
        // after it logs out.
        controller.pause();
        assertEquals(1, datos().getInt("login", 0));
        controller.resume();
        clic(pagina(0), R.id.btncerrarsesion);
        controller.pause();
        assertEquals(0, datos().getInt("login", 1));
    }

    @Test
    public void loginMuestraElMenuOElMensajeDelServicio() {
        // A wrong password keeps sheet 0 and shows the service's message. The right one opens the
        // menu with the user and branch labels filled.
        entrar(pagina(1), "jose", "equivocada", 1);
        assertEquals(0, hoja(pagina(1)));
        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());

        entrar(pagina(1), "jose", "perico2", 1);
        assertEquals(1, hoja(pagina(1)));
        assertEquals("jose", texto(pagina(1), R.id.labelusuario));
        assertEquals("Aviacion", texto(pagina(1), R.id.labelsucursal));
        assertEquals(View.VISIBLE, pagina(1).findViewById(R.id.labelusuario).getVisibility());
    }

    @Test
    public void usuarioRestringidoSoloVeEntregado() {
        // Restricted accounts see only Entregado, and the other two buttons are INVISIBLE, so they
        // still take up their space. A regular account on page 2 keeps Almacén visible.
        entrar(pagina(0), "quickly", "rapido", 0);
        entrar(pagina(3), "usuarioexterno", "externo", 1);
        for (View pagina : new View[]{pagina(0), pagina(3)}) {
            assertEquals(1, hoja(pagina));
            assertEquals(View.INVISIBLE, pagina.findViewById(R.id.btnalmacen).getVisibility());
            assertEquals(View.INVISIBLE, pagina.findViewById(R.id.btnrepartidor).getVisibility());
            assertEquals(View.VISIBLE, pagina.findViewById(R.id.btnentregado).getVisibility());
        }
        entrar(pagina(2), "luis", "perico3", 2);
        assertEquals(View.VISIBLE, pagina(2).findViewById(R.id.btnalmacen).getVisibility());
    }

    @Test
    public void elegirPedidoAlmacenRepartidorYEntregado() throws Exception {
        View pagina = pagina(0);
        entrar(pagina, "maria", "perico1", 0);
        // Page 0's branch has two warehouse orders: HT1001 first and an order with sale number
        // 1002 second.
        clic(pagina, R.id.btnalmacen);
        GridView grid = pagina.findViewById(R.id.gridPedidos);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("HT1001", ((Items) grid.getAdapter().getItem(0)).getCodigounico());
        assertEquals(1002, ((Items) grid.getAdapter().getItem(1)).getNoventa());
        clic(pagina, R.id.btnregresar);
        // An Almacén search opens sheet 3 and leaves the order 'En espera'.
        buscar(pagina, R.id.btnalmacen, "HT1002");
        assertEquals(3, hoja(pagina));
        assertEquals("En espera", estado("HT1002"));

        pagina = pagina(2);
        entrar(pagina, "luis", "perico3", 2);
        // A Repartidor search sets 'En camino' and opens the detail with the warehouse finish
        // button hidden. Entregado there sets 'Entregada' and returns to the menu.
        buscar(pagina, R.id.btnrepartidor, "LC3002");
        assertEquals("En camino", estado("LC3002"));
        assertEquals(4, hoja(pagina));
        assertEquals(View.INVISIBLE, pagina.findViewById(R.id.btnalmacen4).getVisibility());
        clic(pagina, R.id.btnentregado2);
        assertEquals("Entregada", estado("LC3002"));
        assertEquals(1, hoja(pagina));
    }

    @Test
    public void entregadoComoPrimeraEleccionTrasElLogin() throws Exception {
        // Each page delivers a different order. Restricted accounts are on pages 0 and 3, regular
        // ones on pages 1 and 2.
        String[][] casos = {{"quickly", "rapido", "HT1001"}, {"jose", "perico2", "AV2001"},
                {"luis", "perico3", "LC3001"}, {"usuarioexterno", "externo", "AV2002"}};
        int[] sucursales = {0, 1, 2, 1};
        for (int i = 0; i < 4; i++) {
            entrar(pagina(i), casos[i][0], casos[i][1], sucursales[i]);
            buscar(pagina(i), R.id.btnentregado, casos[i][2]);
            assertEquals("Entregada", estado(casos[i][2]));
            assertEquals(1, hoja(pagina(i)));
        }
        // Pages 1 and 3 share the Aviacion branch and have delivered AV2001 and AV2002, after
        // which that branch's Entregado grid is empty.
        clic(pagina(3), R.id.btnentregado);
        assertEquals(0, ((GridView) pagina(3).findViewById(R.id.gridPedidos)).getAdapter().getCount());
    }

    @Test
    public void cadaEmpleadoLlevaUnPedidoDeIgualacionAListo() throws Exception {
        for (int i = 0; i < 4; i++) {
            View pagina = pagina(i);
            String codigo = CASOS[i][2];
            // Fetched once and read again after the finish click without a new fetch. The later
            // checks therefore rely on the service returning its live record, not a copy.
            JSONObject pedido = servicio.pedido(codigo);
            entrar(pagina, CASOS[i][0], CASOS[i][1], SUCURSALES[i]);
            buscar(pagina, R.id.btnalmacen, codigo);
            // The second warehouse button sets 'En igualacion' and shows the detail: client, sale
            // number, date, products and a time shaped like '12:05'.
            clic(pagina, R.id.btnalmacen2);
            assertEquals("En igualacion", estado(codigo));
            assertEquals(4, hoja(pagina));
            assertEquals("Cliente: " + pedido.getString("nombre"), texto(pagina, R.id.textView4));
            assertEquals("No.Venta: " + pedido.getInt("noventa"), texto(pagina, R.id.textView3));
            assertEquals("Fecha: " + pedido.getString("fecha"), texto(pagina, R.id.textView5));
            ListView lista = pagina.findViewById(R.id.listaview);
            assertEquals(pedido.getJSONArray("productos").length(), lista.getAdapter().getCount());
            assertEquals(pedido.getJSONArray("productos").getJSONObject(0).getString("descripcion"),
                    ((Items) lista.getAdapter().getItem(0)).getDescripcion());
            assertTrue(texto(pagina, R.id.titulotxt3).matches("\\d+:\\d\\d"));

            // Finishing records the page's user as employee and a delivery time shaped like
            // '3.25'. It then returns to the menu with the order's branch as label.
            clic(pagina, R.id.btnalmacen4);
            assertEquals("Listo para recoger", pedido.getString("estadoventa"));
            assertEquals(CASOS[i][0], pedido.getString("empleado"));
            assertTrue(pedido.getString("tiempoentrega").matches("\\d+\\.\\d\\d"));
            assertEquals(1, hoja(pagina));
            assertEquals(View.VISIBLE, pagina.findViewById(R.id.labelusuario).getVisibility());
            assertEquals(pedido.getString("sucursal"), texto(pagina, R.id.labelsucursal));
        }
    }

    @Test
    public void sinRespuestaDelServicioElDetalleQuedaVacio() throws Exception {
        for (int i = 0; i < 4; i++) {
            View pagina = pagina(i);
            entrar(pagina, CASOS[i][0], CASOS[i][1], SUCURSALES[i]);
            buscar(pagina, R.id.btnalmacen, CASOS[i][2]);
            // the service stops between the state change and the order's detail
            int[] tareas = {0};
            // The override stays in force for the rest of the test. The one-element array lets the
            // lambda change its counter.
            ShadowPausedAsyncTask.overrideExecutor(tarea -> {
                if (++tareas[0] == 2) {
                    servicio.detener();
                }
                tarea.run();
            });
            clic(pagina, R.id.btnalmacen2);
            assertEquals(4, hoja(pagina));
            assertEquals(0, ((ListView) pagina.findViewById(R.id.listaview)).getAdapter().getCount());
            // A new service for the next page, since the one stopped above stays down.
            servicio = Pruebas.iniciar();
        }
        // With no service, ProcesandoPedido opened on its own also shows an empty product list.
        servicio.detener();
        ProcesandoPedido procesando = Robolectric.buildActivity(ProcesandoPedido.class).setup().get();
        idle();
        assertEquals(0, ((ListView) procesando.findViewById(R.id.listaview)).getAdapter().getCount());
    }

    @Test
    public void tipoAlmacenYProcesandoPedidoTerminanEnEmpleados() throws Exception {
        // Stores what the employee pages would store, namely order code, branch, area and user,
        // which TipoAlmacen and ProcesandoPedido read.
        datos().edit().putString("codigounico", "LÑ3003").putString("sucursal", "Lazaro Cardenas")
                .putString("area", "Almacen").putString("usuario", "toño").commit();
        TipoAlmacen tipo = Robolectric.buildActivity(TipoAlmacen.class).setup().get();
        // The third warehouse button sets 'En proceso' and starts ProcesandoPedido, which is built
        // below from that intent.
        tipo.findViewById(R.id.btnalmacen3).performClick();
        idle();
        assertEquals("En proceso", estado("LÑ3003"));

        ProcesandoPedido procesando = Robolectric.buildActivity(ProcesandoPedido.class, siguiente(tipo)).setup().get();
        idle();
        assertEquals("Cliente: Iñaki Peña", ((TextView) procesando.findViewById(R.id.textView4)).getText().toString());
        assertEquals(1, ((ListView) procesando.findViewById(R.id.listaview)).getAdapter().getCount());
        // Finishing stores the saved user as employee, opens Empleados and finishes the activity.
        procesando.findViewById(R.id.btnalmacen4).performClick();
        idle();
        JSONObject pedido = servicio.pedido("LÑ3003");
        assertEquals("Listo para recoger", pedido.getString("estadoventa"));
        assertEquals("toño", pedido.getString("empleado"));
        assertNotNull(pedido.optString("tiempoentrega", null));
        assertEquals(Empleados.class.getName(), siguiente(procesando).getComponent().getClassName());
        assertTrue(procesando.isFinishing());

        // An unknown code in TipoAlmacen only produces a toast.
        datos().edit().putString("codigounico", "XX0000").commit();
        tipo = Robolectric.buildActivity(TipoAlmacen.class).setup().get();
        tipo.findViewById(R.id.btnalmacen2).performClick();
        idle();
        assertEquals("El codigo parece no ser valido", ShadowToast.getTextOfLatestToast());
    }
}
