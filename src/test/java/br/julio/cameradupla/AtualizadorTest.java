/*
 * Tests the update flow against Apoio.Servidor: the version check when MainActivity opens, one
 * message per kind of server reply, how the apk address is resolved, how the saved repository is
 * normalized, the settings screen when install permission is missing, and the download into an
 * installer session. SessaoQueGuarda records the bytes the app writes into the session. The
 * server's porta latch holds replies so a second tap can land while the download is in progress.
 */
package br.julio.cameradupla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Procurar atualização, endereço do servidor, baixar e instalar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtualizadorTest.SessaoQueGuarda.class)
public class AtualizadorTest {

    /** Sessão do instalador que guarda os bytes escritos nela. */
    @Implements(PackageInstaller.Session.class)
    public static class SessaoQueGuarda extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates a shadow per session; the test reads the buffer after
         * the app has written to it.
         */
        static final ByteArrayOutputStream escrito = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String nome, long inicio, long tamanho) {
            // Reset on each open so the buffer holds only the latest session's bytes.
            escrito.reset();
            return escrito;
        }
    }

    /**
     * Compared byte for byte with what the session received.
     */
    private static final byte[] APK = "bytes do apk novo".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private Apoio.Servidor servidor;
    private MainActivity tela;

    @Before
    public void servidor() throws Exception {
        // Offers version 3 with a bare apk name and serves the apk bytes at the path that name
        // resolves to.
        servidor = new Apoio.Servidor()
                .versao("{\"versao\": 3, \"apk\": \"CameraDupla.apk\"}")
                .responder("/CameraDupla.apk", 200, APK);
        podeInstalar(false);   // o Robolectric guarda essa permissão de um teste para o outro
    }

    @After
    public void fechar() {
        // Releases any reply held by a closed gate so the handler thread finishes before the
        // server stops.
        servidor.porta.countDown();
        servidor.close();
    }

    private void abrir() {
        // setup runs create, start and resume, which starts the update check.
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void podeInstalar(boolean pode) {
        // Flag read by the shadow package manager when the app asks whether it may install
        // packages.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(pode);
    }

    @Test
    public void achaVersaoNovaAoAbrir() {
        abrir();
        // The message combines the server's 3 with the installed version 1.
        Apoio.esperarTexto(tela, "Versão nova disponível: 3 (você tem a 1).");
        assertTrue(Apoio.textos(tela).contains("Versão nova disponível\n"));
        assertTrue(Apoio.textos(tela).contains("Atualizar agora\n"));
    }

    @Test
    public void cadaRespostaDoServidorTemSuaMensagem() {
        // Set before opening so the check at opening already sees version 1.
        servidor.versao("{\"versao\": 1}");
        abrir();
        Apoio.esperarTexto(tela, "Você já está na versão mais nova (1).");
        // Each later reply is swapped in before tapping, since the handler looks up the map per
        // request.
        servidor.responder("/versao.json", 404, new byte[0]);
        Apoio.tocar(tela, "Procurar atualização");
        // The 404 message shows the full URL, repository plus /versao.json.
        Apoio.esperarTexto(tela, "Não achei " + servidor.endereco() + "/versao.json. Confira o endereço.");
        servidor.responder("/versao.json", 500, "erro".getBytes());
        Apoio.tocar(tela, "Procurar atualização");
        Apoio.esperarTexto(tela, "O servidor respondeu 500. Tente mais tarde.");
        // A 200 reply that is not JSON ends in the no-connection message carrying the exception's
        // class name.
        servidor.versao("não é json");
        Apoio.tocar(tela, "Procurar atualização");
        Apoio.esperarTexto(tela, "Sem conexão para procurar atualização (JSONException).");
        // The button stays available after every failure.
        assertTrue(Apoio.textos(tela).contains("Procurar atualização\n"));
    }

    @Test
    public void apkComUrlInteiraFicaENomeSoltoJuntaAoServidor() {
        abrir();
        AtomicReference<String> url = new AtomicReference<>();
        servidor.versao("{\"versao\": 2, \"apk\": \"https://outro.example/App.apk\"}");
        // Calls verificar directly; the callback receives the resolved apk address.
        Atualizador.verificar(tela, (msg, apk) -> url.set(apk));
        // esperar drains the looper so a callback posted there can run.
        Apoio.esperar(() -> url.get() != null);
        assertEquals("https://outro.example/App.apk", url.get());
        // Cleared so the next wait cannot pass on the previous value.
        url.set(null);
        servidor.versao("{\"versao\": 2, \"apk\": \"pasta/App.apk\"}");
        Atualizador.verificar(tela, (msg, apk) -> url.set(apk));
        Apoio.esperar(() -> url.get() != null);
        // A bare or relative name is joined to the repository with one slash.
        assertEquals(servidor.endereco() + "/pasta/App.apk", url.get());
    }

    @Test
    public void enderecoDoServidorSemBarrasNoFim() {
        // All trailing slashes go, e.g. ".../atualizacoes///" becomes ".../atualizacoes".
        Atualizador.salvarRepo(app, "http://127.0.0.1:8080/atualizacoes///");
        assertEquals("http://127.0.0.1:8080/atualizacoes", Atualizador.repo(app));
        // Empty and blank input both fall back to REPO_PADRAO.
        Atualizador.salvarRepo(app, "");
        assertEquals(Atualizador.REPO_PADRAO, Atualizador.repo(app));
        Atualizador.salvarRepo(app, "   ");
        assertEquals(Atualizador.REPO_PADRAO, Atualizador.repo(app));
    }

    @Test
    public void semPermissaoAbreOAjusteDoAndroid() {
        abrir();
        // The button appears only after the check found version 3.
        Apoio.esperarTexto(tela, "Atualizar agora");
        Apoio.tocar(tela, "Atualizar agora");
        // Robolectric records the started activity instead of opening it.
        Intent ajuste = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.getAction());
        // The settings screen is aimed at this app's package.
        assertEquals(Uri.parse("package:br.julio.cameradupla"), ajuste.getData());
        assertTrue(Apoio.textos(tela).contains("Permita \"Instalar apps desconhecidos\" para o Câmera Dupla,"
                + " volte e toque em atualizar de novo.\n"));
    }

    @Test
    public void baixaOApkParaOInstaladorERecusaOutroToque() {
        abrir();
        Apoio.esperarTexto(tela, "Atualizar agora");
        // Granted only after opening; granted before opening, the check at opening installs by
        // itself, as the last test shows.
        podeInstalar(true);
        // A latch of 1 holds every later reply, the apk download included, until counted down.
        servidor.porta = new CountDownLatch(1);
        Apoio.tocar(tela, "Atualizar agora");
        // Shown while the download is held by the gate.
        Apoio.esperarTexto(tela, "Baixando a versão nova...");
        // Second tap while the first download is still pending.
        Apoio.tocar(tela, "Atualizar agora");
        Apoio.esperarTexto(tela, "Já está baixando a versão nova. Aguarde a tela \"Atualizar\" do Android.");
        // Lets the held download finish.
        servidor.porta.countDown();
        Apoio.esperarTexto(tela, "Confirme \"Atualizar\" na tela do Android.");
        // The session received exactly the served bytes.
        assertArrayEquals(APK, SessaoQueGuarda.escrito.toByteArray());
        // The install result is sent as a broadcast aimed at InstalacaoReceiver, which Robolectric
        // records.
        Apoio.esperar(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                new ComponentName(app, InstalacaoReceiver.class).equals(i.getComponent())));
    }

    @Test
    public void apkQueFaltaDizPorqueEAbandonaASessao() {
        // Only the apk is missing; the version file still offers 3, so the button appears.
        servidor.responder("/CameraDupla.apk", 404, new byte[0]);
        abrir();
        Apoio.esperarTexto(tela, "Atualizar agora");
        podeInstalar(true);
        Apoio.tocar(tela, "Atualizar agora");
        Apoio.esperarTexto(tela, "Não deu para baixar: " + servidor.endereco() + "/CameraDupla.apk");
        // After the failed download no installer session remains.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void comPermissaoAVerificacaoAoAbrirInstalaSozinha() {
        // Permission given before opening, so no tap is needed.
        podeInstalar(true);
        abrir();
        // The check at opening goes straight on to download and install.
        Apoio.esperarTexto(tela, "Confirme \"Atualizar\" na tela do Android.");
        assertArrayEquals(APK, SessaoQueGuarda.escrito.toByteArray());
    }
}
