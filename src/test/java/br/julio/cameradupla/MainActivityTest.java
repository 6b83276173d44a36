/*
 * Checks MainActivity as it opens: the launcher intent resolves to it, its texts and button colour
 * after resume, and its camera summary for no cameras, a back and front pair that cannot record
 * together, and a pair CamerasJuntas reports as concurrent. The server answers version 1 so the
 * update check at opening ends with nothing new.
 */
package br.julio.cameradupla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A tela abre inteira e conta as câmeras do aparelho. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Apoio.Servidor servidor;

    @Before
    public void servidor() throws Exception {
        // Version 1 so the check finds nothing new.
        servidor = new Apoio.Servidor().versao("{\"versao\": 1}");
    }

    @After
    public void fechar() {
        servidor.close();
    }

    private MainActivity abrir() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void abrePeloLauncherComATelaInteira() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry.
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());

        ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, inicio).create().start();
        assertTrue(Apoio.textos(c.get()).contains("Versão instalada: 1."));
        c.resume();
        MainActivity tela = c.get();
        String t = Apoio.textos(tela);
        // Each expected label must end a TextView's text.
        for (String esperado : new String[] {"Câmera Dupla", "Pronto para gravar.", "Este aparelho",
                "Atualização", "Procurar atualização", "Vídeos salvos", "Nenhum vídeo ainda."}) {
            assertTrue(esperado, t.contains(esperado + "\n"));
        }
        // The start button's background is a GradientDrawable whose colour is compared.
        GradientDrawable fundo = (GradientDrawable)
                Apoio.achar(tela, "COMEÇAR A GRAVAR").getBackground();
        assertEquals(0xFF0E7A3B, fundo.getColor().getDefaultColor());
        // Waits for the update check to finish before the test ends and the server closes.
        Apoio.esperarTexto(tela, "Você já está na versão mais nova (1).");
    }

    @Test
    public void semCameraMarcaAsDuasComoAusentes() {
        String t = Apoio.textos(abrir());
        // With no cameras registered, back and front are both marked missing, in that order.
        assertTrue(t.contains("✗ sem câmera traseira\n✗ sem câmera dianteira\n"));
    }

    @Test
    public void traseiraEDianteiraQueNaoGravamJuntas() {
        // Both cameras exist, but without CamerasJuntas no concurrent pair is reported.
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        Apoio.camera("1", CameraCharacteristics.LENS_FACING_FRONT);
        String t = Apoio.textos(abrir());
        assertTrue(t.contains("✓ câmera traseira\n✓ câmera dianteira\n"
                + "✗ não grava as duas juntas — vai gravar só a traseira\n"));
    }

    @Test
    @Config(shadows = Apoio.CamerasJuntas.class)
    public void traseiraEDianteiraQueGravamJuntas() {
        Apoio.camera("0", CameraCharacteristics.LENS_FACING_BACK);
        Apoio.camera("1", CameraCharacteristics.LENS_FACING_FRONT);
        String t = Apoio.textos(abrir());
        // CamerasJuntas reports "0" and "1" as a concurrent pair.
        assertTrue(t.contains("✓ grava as duas ao mesmo tempo\n"));
    }
}
