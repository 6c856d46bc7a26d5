/*
 * Shows a splash layout for two seconds and then routes to the next screen from saved flags. A
 * one-shot Timer fires on its own thread; on the first launch it records that the tutorial was
 * shown and opens TutorialActivity, and later launches open Pedidos when login is 0 or Empleados
 * otherwise. The splash finishes in every branch.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends AppCompatActivity {
    SharedPreferences data;
    int login;
    int tutorial;
    public static String filename = "datos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        StatusBarUtil.setTransparent(this);

        data = getSharedPreferences(filename, Context.MODE_PRIVATE);

        // Both flags default to 0 when never saved, so a fresh install takes the tutorial path.
        login = data.getInt("login", 0);
        tutorial = data.getInt("tutorial", 0);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling ends the timer's thread after this single run.
                timer.cancel();

                if (tutorial == 0) {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putInt("tutorial", 1);
                    // The flag is written before navigating, so the next launch skips the
                    // tutorial.
                    editor.commit();
                    startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
                    finish();
                }
                else {
                    if (login==0) {
                        startActivity(new Intent(getApplicationContext(), Pedidos.class));
                        finish();
                    } else {
                        startActivity(new Intent(getApplicationContext(), Empleados.class));
                        finish();
                    }
                }
            }
        }, 2000);
    }
}
