/*
 * Checks the saved-videos list in MainActivity: files written before opening are listed newest
 * first, only .mp4 files appear, and each row's Abrir and Enviar buttons start a view intent or a
 * chooser for the same content URI. The FileProvider's static cache is cleared before each test
 * because each Robolectric test gets new folders.
 */
package br.julio.cameradupla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A lista dos vídeos salvos, abrir e enviar. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Apoio.Servidor servidor;
    private File antigo, novo;
    private MainActivity tela;

    private File arquivo(String nome, int tamanho, long quando) throws Exception {
        // The app's external Movies folder, where the list looks for videos.
        File f = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), nome);
        byte[] bytes = new byte[tamanho];
        // The first byte holds the size's low 8 bits so the files differ in content, e.g. 3000
        // gives -72; tamanho must be at least 1.
        bytes[0] = (byte) tamanho;
        Files.write(f.toPath(), bytes);
        // The list sorts and shows dates by this modification time.
        f.setLastModified(quando);
        return f;
    }

    @Before
    public void abrir() throws Exception {
        // A FileProvider guarda as pastas da primeira chamada, e o Robolectric dá pastas novas a cada
        // teste.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        servidor = new Apoio.Servidor().versao("{\"versao\": 1}");
        // antigo gets the earlier modification time, so it is listed after novo.
        antigo = arquivo("2026-12-01_10-00-00_traseira.mp4", 3000, 1_764_583_200_000L);
        novo = arquivo("2026-12-02_11-30-00_dianteira.mp4", 2_500_000, 1_764_675_000_000L);
        // Newest modification time of all, yet it must be left out because it is not .mp4.
        arquivo("notas.txt", 10, 1_764_700_000_000L);
        // Files exist before opening so the list built at opening shows them.
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void fechar() {
        servidor.close();
    }

    @Test
    public void listaSoOsMp4DoMaisNovoAoMaisAntigo() {
        // Same pattern and Brazilian Portuguese locale as the list's date text.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM 'às' HH:mm:ss", new Locale("pt", "BR"));
        String t = Apoio.textos(tela);
        // Takes everything from the list header to the end of the screen.
        String lista = t.substring(t.indexOf("Vídeos salvos\n"));
        // Newest first; each row gives the side from the file name, the date, the formatted size
        // and both buttons.
        assertEquals("Vídeos salvos\n"
                + "Dianteira · " + fmt.format(novo.lastModified()) + "\n"
                + Formatter.formatShortFileSize(app, novo.length()) + "\nAbrir\nEnviar\n"
                + "Traseira · " + fmt.format(antigo.lastModified()) + "\n"
                + Formatter.formatShortFileSize(app, antigo.length()) + "\nAbrir\nEnviar\n", lista);
    }

    @Test
    public void abrirEntregaOVideoPelaFileProvider() throws Exception {
        // The first Abrir belongs to the newest video.
        Apoio.tocar(tela, "Abrir");
        Intent ver = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("video/mp4", ver.getType());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = ver.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("br.exemplo.cameradupla.fileprovider", uri.getAuthority());
        // Reading the URI through the content resolver returns the file's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(novo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void enviarAbreOEscolhedorComOVideo() {
        // Opens first to learn the newest video's URI, which the first Enviar should share.
        Apoio.tocar(tela, "Abrir");
        Uri uri = shadowOf(tela).getNextStartedActivity().getData();
        Apoio.tocar(tela, "Enviar");
        Intent escolha = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("video/mp4", envio.getType());
        // The shared stream is the same URI that Abrir used.
        assertEquals(uri, envio.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
