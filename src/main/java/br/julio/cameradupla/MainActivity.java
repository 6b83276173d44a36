/*
 * Builds the app's only screen in code and keeps it in step with the recording service. onCreate
 * resolves light or dark colors, builds the views, fills the video list and reports the cameras.
 * onResume registers the listener in GravacaoService.tela, paints the current Gravador state and,
 * once per instance, checks for an update; onPause unregisters the listener. The main button
 * either stops the service or starts it once camera and microphone are granted. Saved .mp4 files
 * are listed newest first and handed to other apps as FileProvider content URIs, while Atualizador
 * reports update progress back through mostrarUpdate.
 */
package br.julio.cameradupla;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tela única do app, montada toda no código (sem arquivo XML de layout).
 *
 * O estado de gravação vem do {@link Gravador} através da
 * {@link Gravador.Ouvinte} registrada no {@link GravacaoService}.
 */
public class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries a different code.
     */
    private static final int PEDIDO = 10;

    /** Autoridade usada pela FileProvider para expor os vídeos a outros apps. */
    private static final String AUTORIDADE = "br.exemplo.cameradupla.fileprovider";

    /**
     * View references are assigned once in montarTela and reused by pintar, mostrarUpdate and
     * atualizarLista, so they stay null until setContentView has run in onCreate.
     */
    private LinearLayout cartaoStatus;
    private TextView statusMsg;
    private Chronometer relogio;
    private TextView botao;
    private TextView infoAparelho;
    private LinearLayout listaVideos;

    // Atualizador
    private TextView updStatus;
    private TextView updBotao;
    private TextView updTitulo;
    /**
     * Only mostrarUpdate assigns this, and only with a non-null URL, so once a version is found
     * nothing in this class clears it and the button keeps offering the install.
     */
    private String urlNova;          // APK achado na última verificação (null se não tem)
    private boolean instalarAoAchar; // se a verificação achar versão nova, instala sozinho
    /**
     * Being an instance field, it starts false again whenever the activity is recreated, for
     * example after a rotation, so the check then runs again.
     */
    private boolean checouAoAbrir;   // já conferiu uma vez ao abrir esta tela

    // Cores resolvidas uma vez, conforme claro/escuro
    private int fundo, cartao, texto, textoFraco, verde, vermelho, cinza;

    /**
     * runOnUiThread lets the service call the listener from any thread while views are only
     * touched on the main thread.
     */
    private final Gravador.Ouvinte ouvinte = estado -> runOnUiThread(() -> pintar(estado));

    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        // Colors must exist before montarTela, which copies them into every drawable, and
        // atualizarLista needs listaVideos, so the order of these calls matters.
        definirCores();
        setContentView(montarTela());
        atualizarLista();
        contarCameras();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and cleared in onPause, so the service only paints into a
        // visible screen.
        GravacaoService.tela = ouvinte;
        // Without a Gravador the screen shows the idle state instead of asking for one.
        if (GravacaoService.gravador != null) {
            pintar(GravacaoService.gravador.estado());
        } else {
            pintarParado();
        }
        atualizarLista();

        // Confere atualização uma vez por abertura da tela.
        if (!checouAoAbrir) {
            checouAoAbrir = true;
            // Only this automatic check arms auto-install; the update button calls verificarUpdate
            // without setting the flag.
            instalarAoAchar = true;
            verificarUpdate();
        }
    }

    // ---------- Atualizador ----------

    private void verificarUpdate() {
        updStatus.setText("Procurando versão nova…");
        // Results arrive through mostrarUpdate, which receives a message and an optional APK URL.
        Atualizador.verificar(this, this::mostrarUpdate);
    }

    private void instalarUpdate() {
        // Does nothing when no new version has been found, so the install is never started without
        // a URL.
        if (urlNova == null) return;
        Atualizador.baixarEInstalar(this, urlNova, this::mostrarUpdate);
    }

    /**
     * Atualiza a área de atualização. Recebe uma mensagem para mostrar e,
     * opcionalmente, a URL do APK (null = ainda não sabe / não tem).
     */
    private void mostrarUpdate(String msg, String url) {
        updStatus.setText(msg);
        // A null url keeps the URL already found, so later messages without one do not turn the
        // button back into "Procurar atualização".
        if (url != null) urlNova = url;

        boolean temNova = urlNova != null;
        updTitulo.setText(temNova ? "Versão nova disponível" : "Atualização");
        updBotao.setText(temNova ? "Atualizar agora" : "Procurar atualização");
        // A fresh drawable is built on each call because the color switches between green and
        // gray.
        GradientDrawable b = new GradientDrawable();
        b.setColor(temNova ? verde : cinza);
        b.setCornerRadius(dp(12));
        updBotao.setBackground(b);

        // Achou enquanto a instalação automática estava ligada → instala sozinho.
        if (url != null && instalarAoAchar) {
            instalarAoAchar = false;
            // Só instala sozinho se já tem permissão de instalar pacotes.
            if (getPackageManager().canRequestPackageInstalls()) {
                instalarUpdate();
            }
        } else if (url == null && !temNova) {
            // verificou e não achou nada → solta a instalação automática pendente
            instalarAoAchar = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the service from painting this paused screen; onResume registers it again and
        // repaints.
        GravacaoService.tela = null;
    }

    private void definirCores() {
        // Compares only the night bits of uiMode, so the palette follows the system dark theme as
        // it stood when the activity was created.
        boolean escuro = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        if (escuro) {
            fundo = 0xFF101214; cartao = 0xFF1C1F22; texto = 0xFFECEFF1; textoFraco = 0xFF9AA0A6;
        } else {
            fundo = 0xFFF2F3F5; cartao = Color.WHITE; texto = 0xFF14171A; textoFraco = 0xFF5B6168;
        }
        // Green, red and gray are shared by both themes because they sit behind white text.
        verde = 0xFF0E7A3B;
        vermelho = 0xFFC0392B;
        cinza = 0xFF6B7280;
    }

    // ---------- Montagem da tela ----------

    private View montarTela() {
        // A ScrollView holds a single child, so every section goes into the vertical column col.
        ScrollView raiz = new ScrollView(this);
        raiz.setBackgroundColor(fundo);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        col.setPadding(pad, pad, pad, pad);
        raiz.addView(col);

        // Título
        TextView titulo = new TextView(this);
        titulo.setText("Câmera Dupla");
        titulo.setTextSize(26);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setTextColor(texto);
        col.addView(titulo);

        TextView legenda = new TextView(this);
        legenda.setText("Grava a traseira e a dianteira ao mesmo tempo.");
        legenda.setTextColor(textoFraco);
        legenda.setTextSize(14);
        legenda.setPadding(0, dp(2), 0, dp(14));
        col.addView(legenda);

        // Cartão de status (cor muda: verde gravando, cinza parado, vermelho falha)
        // Kept in a field because pintar replaces its background on every state change.
        cartaoStatus = cartao(col);
        statusMsg = new TextView(this);
        statusMsg.setTextSize(17);
        statusMsg.setTextColor(Color.WHITE);
        statusMsg.setTypeface(Typeface.DEFAULT_BOLD);
        cartaoStatus.addView(statusMsg);

        // Hidden or shown and restarted by pintar depending on whether recording is in progress.
        relogio = new Chronometer(this);
        relogio.setTextSize(34);
        relogio.setTextColor(Color.WHITE);
        relogio.setTypeface(Typeface.DEFAULT_BOLD);
        relogio.setPadding(0, dp(4), 0, 0);
        cartaoStatus.addView(relogio);

        // Botão principal
        botao = new TextView(this);
        botao.setGravity(Gravity.CENTER);
        botao.setTextSize(20);
        botao.setTypeface(Typeface.DEFAULT_BOLD);
        botao.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(76));
        blp.topMargin = dp(8);
        botao.setLayoutParams(blp);
        // The same button both starts and stops recording; aoTocarBotao decides which.
        botao.setOnClickListener(v -> aoTocarBotao());
        col.addView(botao);

        // Informação sobre o aparelho (se tem as 2 câmeras, se grava as 2 juntas)
        LinearLayout cartaoA = cartao(col);
        TextView tAparelho = new TextView(this);
        tAparelho.setText("Este aparelho");
        tAparelho.setTextColor(texto);
        tAparelho.setTypeface(Typeface.DEFAULT_BOLD);
        tAparelho.setTextSize(15);
        cartaoA.addView(tAparelho);

        infoAparelho = new TextView(this);
        infoAparelho.setTextColor(textoFraco);
        infoAparelho.setTextSize(14);
        infoAparelho.setPadding(0, dp(4), 0, 0);
        cartaoA.addView(infoAparelho);

        // Atualização
        LinearLayout cartaoU = cartao(col);
        updTitulo = new TextView(this);
        updTitulo.setText("Atualização");
        updTitulo.setTextColor(texto);
        updTitulo.setTypeface(Typeface.DEFAULT_BOLD);
        updTitulo.setTextSize(15);
        cartaoU.addView(updTitulo);

        updStatus = new TextView(this);
        // This text stays until the first mostrarUpdate call replaces it.
        updStatus.setText("Versão instalada: " + Atualizador.versaoAtual(this) + ".");
        updStatus.setTextColor(textoFraco);
        updStatus.setTextSize(14);
        updStatus.setPadding(0, dp(4), 0, 0);
        cartaoU.addView(updStatus);

        updBotao = new TextView(this);
        updBotao.setGravity(Gravity.CENTER);
        updBotao.setTextSize(16);
        updBotao.setTypeface(Typeface.DEFAULT_BOLD);
        updBotao.setTextColor(Color.WHITE);
        updBotao.setText("Procurar atualização");
        GradientDrawable ub = new GradientDrawable();
        ub.setColor(cinza);
        ub.setCornerRadius(dp(12));
        updBotao.setBackground(ub);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        ulp.topMargin = dp(10);
        updBotao.setLayoutParams(ulp);
        // One button with two roles: it installs when a URL is known and otherwise starts a new
        // check.
        updBotao.setOnClickListener(v -> {
            if (urlNova != null) instalarUpdate(); else verificarUpdate();
        });
        cartaoU.addView(updBotao);

        // Lista de vídeos
        TextView tVideos = new TextView(this);
        tVideos.setText("Vídeos salvos");
        tVideos.setTextColor(texto);
        tVideos.setTypeface(Typeface.DEFAULT_BOLD);
        tVideos.setTextSize(18);
        tVideos.setPadding(0, dp(18), 0, dp(6));
        col.addView(tVideos);

        // Emptied and rebuilt by atualizarLista on each refresh.
        listaVideos = new LinearLayout(this);
        listaVideos.setOrientation(LinearLayout.VERTICAL);
        col.addView(listaVideos);

        return raiz;
    }

    /**
     * Each card is appended to col as soon as it is created, so cards appear in the order this
     * helper is called.
     */
    private LinearLayout cartao(LinearLayout col) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cartao);
        bg.setCornerRadius(dp(16));
        c.setBackground(bg);
        int p = dp(16);
        c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        c.setLayoutParams(lp);
        col.addView(c);
        return c;
    }

    // ---------- Estado ----------

    private void pintarParado() {
        // Builds a local idle state so pintar has a single code path whether or not a Gravador
        // exists.
        Gravador.Estado e = new Gravador.Estado();
        e.gravando = false;
        e.mensagem = "Pronto para gravar.";
        pintar(e);
    }

    private void pintar(Gravador.Estado e) {
        // Recording always gives green. Otherwise a message such as "Falha ao abrir" becomes
        // "falha ao abrir" in lowercase, contains "falha" and gives red; any other or null message
        // gives gray.
        int corCartao = e.gravando ? verde
                : (e.mensagem != null && e.mensagem.toLowerCase(Locale.ROOT).contains("falha")) ? vermelho : cinza;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(corCartao);
        bg.setCornerRadius(dp(16));
        cartaoStatus.setBackground(bg);

        // A null or empty message shows "Pronto." so the card never appears blank.
        statusMsg.setText(e.mensagem != null && !e.mensagem.isEmpty() ? e.mensagem : "Pronto.");

        // The clock needs a positive start time; a state that is recording but has iniciadoEm of 0
        // hides the clock.
        if (e.gravando && e.iniciadoEm > 0) {
            relogio.setVisibility(View.VISIBLE);
            // Chronometer counts from a base in the SystemClock.elapsedRealtime timebase, so
            // iniciadoEm is expected in that clock.
            relogio.setBase(e.iniciadoEm);
            relogio.start();
        } else {
            relogio.stop();
            relogio.setVisibility(View.GONE);
        }

        // Botão
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(e.gravando ? vermelho : verde);
        bb.setCornerRadius(dp(16));
        botao.setBackground(bb);
        botao.setText(e.gravando ? "PARAR" : "COMEÇAR A GRAVAR");

        // Refreshing whenever the state is idle makes a file just finished by a stop show up in
        // the list.
        if (!e.gravando) atualizarLista();
    }

    // ---------- Aparelho ----------

    /**
     * Diz se este aparelho tem câmera traseira e dianteira e se o Android 11+
     * informa combinações de câmeras que podem ser abertas ao mesmo tempo.
     */
    private void contarCameras() {
        CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
        boolean traseira = false, dianteira = false;
        boolean simultaneo = false;
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Integer face = c.get(CameraCharacteristics.LENS_FACING);
                // Cameras that report no lens facing are skipped, so they count as neither rear
                // nor front.
                if (face == null) continue;
                if (face == CameraCharacteristics.LENS_FACING_BACK) traseira = true;
                if (face == CameraCharacteristics.LENS_FACING_FRONT) dianteira = true;
            }
            // getConcurrentCameraIds exists only from API 30; a non-empty set of combinations
            // counts as simultaneous recording, and older systems stay false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && traseira && dianteira) {
                simultaneo = !cm.getConcurrentCameraIds().isEmpty();
            }
        } catch (Exception ignored) { }

        // An exception while querying leaves the flags as they were when it was thrown, so the
        // report shows whatever was found up to that point.
        StringBuilder s = new StringBuilder();
        s.append(traseira ? "✓ câmera traseira\n" : "✗ sem câmera traseira\n");
        s.append(dianteira ? "✓ câmera dianteira\n" : "✗ sem câmera dianteira\n");
        if (traseira && dianteira) {
            s.append(simultaneo
                    ? "✓ grava as duas ao mesmo tempo"
                    : "✗ não grava as duas juntas — vai gravar só a traseira");
        }
        // trim drops the trailing newline left when the third line is not added.
        infoAparelho.setText(s.toString().trim());
    }

    // ---------- Ações ----------

    private void aoTocarBotao() {
        // Tapping while recording always stops, without checking permissions.
        if (GravacaoService.gravando()) {
            GravacaoService.terminar(this);
            return;
        }
        if (faltaPermissao()) {
            // Recording does not start here; onRequestPermissionsResult starts it once the user
            // answers.
            requestPermissions(permissoes(), PEDIDO);
            return;
        }
        GravacaoService.comecar(this);
    }

    private String[] permissoes() {
        List<String> lista = new ArrayList<>();
        lista.add(Manifest.permission.CAMERA);
        lista.add(Manifest.permission.RECORD_AUDIO);
        // BLUETOOTH_CONNECT and POST_NOTIFICATIONS are only requested on API levels where those
        // permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) lista.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) lista.add(Manifest.permission.POST_NOTIFICATIONS);
        return lista.toArray(new String[0]);
    }

    private boolean faltaPermissao() {
        // Only camera and microphone block recording, so denying Bluetooth or notifications still
        // lets it start.
        return checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] perms, int[] resultados) {
        super.onRequestPermissionsResult(codigo, perms, resultados);
        if (codigo != PEDIDO) return;
        // Rechecks the actual grants instead of reading resultados, so a partial answer starts
        // recording only if camera and microphone are both granted.
        if (!faltaPermissao()) {
            GravacaoService.comecar(this);
        } else {
            Toast.makeText(this, "Preciso da câmera e do microfone para gravar.", Toast.LENGTH_LONG).show();
        }
    }

    // ---------- Lista de vídeos ----------

    private void atualizarLista() {
        // Guards calls made before montarTela has created the list container.
        if (listaVideos == null) return;
        listaVideos.removeAllViews();

        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // listFiles returns null when the directory is missing or cannot be read; both that case
        // and an empty result show the placeholder text.
        File[] arquivos = dir == null ? null
                : dir.listFiles((d, n) -> n.endsWith(".mp4"));
        if (arquivos == null || arquivos.length == 0) {
            TextView vazio = new TextView(this);
            vazio.setText("Nenhum vídeo ainda.");
            vazio.setTextColor(textoFraco);
            vazio.setPadding(dp(4), dp(8), 0, 0);
            listaVideos.addView(vazio);
            return;
        }

        List<File> ordenado = new ArrayList<>(Arrays.asList(arquivos));
        // Compares b against a so the newest file comes first: files modified at 2000 and 1000 ms
        // are listed as 2000, then 1000.
        ordenado.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // One formatter is built per refresh and shared by every row; it shows day/month and the
        // time with seconds in the Brazilian Portuguese locale.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM 'às' HH:mm:ss", new Locale("pt", "BR"));
        for (File f : ordenado) {
            linhaVideo(f, fmt);
        }
    }

    private void linhaVideo(File f, SimpleDateFormat fmt) {
        LinearLayout linha = new LinearLayout(this);
        linha.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cartao);
        bg.setCornerRadius(dp(12));
        linha.setBackground(bg);
        int p = dp(12);
        linha.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        linha.setLayoutParams(lp);

        // Any name without "traseira" is labeled as front, so the label relies entirely on the
        // file name.
        boolean traseira = f.getName().contains("traseira");
        TextView nome = new TextView(this);
        nome.setText((traseira ? "Traseira · " : "Dianteira · ")
                + fmt.format(f.lastModified()));
        nome.setTextColor(texto);
        nome.setTypeface(Typeface.DEFAULT_BOLD);
        nome.setTextSize(15);
        linha.addView(nome);

        TextView tamanho = new TextView(this);
        // Formats the byte count in short units, such as KB or MB, for the current locale.
        tamanho.setText(Formatter.formatShortFileSize(this, f.length()));
        tamanho.setTextColor(textoFraco);
        tamanho.setTextSize(13);
        linha.addView(tamanho);

        LinearLayout acoes = new LinearLayout(this);
        acoes.setOrientation(LinearLayout.HORIZONTAL);
        acoes.setPadding(0, dp(8), 0, 0);
        acoes.addView(botaoMini("Abrir", verde, v -> abrir(f)));
        acoes.addView(botaoMini("Enviar", cinza, v -> enviar(f)));
        linha.addView(acoes);

        listaVideos.addView(linha);
    }

    private TextView botaoMini(String rotulo, int cor, View.OnClickListener aoTocar) {
        TextView b = new TextView(this);
        b.setText(rotulo);
        b.setTextColor(Color.WHITE);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cor);
        bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, dp(48), 1);
        lp.rightMargin = dp(8);
        b.setLayoutParams(lp);
        b.setPadding(0, 0, 0, 0);
        b.setOnClickListener(aoTocar);
        return b;
    }

    private Uri uri(File f) {
        // Throws when the file lies outside the paths configured for this authority; the callers
        // catch that error together with launch failures.
        return FileProvider.getUriForFile(this, AUTORIDADE, f);
    }

    private void abrir(File f) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri(f), "video/mp4");
            // Lets the receiving app read the content URI without storage permission.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "Nenhum app para abrir o vídeo.", Toast.LENGTH_SHORT).show();
        }
    }

    private void enviar(File f) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("video/mp4");
            i.putExtra(Intent.EXTRA_STREAM, uri(f));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser always shows the app picker, and the read grant travels with the wrapped
            // intent.
            startActivity(Intent.createChooser(i, "Enviar vídeo"));
        } catch (Exception e) {
            Toast.makeText(this, "Não consegui compartilhar.", Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int valor) {
        // Converts dp to pixels and rounds; at a density of 2.75, 16 dp gives 44 px.
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }
}
