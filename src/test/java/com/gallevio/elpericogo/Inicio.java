package com.gallevio.elpericogo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servicio.ServicioPedidos;

/**
 * The app's start (README: mvn -q test -Dtest=Inicio): with the order service running, opens SplashScreen
 * as a device does on the app's first launch, follows its timer and prints the screen that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        ServicioPedidos servicio = ServicioPedidos.iniciar();
        try {
            Intent intent = Pruebas.siguiente(Robolectric.buildActivity(SplashScreen.class).setup().get());
            Activity pantalla = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Pruebas.idle();
            System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
            imprimir(pantalla.getWindow().getDecorView());
        } finally {
            servicio.detener();
        }
    }

    private static void imprimir(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
