/*
 * Runs an order-status workflow for employees inside a single fragment, using a ViewFlipper whose
 * children are login (0), an employee menu (1), order selection (2), a storage-state choice (3)
 * and an in-progress order with a running timer (4). Each screen method reloads usuario, sucursal,
 * area and codigounico from the private SharedPreferences file and wires that screen's buttons.
 * The AsyncTask inner classes POST JSON to the order service or GET order lists, and on a matching
 * reply they commit the same keys and move the flipper to the next child. These preferences, and
 * the fields loaded from them, are the state every screen shares, so a value must be committed
 * before the next screen method runs or that method reads the old one. The area field decides both
 * the branch taken in ActualizarCodigo and the departamento value sent to the server.
 */
package com.gallevio.elpericogo;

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
 * Keeps every view reference and session value as instance state, so the screen methods below must
 * only run after onCreateView has inflated rootview and loaded data.
 */
public class Usuario1Fragment extends Fragment  {

    /**
     * Last JSON object fetched by getListData or getGridData; each one overwrites it, and
     * downloadListData's onPostExecute reads its nombre, noventa and fecha keys.
     */
    JSONObject datosVenta;
    /**
     * Name of the private preferences file shared by every screen; it holds login, usuario,
     * sucursal, area and codigounico.
     */
    public static String filename = "datosEmpleados1";
    SharedPreferences data;
    CameraSource mCameraSource;
    SurfaceView mCameraView;
    BarcodeDetector barcodeDetector;
    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int requestPermissionID = 101;
    private static final String TAG = "LicenciaActivity";
    ViewFlipper viewFlipper;
    EditText codigotxt;
    View rootview;
    /**
     * Session fields reloaded from preferences by each screen method and overwritten by button
     * handlers; the AsyncTasks read them on their background thread when they build request
     * bodies.
     */
    String usuario, sucursal, clave, area = "", codigounico;
    /**
     * Elapsed time as minutes.seconds text, written by timerRunnable and sent as tiempoentrega by
     * PostUpdateEstadoProceso.
     */
    String tiempo;
    TextView usuariolbl, sucursallbl, timerTextView;
    ImageView logoperico;
    GridView gridpedidos;
    /**
     * Epoch milliseconds the timer counts from; ProcesandoPedidoPage sets it just before posting
     * timerRunnable.
     */
    long startTime = 0;
    //runs without a timer by reposting this handler at the end of the runnable
    Handler timerHandler = new Handler();
    /**
     * Computes the time elapsed since startTime on the main thread. Example: 125300 ms gives 125
     * seconds, which is 2 minutes and 5 seconds, shown as 2:05 and stored in tiempo as 2.05. The
     * %02d keeps the seconds two digits wide.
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
            tiempo = tiempo.replace(':','.');
            // Reposting every 500 ms keeps the display within half a second of the true time; the
            // loop ends only through removeCallbacks in onDestroyView or after a successful
            // PostUpdateEstadoProceso.
            timerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Shows the user name, branch label and logo once a logged-in screen is open.
     */
    public void UserStatsVisible(){
        usuariolbl.setVisibility(View.VISIBLE);
        sucursallbl.setVisibility(View.VISIBLE);
        logoperico.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the header again; used before login and after logout.
     */
    public void UserStatsNoVisible(){
        usuariolbl.setVisibility(View.INVISIBLE);
        sucursallbl.setVisibility(View.INVISIBLE);
        logoperico.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootview=inflater.inflate(R.layout.fragment_usuario1, container, false);

        // Loads the saved session so the fields are defined before any screen method runs; a
        // missing key becomes an empty string.
        data = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        viewFlipper = rootview.findViewById(R.id.viewflipper); // Initialized ViewFlipper
        mCameraView = rootview.findViewById(R.id.surfaceView1);
        // Declared final so the click listeners below can capture it; each click checks the
        // network before it starts a request.
        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        // Final locals so the login listener can read their text at click time.
        final EditText usuariotxt = rootview.findViewById(R.id.txtusuario);
        final EditText clavetxt = rootview.findViewById(R.id.txtclave);
        usuariolbl = rootview.findViewById(R.id.labelusuario);
        sucursallbl = rootview.findViewById(R.id.labelsucursal);
        logoperico = rootview.findViewById(R.id.imageView23);
        // Kept as a field because downloadGridData fills it later from its onPostExecute.
        gridpedidos = rootview.findViewById(R.id.gridPedidos);

        // The header stays hidden until a login succeeds.
        UserStatsNoVisible();
        final Button sucursalesbtn = rootview.findViewById(R.id.btnsucursales);
        sucursalesbtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Choosing a menu item only changes the button text, and that text is what the
                // login handler sends as sucursal.
                PopupMenu popup = new PopupMenu(getActivity(), sucursalesbtn);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.sucursales_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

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
            public void onClick(View v) {

                // Credentials and branch are read at click time, so edits made after the click do
                // not change a request already started.
                usuario = usuariotxt.getText().toString();
                clave = clavetxt.getText().toString();
                sucursal = sucursalesbtn.getText().toString();
                // The three accented menu titles are rewritten to unaccented forms before sending,
                // e.g. Lázaro Cárdenas becomes Lazaro Cardenas; any other title passes through
                // unchanged.
                if(sucursal.equals("Héctor Terán")){
                    sucursal = "Hector Teran";
                }
                if(sucursal.equals("Aviación")){
                    sucursal = "Aviacion";
                }
                if(sucursal.equals("Lázaro Cárdenas")){
                    sucursal = "Lazaro Cardenas";
                }
                // A request starts only when isNetworkOnline returns true; otherwise a toast is
                // shown and no state changes.
                if (conexion.isNetworkOnline(getContext())) {
                    new LoginRequest().execute();
                }else{
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }

            }
        });


        return rootview;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer loop so it does not keep writing to timerTextView after the view is
        // gone.
        timerHandler.removeCallbacks(timerRunnable);
    }


    /**
     * Posts usuario, clave and sucursal as JSON; when the reply's message is Usuario encontrado it
     * saves the login state and opens the employee menu.
     */
    private class LoginRequest extends AsyncTask<Void, Void, String> {

        /**
         * Created when the task object is constructed on the main thread, so getContext must be
         * non-null at that point.
         */
        private ProgressDialog pd = new ProgressDialog(getContext());
        /**
         * Set from the reply in doInBackground and read in onPostExecute; it stays empty when the
         * request or the parse fails.
         */
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot act on the screen while the login is in flight.
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                URL url = new URL("https://pedidos.example/pedidoservices/Service1.svc/iniciarsesion");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                final JSONObject jobject = new JSONObject();
                jobject.put("usuario", usuario);
                jobject.put("clave", clave);
                jobject.put("sucursal", sucursal);

                // Writing the body sends the POST; flush and close finish the request before the
                // response code is read.
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jobject.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;

                // Replies other than 200 are read from the error stream so a server message can
                // still be parsed.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    is = conn.getInputStream();
                }else{
                    is = conn.getErrorStream();
                }


                String result ="";

                try {
                    // If the stream is null or reading fails, the inner catch only logs, result
                    // stays empty, and the JSONObject parse below throws, so the exception text
                    // becomes the return value.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                // The reply must contain both message and status; a missing key throws
                // JSONException and the task returns its text instead of the message.
                JSONObject json = new JSONObject(result);
                mensaje = json.getString("message");
                status = json.getInt("status");

                return mensaje;

            } catch (IOException | JSONException e) {
                // Returning the exception text lets onPostExecute show it in the toast, while
                // mensaje stays empty so no login is saved.
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);

            // The toast shows either the server message or the exception text.
            Toast.makeText(getActivity(), resultado, Toast.LENGTH_SHORT).show();

            // An exact string match on the server message decides success; only then are login,
            // usuario and sucursal committed.
            if(mensaje.equals("Usuario encontrado")) {
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("login", 1);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                // commit writes synchronously, so EmpleadosPage, which reads preferences right
                // after, sees the new values.
                editor.commit();
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case requestPermissionID: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // This check returns early when the camera permission is still not held,
                        // so start is reached only with the permission granted.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mCameraSource.start(mCameraView.getHolder());
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
                break;
            }
            default: {
                // Unknown request codes are logged and passed on to the superclass.
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Storage-state screen (child 3): wires two buttons that set area to a state and post it, plus
     * a back button to the employee menu.
     */
    public void TipoAlmacen() {

        // Reloads the values that ActualizarCodigo committed just before calling this method.
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        final Button igualacionbtn = rootview.findViewById(R.id.btnalmacen2);
        igualacionbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // area is changed before the task starts because PostUpdateEstadoAlmacen sends
                // this field as departamento.
                area = "Igualacion";

                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoAlmacen().execute();
                }else{
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button enprocesobtn = rootview.findViewById(R.id.btnalmacen3);
        enprocesobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area = "En proceso";

                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoAlmacen().execute();
                }else{
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button regresarbtn = rootview.findViewById(R.id.btnregresar2);
        regresarbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Going back only changes the screen; area keeps the last value set.
                    viewFlipper.setDisplayedChild(1);
                    EmpleadosPage();
            }
        });
    }

    /**
     * Processing screen (child 4): downloads the sale details, starts the elapsed timer and wires
     * the Listo and Entregada buttons.
     */
    public void ProcesandoPedidoPage() {
        startTime = 0;
        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        // area is read from preferences, so callers must commit the new area first, as
        // PostUpdateEstadoAlmacen and PostUpdateEstado do.
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        // The download runs in the background; the timer starts without waiting for it.
        new downloadListData().execute();
        timerTextView = rootview.findViewById(R.id.titulotxt3);
        // The timer counts from this moment, and posting with zero delay shows 0:00 at once.
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);

        final Button listoBtn = rootview.findViewById(R.id.btnalmacen4);
        listoBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // area is set before posting because PostUpdateEstadoProceso sends it as
                // departamento, together with tiempo and empleado.
                area = "Listo";
                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoProceso().execute();
                }else{
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When area is Repartidor the Listo button is hidden, which leaves only Entregada.
        if(area.equals("Repartidor")){
            listoBtn.setVisibility(View.INVISIBLE);
        }else{
            listoBtn.setVisibility(View.VISIBLE);
        }

        final Button entregadoBtn = rootview.findViewById(R.id.btnentregado2);
        entregadoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area = "Entregada";

                if (conexion.isNetworkOnline(getContext())) {
                    new PostUpdateEstadoProceso().execute();
                }else{
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Order selection screen (child 2): shows the header, wires the back and search buttons, and
     * downloads the branch's order grid.
     */
    public void ElegirPedido() {

        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);
        UserStatsVisible();

        Button regresarbtn = rootview.findViewById(R.id.btnregresar);
        regresarbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                viewFlipper.setDisplayedChild(1);
                EmpleadosPage();
            }
        });

        codigotxt = rootview.findViewById(R.id.codigotxt);
        Button buscarBtn = rootview.findViewById(R.id.btnbuscar);
        buscarBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The field is set before the call, so the tasks, which read the field, send the
                // same code that is passed as the argument.
                codigounico = codigotxt.getText().toString();
                Conexion conexion = new Conexion();
                conexion.setLaxStrictMode();

                if (conexion.isNetworkOnline(getContext())) {
                    ActualizarCodigo(codigounico);
                }else{
                    Toast.makeText(getContext(), "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The grid fills codigotxt when an item is tapped, so the user can pick an order instead
        // of typing its code.
        new downloadGridData().execute();
    }


    /**
     * Chooses by area: Entregada and Repartidor post the state at once, while Almacen saves the
     * code and opens the storage-state screen; any other area value does nothing. The parameter
     * shadows the field, but the search handler has already set the field to the same value.
     */
    public void ActualizarCodigo(String codigounico){
        Log.d("codigo", codigounico);
        if (area.equals("Entregada") || area.equals("Repartidor")){
            new PostUpdateEstado().execute();
        }
        if(area.equals("Almacen")) {
            // Committed before TipoAlmacen, which reloads these keys from preferences.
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
     * Employee menu (child 1): loads the session, shows the header, and wires logout plus three
     * role buttons that set area and open order selection.
     */
    public void EmpleadosPage(){

        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");

        UserStatsVisible();
        usuariolbl.setText(usuario);
        sucursallbl.setText(sucursal);
        final Button cerrarSesionBtn = rootview.findViewById(R.id.btncerrarsesion);
        cerrarSesionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout clears only the login flag; usuario, sucursal and area stay saved.
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("login", 0);
                editor.commit();
                viewFlipper.setDisplayedChild(0);
                UserStatsNoVisible();
            }
        });


        final Button almacenBtn = rootview.findViewById(R.id.btnalmacen);
        almacenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each role button commits area before ElegirPedido, which reads area back from
                // preferences; the three handlers differ only in the area value.
                area = "Almacen";
                SharedPreferences.Editor editor = data.edit();
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                viewFlipper.setDisplayedChild(2);
                ElegirPedido();
            }
        });


        final Button repBtn = rootview.findViewById(R.id.btnrepartidor);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        final Button entregadoBtn = rootview.findViewById(R.id.btnentregado);
        entregadoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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



        // For the user named quickly, compared case-insensitively, the Repartidor and Almacen
        // buttons are hidden; every other user sees them.
        if(usuario.toLowerCase().equals("quickly")){
            repBtn.setVisibility(View.INVISIBLE);
            almacenBtn.setVisibility(View.INVISIBLE);
        }else{
            repBtn.setVisibility(View.VISIBLE);
            almacenBtn.setVisibility(View.VISIBLE);
        }


    }

    /**
     * GETs a URL and parses the body as JSON. On an IOException the response stays empty, the
     * parse throws and is swallowed, so the caller gets an empty JSONObject rather than null.
     */
    public JSONObject obtenerJson (String url){

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        BasicResponseHandler responseHandler = new BasicResponseHandler();
        String response = "";
        try{
            // BasicResponseHandler returns the body as a string and throws HttpResponseException,
            // an IOException, for a status of 300 or more, so such replies are treated like a
            // network failure.
            response = httpclient.execute(httpget, responseHandler);
            Log.d("Prueba", response);
        }catch (IOException e){
            e.printStackTrace();
        }
        JSONObject respuesta = new JSONObject();
        try{
            respuesta = new JSONObject(response);
        }catch (JSONException e){

        }
        // Shuts down this call's connection manager; each call creates a new client.
        httpclient.getConnectionManager().shutdown();
        return respuesta;
    }


    /**
     * Posts codigounico, sucursal and area as departamento; on Estado actualizado it saves the
     * session and opens the processing screen, otherwise it shows an invalid-code toast.
     */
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

        @Override
        protected String doInBackground(Void... params) {

            try {
                URL url = new URL("https://pedidos.example/pedidoservices/Service1.svc/cambiarestadopedido");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                final JSONObject jobject = new JSONObject();
                jobject.put("codigounico", codigounico);
                jobject.put("sucursal", sucursal);
                jobject.put("departamento", area);


                Log.i("JSON", jobject.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jobject.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;

                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    is = conn.getInputStream();
                }else{
                    is = conn.getErrorStream();
                }


                String result ="";

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                JSONObject json = new JSONObject(result);
                mensaje = json.getString("message");
                status = json.getInt("status");

                return mensaje;

            } catch (IOException | JSONException e) {
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);



            Toast.makeText(getContext(), resultado, Toast.LENGTH_SHORT).show();

            // Any other message, including exception text, counts as failure and leaves the screen
            // unchanged.
            if(mensaje.equals("Estado actualizado")) {

                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico", codigounico);
                editor.putString("area", area);
                editor.putString("usuario", usuario);
                editor.putString("sucursal", sucursal);
                editor.commit();
                // ProcesandoPedidoPage runs before the flip so that child 4's views are wired when
                // it appears.
                ProcesandoPedidoPage();
                viewFlipper.setDisplayedChild(4);
            }else{
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Same POST as PostUpdateEstadoAlmacen plus tiempoentrega from the timer and empleado; used by
     * the Listo and Entregada buttons on the processing screen.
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
        protected String doInBackground(Void... params) {

            try {
                URL url = new URL("https://pedidos.example/pedidoservices/Service1.svc/cambiarestadopedido");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                final JSONObject jobject = new JSONObject();
                jobject.put("codigounico", codigounico);
                jobject.put("sucursal", sucursal);
                jobject.put("departamento", area);
                // Holds the last text timerRunnable wrote, e.g. 2.05 after 2 minutes and 5
                // seconds.
                jobject.put("tiempoentrega", tiempo);
                jobject.put("empleado", usuario);


                Log.i("JSON", jobject.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jobject.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;

                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    is = conn.getInputStream();
                }else{
                    is = conn.getErrorStream();
                }


                String result ="";

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                JSONObject json = new JSONObject(result);
                mensaje = json.getString("message");
                status = json.getInt("status");

                return mensaje;

            } catch (IOException | JSONException e) {
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);



            Toast.makeText(getContext(), resultado, Toast.LENGTH_SHORT).show();

            if(mensaje.equals("Estado actualizado")) {
                    // The timer stops only on success; after a failure it keeps running, so a
                    // later retry sends the longer elapsed time.
                    timerHandler.removeCallbacks(timerRunnable);
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    viewFlipper.setDisplayedChild(1);
                    EmpleadosPage();
            }else{
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Downloads the sale details for codigounico and sucursal, then fills the header labels and
     * the product list.
     */
    public class downloadListData extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = new ProgressDialog(getContext());
        /**
         * Product rows built in the background and handed to the list adapter in onPostExecute.
         */
        ArrayList<Items> details;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Descargando venta...");
            pd.show();
        }

        protected String doInBackground(Void... arg0) {

            try {
                //fill array list
                details = getListData();

            } catch (Exception e) {

                Log.v("log_tag", "Error in http connection " + e.toString());

            }

            // Returns Success even when getListData threw, in which case details stays null.
            return "Success";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.hide();
            pd.dismiss();


            TextView txtNoventa = rootview.findViewById(R.id.textView3);
            TextView txtCliente = rootview.findViewById(R.id.textView4);
            TextView txtFecha = rootview.findViewById(R.id.textView5);
            // If nombre is missing, the first set throws and none of the three labels change; a
            // later missing key leaves the earlier labels set.
            try {
                txtCliente.setText("Cliente: " + datosVenta.getString("nombre"));
                txtNoventa.setText("No.Venta: " + datosVenta.getInt("noventa"));
                txtFecha.setText("Fecha: " + datosVenta.getString("fecha"));

            } catch (JSONException e) {

            }



            // Any exception while setting the adapter is caught and ignored, leaving the list as
            // it was.
            try {

                ListView listview = rootview.findViewById(R.id.listaview);
                CustomListAdapter adapter = new CustomListAdapter(getContext(), details);
                listview.setAdapter(adapter);

            } catch (Exception e) {

            }

        }
    }

    /**
     * Downloads the branch's order list into the grid and makes each tap copy that order's code
     * into codigotxt.
     */
    public class downloadGridData extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = new ProgressDialog(getContext());
        ArrayList<Items> details;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Descargando pedidos...");
            pd.show();
        }

        protected String doInBackground(Void... arg0) {

            try {
                //fill array list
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

                // details may be empty when the request or parse failed, which shows an empty
                // grid.
                gridpedidos.setAdapter(new CustomGridAdapter(getContext(), details));

                gridpedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    // The tapped item is cast to Items and its code goes into the search field,
                    // ready for the Buscar button.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Items items = (Items) gridpedidos.getItemAtPosition(position);
                        codigotxt.setText(items.getCodigounico());
                    }
                });

            } catch (Exception e) {

            }

        }
    }

    /**
     * Fetches the sale detail JSON for the current codigounico and sucursal, keeps the whole
     * object in datosVenta, and maps each productos entry to an Items with descripcion and
     * cantidad.
     */
    private ArrayList<Items> getListData() {

        ArrayList<Items> listdata = new ArrayList<>();
        datosVenta = new JSONObject();

        // Values are form-encoded, e.g. the branch Hector Teran is sent as Hector+Teran.
        String path = "http://pedidos.example/pedidoservices/Service1.svc/detalleventa/?codigounico="+URLEncoder.encode(codigounico)+"&sucursal="+ URLEncoder.encode(sucursal);


        datosVenta = obtenerJson(path);

        try {
         // An empty or error reply has no productos array; the outer catch then returns the empty
         // list.
         JSONArray productos = datosVenta.getJSONArray("productos");

        for (int i = 0; i < productos.length(); i++) {

            // A bad entry is logged and skipped, and the remaining entries are still added.
            try {
                Items item = new Items();
                item.setDescripcion(productos.getJSONObject(i).getString("descripcion"));
                item.setCantidad(productos.getJSONObject(i).getInt("cantidad"));


                listdata.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }catch (JSONException e) {

    }

        return listdata;
    }

    /**
     * Fetches the order list for sucursal and maps each listapedidos entry to an Items with
     * codigounico and noventa; it also overwrites datosVenta.
     */
    private ArrayList<Items> getGridData() {

        ArrayList<Items> listdata = new ArrayList<>();
        datosVenta = new JSONObject();

        String path = "http://pedidos.example/pedidoservices/service1.svc/obtenerpedidos/?sucursal="+ URLEncoder.encode(sucursal);

        datosVenta = obtenerJson(path);

        try {
            // A missing listapedidos array yields an empty list, so the grid shows no orders.
            JSONArray pedidos = datosVenta.getJSONArray("listapedidos");

            for (int i = 0; i < pedidos.length(); i++) {

                try {
                    Items item = new Items();
                    item.setCodigounico(pedidos.getJSONObject(i).getString("codigounico"));
                    item.setNoventa(pedidos.getJSONObject(i).getInt("noventa"));

                    listdata.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }catch (JSONException e) {

        }

        return listdata;
    }

    /**
     * Posts the state for the entered code when area is Entregada or Repartidor; on success
     * Repartidor goes on to the processing screen and Entregada returns to the employee menu.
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
        protected String doInBackground(Void... params) {

            try {
                URL url = new URL("https://pedidos.example/pedidoservices/Service1.svc/cambiarestadopedido");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                final JSONObject jobject = new JSONObject();
                jobject.put("codigounico", codigounico);
                jobject.put("sucursal", sucursal);
                jobject.put("departamento", area);

                Log.i("JSON", jobject.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jobject.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                InputStream is;

                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    is = conn.getInputStream();
                }else{
                    is = conn.getErrorStream();
                }


                String result ="";

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    Log.d("Your Data", result);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                conn.disconnect();

                JSONObject json = new JSONObject(result);
                mensaje = json.getString("message");
                status = json.getInt("status");

                return mensaje;

            } catch (IOException | JSONException e) {
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            pd.dismiss();
            Log.i("prueba", "POST\n" + resultado);



            Toast.makeText(getContext(), resultado, Toast.LENGTH_SHORT).show();

            if(mensaje.equals("Estado actualizado")) {
                // Both branches commit the same keys; only the next screen differs.
                if(area.equals("Repartidor")) {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    // ProcesandoPedidoPage reads back the area just committed, so it hides Listo
                    // for Repartidor before child 4 is shown.
                    ProcesandoPedidoPage();
                    viewFlipper.setDisplayedChild(4);
                }else{
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("codigounico", codigounico);
                    editor.putString("area", area);
                    editor.putString("usuario", usuario);
                    editor.putString("sucursal", sucursal);
                    editor.commit();
                    viewFlipper.setDisplayedChild(1);
                    EmpleadosPage();
                }
            }else{
                Toast.makeText(getContext(), "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }


        }
    }
}
