/*
 * Shows one order to staff and lets them move it to a new state. On creation it reads the session
 * values from the shared preferences file, starts downloadListData to fetch the order header and
 * products through getListData and obtenerJson, and starts a running clock. Either button sets
 * area to a new state and runs PostUpdateEstado, which posts that state with the elapsed time. On
 * the reply "Estado actualizado" it stops the clock, saves the session values back and opens
 * Empleados. Back presses are ignored, so that is the only way off this screen.
 */
package com.gallevio.elpericogo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;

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

public class ProcesandoPedido extends AppCompatActivity {
    SharedPreferences data;
    /**
     * Name of the preferences file; the other screens shown here open the same name, so they share
     * one store.
     */
    public static String filename = "datos";

    /**
     * Session values read in onCreate; area is later overwritten by the buttons, and tiempo is
     * rewritten by the clock on every tick and sent as the delivery time.
     */
    String usuario, sucursal, area, codigounico, tiempo;

    /**
     * Whole order reply, set on the worker thread by getListData and read on the UI thread in
     * onPostExecute for the header fields.
     */
    JSONObject datosVenta;

    TextView timerTextView;
    /**
     * Set once in onCreate; every tick measures from this instant.
     */
    long startTime = 0;

    //runs without a timer by reposting this handler at the end of the runnable
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Example: 125000 ms gives 125 seconds, so 2 minutes and 5 seconds, shown as "2:05".
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerTextView.setText(String.format("%d:%02d", minutes, seconds));
            tiempo = timerTextView.getText().toString();
            // The colon becomes a dot before sending, so "2:05" is posted as "2.05".
            tiempo = tiempo.replace(':','.');

            // Reposting every 500 ms keeps the display within half a second; the loop stops only
            // when removeCallbacks runs after a successful update.
            timerHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_procesando_pedido);
        StatusBarUtil.setTransparent(this);
        // The same Conexion instance is captured by both click listeners to check connectivity
        // before each post.
        final Conexion conexion = new Conexion();

        conexion.setLaxStrictMode();

        data = getSharedPreferences(filename, Context.MODE_PRIVATE);
        usuario = data.getString("usuario", "");
        sucursal = data.getString("sucursal", "");
        area = data.getString("area", "");
        codigounico = data.getString("codigounico", "");
        // execute runs onPreExecute at once, showing the dialog, while the views are filled later
        // in onPostExecute on the UI thread.
        new downloadListData().execute();

        timerTextView = findViewById(R.id.titulotxt3);

        startTime = System.currentTimeMillis();
        // A zero delay makes the first tick run as soon as the main thread is free.
        timerHandler.postDelayed(timerRunnable, 0);

        Button btnalmacen = findViewById(R.id.btnalmacen4);

        btnalmacen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This value is posted as departamento and, on success, saved as the stored area.
                area = "Listo";
                if (conexion.isNetworkOnline(ProcesandoPedido.this)) {
                    new PostUpdateEstado().execute();
                }
                else {
                    Toast.makeText(ProcesandoPedido.this, "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Checks the area read from preferences, before any click has changed it; with
        // "Repartidor" only btnentregado stays usable.
        if (area.equals("Repartidor")) {
            btnalmacen.setVisibility(View.INVISIBLE);
        }
        else {
            btnalmacen.setVisibility(View.VISIBLE);
        }

        Button btnentregado = findViewById(R.id.btnentregado2);

        btnentregado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as btnalmacen, but posting "Entregada" as the new state.
                area = "Entregada";
                if (conexion.isNetworkOnline(ProcesandoPedido.this)) {
                    new PostUpdateEstado().execute();
                }
                else {
                    Toast.makeText(ProcesandoPedido.this, "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /***************************************************
     * Obtener JSON en base a URL
     ***************************************************/
    public JSONObject obtenerJson(String direccion) {

        // Starts as an empty object, so callers get a non-null result even when the request or the
        // parsing fails.
        JSONObject jObj = new JSONObject();
        String cadena = "";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(direccion);
        BasicResponseHandler responseHandler = new BasicResponseHandler();

        //Descargando datos de la web
        try {
            //execute HTTP GET request
            cadena = httpClient.execute(httpGet, responseHandler);
            Log.d("Prueba", cadena);

        }
        catch (IOException e) {
            e.printStackTrace();
        }

        //Transformando datos a objeto JSON
        try {
            // If the GET failed, cadena is still empty, parsing throws, and the empty object from
            // above is returned; a reply that is not a JSON object ends the same way.
            jObj = new JSONObject(cadena);
        } catch (JSONException e) {
        }

        // Devolviendo objeto JSON
        httpClient.getConnectionManager().shutdown();
        // A new client is built for every call and its connections are shut down before returning.
        return jObj;

    }



    /**
     * Loads the order on a worker thread behind a progress dialog, then fills the three header
     * text views and the product list.
     */
    public class downloadListData extends AsyncTask<Void,Void,String> {
        private ProgressDialog pd=new ProgressDialog(ProcesandoPedido.this);
        ArrayList<Items> details;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Descargando venta...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                details = getListData();
            }catch(Exception e){
                Log.v("log_tag", "Error in http connection "+e.toString());
            }

            // Always reports success; a failure shows up only as missing data in onPostExecute.
            return "Success";
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            pd.hide();
            pd.dismiss();
            TextView ventatxt = findViewById(R.id.textView3);
            TextView clientetxt = findViewById(R.id.textView4);
            TextView fechatxt = findViewById(R.id.textView5);

            try {
                // A missing header key stops the remaining header lines, but the product list
                // below is still set.
                clientetxt.setText("Cliente: " + datosVenta.getString("nombre"));
                ventatxt.setText("No.Venta: " + datosVenta.getInt("noventa"));
                fechatxt.setText("Fecha: " + datosVenta.getString("fecha"));
            }
            catch (JSONException e) {

            }
            try{
                ListView listView = findViewById(R.id.listaview);
                // details is null when getListData threw, and that case lands in the empty catch.
                listView.setAdapter(new CustomListAdapter(ProcesandoPedido.this, details));
            }
            catch (Exception ex){

            }
        }
    }

    /**
     * Runs on the worker thread: fetches detalleventa for the stored codigounico and sucursal,
     * keeps the full reply in datosVenta for the header, and turns the productos array into Items.
     */
    private ArrayList<Items> getListData(){

        ArrayList<Items> listaproductos = new ArrayList<>();

        datosVenta = new JSONObject();
        // Both query values are URL-encoded so spaces or symbols in them do not break the address.
        datosVenta = obtenerJson("http://pedidos.example/services/Service1.svc/detalleventa/?codigounico=" + URLEncoder.encode(codigounico) +
                "&sucursal=" + URLEncoder.encode(sucursal));

        JSONArray productos;

        try {
            productos = datosVenta.getJSONArray("productos");

            for (int i = 0; i < productos.length(); i++) {
                // A bad entry is skipped and the rest are kept; with three products where the
                // second lacks cantidad, two Items are returned.
                try {
                    Items items = new Items();
                    items.setDescripcion(productos.getJSONObject(i).getString("descripcion"));
                    items.setCantidad(productos.getJSONObject(i).getInt("cantidad"));
                    listaproductos.add(items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        catch (JSONException e) {

        }
        // Empty when the reply has no productos array, including when the request failed.
        return listaproductos;
    }

    /**
     * Posts the new state for this order as JSON and reads back a message and a status code.
     */
    private class PostUpdateEstado extends AsyncTask<Void,Void,String> {
        /**
         * Both are filled from the reply; only mensaje decides the outcome in onPostExecute.
         */
        int status = 0;
        String mensaje = "";
        private ProgressDialog pd=new ProgressDialog(ProcesandoPedido.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the dialog stays until the post finishes.
            pd.setCancelable(false);
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                URL url = new URL("https://pedidos.example/services/Service1.svc/cambiarestadopedido");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                con.setRequestProperty ("Accept","application/json");
                con.setDoOutput(true);
                con.setDoInput(true);

                //Codigo de envio del json
                JSONObject jsonParam = new JSONObject();

                // Body keys are codigounico, sucursal, departamento (the new state held in area),
                // tiempoentrega (the clock text) and empleado.
                jsonParam.put("codigounico", codigounico);
                jsonParam.put("sucursal", sucursal);
                jsonParam.put("departamento", area);
                jsonParam.put("tiempoentrega", tiempo);
                jsonParam.put("empleado", usuario);
                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(con.getOutputStream());

                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                InputStream inputStream;
                // get stream
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = con.getInputStream();
                } else {
                    inputStream = con.getErrorStream();
                }
                // parse stream
                String response = "";
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine())!= null) {
                        sb.append(line+ "\n");
                    }
                    inputStream.close();
                    response = sb.toString();
                    Log.d("Your Data", response);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                con.disconnect();

                // If reading failed, response is empty, this throws, and the catch below returns
                // the exception text.
                JSONObject json = new JSONObject(response);

                mensaje = json.getString("message");
                status = json.getInt("status");

                // The message is returned so onPostExecute shows it in a toast.
                return mensaje;
            }
            catch (IOException | JSONException ex) {
                // mensaje stays empty on this path, so onPostExecute takes the failure branch.
                return ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            Log.i("prueba", "POST\n" + s);
            Toast.makeText(ProcesandoPedido.this, s, Toast.LENGTH_SHORT).show();

            // Only this exact text counts as success; any other reply or exception text shows the
            // invalid-code toast after the first toast.
            if (mensaje.equals("Estado actualizado")) {
                // The clock is stopped before leaving so it does not keep reposting after the
                // screen finishes.
                timerHandler.removeCallbacks(timerRunnable);
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico",codigounico);
                // area now holds the state just posted, not the value read at start.
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                // commit writes before Empleados is started.
                editor.commit();
                Intent intent = new Intent(ProcesandoPedido.this,Empleados.class);
                startActivity(intent);
                finish();
            }
            else
                Toast.makeText(ProcesandoPedido.this, "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Left empty so the back button does nothing here.
     */
    @Override
    public void onBackPressed() {
    }
}
