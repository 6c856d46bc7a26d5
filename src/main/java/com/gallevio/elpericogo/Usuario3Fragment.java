/*
 * Runs an employee workflow for order handling inside one fragment whose ViewFlipper pages act as
 * screens: login (0), role menu (1), order picker (2), warehouse stage choice (3) and an
 * in-progress order with a running timer (4). Session values (usuario, sucursal, area,
 * codigounico) live both in fields and in a private SharedPreferences file, and every page method
 * first reloads them from that file, so each step must commit its changes before switching page.
 * Network work goes through AsyncTask subclasses: GET requests fill the order grid and order
 * detail list, and JSON POSTs log in or change an order's state. Each POST's onPostExecute decides
 * the next page from the server's "message" text.
 */
package com.gallevio.elpericogo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click listeners are attached when a page method runs, not once in onCreateView;
 * setOnClickListener replaces the previous listener, so calling a page method again does not stack
 * handlers.
 */
public class Usuario3Fragment extends Fragment {

    /**
     * Preferences opened in onCreateView from the file named by filename; holds login flag and the
     * four session strings between screens and app restarts.
     */
    SharedPreferences data;
    /**
     * Name of the private preferences file; every read and commit in this class goes to this one
     * file.
     */
    public static String filename = "datosEmpleados3";
    /**
     * Request code matched in onRequestPermissionsResult; any other code is logged and passed to
     * the superclass.
     */
    private static final int requestPermissionID = 101;
    private static final String TAG = "LicenciaActivity";
    SurfaceView mCameraView;
    TextView usuariolbl;
    TextView sucursallbl;
    ImageView logoperico;
    TextView timerTextView;
    /**
     * Wall-clock start of the order timer in milliseconds; reset to now in ProcesandoPedidoPage
     * just before the runnable is first posted.
     */
    long startTime = 0;
    EditText codigotxt;
    /**
     * Password typed at login; kept only in memory and sent by LoginRequest, never written to
     * preferences.
     */
    String clave;
    String codigounico;
    String usuario;
    String sucursal;
    /**
     * Current workflow state. Values set in this class are "Almacen", "Repartidor", "Entregada",
     * "Igualacion", "En proceso" and "Listo". The state POST tasks send it as "departamento", and
     * ActualizarCodigo and ProcesandoPedidoPage branch on it.
     */
    String area="";
    /**
     * Elapsed time as "minutes.seconds" text, refreshed by timerRunnable and sent as
     * "tiempoentrega" by PostUpdateEstadoProceso.
     */
    String tiempo;
    View rootview;
    /**
     * Last JSON fetched by getListData or getGridData; both overwrite it, and
     * downloadListData.onPostExecute reads the customer, sale number and date from it.
     */
    JSONObject datosVenta;
    GridView gridpedidos;
    /**
     * Child indices used with setDisplayedChild: 0 login, 1 role menu, 2 order picker, 3 warehouse
     * stage, 4 order in progress.
     */
    ViewFlipper viewFlipper;

    /**
     * Shows the user name, branch label and logo; called after login on every page that shows
     * session data.
     */
    public void UserStatsVisible(){
        usuariolbl.setVisibility(View.VISIBLE);
        sucursallbl.setVisibility(View.VISIBLE);
        logoperico.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same three views; used before login and on logout.
     */
    public void UserStatsNoVisible(){
        usuariolbl.setVisibility(View.INVISIBLE);
        sucursallbl.setVisibility(View.INVISIBLE);
        logoperico.setVisibility(View.INVISIBLE);
    }

    //runs without a timer by reposting this handler at the end of the runnable
    Handler timerHandler = new Handler();
    /**
     * Formats the time since startTime as m:ss. For example, 125400 ms gives 125 s, which splits
     * into 2 minutes and 5 seconds and shows "2:05". Minutes are not wrapped into hours.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerTextView.setText(String.format("%d:%02d", minutes, seconds));
            // Reads back the displayed text and swaps ':' for '.', so "2:05" is stored as "2.05"
            // for the delivery-time field.
            tiempo = timerTextView.getText().toString();
            tiempo = tiempo.replace(':','.');

            // Reposting every 500 ms keeps the seconds display current. The chain only stops
            // through removeCallbacks in onDestroyView or after a successful
            // PostUpdateEstadoProceso.
            timerHandler.postDelayed(this, 500);
        }
    };

    CameraSource mCameraSource;
    BarcodeDetector barcodeDetector;

    public Usuario3Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the login page and restores the saved session strings; the other pages are wired
        // later, when their methods are called.
        rootview = inflater.inflate(R.layout.fragment_usuario3, container, false);
        data = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico","");

        viewFlipper = rootview.findViewById(R.id.viewflipper);
        mCameraView = rootview.findViewById(R.id.surfaceView1);

        // Relaxes the strict-mode policy through Conexion before any request is made from this
        // fragment; the same object's network check gates the login request.
        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();

        final EditText usuariotxt = rootview.findViewById(R.id.txtusuario);
        final EditText clavetxt = rootview.findViewById(R.id.txtclave);
        usuariolbl = rootview.findViewById(R.id.labelusuario);
        sucursallbl = rootview.findViewById(R.id.labelsucursal);
        logoperico= rootview.findViewById(R.id.imageView23);
        gridpedidos = rootview.findViewById(R.id.gridPedidos);

        // Session labels stay hidden until a login succeeds and EmpleadosPage shows them.
        UserStatsNoVisible();
        final Button sucursalesbtn = rootview.findViewById(R.id.btnsucursales);
        sucursalesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), sucursalesbtn);
                //Inflate the menu from xml
                popup.getMenuInflater().inflate(R.menu.sucursales_menu, popup.getMenu());
                // The chosen menu title becomes the button text, and the login handler reads the
                // branch name from that text.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        sucursalesbtn.setText(menuItem.getTitle());
                        return true;
                    }
                });
                popup.show();

            }
        });


        final Button loginbtn = rootview.findViewById(R.id.btnentrar);
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usuario= usuariotxt.getText().toString();
                clave= clavetxt.getText().toString();
                // The branch name is taken from the button label, and three accented titles are
                // rewritten without accents before being sent; any other label, including an
                // untouched default, is sent as is.
                sucursal=sucursalesbtn.getText().toString();
                if (sucursal.equals("Héctor Terán")){
                    sucursal = "Hector Teran";
                }
                if (sucursal.equals("Aviación")){
                    sucursal = "Aviacion";
                }
                if (sucursal.equals("Lázaro Cárdenas")){
                    sucursal = "Lazaro Cardenas";
                }

                // Without a connection only a toast is shown and no task starts; the fields read
                // above are still overwritten.
                if(conexion.isNetworkOnline(getContext())){
                    new LoginRequest().execute();
                }else{
                    Toast.makeText(getContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                }

            }
        });


        return rootview;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the self-reposting timer so it does not keep updating a destroyed view.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only requestPermissionID is handled here; the camera source is started on its surface
        // once camera permission is confirmed granted.
        switch (requestCode) {
            case requestPermissionID: {
                // Reads only the first result, assuming a single requested permission; a denial
                // leaves the camera stopped with no message.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mCameraSource.start(mCameraView.getHolder());
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
            break;
            default:
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Warehouse stage page (child 3): each button sets area to the next stage and posts it with
     * PostUpdateEstadoAlmacen, which moves to the in-progress page on success.
     */
    public void TipoAlmacen(){
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico","");

        final Conexion con = new Conexion();
        con.setLaxStrictMode();

        final Button almacen2 = rootview.findViewById(R.id.btnalmacen2);
        almacen2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // area is changed only in memory here; it reaches preferences only after the
                // server confirms, in PostUpdateEstadoAlmacen.onPostExecute.
                area = "Igualacion";
                if(con.isNetworkOnline(getContext())){
                    new PostUpdateEstadoAlmacen().execute();
                }else{
                    Toast.makeText(getContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button almacen3 = rootview.findViewById(R.id.btnalmacen3);
        almacen3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "En proceso";
                if(con.isNetworkOnline(getContext())){
                    new PostUpdateEstadoAlmacen().execute();
                }else{
                    Toast.makeText(getContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button regresar2 = rootview.findViewById(R.id.btnregresar2);
        regresar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page index is switched before EmpleadosPage reloads session values from
                // preferences, so any unsaved area change made here is dropped.
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });
    }

    /**
     * In-progress order page (child 4): loads the order details for codigounico and sucursal,
     * starts the elapsed timer, and offers "Listo" and "Entregada" transitions through
     * PostUpdateEstadoProceso.
     */
    public void ProcesandoPedidoPage(){
        startTime = 0;
        final Conexion con = new Conexion();
        con.setLaxStrictMode();

        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico","");

        // The detail download runs in the background while the timer starts at once; the timer
        // does not wait for the download.
        new downloadListData().execute();

        timerTextView = rootview.findViewById(R.id.titulotxt3);
        startTime = System.currentTimeMillis();
        // A delay of 0 makes the first display update happen on the next message loop pass; the
        // runnable then reposts itself.
        timerHandler.postDelayed(timerRunnable, 0);

        final Button listo = rootview.findViewById(R.id.btnalmacen4);
        listo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area="Listo";
                if(con.isNetworkOnline(getContext())){
                    new PostUpdateEstadoProceso().execute();
                }else{
                    Toast.makeText(getContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // area was reloaded from preferences above, so a delivery person (area "Repartidor") sees
        // only the delivered button and not "Listo".
        if(area.equals("Repartidor")){
            listo.setVisibility(View.INVISIBLE);
        }else{
            listo.setVisibility(View.VISIBLE);
        }

        final Button entregado = rootview.findViewById(R.id.btnentregado2);
        entregado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting area to "Entregada" here means the success handler saves that value, so
                // EmpleadosPage later reads "Entregada" as the stored area.
                area="Entregada";
                if(con.isNetworkOnline(getContext())){
                    new PostUpdateEstadoProceso().execute();
                }else{
                    Toast.makeText(getContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Order picker page (child 2): shows the session labels, fills the grid of pending orders for
     * the branch, and lets the user search by code, typed or picked from the grid.
     */
    public void ElegirPedido(){
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico","");
        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);
        UserStatsVisible();
        final Button regresar = rootview.findViewById(R.id.btnregresar);
        regresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });

        codigotxt = rootview.findViewById(R.id.codigotxt);

        // The typed code replaces the codigounico field before ActualizarCodigo, because the POST
        // tasks read the field rather than the argument.
        final Button buscar = rootview.findViewById(R.id.btnbuscar);
        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codigounico = codigotxt.getText().toString();
                Conexion con = new Conexion();
                con.setLaxStrictMode();
                if(con.isNetworkOnline(getContext())){
                    ActualizarCodigo(codigounico);
                }else{
                    Toast.makeText(getContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The grid is refetched every time the page opens, so the list reflects the branch's
        // current pending orders.
        new downloadGridData().execute();

        UserStatsVisible();
    }

    /**
     * Chooses the action by the stored area. "Entregada" and "Repartidor" post a state change to
     * the server; "Almacen" saves the code locally and opens the stage page without a request; any
     * other area does nothing.
     */
    public void ActualizarCodigo(String codigo){
        Log.d("codigo",codigo);

        if(area.equals("Entregada")||area.equals("Repartidor")){
            new PostUpdateEstado().execute();
        }
        // This branch persists the code before TipoAlmacen runs, because TipoAlmacen reloads all
        // four session values from preferences.
        if(area.equals("Almacen")){
            SharedPreferences.Editor editor = data.edit();
            editor.putString("codigounico",codigo);
            editor.putString("area",area);
            editor.putString("usuario",usuario);
            editor.putString("sucursal",sucursal);
            editor.commit();

            TipoAlmacen();
            viewFlipper.setDisplayedChild(3);
        }
    }

    /**
     * Role menu (child 1): reloads the session, shows it, and wires logout plus the three role
     * buttons. Each role button commits area, usuario and sucursal before opening the picker,
     * because ElegirPedido reloads them.
     */
    public void EmpleadosPage(){
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico","");
        UserStatsVisible();
        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);

        // Logout only clears the "login" flag; the stored user, branch, area and code stay in
        // preferences.
        final Button cerrarsesion = rootview.findViewById(R.id.btncerrarsesion);
        cerrarsesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("login",0);
                editor.commit();
                viewFlipper.setDisplayedChild(0);
                UserStatsNoVisible();
            }
        });

        // Picking a role stores it as area; ElegirPedido and ActualizarCodigo later branch on that
        // stored value.
        final Button almacen = rootview.findViewById(R.id.btnalmacen);
        almacen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Almacen";
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });

        final Button repartidor = rootview.findViewById(R.id.btnrepartidor);
        repartidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Repartidor";
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });

        // "Entregada" chosen here leads ActualizarCodigo to post the state directly and return to
        // this menu on success.
        final Button entregado = rootview.findViewById(R.id.btnentregado);
        entregado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Entregada";

                SharedPreferences.Editor editor = data.edit();
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });

        //usuarios que no pueden ser repartidor o almacen.
        if(usuario.toLowerCase().equals("quickly")){
            repartidor.setVisibility(View.INVISIBLE);
            almacen.setVisibility(View.INVISIBLE);
        }else{
            // Visibility is reset on every call, so the role buttons reappear when a different
            // user logs in.
            repartidor.setVisibility(View.VISIBLE);
            almacen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Performs a blocking GET and parses the body as a JSON object. An IO error leaves the
     * response empty, so parsing fails and an empty object is returned; callers therefore see
     * missing keys rather than an exception.
     */
    public JSONObject obtenerJson(String direccion){
        DefaultHttpClient cliente = new  DefaultHttpClient();
        HttpGet httpget = new HttpGet(direccion);
        String respuesta = "";
        BasicResponseHandler responseHandler = new BasicResponseHandler();

        try {
            respuesta = cliente.execute(httpget, responseHandler);
            Log.d("Prueba", respuesta);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Default empty object, returned when the body is not valid JSON.
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(respuesta);
        } catch (JSONException e) {
        }
        // The client is shut down on every path, since both failures above are caught before this
        // point.
        cliente.getConnectionManager().shutdown();

        return jObj;
    }

    /**
     * Downloads the order detail list off the UI thread and, back on it, fills the customer,
     * sale-number and date labels from datosVenta and the product list adapter.
     */
    public class downloadListData extends AsyncTask<Void, Void, String> {

        ArrayList<Items> details;

        private ProgressDialog pd = new ProgressDialog(getContext());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Descargando venta...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try{
                // If getListData throws, details stays null and the adapter creation below runs
                // inside its own catch.
                details = getListData();
            }catch(Exception e){
                Log.v("log_tag", "Error in http connection "+e.toString());
            }
            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pd.hide();
            pd.dismiss();

            final ListView listview = rootview.findViewById(R.id.listaview);
            TextView ventatxt = rootview.findViewById(R.id.textView3);
            TextView clientetxt = rootview.findViewById(R.id.textView4);
            TextView fechatxt = rootview.findViewById(R.id.textView5);

            // Labels are filled only while all three keys are present; the first missing key stops
            // the remaining labels from being set.
            try{
                clientetxt.setText("Cliente: "+datosVenta.getString("nombre"));
                ventatxt.setText("No.Venta: "+datosVenta.getInt("noventa"));
                fechatxt.setText("Fecha: "+datosVenta.getString("fecha"));
            }catch(JSONException e){
            }
            try{
                listview.setAdapter(new CustomListAdapter(getContext(), details));
            }catch(Exception e){
            }

        }

    }

    /**
     * Downloads the branch's pending orders and shows them in gridpedidos; tapping a cell copies
     * its code into the search box without searching.
     */
    public class downloadGridData extends AsyncTask<Void, Void, String> {

        ArrayList<Items> details;
        private ProgressDialog pd = new ProgressDialog(getContext());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Descargando pedidos...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try{
                details = getGridData();
            }catch(Exception e){
                Log.v("log_tag", "Error in http connection "+e.toString());
            }
            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.hide();
            pd.dismiss();


            try{
                gridpedidos.setAdapter(new CustomGridAdapter(getContext(), details));
                // The listener is reattached on every download; it only fills codigotxt, so the
                // user still has to press the search button.
                gridpedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Items items = (Items) gridpedidos.getItemAtPosition(i);
                        codigotxt.setText(items.getCodigounico());
                    }
                });
            }catch(Exception e){
            }

        }

    }


    /**
     * Fetches one sale by codigounico and sucursal and maps each "productos" entry to an Items
     * with description and quantity; a missing array yields an empty list.
     */
    private ArrayList<Items> getListData() {
        ArrayList<Items> results = new ArrayList<Items>();
        datosVenta = new JSONObject();
        // Both parameters are URL-encoded, so a branch name with spaces like "Hector Teran"
        // becomes "Hector+Teran".
        datosVenta=obtenerJson("http://pedidos-api.example/services/Service1.svc/detalleventa/?codigounico=" + URLEncoder.encode(codigounico) + "&sucursal=" + URLEncoder.encode(sucursal));

        try{
            JSONArray productos = datosVenta.getJSONArray("productos");
            for (int i = 0; i < productos.length(); i++) {
                // A malformed product entry is skipped and logged; the other entries are still
                // added.
                try{
                    Items venta = new Items();
                    venta.setDescripcion(productos.getJSONObject(i).getString("descripcion"));
                    venta.setCantidad(productos.getJSONObject(i).getInt("cantidad"));
                    results.add(venta);
                }catch(JSONException e){
                    e.printStackTrace();
                }

            }

        }catch(JSONException e){
        }
        return results;
    }

    /**
     * Fetches the pending orders for sucursal and maps each "listapedidos" entry to an Items
     * holding its code and sale number; it overwrites datosVenta as a side effect.
     */
    private ArrayList<Items> getGridData() {
        ArrayList<Items> results = new ArrayList<Items>();
        datosVenta = new JSONObject();
        datosVenta=obtenerJson("http://pedidos-api.example/services/service1.svc/obtenerpedidos/?sucursal=" + URLEncoder.encode(sucursal));

        try{
            JSONArray pedidos = datosVenta.getJSONArray("listapedidos");
            for (int i = 0; i < pedidos.length(); i++) {
                try{
                    Items pedido = new Items();
                    pedido.setCodigounico(pedidos.getJSONObject(i).getString("codigounico"));
                    pedido.setNoventa(pedidos.getJSONObject(i).getInt("noventa"));
                    results.add(pedido);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }catch(JSONException e){

        }
        return results;
    }


    /**
     * Posts a state change for the scanned or typed code using the current area as the department;
     * used from ActualizarCodigo for "Repartidor" and "Entregada".
     */
    private class PostUpdateEstado extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params){
            String respuesta="";

            try
            {
                URL url = new URL("https://pedidos-api.example/services/Service1.svc/cambiarestadopedido");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Body fields are codigounico, sucursal and departamento, all taken from the
                // fields at the time doInBackground runs.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);

                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;
                // A non-200 reply is still read from the error stream, so the server's JSON
                // message can reach the user. If no stream is available, the read fails in the
                // catch below and respuesta stays empty.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                BufferedReader reader = null;
                StringBuilder sb = new StringBuilder();
                try {
                    // Lines are rejoined with "\n"; the 8-character buffer only limits how much is
                    // read per fill, not what is returned.
                    reader = new BufferedReader(new InputStreamReader(
                            is, "UTF-8"), 8);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    is.close();
                    respuesta = sb.toString();
                    Log.d("Your Data", respuesta);
                }
                catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                conn.disconnect();

                // An empty or non-JSON reply throws JSONException here, and the exception text is
                // returned as the toast message while mensaje stays "".
                JSONObject json = new JSONObject(respuesta);
                mensaje=json.getString("message");
                status = json.getInt("status");
            }
            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);
            Toast.makeText(getContext(),result, Toast.LENGTH_SHORT).show();
            // Only the exact message "Estado actualizado" counts as success; any other text,
            // including a returned exception string, shows the invalid-code toast.
            if(mensaje.equals("Estado actualizado")){
                // A delivery person goes on to the timed in-progress page with the saved code;
                // "Entregada" returns to the role menu.
                if(area.equals("Repartidor")){
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico",codigounico);
                    editor.putString("area",area);
                    editor.putString("usuario",usuario);
                    editor.putString("sucursal",sucursal);
                    editor.commit();
                    ProcesandoPedidoPage();
                    viewFlipper.setDisplayedChild(4);
                }else{
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico",codigounico);
                    editor.putString("area",area);
                    editor.putString("usuario",usuario);
                    editor.putString("sucursal",sucursal);
                    editor.commit();
                    viewFlipper.setDisplayedChild(1);
                    EmpleadosPage();
                }
            }else{
                Toast.makeText(getContext(),"El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends usuario, clave and the normalized branch to the login service; on the exact reply
     * "Usuario encontrado" it saves the login flag with user and branch and opens the role menu.
     */
    private class LoginRequest extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params){

            String respuesta="";

            try
            {
                URL url = new URL("https://pedidos-api.example/services/Service1.svc/iniciarsesion");


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("usuario", usuario);
                jsonParam.put("clave", clave);
                jsonParam.put("sucursal", sucursal);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                BufferedReader reader = null;
                StringBuilder sb = new StringBuilder();
                try {
                    reader = new BufferedReader(new InputStreamReader(
                            is, "UTF-8"), 8);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    is.close();
                    respuesta = sb.toString();
                    Log.d("Your Data", respuesta);
                }
                catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                conn.disconnect();

                JSONObject json = new JSONObject(respuesta);
                mensaje=json.getString("message");
                status = json.getInt("status");
            }
            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);
            Toast.makeText(getActivity(),result, Toast.LENGTH_SHORT).show();
            // Failure gives only the toast with the server or exception text, and the login page
            // stays shown.
            if(mensaje.equals("Usuario encontrado")){
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("login",1);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        }
    }

    /**
     * Posts the "Listo" or "Entregada" transition from the in-progress page, adding the elapsed
     * time and the employee name to the body.
     */
    private class PostUpdateEstadoProceso extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params){
            String respuesta="";

            try
            {
                URL url = new URL("https://pedidos-api.example/services/Service1.svc/cambiarestadopedido");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);
                // tiempo holds the latest timer text such as "2.05"; the timer keeps running
                // during the request and stops only on success.
                jsonParam.put("tiempoentrega", tiempo);
                jsonParam.put("empleado", usuario);

                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                BufferedReader reader = null;
                StringBuilder sb = new StringBuilder();
                try {
                    reader = new BufferedReader(new InputStreamReader(
                            is, "UTF-8"), 8);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    is.close();
                    respuesta = sb.toString();
                    Log.d("Your Data", respuesta);
                }
                catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                conn.disconnect();

                JSONObject json = new JSONObject(respuesta);
                mensaje=json.getString("message");
                status = json.getInt("status");
            }
            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);
            Toast.makeText(getContext(),result, Toast.LENGTH_SHORT).show();
            if(mensaje.equals("Estado actualizado")){
                // Stopping the timer before leaving the page keeps later reposts from updating a
                // hidden label.
                timerHandler.removeCallbacks(timerRunnable);
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico",codigounico);
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }else{
                Toast.makeText(getContext(),"El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a warehouse stage change ("Igualacion" or "En proceso") with the same body as
     * PostUpdateEstado; on success it saves the session and opens the timed in-progress page.
     */
    private class PostUpdateEstadoAlmacen extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params){
            String respuesta="";

            try
            {
                URL url = new URL("https://pedidos-api.example/services/Service1.svc/cambiarestadopedido");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);

                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                BufferedReader reader = null;
                StringBuilder sb = new StringBuilder();
                try {
                    reader = new BufferedReader(new InputStreamReader(
                            is, "UTF-8"), 8);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    is.close();
                    respuesta = sb.toString();
                    Log.d("Your Data", respuesta);
                }
                catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                conn.disconnect();

                JSONObject json = new JSONObject(respuesta);
                mensaje=json.getString("message");
                status = json.getInt("status");
            }
            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);
            Toast.makeText(getContext(),result, Toast.LENGTH_SHORT).show();
            if(mensaje.equals("Estado actualizado")){
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico",codigounico);
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                editor.commit();

                // ProcesandoPedidoPage reloads from preferences, so the commit above must come
                // first for it to see the new area and code.
                ProcesandoPedidoPage();
                viewFlipper.setDisplayedChild(4);
            }else{
                Toast.makeText(getContext(),"El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
