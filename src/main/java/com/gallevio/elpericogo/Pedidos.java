/*
 * Customer entry screen. The branch button opens a popup menu, and the chosen title becomes the
 * button's own text. Consultar stores the typed code and the branch name in the 'datos'
 * preferences, with accents removed for three known branches, and then opens ResultadoActivity
 * without extras. The stored values are the only hand-off to that screen. A third button opens the
 * employees' screen.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;

public class Pedidos extends AppCompatActivity {
    SharedPreferences data;
    public static String filename = "datos";
    /**
     * Assigned only on Consultar. It is a field because the anonymous listener cannot assign a
     * local variable.
     */
    String sucursal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos);
        StatusBarUtil.setTransparent(this);

        data = getSharedPreferences(filename, Context.MODE_PRIVATE);

        final EditText codigotxt = findViewById(R.id.codigotxt);
        final Button sucursalesbtn = findViewById(R.id.btnsucursales);
        sucursalesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(Pedidos.this, sucursalesbtn);
                popup.getMenuInflater().inflate(R.menu.sucursales_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The button's text serves as the selection. If no item is ever picked,
                        // whatever label the button started with is what gets saved.
                        sucursalesbtn.setText(menuItem.getTitle());
                        return true;
                    }
                });
                popup.show();
            }
        });

        Button consultarbtn = findViewById(R.id.btnconsultar);
        consultarbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps each accented menu title to its unaccented form, so 'Héctor Terán' becomes
                // 'Hector Teran'. Any other title passes through unchanged.
                sucursal = sucursalesbtn.getText().toString();
                if (sucursal.equals("Héctor Terán")) {
                    sucursal = "Hector Teran";
                }
                if (sucursal.equals("Aviación")) {
                    sucursal = "Aviacion";
                }
                if (sucursal.equals("Lázaro Cárdenas")) {
                    sucursal = "Lazaro Cardenas";
                }
                SharedPreferences.Editor editor = data.edit();
                editor.putString("codigo", codigotxt.getText().toString());
                editor.putString("sucursal", sucursal);
                // commit writes synchronously, so the code and branch are persisted before the
                // result screen starts and reads them.
                editor.commit();
                startActivity(new Intent(Pedidos.this, ResultadoActivity.class));
            }
        });

        Button empleadosbtn = findViewById(R.id.btnempleados);
        empleadosbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Pedidos.this, Empleados.class));
            }
        });
    }
}
