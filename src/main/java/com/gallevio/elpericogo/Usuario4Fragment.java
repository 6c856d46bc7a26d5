/*
 * Runs a multi-page employee screen inside one ViewFlipper: sign-in, a role menu, an order picker,
 * a warehouse state choice and an order-in-progress page with a running timer. Each page method
 * reloads usuario, sucursal, area and codigounico from the SharedPreferences file named by
 * filename, then wires that page's buttons. Most buttons either flip to another child or start an
 * AsyncTask. The tasks GET or POST JSON to the sales service on a worker thread. Back on the main
 * thread they commit the session fields to preferences before flipping, so the next page method
 * reads what the previous step saved. The fields, datosVenta and the timer state are shared by
 * every page and task of one fragment instance.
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

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Usuario4Fragment extends Fragment {
    /**
     * Name of the private preferences file. It holds login (1 after a successful sign-in, 0 after
     * sign-out) and the usuario, sucursal, area and codigounico strings that pages hand to each
     * other.
     */
    public static String filename = "datosEmpleados4";
    View rootview;
    EditText codigotxt;
    /**
     * The displayed child index selects the page. 0 is shown after sign-out, 1 is paired with
     * EmpleadosPage, 2 with ElegirPedido, 3 with TipoAlmacen and 4 with ProcesandoPedidoPage.
     */
    ViewFlipper viewFlipper;
    TextView usuariolbl, sucursallbl, timerTextView;
    GridView gridpedidos;
    ImageView logoperico;
    /**
     * Started in onRequestPermissionsResult on the holder of mCameraView.
     */
    CameraSource mCameraSource;
    SurfaceView mCameraView;
    BarcodeDetector barcodeDetector;
    private static final String TAG = "LicenciaActivity";
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are logged
     * and passed to the superclass.
     */
    private static final int requestPermissionID = 101;

    /**
     * Working copies of the session values. Page methods overwrite them from preferences, buttons
     * overwrite area, and the tasks send and save them. clave is read from the sign-in field and
     * sent only by LoginRequest; tiempo is written by timerRunnable.
     */
    String usuario, sucursal, area = "", codigounico, clave, tiempo;
    /**
     * Last object fetched by getListData or getGridData, or an empty object when that fetch
     * failed. downloadListData reads the sale header from it after its own fetch.
     */
    JSONObject datosVenta;
    SharedPreferences data;
    /**
     * Wall-clock start of the order timer in milliseconds, set by ProcesandoPedidoPage and read on
     * every timerRunnable tick.
     */
    long startTime = 0;
    /**
     * Uses INVISIBLE rather than GONE in both directions, so the labels and logo keep their layout
     * space while hidden.
     */
    public void UserStatsVisible()
    {
        usuariolbl.setVisibility(View.VISIBLE);
        sucursallbl.setVisibility(View.VISIBLE);
        logoperico.setVisibility(View.VISIBLE);
    }
    public void UserStatsNoVisible()
    {
        usuariolbl.setVisibility(View.INVISIBLE);
        sucursallbl.setVisibility(View.INVISIBLE);
        logoperico.setVisibility(View.INVISIBLE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_usuario4, container, false);
        // Preferences are opened once per view and kept in data, which every page method and task
        // reuses for reads and commits.
        data = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        viewFlipper = rootview.findViewById(R.id.viewflipper);
        mCameraView = rootview.findViewById(R.id.surfaceView1);

        // This Conexion instance is captured by the Entrar listener below for its online check.
        Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        // Declared final so the Entrar listener can read the typed text at click time.
        final EditText usuariotxt = rootview.findViewById(R.id.txtusuario);
        final EditText clavetxt = rootview.findViewById(R.id.txtclave);
        usuariolbl = rootview.findViewById(R.id.labelusuario);
        sucursallbl = rootview.findViewById(R.id.labelsucursal);
        logoperico = rootview.findViewById(R.id.imageView23);
        gridpedidos = rootview.findViewById(R.id.gridPedidos);
        // Labels start hidden; EmpleadosPage and ElegirPedido show them once a signed-in user is
        // known.
        UserStatsNoVisible();
        final Button sucursalesbtn = rootview.findViewById(R.id.btnsucursales);
        sucursalesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup only changes the button's text. That text is the branch value read at
                // sign-in, so whatever the button shows when Entrar is pressed is what gets sent.
                PopupMenu popupMenu = new PopupMenu(getActivity(), sucursalesbtn);
                popupMenu.getMenuInflater().inflate(R.menu.sucursales_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        sucursalesbtn.setText(menuItem.getTitle());
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        Button entrarbtn = rootview.findViewById(R.id.btnentrar);
        entrarbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three sign-in values are read at click time into the shared fields, which
                // LoginRequest then sends.
                usuario = usuariotxt.getText().toString();
                clave = clavetxt.getText().toString();
                sucursal = sucursalesbtn.getText().toString();

                // Three accented menu titles are mapped to the unaccented names sent to the
                // service. Any other title is sent unchanged, including the button's initial text
                // if no branch was picked.
                if (sucursal.equals("Héctor Terán")) {
                    sucursal = "Hector Teran";
                }

                if (sucursal.equals("Aviación")) {
                    sucursal = "Aviacion";
                }

                if (sucursal.equals("Lázaro Cárdenas")) {
                    sucursal = "Lazaro Cardenas";
                }

                // No request starts while offline; the user only sees a short toast.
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
        // Stops the repeating timer so it no longer updates timerTextView after the view is torn
        // down.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case requestPermissionID: {
                // The camera starts only when the first grant entry is granted; a denial does
                // nothing further.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Permission is checked again before starting; the method returns without
                        // starting the camera if it is not granted.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Binds the camera preview to the surface view's holder. An IOException is
                        // printed and the camera stays off.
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
     * Wires the warehouse state page (child 3). Each of the two state buttons sets area to a fixed
     * department and posts it with PostUpdateEstadoAlmacen, which moves on to the in-progress page
     * on success. The back button returns to the menu.
     */
    public void TipoAlmacen()
    {

        // ActualizarCodigo commits codigounico just before calling this method, so the code
        // reloaded here and posted later is the one searched in the picker.
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");
        Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        Button igualacion = rootview.findViewById(R.id.btnalmacen2);
        igualacion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Set before the task starts because PostUpdateEstadoAlmacen reads the area field
                // as the department to send.
                area = "Igualacion";
                if(conexion.isNetworkOnline(getContext()))
                {
                    new PostUpdateEstadoAlmacen().execute();
                }
                else
                {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button enproceso = rootview.findViewById(R.id.btnalmacen3);
        enproceso.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                area = "En proceso";
                if(conexion.isNetworkOnline(getContext()))
                {
                    new PostUpdateEstadoAlmacen().execute();
                }
                else
                {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button regresar2 = rootview.findViewById(R.id.btnregresar2);
        regresar2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Going back does not write preferences. EmpleadosPage reloads area from them, so
                // the department picked here is dropped.
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });
    }
    /**
     * Wires the order picker (child 2). It shows the user and branch and lets the user type or tap
     * a code. The search button hands the code to ActualizarCodigo, which acts according to the
     * current area.
     */
    public void ElegirPedido() {
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");
        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);
        UserStatsVisible();
        Button regresar = rootview.findViewById(R.id.btnregresar);
        regresar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });
        // Kept in a field because the grid item click set up in downloadGridData writes into it.
        codigotxt = rootview.findViewById(R.id.codigotxt);

        Button btnbuscar = rootview.findViewById(R.id.btnbuscar);
        btnbuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code becomes the shared codigounico field, which PostUpdateEstado
                // sends.
                codigounico = codigotxt.getText().toString();
                Conexion conexion = new Conexion();
                conexion.setLaxStrictMode();

                if (conexion.isNetworkOnline(getContext()))
                {
                    ActualizarCodigo(codigounico);
                }
                else {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Pending orders for the branch are fetched each time this page is wired, which refreshes
        // the grid.
        new downloadGridData().execute();
        UserStatsVisible();
    }

    /**
     * Branches on area. Entregada and Repartidor post the code at once with PostUpdateEstado.
     * Almacen saves the code and session, wires TipoAlmacen and shows child 3 so a department can
     * be chosen first. Any other area does nothing. The parameter shadows the field: it is logged
     * and, for Almacen, saved. PostUpdateEstado reads the field, which the search button set to
     * the same value.
     */
    public void ActualizarCodigo(String codigounico)
    {
        Log.d("codigo", codigounico);

        if (area.equals("Entregada") || area.equals("Repartidor"))
        {
            new PostUpdateEstado().execute();
        }

        if (area.equals("Almacen"))
        {
            // Must be committed before TipoAlmacen, because that method reloads codigounico and
            // area from preferences.
            SharedPreferences.Editor editor = data.edit();
            editor.putString("codigounico", codigounico);
            editor.putString("area", area);
            editor.putString("usuario", usuario);
            editor.putString("sucursal", sucursal);
            editor.commit();

            TipoAlmacen();
            viewFlipper.setDisplayedChild(3);
        }
    }

    /**
     * Wires the in-progress page (child 4). It loads the sale details, starts the elapsed-time
     * display and wires the finish buttons. Both buttons post through PostUpdateEstadoProceso,
     * which also sends the elapsed time and the employee.
     */
    public void ProcesandoPedidoPage()
    {
        startTime = 0;
        Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");
        new downloadListData().execute();
        timerTextView = rootview.findViewById(R.id.titulotxt3);
        // Set just before the first tick, which is posted with no delay, so the display starts at
        // 0:00.
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);

        Button listo = rootview.findViewById(R.id.btnalmacen4);
        listo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Listo and Entregada are the two department values this page can send; the field
                // is set before the task reads it.
                area = "Listo";
                if(conexion.isNetworkOnline(getContext()))
                {
                    new PostUpdateEstadoProceso().execute();
                }
                else
                {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // area was reloaded from preferences above, where PostUpdateEstado saved Repartidor. For
        // that role the Listo button is hidden, so Entregado is the way to finish.
        if (area.equals("Repartidor"))
        {
            listo.setVisibility(View.INVISIBLE);
        }
        else
        {
            listo.setVisibility(View.VISIBLE);
        }

        Button entregado = rootview.findViewById(R.id.btnentregado2);
        entregado.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                area = "Entregada";
                if(conexion.isNetworkOnline(getContext()))
                {
                    new PostUpdateEstadoProceso().execute();
                }
                else
                {
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * Wires the role menu (child 1). Each role button stores its area with the current user and
     * branch, then opens the order picker. Sign-out writes login 0 and returns to child 0.
     */
    public void EmpleadosPage() {
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");
        UserStatsVisible();
        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);
        Button cerrarsesion = rootview.findViewById(R.id.btncerrarsesion);
        cerrarsesion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the login flag is cleared; usuario, sucursal, area and codigounico stay in
                // preferences.
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("login", 0);
                editor.commit();
                viewFlipper.setDisplayedChild(0);
                UserStatsNoVisible();
            }
        });
        Button almacen = rootview.findViewById(R.id.btnalmacen);
        almacen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                area = "Almacen";
                // area is committed before ElegirPedido because that method reloads it from
                // preferences, and ActualizarCodigo later branches on it.
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);

                editor.commit();
                viewFlipper.setDisplayedChild(2);

                ElegirPedido();
            }
        });
        Button repartidor = rootview.findViewById(R.id.btnrepartidor);
        repartidor.setOnClickListener(new View.OnClickListener() {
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
        Button entregado = rootview.findViewById(R.id.btnentregado);
        entregado.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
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
        // The comparison ignores case, so any capitalization of this user name hides the Almacen
        // and Repartidor buttons, leaving Entregado as the only role button.
        if (usuario.toLowerCase().equals("usuarioexterno"))
        {
            repartidor.setVisibility(View.INVISIBLE);
            almacen.setVisibility(View.INVISIBLE);
        }
        else
        {
            repartidor.setVisibility(View.VISIBLE);
            almacen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the sale for the current code and branch in the background. doInBackground returns
     * Success whether or not the fetch worked; failures are only logged, and onPostExecute fills
     * in what it can.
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
        protected String doInBackground(Void... param) {

            try {

                // details stays null if getListData throws. The adapter call in onPostExecute sits
                // inside a catch-all, so any exception raised there is swallowed.
                details = getListData();
            } catch (Exception e) {
                Log.v("log_tag", "Error in http connection " + e.toString());
            }

            return "Success";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.hide();
            pd.dismiss();
            TextView ventanotxt = rootview.findViewById(R.id.textView3);
            TextView clientetxt = rootview.findViewById(R.id.textView4);
            TextView fechatxt = rootview.findViewById(R.id.textView5);

            // Header labels are filled in order. A missing key throws and skips the rest: with no
            // nombre key, none of the three labels change.
            try {
                clientetxt.setText("Cliente: " + datosVenta.getString("nombre"));
                ventanotxt.setText("No.Venta: " + datosVenta.getInt("noventa"));
                fechatxt.setText("Fecha: " + datosVenta.getString("fecha"));
            } catch (JSONException e) {
            }

            try {
                ListView list = rootview.findViewById(R.id.listaview);
                list.setAdapter(new CustomListAdapter(getContext(), details));

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fetches the branch's pending orders in the background for the picker grid. Like
     * downloadListData, it returns Success even when the fetch fails.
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
        protected String doInBackground(Void... param) {

            try {

                details = getGridData();
            } catch (Exception e) {
                Log.v("log_tag", "Error in http connection " + e.toString());
            }

            return "Success";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.hide();
            pd.dismiss();
            try {
                gridpedidos.setAdapter(new CustomGridAdapter(getContext(), details));
                // Tapping an order only copies its code into the search field; the user still has
                // to press search to act on it.
                gridpedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Items items = (Items) gridpedidos.getItemAtPosition(position);
                        codigotxt.setText(items.getCodigounico());
                    }
                });
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Blocking GET that always returns a JSONObject: the parsed body, or an empty object when the
     * request fails or the body is not a JSON object. BasicResponseHandler throws for status codes
     * of 300 and up. That exception is an IOException, so response stays empty and parsing falls
     * back to the empty object.
     */
    public JSONObject obtenerJson(String enlace)
    {
        DefaultHttpClient cliente = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(enlace);
        ResponseHandler<String> rh = new BasicResponseHandler();
        String response = "";
        JSONObject jObject;

        try
        {
            response = cliente.execute(httpget, rh);
            Log.d("Prueba", response);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // An empty string throws JSONException here, so a failed request becomes an empty
            // object instead of an error.
            jObject = new JSONObject(response);
        }
        catch (JSONException e)
        {
            jObject = new JSONObject();
        }
        // A new client is built and shut down on each call, so nothing is kept open between
        // fetches.
        cliente.getConnectionManager().shutdown();
        return jObject;
    }
    /**
     * Builds the product rows for the sale; both query values are URL-encoded. With no productos
     * array the list is empty. An entry missing descripcion or cantidad is skipped and the rest
     * are kept, so three entries with the second lacking cantidad give two rows.
     */
    private ArrayList<Items> getListData()
    {
        ArrayList<Items> productos = new ArrayList<Items>();
        datosVenta = new JSONObject();
        // The whole response replaces datosVenta, so downloadListData reads the header fields from
        // the same object the rows came from.
        datosVenta = obtenerJson("http://api.example/ventasservices/Service1.svc/detalleventa/?codigounico="+ URLEncoder.encode(codigounico) + "&sucursal=" + URLEncoder.encode(sucursal));

        try
        {
            JSONArray arrayvalores = datosVenta.getJSONArray("productos");
            for (int i = 0; i< arrayvalores.length(); i++)
            {
                try
                {
                    Items producto = new Items();
                    producto.setDescripcion(arrayvalores.getJSONObject(i).getString("descripcion"));
                    producto.setCantidad(arrayvalores.getJSONObject(i).getInt("cantidad"));
                    productos.add(producto);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException ex)
        {

        }

        return productos;
    }
    /**
     * Builds the picker's order list for the branch from the listapedidos array. Each entry needs
     * codigounico and noventa or it is skipped, and an absent array gives an empty list. It also
     * overwrites datosVenta, the same field getListData fills.
     */
    private ArrayList<Items> getGridData()
    {
        ArrayList<Items> pedidos = new ArrayList<Items>();
        datosVenta = new JSONObject();
        datosVenta = obtenerJson("http://api.example/ventasservices/service1.svc/obtenerpedidos/?sucursal=" + URLEncoder.encode(sucursal));

        try
        {
            JSONArray arrayvalores = datosVenta.getJSONArray("listapedidos");
            for (int i = 0; i< arrayvalores.length(); i++)
            {
                try
                {
                    Items pedido = new Items();
                    pedido.setCodigounico(arrayvalores.getJSONObject(i).getString("codigounico"));
                    pedido.setNoventa(arrayvalores.getJSONObject(i).getInt("noventa"));
                    pedidos.add(pedido);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException ex)
        {

        }

        return pedidos;
    }


    /**
     * Signs in by POSTing usuario, clave and sucursal as JSON. doInBackground returns the server's
     * message, or the exception text on failure. Only the exact message Usuario encontrado opens
     * the menu.
     */
    private class LoginRequest extends AsyncTask<Void, Void, String>
    {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                URL url = new URL("https://api.example/ventasservices/Service1.svc/iniciarsesion");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("usuario", usuario);
                jsonParam.put("clave", clave);
                jsonParam.put("sucursal", sucursal);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // Body is written as UTF-8 to match the charset declared in Content-Type.
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;
                // Non-200 responses are still read, from the error stream, so the server's JSON
                // message can be shown to the user.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                }
                else
                {
                    is = conn.getErrorStream();
                }

                String result = "";

                try
                {
                    // If the stream cannot be read, as with a null error stream, the catch below
                    // logs and result stays empty. Parsing it then throws JSONException, the
                    // exception text is returned, and mensaje stays empty.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // Each line gets its newline back, which the JSON parser ignores.
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);

                }
                catch (Exception e)
                {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                // Both message and status must be present; a body missing either one fails with
                // JSONException and returns the exception text.
                JSONObject resJSON = new JSONObject(result);
                mensaje = resJSON.getString("message");
                status = resJSON.getInt("status");
            }

            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String resultado)
        {
            super.onPostExecute(resultado);
            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);
            // Shows whatever doInBackground returned, whether the server message or the exception
            // text.
            Toast.makeText(getActivity(), resultado, Toast.LENGTH_SHORT).show();

            // On success, login 1 and the session are committed before the flip because
            // EmpleadosPage reloads usuario and sucursal from preferences.
            if (mensaje.equals("Usuario encontrado"))
            {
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
    /**
     * Posts codigounico, sucursal and area (sent as departamento) to change an order's state;
     * ActualizarCodigo uses it for the Repartidor and Entregada roles. On the reply Estado
     * actualizado it saves the session and goes to the in-progress page for Repartidor, or back to
     * the menu otherwise. Any other reply, including an exception, toasts that the code seems
     * invalid.
     */
    private class PostUpdateEstado extends AsyncTask<Void, Void, String>
    {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                URL url = new URL("https://api.example/ventasservices/Service1.svc/cambiarestadopedido");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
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
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                }
                else
                {
                    is = conn.getErrorStream();
                }

                String result = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);

                }
                catch (Exception e)
                {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                JSONObject resJSON = new JSONObject(result);
                mensaje = resJSON.getString("message");
                status = resJSON.getInt("status");
            }

            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String resultado)
        {
            super.onPostExecute(resultado);
            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);
            Toast.makeText(getContext(), resultado, Toast.LENGTH_SHORT).show();

            if (mensaje.equals("Estado actualizado"))
            {
                // Repartidor moves on to child 4 to time the delivery. ProcesandoPedidoPage runs
                // after the commit, so it reads this code and area.
                if (area.equals("Repartidor"))
                {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    ProcesandoPedidoPage();
                    viewFlipper.setDisplayedChild(4);
                }
                else {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    viewFlipper.setDisplayedChild(1);
                    EmpleadosPage();
                }
            }
            else
            {
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Posts the department chosen on the warehouse page for the saved code and branch. The request
     * and reply handling match PostUpdateEstado, but success always leads to the in-progress page.
     */
    private class PostUpdateEstadoAlmacen extends AsyncTask<Void, Void, String>
    {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                URL url = new URL("https://api.example/ventasservices/Service1.svc/cambiarestadopedido");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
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
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                }
                else
                {
                    is = conn.getErrorStream();
                }

                String result = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);

                }
                catch (Exception e)
                {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                JSONObject resJSON = new JSONObject(result);
                mensaje = resJSON.getString("message");
                status = resJSON.getInt("status");
            }

            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String resultado)
        {
            super.onPostExecute(resultado);
            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);
            Toast.makeText(getContext(), resultado, Toast.LENGTH_SHORT).show();

            // ProcesandoPedidoPage reloads area from preferences, so it sees the committed
            // Igualacion or En proceso. Neither equals Repartidor, so Listo stays visible.
            if (mensaje.equals("Estado actualizado"))
            {
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico", codigounico);
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                ProcesandoPedidoPage();
                viewFlipper.setDisplayedChild(4);
            }
            else
            {
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Finishes an order as Listo or Entregada. Besides code, branch and department, it posts
     * tiempoentrega (the timer text with a dot) and empleado (the current user).
     */
    private class PostUpdateEstadoProceso extends AsyncTask<Void, Void, String>
    {
        private ProgressDialog pd = new ProgressDialog(getContext());
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                URL url = new URL("https://api.example/ventasservices/Service1.svc/cambiarestadopedido");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);
                // tiempo holds the value from the last tick, for example 2.05 for two minutes and
                // five seconds.
                jsonParam.put("tiempoentrega", tiempo);
                jsonParam.put("empleado", usuario);

                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                }
                else
                {
                    is = conn.getErrorStream();
                }

                String result = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);

                }
                catch (Exception e)
                {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                JSONObject resJSON = new JSONObject(result);
                mensaje = resJSON.getString("message");
                status = resJSON.getInt("status");
            }

            catch(IOException | JSONException e)
            {
                return e.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String resultado)
        {
            super.onPostExecute(resultado);
            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);
            Toast.makeText(getContext(), resultado, Toast.LENGTH_SHORT).show();
            if (mensaje.equals("Estado actualizado"))
            {
                // The timer stops only on success, so after a failed post it keeps counting and
                // the user can press the button again.
                timerHandler.removeCallbacks(timerRunnable);
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico", codigounico);
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
            else
            {
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the fragment; the ticks below update
     * timerTextView through it.
     */
    Handler timerHandler = new Handler();
    // Muestra el tiempo transcurrido como m:ss y lo guarda con punto para enviarlo
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Elapsed time splits into whole minutes and leftover seconds. For example, 125400 ms
            // gives 125 s, that is 2 minutes and 5 seconds, shown as 2:05.
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerTextView.setText(String.format("%d:%02d", minutes, seconds));
            // tiempo is read back from the label and the colon becomes a dot, so 2:05 is stored as
            // 2.05 for PostUpdateEstadoProceso.
            tiempo = timerTextView.getText().toString();
            tiempo = tiempo.replace(':', '.');
            // A new tick every 500 ms keeps the seconds shown within half a second of the true
            // value. The loop runs until removeCallbacks in onDestroyView or after a successful
            // finish.
            timerHandler.postDelayed(this, 500);
        }
    };
}
