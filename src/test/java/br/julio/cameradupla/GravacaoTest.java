/*
 * Tests recording through MainActivity and GravacaoService with Robolectric cameras and
 * MediaRecorders. Tapping the start or stop button only records a service intent;
 * entregarAoServico hands it to a ServiceController, keeping the same service instance unless it
 * stopped itself. Assertions read the Gravador's private fields recTras, recFrente and thread by
 * reflection through the static GravacaoService.gravador. Shadows from Apoio add a concurrent
 * camera pair, refuse capture sessions for chosen ids, or keep the orientation hint.
 */
package br.julio.cameradupla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Gravar pelo botão da tela e parar pelo botão ou pelo aviso. */
@RunWith(RobolectricTestRunner.class)
public class GravacaoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Apoio.Servidor servidor;
    private MainActivity tela;
    /**
     * Kept across deliveries within one test so a stop intent reaches the service that is
     * recording.
     */
    private ServiceController<GravacaoService> servico;

    @Before
    public void abrir() throws Exception {
        // Version 1 so the check at opening finds nothing new.
        servidor = new Apoio.Servidor().versao("{\"versao\": 1}");
        // Static, so cleared to keep one test's recorder from showing up in the next.
        GravacaoService.gravador = null;
        // Static set of refused ids; cleared so refusals do not leak between tests.
        Apoio.Recusa.ids.clear();
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void fechar() {
        // Stops a recording still running so its recorders and thread do not outlive the test.
        if (GravacaoService.gravador != null) GravacaoService.gravador.parar();
        servidor.close();
    }

    /** Entrega ao serviço o Intent que a tela mandou, como o Android faria: a um novo, se o de antes parou. */
    private void entregarAoServico() {
        // Takes the queued intent; Robolectric does not start services by itself.
        Intent pedido = shadowOf(app).getNextStartedService();
        // Fails if the tap started some other service.
        assertEquals(GravacaoService.class.getName(), pedido.getComponent().getClassName());
        // A new instance on the first delivery or after the previous one called stopSelf, as the
        // platform would create.
        if (servico == null || shadowOf(servico.get()).isStoppedBySelf()) {
            // create runs onCreate before the first command.
            servico = Robolectric.buildService(GravacaoService.class, pedido).create();
        }
        // Delivers the intent with flags 0 and start id 1.
        servico.withIntent(pedido).startCommand(0, 1);
    }

    private void gravar(String mensagem) {
        // Granted before tapping so the activity goes straight to the service without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Apoio.tocar(tela, "COMEÇAR A GRAVAR");
        entregarAoServico();
        // Waits for the service's status to reach the screen.
        Apoio.esperarTexto(tela, mensagem);
    }

    /** O MediaRecorder que o Gravador guarda nesse campo (recTras ou recFrente). */
    private static ShadowMediaRecorder gravadorDe(String campo) {
        // null until the Gravador has created that recorder.
        MediaRecorder rec = (MediaRecorder) campo(campo);
        return rec == null ? null : shadowOf(rec);
    }

    private static Object campo(String nome) {
        try {
            // getDeclaredField finds only fields declared on Gravador itself; a renamed field
            // fails the test.
            Field f = Gravador.class.getDeclaredField(nome);
            f.setAccessible(true);
            // Read from whichever Gravador the service currently holds.
            return f.get(GravacaoService.gravador);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void semPermissaoPedeENegadaAvisa() {
        Apoio.tocar(tela, "COMEÇAR A GRAVAR");
        // The shadow keeps the last permission request the activity made.
        List<String> pedidas = List.of(shadowOf(tela).getLastRequestedPermission().requestedPermissions);
        assertTrue(pedidas.containsAll(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // Calls the callback directly with the same request code and permissions, as the system
        // dialog would.
        tela.onRequestPermissionsResult(shadowOf(tela).getLastRequestedPermission().requestCode,
                pedidas.toArray(new String[0]), new int[pedidas.size()]);
        assertEquals("Preciso da câmera e do microfone para gravar.", ShadowToast.getTextOfLatestToast());
        // No service intent was queued, so recording never started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gravaATraseiraEmPrimeiroPlano() {
        // A single back camera "0".
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        gravar("Gravando só a traseira · som pelo microfone do celular.");

        assertTrue(Apoio.textos(tela).contains("PARAR\n"));
        TextView status = Apoio.achar(tela,
                "Gravando só a traseira · som pelo microfone do celular.");
        // Relies on the chronometer being the second child of the status text's parent.
        Chronometer relogio = (Chronometer) ((ViewGroup) status.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, relogio.getVisibility());
        // The notification the service passed to startForeground.
        Notification aviso = shadowOf(servico.get()).getLastForegroundNotification();
        assertEquals("Câmera Dupla", aviso.extras.getString(Notification.EXTRA_TITLE));

        ShadowMediaRecorder tras = gravadorDe("recTras");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, tras.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, tras.getAudioSource());
        File saida = new File(tras.getOutputPath());
        // File named with the _traseira.mp4 suffix, written to the app's external Movies folder.
        assertTrue(saida.getName().endsWith("_traseira.mp4"));
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), saida.getParentFile());
        // With one camera no front recorder is created.
        assertNull(gravadorDe("recFrente"));
    }

    @Test
    @Config(shadows = {Apoio.CamerasJuntas.class, Apoio.GiroGuardado.class})
    public void gravaAsDuasComSomSoNaTraseira() throws Exception {
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        Apoio.camera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // The front sensor reports 270 degrees.
        shadowOf(app.getSystemService(CameraManager.class).getCameraCharacteristics("1"))
                .set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        gravar("Gravando as duas câmeras · som pelo microfone do celular.");
        // The front recorder may come up after the status text, so wait until it exists and is
        // recording.
        Apoio.esperar(() -> gravadorDe("recFrente") != null
                && gravadorDe("recFrente").getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertEquals(MediaRecorder.AudioSource.MIC, gravadorDe("recTras").getAudioSource());
        assertTrue(gravadorDe("recFrente").getOutputPath().endsWith("_dianteira.mp4"));
        // Sem áudio na dianteira: fonte e codificador nunca definidos.
        assertEquals(0, gravadorDe("recFrente").getAudioSource());
        assertEquals(0, gravadorDe("recFrente").getAudioEncoder());
        // Aparelho em pé: o vídeo da dianteira gira o mesmo ângulo do sensor.
        assertEquals(270, ((Apoio.GiroGuardado) gravadorDe("recFrente")).giro);
    }

    @Test
    @Config(shadows = {Apoio.CamerasJuntas.class, Apoio.Recusa.class})
    public void dianteiraRecusadaSegueSoComATraseira() {
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        Apoio.camera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // Only the front camera's session is refused.
        Apoio.Recusa.ids.add("1");
        // Falls back to the back camera with its own message.
        gravar("Só a traseira: o aparelho não deixou abrir as duas juntas.");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, gravadorDe("recTras").getState());
        assertTrue(Apoio.textos(tela).contains("PARAR\n"));
        // The service keeps running for the back camera.
        assertFalse(shadowOf(servico.get()).isStoppedBySelf());
    }

    @Test
    public void foneBluetoothLevaOSom() {
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        // A Bluetooth SCO device listed as an available communication device.
        AudioDeviceInfo fone = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of(fone));
        gravar("Gravando só a traseira · som pelo fone Bluetooth.");
        // With that device the back recorder uses VOICE_COMMUNICATION instead of MIC.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, gravadorDe("recTras").getAudioSource());
    }

    @Test
    public void semCameraAvisaEParaOServico() {
        // No cameras are registered here.
        gravar("Nenhuma câmera encontrada neste aparelho.");
        // The service stops itself and the start button returns.
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());
        assertTrue(Apoio.textos(tela).contains("COMEÇAR A GRAVAR\n"));
    }

    /** Grava a traseira, para do jeito dado e confere que salvou, soltou e saiu do primeiro plano. */
    private void gravarEParar(Runnable parar) {
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        gravar("Gravando só a traseira · som pelo microfone do celular.");
        // Taken before stopping so the same recorder's final state can be checked.
        ShadowMediaRecorder tras = gravadorDe("recTras");
        parar.run();
        // The count covers one saved file.
        Apoio.esperarTexto(tela, "Salvo: 1 vídeo.");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, tras.getState());
        // The service left the foreground.
        assertTrue(shadowOf(servico.get()).isForegroundStopped());
        assertTrue(Apoio.textos(tela).contains("COMEÇAR A GRAVAR\n"));
    }

    @Test
    public void pararPeloBotao() {
        gravarEParar(() -> {
            // The stop tap queues an intent that must be delivered like the start one.
            Apoio.tocar(tela, "PARAR");
            entregarAoServico();
        });
    }

    /** Grava e para; a segunda vez falha e para o seu serviço; a terceira solta o que a falha deixou. */
    @Test
    @Config(shadows = Apoio.Recusa.class)
    public void gravarDeNovoDepoisDeUmaFalha() throws InterruptedException {
        // First a complete record-and-stop cycle, so the next attempt follows a finished session.
        pararPeloBotao();
        // From now on the back camera's session is refused.
        Apoio.Recusa.ids.add("0");
        Apoio.tocar(tela, "COMEÇAR A GRAVAR");
        entregarAoServico();
        Apoio.esperarTexto(tela, "A câmera traseira recusou a gravação.");
        // The failure makes the service stop itself.
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());

        // Recorder and thread left by the failed attempt, read before the next start replaces
        // them.
        ShadowMediaRecorder deixado = gravadorDe("recTras");
        Thread linha = (Thread) campo("thread");
        Apoio.tocar(tela, "COMEÇAR A GRAVAR");
        // The previous service stopped itself, so a new instance receives this start.
        entregarAoServico();
        // The third start released the recorder the failure left.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, deixado.getState());
        // Waits at most 10 s for the old thread, then requires it finished.
        linha.join(10_000);
        assertFalse(linha.isAlive());
    }

    @Test
    public void pararPeloAviso() {
        gravarEParar(() -> {
            // The first notification action is the stop action.
            Notification aviso = shadowOf(servico.get()).getLastForegroundNotification();
            assertEquals("Parar", aviso.actions[0].title.toString());
            // Delivers the action's saved intent directly, with start id 2.
            servico.withIntent(shadowOf(aviso.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        });
    }
}
