package br.julio.cameradupla;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Atualização fora da loja: o app lê um arquivo de versão no servidor configurado e, se tiver versão
 * nova, baixa o APK e o entrega ao instalador do Android.
 *
 * <pre>{@code
 *   {"versao": 3, "apk": "CameraDupla.apk"}
 * }</pre>
 *
 * O campo {@code versao} é comparado com o número do build instalado (<em>versionCode</em>) e decide
 * se a versão achada é mais nova. O campo {@code apk} pode ser uma URL completa ou um nome relativo
 * ao endereço-base.
 *
 * O endereço-base vem das preferências; se estiver vazio, vale {@link #REPO_PADRAO}. Pode ser
 * escrito com ou sem barra final — as barras do fim são removidas.
 */
public final class Atualizador {

    /** Nome padrão do APK quando o arquivo de versão não traz o campo "apk". */
    private static final String NOME_APK = "CameraDupla.apk";

    public static final String REPO_PADRAO = "https://atualizacoes.example";

    private Atualizador() {}

    /** Recebe a mensagem para a tela e, quando houver versão nova, a URL do APK. */
    public interface Retorno {
        void pronto(String mensagem, String apkUrl);
    }

    /** Endereço-base, sem barra no fim. */
    public static String repo(Context c) {
        String salvo = c.getSharedPreferences("config", Context.MODE_PRIVATE).getString("repo", REPO_PADRAO);
        if (salvo == null || salvo.trim().isEmpty()) return REPO_PADRAO;
        return salvo.trim().replaceAll("/+$", "");
    }

    /** Grava o endereço-base nas preferências. */
    public static void salvarRepo(Context c, String url) {
        c.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("repo", url).apply();
    }

    /** Versão instalada, em número de build; 0 se não der para ler. */
    public static int versaoAtual(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // From API 28 the code is read as a long and cast to int, which keeps only the low 32
            // bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) p.getLongVersionCode()
                    : p.versionCode;
        } catch (Exception e) {
            // Returning 0 makes any published version above 0 count as newer.
            return 0;
        }
    }

    /**
     * Procura atualização numa thread à parte e entrega a mensagem na thread principal.
     * A URL do APK volta junto quando há versão nova.
     */
    public static void verificar(final Activity tela, final Retorno depois) {
        // Read the address on the calling thread, because the worker thread only needs the
        // finished string.
        final String repo = repo(tela);
        new Thread(() -> {
            String mensagem;
            String apk = null;
            try {
                HttpURLConnection con = (HttpURLConnection)
                        new URL(repo + "/versao.json").openConnection();
                con.setRequestProperty("User-Agent", "CameraDupla");
                con.setRequestProperty("Cache-Control", "no-cache");
                con.setUseCaches(false);
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);
                int r = con.getResponseCode();
                // A 404 gets its own message because it usually means the configured address is
                // wrong, not that the server is down.
                if (r == HttpURLConnection.HTTP_NOT_FOUND) {
                    mensagem = "Não achei " + repo + "/versao.json. Confira o endereço.";
                } else if (r != HttpURLConnection.HTTP_OK) {
                    mensagem = "O servidor respondeu " + r + ". Tente mais tarde.";
                } else {
                    JSONObject j = new JSONObject(lerTudo(con.getInputStream()));
                    // If "versao" is missing, the value is 0, and 0 is never greater than the
                    // installed build, so no update is offered.
                    int achada = j.optInt("versao", 0);
                    String arq = j.optString("apk", NOME_APK);
                    if (!arq.startsWith("http")) arq = repo + "/" + arq;
                    int agora = versaoAtual(tela);
                    if (achada > agora) {
                        mensagem = "Versão nova disponível: " + achada + " (você tem a " + agora + ").";
                        apk = arq;
                    } else {
                        mensagem = "Você já está na versão mais nova (" + agora + ").";
                    }
                }
            } catch (Exception e) {
                // Every failure ends here with only the exception's class name, including a JSON
                // parse error.
                mensagem = "Sem conexão para procurar atualização (" + e.getClass().getSimpleName() + ").";
            }
            final String msg = mensagem;
            final String url = apk;
            tela.runOnUiThread(() -> {
                // The Activity may have closed while the request ran. In that case the callback is
                // dropped, so it never touches a dead screen.
                if (tela.isFinishing() || tela.isDestroyed()) return;
                depois.pronto(msg, url);
            });
        }).start();
    }

    /**
     * Baixa o APK direto para uma sessão do PackageInstaller e a confirma; o Android mostra a tela
     * "Atualizar". O resultado da instalação chega no InstalacaoReceiver.
     */
    public static void baixarEInstalar(final Activity tela, final String url, final Retorno depois) {
        // Sem a permissão de instalar, joga para a página de ajustes e devolve para tentar de novo.
        if (!tela.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent a = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + tela.getPackageName()));
                tela.startActivity(a);
            } catch (RuntimeException e) {
                // There is no settings screen to open, so the user gets the manual path. The url
                // is sent back so the caller can offer a retry.
                depois.pronto("Em Configurações > Apps > Câmera Dupla, permita \"Instalar apps desconhecidos\" e toque em atualizar de novo.", url);
                return;
            }
            depois.pronto("Permita \"Instalar apps desconhecidos\" para o Câmera Dupla, volte e toque em atualizar de novo.", url);
            return;
        }
        // Blocks a second download while one runs. The flag is cleared in the finally block below.
        if (baixando) {
            depois.pronto("Já está baixando a versão nova. Aguarde a tela \"Atualizar\" do Android.", null);
            return;
        }
        baixando = true;
        depois.pronto("Baixando a versão nova...", null);

        // Contexto da aplicação, não a Activity, para a sessão e o broadcast do instalador.
        final Context app = tela.getApplicationContext();
        new Thread(() -> {
            PackageInstaller.Session s = null;
            HttpURLConnection con = null;
            boolean ok = false;
            String mensagem;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setInstanceFollowRedirects(true);
                con.setRequestProperty("User-Agent", "CameraDupla");
                con.setConnectTimeout(20000);
                con.setReadTimeout(60000);
                PackageInstaller pi = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Só aceita um APK do próprio app: assim o Android exige a mesma assinatura do instalado.
                params.setAppPackageName(app.getPackageName());
                int sid = pi.createSession(params);
                s = pi.openSession(sid);
                // Streaming direto da rede para a sessão, sem arquivo intermediário.
                try (InputStream in = con.getInputStream();
                     OutputStream out = s.openWrite("CameraDupla.apk", 0, -1)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    // Flush the written bytes to storage before the stream closes and the session
                    // is committed.
                    s.fsync(out);
                }
                // From API 31 the flag must be stated. It is mutable so the installer can add its
                // status extras to the broadcast Intent.
                int flagsPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                Intent it = new Intent(app, InstalacaoReceiver.class);
                PendingIntent paraONovo = PendingIntent.getBroadcast(app, 1, it, flagsPip);
                // Commit returns at once. The install outcome arrives later as a broadcast to
                // InstalacaoReceiver.
                s.commit(paraONovo.getIntentSender());
                ok = true;
                mensagem = "Confirme \"Atualizar\" na tela do Android.";
            } catch (Exception e) {
                mensagem = "Não deu para baixar: " + e.getMessage();
            } finally {
                // Só abandona a sessão se não chegou ao commit.
                if (s != null) {
                    if (!ok) {
                        try {
                            s.abandon();
                        } catch (RuntimeException ignorada) {
                        }
                    }
                    // Close the session in every case. After a commit this only releases the local
                    // handle.
                    s.close();
                }
                if (con != null) con.disconnect();
                // Cleared on success as well as failure, so a later attempt can start.
                baixando = false;
            }
            final String msg = mensagem;
            tela.runOnUiThread(() -> {
                if (tela.isFinishing() || tela.isDestroyed()) return;
                depois.pronto(msg, null);
            });
        }).start();
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8, and closes the stream.
     */
    private static String lerTudo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Volatile because the worker thread clears it while the UI thread reads it.
     */
    private static volatile boolean baixando;
}
