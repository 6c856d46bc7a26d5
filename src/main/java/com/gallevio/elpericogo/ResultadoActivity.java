/*
 * Shows a customer the current state of one order. onCreate reads the branch and order code from
 * the shared preferences file and, when the network check passes, runs downloadListData, which
 * fetches the obtenerestado reply through obtenerJson on a worker thread and then fills the text
 * views from it. The refresh button repeats the same download, each run replacing datosVenta. A
 * reply whose noventa is 0 closes the screen, and a reply missing the expected keys only shows a
 * toast.
 */
package com.gallevio.elpericogo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultadoActivity extends AppCompatActivity {
    SharedPreferences data;
    public static String filename = "datos";
    /**
     * The order code is read under the key "codigo", which differs from the "codigounico" key the
     * staff screen uses.
     */
    String sucursal, codigo;
    /**
     * Replaced by each download and read in onPostExecute on the UI thread.
     */
    JSONObject datosVenta;
    TextView nombretxt, noordentxt, status1txt, status2txt, fechatxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado);

        final Conexion conexion = new Conexion();

        conexion.setLaxStrictMode();
        data = getSharedPreferences(filename, Context.MODE_PRIVATE);

        sucursal = data.getString("sucursal", "");
        codigo = data.getString("codigo", "");

        nombretxt = findViewById(R.id.titulotxt8);
        noordentxt = findViewById(R.id.titulotxt10);
        status1txt = findViewById(R.id.titulotxt11);
        status2txt = findViewById(R.id.titulotxt12);
        fechatxt = findViewById(R.id.titulotxt13);

        // When offline nothing is fetched and the views keep their layout text until the refresh
        // button succeeds.
        if (conexion.isNetworkOnline(ResultadoActivity.this)) {
            new downloadListData().execute();
        }
        else {
            Toast.makeText(ResultadoActivity.this, "No hay conexion de internet", Toast.LENGTH_SHORT).show();
        }

        Button actualizar = findViewById(R.id.btnactualizar);

        actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conexion.isNetworkOnline(ResultadoActivity.this)) {
                    new downloadListData().execute();
                }
                else {
                    Toast.makeText(ResultadoActivity.this, "No hay conexion de internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /***************************************************
     * Obtener el JSON en base a URL
     ***************************************************/
    public JSONObject obtenerJson(String direccion) {

        // Starts as an empty object so a failed request still returns a non-null value.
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
            // If the GET failed, cadena is still empty, parsing throws, and the empty object is
            // returned.
            jObj = new JSONObject(cadena);
        } catch (JSONException e) {
        }

        // Devolviendo objeto JSON
        httpClient.getConnectionManager().shutdown();
        return jObj;

    }

    /**
     * Shows the message in a dialog built without buttons.
     */
    public void alertDialog(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultadoActivity.this);
        builder.setMessage(mensaje);
        builder.create().show();
    }


    /**
     * Each run creates its own progress dialog, so every refresh shows a fresh one.
     */
    public class downloadListData extends AsyncTask<Void,Void,String> {
        private ProgressDialog pd=new ProgressDialog(ResultadoActivity.this);
        ArrayList<Items> details;
        String info = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Descargando datos...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Both query values are URL-encoded before being added to the address.
                datosVenta = obtenerJson("http://pedidos.example/services/Service1.svc/obtenerestado/?codigounico=" + URLEncoder.encode(codigo) +
                        "&sucursal=" + URLEncoder.encode(sucursal));
            }catch(Exception e){
                Log.v("log_tag", "Error in http connection "+e.toString());
            }

            // Always reports success; problems are detected only when onPostExecute reads
            // datosVenta.
            return "Success";
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            pd.hide();
            pd.dismiss();

            try {
                // An empty object from a failed request has no noventa, so getInt throws and the
                // catch shows the error toast; a value of 0 means the order was not found.
                if (datosVenta.getInt("noventa") != 0) {
                    nombretxt.setText("Hola " + datosVenta.getString("nombre") + "! aqui esta tu\nnúmero de Pedido");
                    noordentxt.setText("#" + datosVenta.getString("noventa"));
                    int statuspedido = 0;
                    String status1 = "Pedido en proceso";
                    String status2 = "";

                    // Maps the state text to a code: "En camino" gives 3, which below sets the
                    // in-transit texts; any unlisted text gives -1.
                    switch (datosVenta.getString("estadoventa")) {
                        case "En igualacion":
                            statuspedido = 1;
                            break;
                        case "En proceso":
                            statuspedido = 2;
                            break;
                        case "En camino":
                            statuspedido = 3;
                            break;
                        case "Listo para recoger":
                            statuspedido = 4;
                            break;
                        case "En espera":
                            statuspedido = 5;
                            break;
                        case "Entregada":
                            statuspedido = 0;
                            break;
                        default:
                            statuspedido = -1;
                            break;
                    }

                    // status1 keeps its generic text for codes 1 and 5, codes 0, 2, 3 and 4
                    // replace it, and -1 clears it so both lines are empty.
                    switch (statuspedido) {
                        case 0:
                            status1 = "Tu pedido ya fue entregado";
                            status2 = " ¡Muchas gracias por tú compra!\nRecuerda seguirnos en FB.";
                            break;
                        case 1:
                            status2 = "Se esta igualando, pronto estará listo";
                            break;
                        case 2:
                            status1 = "Tu pedido aún no esta listo";
                            status2 = "Se esta envasando, pronto estará listo.";
                            break;
                        case 3:
                            status1 = "Tue pedido ya esta en transito";
                            status2 = "Ya vamos en camino con tu pedido, te pedimos estar atenta a la entrega.";
                            break;
                        case 4:
                            status1 = "¡Listo!";
                            status2 = "Ya puedes pasar por tu pedido, recuerda traer tu ticket.";
                            break;
                        case 5:
                            status2 = "Estamos trabajando en tu pedido";
                            break;
                        default:
                            status1 = "";
                            break;
                    }
                    status1txt.setText(status1);
                    status2txt.setText(status2);
                    fechatxt.setText(datosVenta.getString("fecha"));
                }
                else {
                    Toast.makeText(ResultadoActivity.this, "Pedido no encontrado, verifique su codigo", Toast.LENGTH_SHORT).show();
                    // The default back behaviour closes this screen.
                    onBackPressed();
                }
            }
            catch (JSONException e) {
                // Also reached when a key is missing after noventa was read, leaving some views
                // already updated.
                Toast.makeText(ResultadoActivity.this, "No se pudo obtener el estado del pedido", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
