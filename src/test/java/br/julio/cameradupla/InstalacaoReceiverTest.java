/*
 * Sends the installer's status broadcast straight to InstalacaoReceiver and checks its reaction:
 * pending user action starts the confirmation intent in a new task, success shows nothing, and
 * failure shows a toast with the status message.
 */
package br.julio.cameradupla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** O resultado da instalação, entregue ao receiver do manifesto. */
@RunWith(RobolectricTestRunner.class)
public class InstalacaoReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void entregar(int status, Intent extras) {
        // setClass makes the broadcast explicit; the status extra is added to whatever extras the
        // test passed.
        app.sendBroadcast(extras.setClass(app, InstalacaoReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        // Drains the main looper so the receiver has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pedeConfirmacaoNumaTarefaNova() {
        Intent confirma = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        entregar(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().putExtra(Intent.EXTRA_INTENT, confirma));
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(confirma.getAction(), aberta.getAction());
        // The mask checks NEW_TASK is set whatever other flags are present, as a receiver's
        // context has no task of its own.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void sucessoNaoFazNada() {
        entregar(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
        // No toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void falhaMostraOMotivo() {
        entregar(PackageInstaller.STATUS_FAILURE,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"));
        // Fixed prefix followed by the installer's message.
        assertEquals("Atualização não concluída: sem espaço", ShadowToast.getTextOfLatestToast());
    }
}
