/*
 * Lets the user move an order into one of two departments and, once the web service confirms the
 * change, opens ProcesandoPedido. onCreate loads the code, branch, user and area from the "datos"
 * preferences into fields that the background task reads later. Each department button overwrites
 * area and, when the network check passes, starts PostUpdateEstado. That task posts code, branch
 * and department as JSON, reads the reply's "message" and "status", and on the success message
 * saves the fields back before opening the next screen.
 */
package com.gallevio.elpericogo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TipoAlmacen extends AppCompatActivity {

    String usuario;
    String area;
    String sucursal;
    String codigounico;
    /**
     * Preferences file name, read in onCreate and written back after a confirmed update.
     */
    public static String filename = "datos";
    SharedPreferences data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_almacen);
        StatusBarUtil.setTransparent(this);
        final Conexion conexion = new Conexion();
        conexion.setLaxStrictMode();
        data = getSharedPreferences(filename, Context.MODE_PRIVATE);
        // Missing keys come back as empty strings, so the request can carry an empty code or
        // branch.
        usuario = data.getString("usuario","");
        sucursal = data.getString("sucursal","");
        area = data.getString("area","");
        codigounico = data.getString("codigounico","");
        Button igualacionbtn = findViewById(R.id.btnalmacen2);
        igualacionbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set before the task starts because doInBackground sends it as
                // "departamento" and onPostExecute saves it.
                area = "Igualacion";
                // When the check fails, no request is sent and only the no-connection toast
                // appears.
                if (conexion.isNetworkOnline(TipoAlmacen.this)) {
                    new PostUpdateEstado().execute();
                } else {
                    Toast.makeText(TipoAlmacen.this, "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button enprocesobtn = findViewById(R.id.btnalmacen3);
        enprocesobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area = "En proceso";
                if (conexion.isNetworkOnline(TipoAlmacen.this)) {
                    new PostUpdateEstado().execute();
                } else {
                    Toast.makeText(TipoAlmacen.this, "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button btnRegresar = findViewById(R.id.btnregresar2);
        btnRegresar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Goes through the superclass back handling, leaving this screen as the Back key
                // would.
                TipoAlmacen.super.onBackPressed();
            }
        });
    }

    private class PostUpdateEstado extends AsyncTask<Void, Void, String> {
        /**
         * Built with the activity as its context when the task object is created, shown in
         * onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog pd = new ProgressDialog(TipoAlmacen.this);
        /**
         * Stays empty when the request or parsing fails, which sends onPostExecute to its failure
         * branch.
         */
        String mensaje = "";
        int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the request is running.
            pd.setCancelable(false);
            getResources();
            pd.setMessage("Revisando...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("https://services.example/app/Service1.svc/cambiarestadopedido");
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

                InputStream responseStream;

                // On a non-200 reply the error stream is read instead, so a JSON body the server
                // sends with an error code can still be parsed.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseStream = urlConnection.getInputStream();
                } else {
                    responseStream = urlConnection.getErrorStream();
                }

                String response = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    responseStream.close();
                    response = sb.toString();
                    Log.d("Your Data", response);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }

                urlConnection.disconnect();
                // Expects an object with a string "message" and an int "status"; a missing key
                // throws JSONException.
                JSONObject responseJson = new JSONObject(response);
                mensaje = responseJson.getString("message");
                status = responseJson.getInt("status");
            } catch (IOException | JSONException ex) {
                // The exception text becomes the toast text, and mensaje is still empty.
                return ex.toString();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.i("prueba","POST\n"+result);
            // The raw result is always shown first, whether it is the server message or an
            // exception text.
            Toast.makeText(TipoAlmacen.this, result, Toast.LENGTH_SHORT).show();
            // Only this exact text counts as success; any other message also shows the
            // invalid-code toast.
            if(mensaje.equals("Estado actualizado")) {
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigounico",codigounico);
                editor.putString("area",area);
                editor.putString("usuario",usuario);
                editor.putString("sucursal",sucursal);
                // commit writes synchronously, so the values are stored before ProcesandoPedido is
                // started.
                editor.commit();
                Intent intent = new Intent(TipoAlmacen.this, ProcesandoPedido.class);
                startActivity(intent);
            }
            else{
                Toast.makeText(TipoAlmacen.this, "El codigo parece no ser valido", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
