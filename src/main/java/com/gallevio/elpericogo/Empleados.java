/*
 * Hosts four employee session pages in a ViewPager, one fragment class per page, titled 'Usuario
 * 1' to 'Usuario 4'. Each page keeps its own login flag in its own preferences file. On pause the
 * largest of the four flags is copied into the shared 'datos' file. The app-wide flag therefore
 * reflects whether any page is logged in.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class Empleados extends AppCompatActivity {
    /**
     * The shared preferences file that receives the combined login flag.
     */
    public static String filename = "datos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empleados);

        ViewPager viewPager = findViewById(R.id.viewpager);
        // A limit of 3 keeps all four pages alive at once, so a page's views and session survive
        // swiping to the far end.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Usuario1Fragment();
                    case 1:
                        return new Usuario2Fragment();
                    case 2:
                        return new Usuario3Fragment();
                    default:
                        // Position 3 and any other gets the fourth page. getCount keeps the pager
                        // within positions 0 to 3.
                        return new Usuario4Fragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "Usuario " + (position + 1);
            }
        });
    }

    // SplashScreen abre Empleados mientras alguno de los cuatro tenga la sesion iniciada
    @Override
    protected void onPause() {
        super.onPause();
        int login = 0;
        for (String archivo : new String[]{Usuario1Fragment.filename, Usuario2Fragment.filename,
                Usuario3Fragment.filename, Usuario4Fragment.filename}) {
            // With page flags {0, 1, 0, 0} the result is 1. With all four at 0 it is 0, which
            // clears a login stored by an earlier pause.
            login = Math.max(login, getSharedPreferences(archivo, Context.MODE_PRIVATE).getInt("login", 0));
        }
        // commit writes synchronously, so the combined flag is on disk before onPause returns.
        getSharedPreferences(filename, Context.MODE_PRIVATE).edit().putInt("login", login).commit();
    }
}
