package com.gallevio.elpericogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import servicio.ServicioPedidos;

/** What the app's tests share: the order service, AsyncTasks run in step, and the waits for the app. */
class Pruebas {

    /** Starts the order service with its data file; each AsyncTask runs its background part at execute(). */
    static ServicioPedidos iniciar() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return ServicioPedidos.iniciar();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that this one starts, waiting for a timer of its own as long as 10 s. */
    static Intent siguiente(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity was started");
    }

    /** Clicks the branch button and chooses the menu's item at that index. */
    static void elegirSucursal(View boton, int indice) {
        boton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(indice));
    }
}
