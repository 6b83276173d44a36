/*
 * Test helpers shared by the Robolectric tests: a loopback HTTP server that, once built, becomes
 * the app's update repository, a loop that drains the main looper until a condition holds, text
 * lookup over the view tree, and shadows that register cameras or change how the camera manager,
 * camera device and MediaRecorder behave. Tests build a Servidor before opening MainActivity so
 * the update check on opening reaches it. They then use esperar or esperarTexto to let posted and
 * background work finish before asserting.
 */
package br.julio.cameradupla;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Apoio dos testes: servidor de atualização em 127.0.0.1, câmeras, espera e leitura da tela. */
final class Apoio {

    /**
     * No instances; every helper is static or a nested class.
     */
    private Apoio() {}

    /** Servidor de atualização numa porta livre de 127.0.0.1; caminho sem resposta dá 404. */
    static final class Servidor implements AutoCloseable {
        private final HttpServer http;
        /**
         * Maps a request path to {Integer status, byte[] body}; concurrent because the server's
         * handler thread reads it while the test thread replaces entries through responder.
         */
        private final Map<String, Object[]> respostas = new ConcurrentHashMap<>();
        /** Enquanto fechada, as respostas esperam (no máximo 10 s). */
        volatile CountDownLatch porta = new CountDownLatch(0);

        Servidor() throws IOException {
            // Port 0 lets the OS choose a free port, read back in endereco; backlog 0 leaves the
            // queue length to the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", troca -> {
                try {
                    // A latch of count 0 passes at once; a latch held at 1 delays each response
                    // until countDown or the 10 s limit, and the ignored return value means a
                    // timeout still answers.
                    porta.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and still sends a response.
                    Thread.currentThread().interrupt();
                }
                // Only the path is matched, so a query string is ignored; an unknown path gets 404
                // with an empty body.
                Object[] r = respostas.getOrDefault(troca.getRequestURI().getPath(),
                        new Object[] {404, new byte[0]});
                byte[] corpo = (byte[]) r[1];
                // Length -1 tells HttpServer no body follows; e.g. 404 with an empty array sends
                // headers only, while a 17-byte body is sent with length 17.
                troca.sendResponseHeaders((Integer) r[0], corpo.length == 0 ? -1 : corpo.length);
                try (OutputStream out = troca.getResponseBody()) {
                    out.write(corpo);
                }
            });
            http.start();
            // The address saved with a trailing slash; Atualizador.repo drops trailing slashes,
            // and any MainActivity opened afterwards checks this server.
            Atualizador.salvarRepo(RuntimeEnvironment.getApplication(), endereco() + "/");
        }

        String endereco() {
            // getAddress gives the port actually bound.
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        /**
         * Replaces any earlier answer for the path; the next request reads the new one, so tests
         * can change answers while the server runs.
         */
        Servidor responder(String caminho, int codigo, byte[] corpo) {
            respostas.put(caminho, new Object[] {codigo, corpo});
            return this;
        }

        Servidor versao(String json) {
            // Encoded with the platform default charset.
            return responder("/versao.json", 200, json.getBytes());
        }

        @Override
        public void close() {
            // Delay 0 stops at once; callers count down porta first so a held handler is not left
            // waiting.
            http.stop(0);
        }
    }

    /** Roda a fila da thread principal até a condição valer, por no máximo 10 s. */
    static void esperar(BooleanSupplier condicao) {
        // Wall-clock deadline of 10 s.
        long fim = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < fim) {
            // Runs everything queued on the main looper, including results that background threads
            // posted there.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after every drain, so a condition that already holds returns after one pass.
            if (condicao.getAsBoolean()) return;
            try {
                // Gives background threads time to make progress between drains.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
        // Reached only when the condition stayed false for the whole 10 s.
        fail("a condição não chegou a valer");
    }

    /** Todos os textos da tela, um por linha. */
    static String textos(Activity tela) {
        // Starts at the decor view so the whole window is scanned.
        return textos(tela.getWindow().getDecorView());
    }

    /** Espera a tela mostrar esse texto numa linha inteira. */
    static void esperarTexto(Activity tela, String texto) {
        // The trailing newline anchors the match at the end of one TextView's text, so a text that
        // only begins with the wanted words does not count.
        esperar(() -> textos(tela).contains(texto + "\n"));
    }

    /** O primeiro TextView da tela com esse texto. */
    static TextView achar(Activity tela, String texto) {
        // Depth-first in child order, so the first match in layout order wins.
        return achar(tela.getWindow().getDecorView(), texto);
    }

    static void tocar(Activity tela, String rotulo) {
        // The label must equal a TextView's text exactly; otherwise achar yields null.
        achar(tela, rotulo).performClick();
    }

    private static String textos(View v) {
        // Buttons extend TextView, so their labels appear too, each followed by a newline.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first in index order; a group holding TextViews "A" then "B" gives "A\nB\n".
            for (int i = 0; i < g.getChildCount(); i++) s.append(textos(g.getChildAt(i)));
        }
        return s.toString();
    }

    private static TextView achar(View v, String texto) {
        // contentEquals compares characters, so styled text with the same characters still
        // matches.
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = achar(g.getChildAt(i), texto);
                if (t != null) return t;
            }
        }
        // null when nothing in this subtree matches.
        return null;
    }

    /** Põe no CameraManager do Robolectric uma câmera com esse id e esse lado. */
    static void camera(String id, int lado) {
        // Fresh characteristics with no keys set.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only LENS_FACING is set here; tests set other keys themselves.
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, lado);
        CameraManager cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registered on the application's CameraManager, the same service the app code looks up.
        shadowOf(cm).addCamera(id, c);
    }

    /** Aparelho que informa a traseira "0" e a dianteira "1" como combinação simultânea. */
    @Implements(CameraManager.class)
    public static class CamerasJuntas extends ShadowCameraManager {
        @Implementation
        protected Set<Set<String>> getConcurrentCameraIds() {
            // Fixed answer whatever cameras are registered.
            return Set.of(Set.of("0", "1"));
        }
    }

    /** Aparelho que recusa a sessão de gravação das câmeras cujos ids estão em {@link #ids}. */
    @Implements(CameraDeviceImpl.class)
    public static class Recusa extends ShadowCameraDeviceImpl {
        /**
         * Static so tests can fill it without reaching the shadow instance; it persists across
         * tests until cleared.
         */
        static final Set<String> ids = new HashSet<>();
        /**
         * The real device, whose id decides whether to refuse.
         */
        @RealObject private CameraDeviceImpl camera;

        @Implementation
        protected void createCaptureSession(List<Surface> saidas,
                CameraCaptureSession.StateCallback retorno, Handler mao) throws CameraAccessException {
            // The failure is posted on the caller's handler, as a real asynchronous callback
            // arrives, with a null session; other ids fall through to the default shadow.
            if (ids.contains(camera.getId())) mao.post(() -> retorno.onConfigureFailed(null));
            else super.createCaptureSession(saidas, retorno, mao);
        }
    }

    /** MediaRecorder que guarda o giro pedido, que o do Robolectric descarta. */
    @Implements(MediaRecorder.class)
    public static class GiroGuardado extends ShadowMediaRecorder {
        /**
         * -1 until setOrientationHint runs, so "never set" differs from 0 degrees.
         */
        int giro = -1;

        @Implementation
        protected void setOrientationHint(int graus) {
            giro = graus;
        }
    }
}
