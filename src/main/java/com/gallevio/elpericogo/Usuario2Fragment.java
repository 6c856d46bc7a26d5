/*
 * Drives an employee order workflow in one fragment: log in, pick a role, pick an order by its
 * code, report state changes to a remote service, and time an order in progress. A ViewFlipper
 * holds the screens, and each page method (EmpleadosPage, ElegirPedido, TipoAlmacen,
 * ProcesandoPedidoPage) wires its own buttons when its screen is shown. The fields usuario,
 * sucursal, area and codigounico are shared by all methods and tasks. Page methods reload these
 * fields from SharedPreferences, and tasks commit them back on success before moving on. Network
 * work runs in AsyncTask subclasses that either GET JSON or POST a JSON body, then switch screens
 * from onPostExecute.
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
import android.view.MenuInflater;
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
 * The flipper's children are used by index: 0 is the login screen, 1 the employee menu, 2 the
 * order chooser, 3 the warehouse status buttons and 4 the in-progress screen with the timer.
 */
public class Usuario2Fragment extends Fragment {

    View rootview;

    ViewFlipper viewFlipper;
    SurfaceView mCameraView;

    TextView timerTextView;
    /**
     * Created with the fragment, so timerRunnable runs on the looper of the thread that
     * constructed it. Its callbacks are removed in onDestroyView and after a successful
     * PostUpdateEstadoProceso.
     */
    Handler timerHandler = new Handler();
    CameraSource mCameraSource;

    EditText codigotxt;

    /**
     * Password typed at login; it is kept only in memory and sent by LoginRequest, and no code
     * here writes it to the preferences.
     */
    String clave;
    /**
     * Code of the order being worked on. It is set from the search box or from the preferences,
     * and sent as codigounico in every state update.
     */
    String codigounico;

    /**
     * Holds two kinds of value. One is the chosen role (Almacen, Repartidor, Entregada). The
     * other, set just before a state update, is the new state (Igualacion, En proceso, Listo,
     * Entregada) posted as departamento.
     */
    String area = "";
    String usuario;
    String sucursal;
    /**
     * Name of the private SharedPreferences file that carries the login flag, usuario, sucursal,
     * area and codigounico from one screen to the next.
     */
    public static String filename = "datosEmpleados2";
    SharedPreferences data;
    TextView usuariolbl;
    TextView sucursallbl;
    ImageView logoperico;

    GridView gridpedidos;

    /**
     * Last JSON fetched by getListData or getGridData. It is written on the background thread and
     * read in downloadListData.onPostExecute for the header labels.
     */
    JSONObject datosVenta;
    /**
     * Elapsed time from the timer with ':' replaced by '.', e.g. "2:05" becomes "2.05"; it is sent
     * as tiempoentrega.
     */
    String tiempo;

    BarcodeDetector barcodeDetector;

    /**
     * Request code matched in onRequestPermissionsResult; any other code is logged and passed to
     * the superclass.
     */
    private static final int requestPermissionID = 101;
    private static final String TAG = "LicenciaActivity";

    /**
     * Wall-clock millis when ProcesandoPedidoPage started the timer; the runnable subtracts it
     * from the current time on every tick.
     */
    long startTime = 0;

    /**
     * Shows the user name, the branch label and the logo. Both toggles use INVISIBLE rather than
     * GONE, so the three views keep their layout space while hidden.
     */
    public void UserStatsVisible() {
        usuariolbl.setVisibility(View.VISIBLE);
        sucursallbl.setVisibility(View.VISIBLE);
        logoperico.setVisibility(View.VISIBLE);
    }

    public void UserStatsNoVisible() {
        usuariolbl.setVisibility(View.INVISIBLE);
        sucursallbl.setVisibility(View.INVISIBLE);
        logoperico.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the layout and loads the saved values into fields. Only the login screen is wired
     * here: the branch picker and the enter button. Other screens get their listeners later, when
     * their page method runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootview = inflater.inflate(R.layout.fragment_usuario2, container, false);
        data = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        viewFlipper = rootview.findViewById(R.id.viewflipper);

        mCameraView = rootview.findViewById(R.id.surfaceView1);
        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();

        final EditText usuariotxt = rootview.findViewById(R.id.txtusuario);
        final EditText clavetxt = rootview.findViewById(R.id.txtclave);

        usuariolbl = rootview.findViewById(R.id.labelusuario);
        sucursallbl = rootview.findViewById(R.id.labelsucursal);
        logoperico = rootview.findViewById(R.id.imageView23);
        gridpedidos = rootview.findViewById(R.id.gridPedidos);

        // The labels start hidden. They are shown once a page method reached after login calls
        // UserStatsVisible.
        UserStatsNoVisible();

        final Button sucursalesbtn = rootview.findViewById(R.id.btnsucursales);
        sucursalesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), sucursalesbtn);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.sucursales_menu, popup.getMenu());
                // Copies the chosen menu title onto the button. The enter handler reads the branch
                // back from the button text, so that text is the only place the selection is kept.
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

        Button btnentrar = rootview.findViewById(R.id.btnentrar);
        btnentrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                usuario = usuariotxt.getText().toString();
                clave = clavetxt.getText().toString();
                sucursal = sucursalesbtn.getText().toString();
                // The menu titles carry accents, but the login request is sent the unaccented
                // name, e.g. "Lázaro Cárdenas" becomes "Lazaro Cardenas". Any other title passes
                // through unchanged.
                if (sucursal.equals("Héctor Terán")) sucursal = "Hector Teran";
                if (sucursal.equals("Aviación")) sucursal = "Aviacion";
                if (sucursal.equals("Lázaro Cárdenas")) sucursal = "Lazaro Cardenas";


                // The login request starts only when the network check passes; otherwise a toast
                // is shown and no request is made.
                if (conexion.isNetworkOnline(getContext())) {
                    new LoginRequest().execute();
                } else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootview;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the repeating timer so it no longer writes to timerTextView after the views are
        // destroyed.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case requestPermissionID: {
                // Only the first grant result is read. After that, the camera permission is
                // checked again before the camera source is started on the surface's holder.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        //Verificacion de permisos
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mCameraSource.start(mCameraView.getHolder());
                    } catch (IOException ie) {
                        ie.printStackTrace();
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
     * Warehouse status screen. It reloads the shared fields from the preferences, then wires two
     * buttons that put the new state into area and post it with PostUpdateEstadoAlmacen. The task
     * reads area in doInBackground, so area must be assigned before execute.
     */
    public void TipoAlmacen() {
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();

        Button btnalmacen2 = rootview.findViewById(R.id.btnalmacen2);
        btnalmacen2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // area now carries the new state. On success PostUpdateEstadoAlmacen also saves
                // this state as the stored area.
                area = "Igualacion";
                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoAlmacen().execute();
                } else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnalmacen3 = rootview.findViewById(R.id.btnalmacen3);
        btnalmacen3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "En proceso";
                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoAlmacen().execute();
                } else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnregresar2 = rootview.findViewById(R.id.btnregresar2);
        btnregresar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Returns to the menu and rebuilds its labels and listeners from the preferences.
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });
    }

    /**
     * In-progress screen. It resets the clock, loads the order's products with downloadListData,
     * starts the timer and wires the Listo and Entregada buttons. Those buttons post through
     * PostUpdateEstadoProceso together with the elapsed time. Because codigounico is read from the
     * preferences here, callers commit the order code first.
     */
    public void ProcesandoPedidoPage() {
        startTime = 0;
        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        // Runs with the codigounico and sucursal just loaded from the preferences.
        new downloadListData().execute();

        timerTextView = rootview.findViewById(R.id.titulotxt3);
        startTime = System.currentTimeMillis();
        // A delay of 0 makes the first tick run as soon as the main thread is free; each tick then
        // reschedules itself.
        timerHandler.postDelayed(timerRunnable, 0);

        Button btnalmacen4 = rootview.findViewById(R.id.btnalmacen4);
        btnalmacen4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Listo";
                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoProceso().execute();
                } else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Compared against area as loaded from the preferences. After a Repartidor update that
        // stored value is Repartidor, so the Listo button is hidden for a delivery person.
        if (area.equals("Repartidor")) {
            btnalmacen4.setVisibility(View.INVISIBLE);
        } else {
            btnalmacen4.setVisibility(View.VISIBLE);
        }

        Button btnentregado2 = rootview.findViewById(R.id.btnentregado2);
        btnentregado2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen also sends Entregada; unlike Listo, this button is visible whatever
                // the area.
                area = "Entregada";
                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoProceso().execute();
                } else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Order chooser. It shows the user and branch, wires the back and search buttons, and
     * downloads the branch's orders into the grid. Tapping a grid cell only fills the code box;
     * the search button then reads the box and calls ActualizarCodigo.
     */
    public void ElegirPedido() {
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);

        UserStatsVisible();


        Button btnregresar = rootview.findViewById(R.id.btnregresar);
        btnregresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });

        // Assigned before downloadGridData starts, because that task's grid click listener writes
        // into this field.
        codigotxt = rootview.findViewById(R.id.codigotxt);

        Button btnbuscar = rootview.findViewById(R.id.btnbuscar);
        btnbuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codigounico = codigotxt.getText().toString();
                Conexion conexion = new Conexion();
                conexion.setLaxStrictMode();
                if (conexion.isNetworkOnline(getContext())) {
                    ActualizarCodigo(codigounico);
                } else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });


        new downloadGridData().execute();

        UserStatsVisible();
    }

    /**
     * Routes a chosen code by the stored role. Entregada and Repartidor post the state at once
     * with PostUpdateEstado. Almacen saves the code and opens the warehouse status screen. Any
     * other area value does nothing. PostUpdateEstado reads the codigounico field, which the
     * search button sets to the same text before this call.
     */
    public void ActualizarCodigo(String dato) {
        Log.d("codigo", dato);
        if (area.equals("Entregada") || area.equals("Repartidor")) {
            new PostUpdateEstado().execute();
        }
        if (area.equals("Almacen")) {
            SharedPreferences.Editor editor = data.edit();
            editor.putString("codigounico", dato);
            editor.putString("area", area);
            editor.putString("usuario", usuario);
            editor.putString("sucursal", sucursal);
            // Committed before TipoAlmacen, which reloads all four fields from the preferences and
            // would otherwise read the previous code.
            editor.commit();
            TipoAlmacen();
            viewFlipper.setDisplayedChild(3);
        }
    }

    /**
     * Employee menu. It reloads the fields, shows the user labels, and wires logout and the three
     * role buttons. Each role button stores its role as area, together with the user and branch,
     * then opens the order chooser.
     */
    public void EmpleadosPage() {
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        UserStatsVisible();

        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);

        Button btncerrarsesion = rootview.findViewById(R.id.btncerrarsesion);
        btncerrarsesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = data.edit();
                // Logout only sets the login flag to 0; user, branch, area and code stay stored in
                // the preferences.
                editor.putInt("login", 0);
                editor.commit();

                viewFlipper.setDisplayedChild(0);
                UserStatsNoVisible();

            }
        });

        Button btnalmacen = rootview.findViewById(R.id.btnalmacen);
        btnalmacen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Almacen";
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                // Committed before ElegirPedido, which reloads area from the preferences;
                // ActualizarCodigo later branches on that stored value.
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });
        Button btnrepartidor = rootview.findViewById(R.id.btnrepartidor);
        btnrepartidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Repartidor";
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });


        Button btnentregado = rootview.findViewById(R.id.btnentregado);
        btnentregado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Entregada";
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });

        // When the user name is quickly in lower case, the Almacen and Repartidor buttons are
        // hidden and only Entregada stays usable. Any other name shows both buttons again, since
        // the same views are reused on each visit.
        if ("quickly".equals(usuario.toLowerCase())) {
            btnrepartidor.setVisibility(View.INVISIBLE);
            btnalmacen.setVisibility(View.INVISIBLE);
        } else {
            btnrepartidor.setVisibility(View.VISIBLE);
            btnalmacen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats elapsed time as minutes and zero-padded seconds. For example, 125400 ms gives 125 s,
     * which is 2 minutes 5 seconds, shown as "2:05" and kept in tiempo as "2.05". Minutes do not
     * wrap into hours, so 3725 s shows as "62:05".
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerTextView.setText(String.format("%d:%02d", minutes, seconds));
            tiempo = timerTextView.getText().toString();
            tiempo = tiempo.replace(':', '.');

            // Reposts itself every 500 ms until removeCallbacks stops it.
            timerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Blocking GET that returns the parsed body, or an empty JSONObject on any failure.
     * BasicResponseHandler throws for statuses of 300 or more. After any IOException, response
     * stays empty and the JSONObject constructor throws on it. The empty object is then returned,
     * so callers see missing keys instead of an exception. Both callers run it inside
     * doInBackground.
     */
    public JSONObject obtenerJson(String url) {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        BasicResponseHandler handler = new BasicResponseHandler();

        String response = "";
        try {
            response = httpClient.execute(httpGet, handler);
            Log.d("Prueba", response);
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
        }

        // Each call builds a new client, so its connection manager is shut down before returning.
        httpClient.getConnectionManager().shutdown();
        return jsonObject;
    }


    /**
     * Fetches one sale by code and branch and turns its productos array into Items with
     * descripcion and cantidad. A product missing either key is logged and skipped; a missing
     * productos array gives an empty list. datosVenta keeps the whole response for the header
     * labels.
     */
    private ArrayList<Items> getListData() {
        ArrayList<Items> listitem = new ArrayList<>();
        datosVenta = new JSONObject();

        // Both values are URL-encoded with the platform default charset, so a branch like Hector
        // Teran is sent as Hector+Teran.
        datosVenta = obtenerJson("http://pedidos.example/servicios/Service1.svc/detalleventa/?codigounico=" +
                URLEncoder.encode(codigounico) + "&sucursal=" + URLEncoder.encode(sucursal));

        try {
            JSONArray jsonArray = datosVenta.getJSONArray("productos");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Items items = new Items();

                    items.setDescripcion(jsonArray.getJSONObject(i).getString("descripcion"));
                    items.setCantidad(jsonArray.getJSONObject(i).getInt("cantidad"));

                    listitem.add(items);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
        }
        return listitem;
    }

    /**
     * Fetches the branch's order list, keeping codigounico and noventa from each listapedidos
     * entry. It skips bad entries and returns an empty list on the same terms as getListData, and
     * it also overwrites datosVenta.
     */
    private ArrayList<Items> getGridData() {
        ArrayList<Items> listitem = new ArrayList<>();
        datosVenta = new JSONObject();

        datosVenta = obtenerJson("http://pedidos.example/servicios/service1.svc/obtenerpedidos/?sucursal=" +
                URLEncoder.encode(sucursal));
        try {
            JSONArray jsonArray = datosVenta.getJSONArray("listapedidos");

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Items items = new Items();

                    items.setCodigounico(jsonArray.getJSONObject(i).getString("codigounico"));
                    items.setNoventa(jsonArray.getJSONObject(i).getInt("noventa"));

                    listitem.add(items);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
        }
        return listitem;
    }

    /**
     * Shows a progress dialog, loads the grid data in the background and binds it to gridpedidos.
     * doInBackground always returns Success. If getGridData threw, details stays null, and the
     * adapter call runs inside a catch-all block.
     */
    public class downloadGridData extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd = new ProgressDialog(getContext());

        protected void onPreExecute() {
            super.onPreExecute();
            // before making http calls
            pd.setMessage("Descargando pedidos...");
            pd.show();
        }

        ArrayList<Items> details;

        @Override
        protected String doInBackground(Void... params) {
            try {
                details = getGridData();
            } catch (Exception e) {
                Log.v("log_tag", "Error in http connection " + e.toString());
            }
            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // after the end of execution


            pd.hide();
            pd.dismiss();
            try {
                gridpedidos.setAdapter(new CustomGridAdapter(getContext(), details));
                // Reads the tapped Items back through the grid's adapter and copies its code into
                // the search box; nothing is posted until the search button is pressed.
                gridpedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Items clickedItem = (Items) gridpedidos.getItemAtPosition(position);
                        codigotxt.setText(clickedItem.getCodigounico());
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /*
    TAREA ASINCRONA PARA CARGAR LOS DATOS DE UN Pedido de la página (Productos de un pedido)
    VAMOS A CREAR UNA CLASE QUE SE ENCARGUE DE CREAR LA LISTA DE DATOS
     */

    public class downloadListData extends AsyncTask<Void, Void, String> {
        /**
         * Progress dialog for the sale download, built with the fragment's context when
         * ProcesandoPedidoPage creates this task.
         */
        private ProgressDialog pd = new ProgressDialog(getContext());

        protected void onPreExecute() {
            super.onPreExecute();
            // before making http calls
            pd.setMessage("Descargando venta...");
            pd.show();
        }

        /**
         * Filled on the background thread and read in onPostExecute; AsyncTask makes that write
         * visible to the main thread.
         */
        ArrayList<Items> details;

        @Override
        protected String doInBackground(Void... params) {
            try {
                details = getListData();
            } catch (Exception e) {
                Log.v("log_tag", "Error in http connection " + e.toString());
            }
            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // after the end of execution


            pd.hide();
            pd.dismiss();
            TextView ventanotxt = rootview.findViewById(R.id.textView3);
            TextView clientetxt = rootview.findViewById(R.id.textView4);
            TextView fechatxt = rootview.findViewById(R.id.textView5);

            // The header labels are read in order, and the first missing key stops the rest. For
            // example, without nombre none of the three labels is set.
            try {
                clientetxt.setText("Cliente: " + datosVenta.getString("nombre"));
                ventanotxt.setText("No.Venta: " + datosVenta.getInt("noventa"));
                fechatxt.setText("Fecha: " + datosVenta.getString("fecha"));
            } catch (JSONException e) {
            }

            try {
                ListView listview = rootview.findViewById(R.id.listaview);
                listview.setAdapter(new CustomListAdapter(getContext(), details));
            } catch (Exception e) {
            }
        }
    }

    // Inicia sesion

    private class LoginRequest extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        /**
         * Posts usuario, clave and sucursal as JSON and reads the reply. The reply must be a JSON
         * object with message and status, and the message becomes the task result. On an
         * IOException or JSONException the exception text is returned instead, and mensaje stays
         * empty if parsing failed before message was read.
         */
        @Override
        protected String doInBackground(Void... args) { //PROGRESO DE ACTUALIZACION

            try {

                URL url = new URL("https://pedidos.example/servicios/Service1.svc/iniciarsesion");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);


                JSONObject jsonParam = new JSONObject();
                jsonParam.put("usuario", usuario);
                jsonParam.put("clave", clave);
                jsonParam.put("sucursal", sucursal);
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                // The body is written as UTF-8 bytes, matching the charset in the Content-Type
                // header.
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream in;

                // Non-200 replies are read and parsed too. If there is no error body the stream is
                // null, the inner catch logs the failure and result stays empty. JSON parsing then
                // throws.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }

                String result = "";
                try {
                    // Uses a buffer of 8 chars. readLine strips line ends, so each line gets '\n'
                    // appended back.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                urlConnection.disconnect();

                JSONObject json = new JSONObject(result);

                mensaje = json.getString("message");
                status = json.getInt("status");

            } catch (IOException | JSONException e) {
                return e.toString();
            }

            return mensaje;
        }

        /**
         * Toasts whatever doInBackground returned. Login happens only when mensaje is exactly
         * Usuario encontrado: then login=1, the user and the branch are stored and the employee
         * menu is shown. area is not written here, so the menu starts with whatever area was
         * stored before.
         */
        @Override
        protected void onPostExecute(String result) { //RESPUESTA AL TERMINAR DE ACTUALIZAR
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);

            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();

            if (mensaje.equals("Usuario encontrado")) {
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("login", 1);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        }
    }

    //ACTUALIZAN EL ESTADO DEL PEDIDO

    private class PostUpdateEstadoAlmacen extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        /**
         * Posts codigounico, sucursal and the state held in area as departamento. The reply is
         * read and parsed the same way as in LoginRequest.
         */
        @Override
        protected String doInBackground(Void... args) { //PROGRESO DE ACTUALIZACION

            try {

                URL url = new URL("https://pedidos.example/servicios/Service1.svc/cambiarestadopedido");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);


                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);
                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream in;

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }

                String result = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                urlConnection.disconnect();

                // The whole reply must be one JSON object. An empty result from a failed read
                // throws JSONException here, and its text becomes the task result.
                JSONObject json = new JSONObject(result);

                mensaje = json.getString("message");
                status = json.getInt("status");

            } catch (IOException | JSONException e) {
                return e.toString();
            }

            return mensaje;
        }

        /**
         * On Estado actualizado, the new state and the code are committed before
         * ProcesandoPedidoPage, which reloads them; then the in-progress screen is shown. Any
         * other reply, including exception text, adds a second toast saying the code seems
         * invalid.
         */
        @Override
        protected void onPostExecute(String result) { //RESPUESTA AL TERMINAR DE ACTUALIZAR
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);

            Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

            if (mensaje.equals("Estado actualizado")) {
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico", codigounico);
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                ProcesandoPedidoPage();
                viewFlipper.setDisplayedChild(4);
            } else {
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the same request as PostUpdateEstadoAlmacen but is started from ActualizarCodigo,
     * where area still holds the role. A delivery person therefore sends Repartidor, and the
     * delivery confirmation sends Entregada.
     */
    private class PostUpdateEstado extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... args) { //PROGRESO DE ACTUALIZACION

            try {

                URL url = new URL("https://pedidos.example/servicios/Service1.svc/cambiarestadopedido");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);


                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);
                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream in;

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }

                String result = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                urlConnection.disconnect();

                JSONObject json = new JSONObject(result);

                mensaje = json.getString("message");
                status = json.getInt("status");

            } catch (IOException | JSONException e) {
                return e.toString();
            }

            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) { //RESPUESTA AL TERMINAR DE ACTUALIZAR
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);

            Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

            // A successful Repartidor update goes on to the timed in-progress screen; a successful
            // Entregada update returns to the employee menu. Both commit the fields first because
            // the next page reloads them.
            if (mensaje.equals("Estado actualizado")) {
                if (area.equals("Repartidor")) {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    ProcesandoPedidoPage();
                    viewFlipper.setDisplayedChild(4);
                } else {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    viewFlipper.setDisplayedChild(1);
                    EmpleadosPage();
                }
            } else {
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the final state, Listo or Entregada, for the order being timed. It adds the elapsed
     * tiempo as tiempoentrega and the user as empleado.
     */
    private class PostUpdateEstadoProceso extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... args) { //PROGRESO DE ACTUALIZACION

            try {

                URL url = new URL("https://pedidos.example/servicios/Service1.svc/cambiarestadopedido");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);


                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);
                // tiempo is the last value the timer wrote, so it can trail the real elapsed time
                // by up to one 500 ms tick.
                jsonParam.put("tiempoentrega", tiempo);
                jsonParam.put("empleado", usuario);
                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream in;

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }

                String result = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                urlConnection.disconnect();

                JSONObject json = new JSONObject(result);

                mensaje = json.getString("message");
                status = json.getInt("status");

            } catch (IOException | JSONException e) {
                return e.toString();
            }

            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) { //RESPUESTA AL TERMINAR DE ACTUALIZAR
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba", "POST\n" + result);

            Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

            if (mensaje.equals("Estado actualizado")) {
                // The timer is stopped only on success; after a failed reply it keeps running
                // while the in-progress screen stays shown.
                timerHandler.removeCallbacks(timerRunnable);
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico", codigounico);
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            } else {
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }


        }
    }
}
