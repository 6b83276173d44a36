package br.julio.cameradupla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Serviço em primeiro plano que guarda o gravador e mantém a gravação rodando fora da Activity.
 *
 * A Activity é só um controle remoto: pede para gravar ou parar e acompanha o estado por
 * {@link #tela}.
 */
public class GravacaoService extends Service {

    public static final String ACAO_INICIAR = "iniciar";
    public static final String ACAO_PARAR   = "parar";

    /** O gravador único, guardado aqui para sobreviver à Activity. */
    public static Gravador gravador;
    /** Quem está ouvindo agora (a Activity aberta). Pode ficar vazio, e a gravação segue. */
    public static Gravador.Ouvinte tela;

    /** Está gravando agora? (para a Activity decidir como desenhar os botões) */
    public static boolean gravando() {
        // False when no recorder exists yet, e.g. before the first start.
        return gravador != null && gravador.estado().gravando;
    }

    /** O serviço que recebeu o último comando; o ouvinte do gravador, que dura mais, fala com ele. */
    private static GravacaoService atual;

    private static final String CANAL = "gravacao";
    private static final int ID_AVISO = 1;

    private final Handler principal = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) { return null; }   // ninguém se liga ao serviço

    @Override
    public int onStartCommand(Intent intent, int flags, int inicio) {
        // Botão "Parar" do aviso ou comando vindo da tela.
        if (ACAO_PARAR.equals(intent == null ? null : intent.getAction())) {
            if (gravador != null) gravador.parar();
            pararServico();
            return START_NOT_STICKY;   // não revive se o Android matar
        }

        criarCanal();
        // A service started with startForegroundService must call startForeground soon after. That
        // is why it runs before the recorder is built.
        irParaPrimeiroPlano();   // vira serviço em primeiro plano (câmera e microfone)
        atual = this;

        if (gravador == null) {
            // State changes are posted to the main thread. The notification and the Activity
            // listener are therefore only touched there.
            gravador = new Gravador(getApplicationContext(), estado -> principal.post(() -> {
                atual.atualizarAviso(estado);
                if (tela != null) tela.aoMudar(estado);
                // The service shuts itself down once the recorder reports that it is no longer
                // recording.
                if (!estado.gravando) atual.pararServico();   // o gravador pode parar sozinho
            }));
        }
        // Called on every start command, including when the recorder already exists.
        gravador.iniciar();
        // Sticky, so if the system kills the service it restarts it with a null intent.
        return START_STICKY;
    }

    /** Sai do primeiro plano e encerra o serviço. */
    private void pararServico() {
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void criarCanal() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel c = new NotificationChannel(
                    CANAL, "Gravação", NotificationManager.IMPORTANCE_LOW);   // baixa: não apita
            c.setDescription("Avisa enquanto as câmeras estão gravando.");
            nm.createNotificationChannel(c);
        }
    }

    private Notification montarAviso(String texto) {
        // Both PendingIntents are immutable, since nothing needs to fill in their Intents.
        PendingIntent aberto = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent parar = PendingIntent.getService(this, 1,
                new Intent(this, GravacaoService.class).setAction(ACAO_PARAR),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Builder(this, CANAL)
                .setContentTitle("Câmera Dupla")
                .setContentText(texto)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setOngoing(true)                 // não pode ser varrida enquanto grava
                .setContentIntent(aberto)
                .addAction(new Notification.Action.Builder(null, "Parar", parar).build())
                .build();
    }

    private void irParaPrimeiroPlano() {
        Notification aviso = montarAviso("Preparando as câmeras…");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(ID_AVISO, aviso);
        }
    }

    /** Chamado a cada mudança de estado, na thread principal. */
    private void atualizarAviso(Gravador.Estado estado) {
        // Without this check, a late update could show the notification again after stopForeground
        // removed it.
        if (!estado.gravando) return;   // depois de parar, não traz o aviso de volta
        getSystemService(NotificationManager.class)
                .notify(ID_AVISO, montarAviso(estado.mensagem));
    }

    /** Pede para começar a gravar. */
    public static void comecar(Context c) {
        c.startForegroundService(
                new Intent(c, GravacaoService.class).setAction(ACAO_INICIAR));
    }

    /** Pede para parar. */
    public static void terminar(Context c) {
        // A plain startService is enough here, because the stop path never calls startForeground.
        c.startService(
                new Intent(c, GravacaoService.class).setAction(ACAO_PARAR));
    }
}
